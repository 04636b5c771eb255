/*
 * Implements CacheService on the entity data cache of one entity: each string key becomes a filter
 * on gl_entitycachekey, and the value is stored as the cached primary-key array for that filter.
 * get and set build a new DataEntityCacheManager for the entity on every call. getOrLoadSync adds
 * double-checked loading behind a JVM-local ReentrantLock for each account-prefixed key. Instances
 * share these locks through the static LOCK_MAP.
 */
package kd.fi.bd.business.service.cache;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ConcurrentReferenceHashMap;
import kd.fi.bd.exception.ErrorCodeConfig;
import kd.fi.bd.interfaces.service.CacheService;

/**
 * 实体中间表存储实现缓存
 *
 */
public class EntityLocalCacheService<V> implements CacheService<String, V> {

    /**
     * Static, so every instance shares one lock per key whatever its entity; each key is prefixed
     * with CacheKeyUtil.getAcctId().
     */
    protected static final Map<String, ReentrantLock> LOCK_MAP = new ConcurrentReferenceHashMap<>(16);
    private static final Log logger = LogFactory.getLog(EntityLocalCacheService.class);
    private final String entityId;

    public EntityLocalCacheService(String entityId) {
        this.entityId = entityId;
    }


    @Override
    public V get(String key) {
        QFilter qFilterKey = buildQFilterKey(key);
        DataEntityCacheManager cacheManager = getCacheManager();
        Object[] cacheValue = cacheManager.getCachePks(qFilterKey.toArray());
        // The value is the single element stored by set, cast unchecked to V; when no array is
        // cached, the read counts as a miss and returns null.
        return cacheValue == null ? null : (V) cacheValue[0];
    }

    @Override
    public void set(String key, V value, int ttl) {
        QFilter qFilterKey = buildQFilterKey(key);
        //缓存表达式的表达式值，用于后续快速判断。
        DataEntityCacheManager cacheManager = getCacheManager();
        // The value is wrapped as a one-element array; the ttl argument is not passed to the cache
        // manager.
        cacheManager.putCachePks(qFilterKey.toArray(), new Object[]{value});
    }

    @Override
    public void delete(String key) {
        DataEntityCacheManager cacheManager = getCacheManager();
        // The key argument is not used here; removal goes through removeByFilterDt on the entity's
        // manager.
        cacheManager.removeByFilterDt();
    }

    @Override
    public boolean exists(String key) {
        return get(key) != null;
    }

    @Override
    public V getOrLoad(String key, Supplier<V> loader, int timeOutSeconds) {
        // There is no lock here, so two threads that miss at the same time may both run the
        // loader; a null load is returned without being cached.
        V value = get(key);
        if (value != null) {
            return value;
        } else {
            value = loader.get();
            if (value != null) {
                set(key, value, timeOutSeconds);
            }
            return value;
        }
    }

    @Override
    public V getOrLoadSync(String key, Supplier<V> loader, int timeOutSeconds) {
        V result = get(key);
        if (result == null) {
            ReentrantLock reentrantLock = LOCK_MAP.computeIfAbsent(CacheKeyUtil.getAcctId() + key,
                    k -> new ReentrantLock());
            try {
                // The wait is bounded at 10 seconds, so a slow loader cannot block other callers
                // indefinitely; on timeout the caller gets a system-busy business exception.
                if (!reentrantLock.tryLock(10, TimeUnit.SECONDS)) {
                    logger.error("Lock acquisition timed out after 10 seconds.");
                    throw new KDBizException(ErrorCodeConfig.get().systemBusy());
                } else {
                    // 成功获得锁，执行临界区代码
                    result = get(key);
                    if (result == null) {
                        result = loader.get();
                        set(key, result, timeOutSeconds);
                    }
                }
            } catch (InterruptedException e) {
                throw new KDBizException(ErrorCodeConfig.get().systemBusy());
            } finally {
                // 释放锁（仅在已获得锁时）
                if (reentrantLock.isHeldByCurrentThread()) {
                    reentrantLock.unlock();
                }
            }
        }
        return result;
    }

    protected QFilter buildQFilterKey(String key) {
        //支持中间表
        return QFilter.of("gl_entitycachekey = ?", new Object[]{key});
    }

    /**
     * 获取缓存管理器
     *
     * @return 获取缓存管理器
     */
    protected DataEntityCacheManager getCacheManager() {
        return new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(entityId));
    }


}
