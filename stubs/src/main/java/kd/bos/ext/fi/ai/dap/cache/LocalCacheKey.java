// Stand-in for another finance module: a local cache key (prefix plus key parts), usable as a map key.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Arrays;

public class LocalCacheKey {
    private final CacheKeyPrefix prefix;
    private final Object[] keys;

    private LocalCacheKey(CacheKeyPrefix prefix, Object[] keys) {
        this.prefix = prefix;
        this.keys = keys == null ? new Object[0] : keys;
    }

    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, Object... keys) {
        return new LocalCacheKey(prefix, keys);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalCacheKey)) {
            return false;
        }
        LocalCacheKey other = (LocalCacheKey) o;
        return prefix == other.prefix && Arrays.deepEquals(keys, other.keys);
    }

    @Override
    public int hashCode() {
        return 31 * (prefix == null ? 0 : prefix.hashCode()) + Arrays.deepHashCode(keys);
    }

    @Override
    public String toString() {
        return prefix + Arrays.deepToString(keys);
    }
}
