/*
 * Exercises RedisCacheService with a key made unique by System.nanoTime, so no earlier run can
 * leave a value behind. getOrLoadSync is expected to store the value in the distributed
 * sessionless cache under "fi-bd-local-" plus the key and to free the lock of that name. getOrLoad
 * is expected not to keep a null result.
 */
package kd.fi.bd.business.service.cache;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dlock.DLock;
import kd.fi.bd.business.BDGLServiceFactory;

public class RedisCacheServiceTest {

    @Test
    public void valuesAreLoadedOnceUnderTheAccountKeyAndTheLockIsReleased() {
        RedisCacheService cache = BDGLServiceFactory.getService(RedisCacheService.class);
        String key = "RedisCacheServiceTest-" + System.nanoTime();
        AtomicInteger loads = new AtomicInteger();
        assertEquals("v1", cache.getOrLoadSync(key, () -> "v" + loads.incrementAndGet(), 60));
        // This loader would give v2, so v1 shows the stored value was reused and the loader was
        // not called.
        assertEquals("v1", cache.getOrLoadSync(key, () -> "v" + loads.incrementAndGet(), 60));
        assertEquals("v1", CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get("fi-bd-local-" + key));
        try (DLock lock = DLock.create("fi-bd-local-" + key)) {
            assertTrue(lock.tryLock());
        }

        cache.delete(key);
        assertFalse(cache.exists(key));
        // a missing value is not kept, so the next call loads again
        assertNull(cache.getOrLoad(key, () -> null, 60));
        assertEquals("v2", cache.getOrLoad(key, () -> "v" + loads.incrementAndGet(), 60));
        assertEquals("v2", cache.get(key));
    }
}
