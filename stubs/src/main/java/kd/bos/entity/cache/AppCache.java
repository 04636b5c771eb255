// Stand-in for the host platform: in-memory cache regions by application name (values may expire).
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String appName) {
        return REGIONS.computeIfAbsent(appName, k -> new MemoryCache());
    }

    /**
     * Values live in this process's memory only, so other nodes never see them, unlike the
     * platform's application cache, which the nodes of a cluster share.
     */
    private static class MemoryCache implements IAppCache {
        private final Map<String, Object[]> values = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            Object[] entry = values.get(key);
            if (entry == null) {
                return null;
            }
            if ((Long) entry[1] > 0 && (Long) entry[1] < System.currentTimeMillis()) {
                values.remove(key);
                return null;
            }
            return type.cast(entry[0]);
        }

        @Override
        public void put(String key, Object value) {
            values.put(key, new Object[]{value, 0L});
        }

        @Override
        public void put(String key, Object value, int timeoutSeconds) {
            values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public void clear() {
            values.clear();
        }
    }
}
