// Stand-in for another finance module: in-memory local cache of the voucher-template data (held by LocalCacheHelper; keys carry their prefix).
package kd.bos.ext.fi.ai.dap.cache;

public class DapLocalCache4H {

    public static <T> T get(LocalCacheKey key, Class<T> type) {
        return LocalCacheHelper.get(key, type);
    }

    public static void put(LocalCacheKey key, Object value) {
        LocalCacheHelper.put(key, value);
    }
}
