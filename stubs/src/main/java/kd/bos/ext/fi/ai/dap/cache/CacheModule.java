// Stand-in for the host platform's CacheModule.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheModule {
    ;
}
