// Stand-in for another finance module: one in-memory distributed cache per module.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {
    private static final Map<CacheModule, DistributeCache> CACHES = new ConcurrentHashMap<>();

    public static DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
