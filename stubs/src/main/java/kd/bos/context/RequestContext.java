// Stand-in for the host platform's RequestContext.
package kd.bos.context;

public class RequestContext {
}
