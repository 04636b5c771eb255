// Stand-in for the host platform's CacheFactory.
package kd.bos.cache;

public class CacheFactory {
}
