// Stand-in for the host platform's LocalCacheKey.
package kd.bos.ext.fi.ai.dap.cache;

public class LocalCacheKey {
}
