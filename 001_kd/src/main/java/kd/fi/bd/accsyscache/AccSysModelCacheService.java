/*
 * Typed front for the account-set model cache, with one region key per model kind. Each setter
 * serializes its model to JSON and stores it under the model's own id. Each getter reads the JSON
 * for an id and deserializes it back to that model type, or returns null when nothing is stored.
 * clear empties six regions through the index that the cache implementation keeps, including three
 * regions this class never reads or writes.
 */
package kd.fi.bd.accsyscache;

import kd.bos.dataentity.serialization.SerializationUtils;

public class AccSysModelCacheService {
    /**
     * The implementation holds no fields, so all cached state lives in the distributed cache.
     * Separate service instances therefore see the same entries.
     */
    private AccSysModelCacheImpl accSysModelCacheImpl = new AccSysModelCacheImpl();
    private static final String ACCSYS_BOOK_CACHE = "accsys-book-cache";// 账套账簿缓存key
    private static final String ACCSYS_BIZORG_CACHE = "accsys-bizorg-cache";// 业务核算组织缓存key
    private static final String ACCSYS_ORGTREE_CACHE = "accsys-orgtree-cache";// 组织树缓存key
    /**
     * This class only clears this region and the next two; no getter or setter here touches them.
     */
    private static final String ACCSYS_ORGCACHE = "accsys-cache-org";
    private static final String ACCSYS_STATVIEWORGBOOKTYPE = "accsys-statvieworgbooktype-cache";
    private static final String ACCSYS_MAINVIEWORGBOOKTYPE = "accsys-mainvieworgbooktype-cache";

    public AccSysBizOrgModel getBizOrgFromAccSysModelCache(Long accSysId) {
        String pageCacheJson = accSysModelCacheImpl.getAccSysModelCache(ACCSYS_BIZORG_CACHE, accSysId);
        // A null read means nothing was stored for this id in this region, and callers get null
        // rather than an empty model.
        if (pageCacheJson == null)
            return null;
        AccSysBizOrgModel accSysModel = SerializationUtils.fromJsonStringToList(pageCacheJson,
            AccSysBizOrgModel.class);
        return accSysModel;
    }

    public AccSysBookModel getBookFromAccSysModelCache(Long accSysId) {
        String pageCacheJson = accSysModelCacheImpl.getAccSysModelCache(ACCSYS_BOOK_CACHE, accSysId);
        if (pageCacheJson == null)
            return null;
        AccSysBookModel accSysModel = SerializationUtils.fromJsonStringToList(pageCacheJson, AccSysBookModel.class);
        return accSysModel;
    }

    public AccSysOrgTreeModel getOrgTreeFromAccSysModelCache(Long accSysId) {
        String pageCacheJson = accSysModelCacheImpl.getAccSysModelCache(ACCSYS_ORGTREE_CACHE, accSysId);
        if (pageCacheJson == null)
            return null;
        AccSysOrgTreeModel accSysModel = SerializationUtils.fromJsonStringToList(pageCacheJson,
            AccSysOrgTreeModel.class);
        return accSysModel;
    }

    public void setBizOrgFromAccSysModelCache(AccSysBizOrgModel accSysModel) {
        // The id becomes the key suffix, so a getter finds this entry only with the same id. A
        // null id would be concatenated as the text "null".
        Long accSysId = accSysModel.getId();
        String cacheAccSysString = SerializationUtils.toJsonString(accSysModel);
        accSysModelCacheImpl.setAccSysModelCache(ACCSYS_BIZORG_CACHE, accSysId, cacheAccSysString);
    }

    public void setBookFromAccSysModelCache(AccSysBookModel accSysModel) {
        Long accSysId = accSysModel.getId();
        String cacheAccSysString = SerializationUtils.toJsonString(accSysModel);
        accSysModelCacheImpl.setAccSysModelCache(ACCSYS_BOOK_CACHE, accSysId, cacheAccSysString);
    }

    public void setOrgTreeFromAccSysModelCache(AccSysOrgTreeModel accSysModel) {
        Long accSysId = accSysModel.getId();
        String cacheAccSysString = SerializationUtils.toJsonString(accSysModel);
        accSysModelCacheImpl.setAccSysModelCache(ACCSYS_ORGTREE_CACHE, accSysId, cacheAccSysString);
    }

    /**
     * 清除缓存
     */
    public void clear() {
        // Each call removes the listed per-id entries of one region and then that region's index.
        // A region with no index is only stripped of its bare key.
        accSysModelCacheImpl.clear(ACCSYS_BOOK_CACHE);
        accSysModelCacheImpl.clear(ACCSYS_BIZORG_CACHE);
        accSysModelCacheImpl.clear(ACCSYS_ORGTREE_CACHE);
        accSysModelCacheImpl.clear(ACCSYS_ORGCACHE);
        accSysModelCacheImpl.clear(ACCSYS_STATVIEWORGBOOKTYPE);
        accSysModelCacheImpl.clear(ACCSYS_MAINVIEWORGBOOKTYPE);
    }
}
