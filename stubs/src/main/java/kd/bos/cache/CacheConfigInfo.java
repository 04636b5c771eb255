// Stand-in for the host platform: settings of a local memory cache (accepted, not enforced).
package kd.bos.cache;

public class CacheConfigInfo {

    public void setTimeout(int timeout) {
    }

    public void setMaxItemSize(int maxItemSize) {
    }
}
