// Stand-in for the host platform: the current trace id, taken from the request context.
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

public class TraceIdUtil {

    public static String getCurrentTraceIdString() {
        return RequestContext.get().getTraceId();
    }
}
