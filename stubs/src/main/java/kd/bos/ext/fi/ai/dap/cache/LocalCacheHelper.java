// Stand-in for another finance module: in-memory local cache.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCacheHelper {
    private static final Map<LocalCacheKey, Object> CACHE = new ConcurrentHashMap<>();

    public static <T> T get(LocalCacheKey key, Class<T> type) {
        Object value = CACHE.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static void put(LocalCacheKey key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }

    public static void remove(LocalCacheKey key) {
        CACHE.remove(key);
    }
}
