// Stand-in for the host platform's KDException.
package kd.bos.exception;

public class KDException {
}
