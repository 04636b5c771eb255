// Stand-in for the host platform's AppCache.
package kd.bos.entity.cache;

public class AppCache {
}
