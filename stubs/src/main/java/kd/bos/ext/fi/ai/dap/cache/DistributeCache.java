// Stand-in for the host platform's DistributeCache.
package kd.bos.ext.fi.ai.dap.cache;

public class DistributeCache {
}
