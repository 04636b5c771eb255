/*
 * Builds a local entity cache service scoped to the sharding config entity name, creating a new
 * wrapper on every call.
 */
package kd.fi.bd.business.service.es.shard;

import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.interfaces.service.CacheService;

/**
 * <h3>ES分区器配置缓存</h3>
 */
public class ESShardingConfigCache {
    /**
     * 获取ES分区配置的本地缓存
     */
    public static <V> CacheService<String, V> get() {
        return new EntityLocalCacheService<>(ESShardingConstant.BD_ESSHARDCONFIG);
    }
}
