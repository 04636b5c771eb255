// Stand-in for the host platform's IAppCache.
package kd.bos.entity.cache;

public interface IAppCache {
}
