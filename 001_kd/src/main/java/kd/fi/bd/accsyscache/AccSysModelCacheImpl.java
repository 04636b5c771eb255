/*
 * Stores JSON strings in the distributed cache's accSys module under a key made of a region key
 * plus an account-set id. Each write also records that id in a comma-separated index kept under
 * the bare region key. clear reads that index to remove every entry of a region, so it only finds
 * entries that were written through setAccSysModelCache.
 */
package kd.fi.bd.accsyscache;

import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;

public class AccSysModelCacheImpl implements IAccSysModelCache{
    @Override
    public String getAccSysModelCache(String cacheKey, Long accSysId) {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);
        // The key is plain concatenation: region "accsys-book-cache" and id 5 give
        // "accsys-book-cache5".
        String pageCacheJson = cache.get(cacheKey + accSysId);
        return pageCacheJson;
    }

    @Override
    public void setAccSysModelCache(String cacheKey, Long accSysId, String pageCacheJson) {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);
        cache.put(cacheKey+accSysId,pageCacheJson);
        // The bare region key lists the ids stored in the region, comma separated, for clear.
        String ids = cache.get(cacheKey);
        // Both sides are wrapped in commas so that an id only matches a whole entry. For example,
        // with ids "112,3" and id 12, ",112,3," does not contain ",12,", so the index becomes
        // "112,3,12"; writing id 12 again leaves it unchanged.
        if (ids == null || !("," + ids + ",").contains("," + accSysId + ",")) {
            cache.put(cacheKey, ids == null ? String.valueOf(accSysId) : ids + "," + accSysId);
        }
    }

    @Override
    public void clear(String cacheKey) {
        // Removes the per-id entries listed under the bare region key, then that list.
        DistributeCache  cache = CacheHelper.getDistributeCache(CacheModule.accSys);
        if (cache!=null) {
            String ids = cache.get(cacheKey);
            if (ids != null) {
                for (String id : ids.split(",")) {
                    cache.remove(cacheKey + id);
                }
            }
            cache.remove(cacheKey);
        }
    }

}
