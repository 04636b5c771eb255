// Stand-in for the host platform's GenericServiceResult.
package kd.bos.service;

public class GenericServiceResult<T> {
}
