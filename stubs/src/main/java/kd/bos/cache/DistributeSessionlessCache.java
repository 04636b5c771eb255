// Stand-in for the host platform's DistributeSessionlessCache.
package kd.bos.cache;

public class DistributeSessionlessCache {
}
