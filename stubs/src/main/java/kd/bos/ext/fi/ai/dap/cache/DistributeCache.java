// Stand-in for another finance module: a "distributed" cache of strings, kept in memory here.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
