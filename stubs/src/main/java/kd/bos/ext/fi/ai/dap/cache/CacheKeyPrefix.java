// Stand-in for the host platform's CacheKeyPrefix.
package kd.bos.ext.fi.ai.dap.cache;

public class CacheKeyPrefix {
}
