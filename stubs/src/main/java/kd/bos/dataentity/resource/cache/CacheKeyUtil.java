// Stand-in for the host platform: cache key parts taken from the request context.
package kd.bos.dataentity.resource.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
