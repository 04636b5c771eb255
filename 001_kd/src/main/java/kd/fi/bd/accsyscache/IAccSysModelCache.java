package kd.fi.bd.accsyscache;

/**
 * Values are keyed by a region name together with an account-set id, and are stored as JSON
 * strings.
 */
public interface IAccSysModelCache {
    /**
     * 获取缓存
     * 
     * @param cacheKey 缓存区域
     * @param accSysId 账套ID
     * @return 缓存的JSON字符串
     */
    String getAccSysModelCache(String cacheKey, Long accSysId);

    /**
     * 设置缓存
     * 
     * @param cacheKey 缓存区域
     * @param accSysId 账套ID
     * @param pageCacheJson 要缓存的JSON字符串
     */
    void setAccSysModelCache(String cacheKey, Long accSysId, String pageCacheJson);

    /**
     * 清空缓存
     * 
     * @param cacheKey 缓存区域
     */
    void clear(String cacheKey);
}
