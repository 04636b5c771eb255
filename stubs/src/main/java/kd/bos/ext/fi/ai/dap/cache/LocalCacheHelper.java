// Stand-in for the host platform's LocalCacheHelper.
package kd.bos.ext.fi.ai.dap.cache;

public class LocalCacheHelper {
}
