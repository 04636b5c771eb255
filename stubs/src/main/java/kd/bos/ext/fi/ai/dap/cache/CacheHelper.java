// Stand-in for the host platform's CacheHelper.
package kd.bos.ext.fi.ai.dap.cache;

public class CacheHelper {
}
