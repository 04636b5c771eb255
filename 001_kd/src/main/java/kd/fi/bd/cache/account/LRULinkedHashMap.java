/*
 * Fixed-capacity cache map that evicts its least recently accessed entry.
 */
package kd.fi.bd.cache.account;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按访问顺序淘汰的定长缓存：超过容量时移除最久未访问的条目
 */
public class LRULinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int capacity;

    public LRULinkedHashMap(int capacity) {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each put; e.g. capacity 2, a third put drops the eldest.
        return size() > capacity;
    }
}
