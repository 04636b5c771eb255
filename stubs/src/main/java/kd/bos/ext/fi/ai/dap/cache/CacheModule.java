// Stand-in for another finance module: modules of the distributed cache.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheModule {
    book
}
