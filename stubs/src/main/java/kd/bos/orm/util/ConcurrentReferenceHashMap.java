// Stand-in for the host platform: a concurrent map (entries are kept until removed).
package kd.bos.orm.util;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentReferenceHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public ConcurrentReferenceHashMap(int initialCapacity) {
        super(initialCapacity);
    }
}
