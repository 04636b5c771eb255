package kd.fi.bd.accsyscache;

import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;

public class AccSysModelCacheImpl implements IAccSysModelCache{
    @Override
    public String getAccSysModelCache(String cacheKey, Long accSysId) {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);
        // The stored key is the region prefix joined directly to the id, so region "a" with id 12
        // gives key "a12"; a null id gives "anull".
        String pageCacheJson = cache.get(cacheKey + accSysId);
        return pageCacheJson;
    }

    @Override
    public void setAccSysModelCache(String cacheKey, Long accSysId, String pageCacheJson) {
        CacheHelper.getDistributeCache(CacheModule.accSys).put(cacheKey+accSysId,pageCacheJson);
    }

    @Override
    public void clear(String cacheKey) {
        // Removes only the entry whose key equals the bare region name, not the per-id entries
        // written as region plus id.
        DistributeCache  cache = CacheHelper.getDistributeCache(CacheModule.accSys);
        if (cache!=null)
        cache.remove(cacheKey);
    }

}
