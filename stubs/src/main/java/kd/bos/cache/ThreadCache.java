// Stand-in for the host platform: a per-thread cache of computed values.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key) {
        return VALUES.get().get(key);
    }

    public static void put(Object key, Object value) {
        VALUES.get().put(key, value);
    }

    public static <T> T get(Object key, Supplier<T> loader) {
        return get(key, loader, false);
    }

    /** Loads and keeps the value on a miss; a null result is kept only when cacheNull is true. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> loader, boolean cacheNull) {
        Map<Object, Object> values = VALUES.get();
        if (values.containsKey(key)) {
            return (T) values.get(key);
        }
        T value = loader.get();
        if (value != null || cacheNull) {
            values.put(key, value);
        }
        return value;
    }
}
