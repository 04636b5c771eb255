// Stand-in for the host platform: in-memory basedata control caches by cache type and key.
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseDataCtrlCacheMrg {
    private static final String TYPE_BASEDATA_FILTER = "basedatafilter";
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static String getType4BaseDataFilter() {
        return TYPE_BASEDATA_FILTER;
    }

    private static Map<String, Object> cache(String type) {
        return CACHES.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    public static void clearCache(String type, String key) {
        cache(type).remove(key);
    }

    public static void clearCacheWithPrefix(String type, String prefix) {
        cache(type).keySet().removeIf(k -> k.startsWith(prefix));
    }
}
