// Stand-in for the host platform: restores a request context on a pooled thread (the context is fixed here).
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext restoreForThreadPool(RequestContext context) {
        return RequestContext.copyAndSet(context);
    }
}
