// Stand-in for the host platform: a local in-memory key/value cache.
package kd.bos.cache;

import java.util.Map;

public interface LocalMemoryCache {

    void put(String key, Object content);

    Object get(String key);

    Map<String, Object> get(String... keys);

    void remove(String... keys);

    boolean contains(String key);

    void clear();
}
