// Stand-in for the host platform's ThreadCache.
package kd.bos.cache;

public class ThreadCache {
}
