/*
 * Wraps the shared application cache named gl and scopes every key by module, so that modules
 * sharing the one region cannot collide.
 */
package kd.fi.bd.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class DistributeCache {

    private static IAppCache cache = AppCache.get("gl");
    private CacheModule module;

    public DistributeCache(CacheModule module) {

        this.module = module;
    }

    public void put(String key, String content) {
        // The key is the module name, an underscore, then the key; for example GL_Voucher with 123
        // gives GL_Voucher_123.
        cache.put(module + "_" + key, (String) content);
    }

    public String get(String key) {
        return (String) cache.get(module + "_" + key, String.class);
    }

    public void remove(String key) {
        cache.remove(module + "_" + key);
    }
}
