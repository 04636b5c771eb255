/*
 * Parses the current request context's user id string into a long.
 */
package kd.fi.bd.util;

import kd.bos.context.RequestContext;
import kd.sdk.annotation.SdkDeprecated;

public class ContextUtil {
    @SdkDeprecated
    public static long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
