// Stand-in for the host platform's LocalMemoryCache.
package kd.bos.cache;

public interface LocalMemoryCache {
}
