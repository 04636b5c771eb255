/*
 * Drives IDataLocalCache, IDataDistributeCache and DistributeCache with the same key under two
 * modules. It checks that reads, removals and lookups in one module never return or touch the
 * other module's value.
 */
package kd.fi.bd.cache.cacheservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;

/** Local and distributed caches keep each module's keys apart. */
public class IDataLocalCacheTest {

    @Test
    public void eachModuleSeesOnlyItsOwnKeys() {
        // Both local caches are obtained with the same argument 60 and differ only in module, so
        // any clash could only come from shared keys.
        IDataLocalCache report = IDataLocalCache.getCache(CacheModule.report, 60);
        IDataLocalCache book = IDataLocalCache.getCache(CacheModule.book, 60);
        report.put("k", "report");
        book.put("k", "book");
        assertEquals("report", report.get("k"));
        // The multi-key get returns a map keyed by module name, a bar and the key, as in report|k;
        // only the stored key is checked.
        Map<String, Object> both = report.get("k", "none");
        assertEquals("report", both.get("report|k"));
        // getAndRemove returns the value and deletes it from report only; book's entry under the
        // same key survives.
        assertEquals("report", report.getAndRemove("k"));
        assertFalse(report.contains("k"));
        assertTrue(book.contains("k"));

        IDataDistributeCache shared = IDataCacheHelper.getDistributeCache(CacheModule.report);
        shared.put("k", "v");
        assertEquals("v", shared.get("k"));
        // The book-module distributed cache returns null for the key written through report.
        assertNull(IDataCacheHelper.getDistributeCache(CacheModule.book).get("k"));

        // DistributeCache is used directly with key 1 under book and accSys; removing it from
        // accSys leaves book's value intact.
        DistributeCache books = new DistributeCache(CacheModule.book);
        DistributeCache systems = new DistributeCache(CacheModule.accSys);
        books.put("1", "b");
        systems.put("1", "a");
        assertEquals("b", books.get("1"));
        systems.remove("1");
        assertNull(systems.get("1"));
        assertEquals("b", books.get("1"));
    }
}
