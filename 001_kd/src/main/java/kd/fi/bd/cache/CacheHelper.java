/*
 * Hands out cache wrappers, building a new DistributeCache for the given module, or a new
 * TempFileCache, on every call.
 */
package kd.fi.bd.cache;

import kd.sdk.annotation.SdkDeprecated;

public class CacheHelper {

    public static DistributeCache getDistributeCache(CacheModule module) {

        return new DistributeCache(module);
    }

    @SdkDeprecated
    public static TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
