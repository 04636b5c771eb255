// Stand-in for the host platform: settings of a local memory cache (kept, not enforced).
package kd.bos.cache;

public class CacheConfigInfo {

    private int timeout;
    private int maxItemSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
