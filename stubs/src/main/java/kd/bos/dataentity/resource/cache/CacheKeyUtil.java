// Stand-in for the host platform's CacheKeyUtil.
package kd.bos.dataentity.resource.cache;

public class CacheKeyUtil {
}
