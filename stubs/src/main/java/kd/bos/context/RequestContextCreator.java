// Stand-in for the host platform's RequestContextCreator.
package kd.bos.context;

public class RequestContextCreator {
}
