// Stand-in for the host platform's TempFileCache.
package kd.bos.cache;

public interface TempFileCache {
}
