// Stand-in for the host platform's CacheConfigInfo.
package kd.bos.cache;

public class CacheConfigInfo {
}
