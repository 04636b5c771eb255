// Stand-in for the host platform's CacheKeyUtil.
package kd.bos.entity.cache;

public class CacheKeyUtil {
}
