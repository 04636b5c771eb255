/*
 * Implements CacheService with string values in the platform's distributed sessionless cache,
 * prefixing every key with CacheKeyUtil.getAcctId() and a dash. getOrLoadSync guards loading with
 * a distributed DLock named by the same prefixed key. Only one loader runs for a key, while other
 * callers wait up to 10 seconds and then read the stored value.
 */
package kd.fi.bd.business.service.cache;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.exception.ErrorCodeConfig;
import kd.fi.bd.interfaces.service.CacheService;

/**
 * Redis缓存技术实现
 */
public class RedisCacheService implements CacheService<String, String> {

    private static final Log logger = LogFactory.getLog(RedisCacheService.class);

    @Override
    public String get(String key) {
        String redisKey = buildKey(key);
        return (String) getRedisCache().get(redisKey);
    }

    @Override
    public void set(String key, String value, int timeout) {
        String redisKey = buildKey(key);
        getRedisCache().put(redisKey, value, timeout);

    }

    @Override
    public void delete(String key) {
        String redisKey = buildKey(key);
        getRedisCache().remove(redisKey);
    }

    @Override
    public boolean exists(String key) {
        String redisKey = buildKey(key);
        return getRedisCache().contains(redisKey);
    }


    @Override
    public String getOrLoad(String key, Supplier<String> loader, int timeOutSeconds) {
        String value = get(key);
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
    public String getOrLoadSync(String key, Supplier<String> loader, int timeOutSeconds) {
        String lockKey = buildKey(key);
        String result = get(key);
        if (result == null) {
            // try-with-resources closes the DLock, releasing it after the critical section and
            // also after a failed wait.
            try (DLock dLock = DLock.create(lockKey).fastMode()) {
                // 尝试获取锁，最大等待时间为10秒
                boolean locked = dLock.tryLock(TimeUnit.SECONDS.toMillis(10));
                if (!locked) {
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
            }
        }
        return result;
    }

    protected DistributeSessionlessCache getRedisCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    protected String buildKey(String key) {
        // For key k this gives the account id, a dash, then k, which keeps each account's entries
        // apart in the shared cache.
        return CacheKeyUtil.getAcctId() + "-" + key;
    }

}
