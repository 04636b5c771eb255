/*
 * Checks that clear removes every account-set entry of one cache region, while the same id cached
 * under another region stays.
 */
package kd.fi.bd.accsyscache;

import static org.junit.Assert.*;

import org.junit.Test;

public class AccSysModelCacheImplTest {

    @Test
    public void clearDropsTheModelsOfEveryAccountSetOfTheRegion() {
        AccSysModelCacheImpl cache = new AccSysModelCacheImpl();
        cache.setAccSysModelCache("accsys-book-cache", 12L, "{\"id\":12}");
        cache.setAccSysModelCache("accsys-book-cache", 13L, "{\"id\":13}");
        // Id 12 again, but in a different region, to show that clear is scoped by region.
        cache.setAccSysModelCache("accsys-bizorg-cache", 12L, "{\"id\":12}");
        cache.clear("accsys-book-cache");
        assertNull(cache.getAccSysModelCache("accsys-book-cache", 12L));
        assertNull(cache.getAccSysModelCache("accsys-book-cache", 13L));
        assertEquals("{\"id\":12}", cache.getAccSysModelCache("accsys-bizorg-cache", 12L));
    }
}
