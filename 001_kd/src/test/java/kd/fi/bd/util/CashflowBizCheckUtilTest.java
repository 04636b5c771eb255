/*
 * Tests how CashflowBizCheckUtil.batchCheckAfterSpecificDate finds business on cash-flow items per
 * org. A balance row counts when its period contains or follows the given date. Periods and items
 * are DataStore entities, and balances and manual bills are raw tables. DataStore is cleared
 * before each test and the tables are dropped after it.
 */
package kd.fi.bd.util;

import static kd.fi.bd.TestData.d;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.fi.bd.TestTables;

public class CashflowBizCheckUtilTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    @Test
    public void balancesCountOnlyInPeriodsFromTheDateOnward() {
        // The two fr tables stay empty, so only the balance table can report business.
        TestTables.ensure("t_gl_cashflow", "fcfitemid BIGINT", "forgid BIGINT", "fperiodid BIGINT");
        TestTables.ensure("t_fr_manutalbill", "fid BIGINT", "ftallycompany BIGINT", "fperiod BIGINT");
        TestTables.ensure("t_fr_manutalentry", "fid BIGINT", "fmaincfitem BIGINT");
        long period = saved("bd_period", "begindate", d("2024-01-01"), "enddate", d("2024-01-31")).getLong("id");
        long item = saved("gl_cashflowitem", "number", "01", "masterid", 77L).getLong("id");
        // The balance row names the item's master id 77 rather than its own id, together with org
        // 100 and the January period. It is written through the gl route.
        DB.execute(DBRoute.of("gl"), "insert into t_gl_cashflow values (77, 100, ?)", new Object[] {period});
        Map<Long, Set<Long>> orgItems = Collections.singletonMap(100L, Collections.singleton(item));

        // The result is a table keyed by org and item. 2024-01-15 falls inside the January period,
        // so the item is reported with BALANCE's value.
        assertEquals(Integer.valueOf(CashflowBizCheckUtil.BizType.BALANCE.getValue()),
                CashflowBizCheckUtil.batchCheckAfterSpecificDate(orgItems, d("2024-01-15")).get(100L, item));
        // no period starts after the date: nothing can have happened since
        assertNull(CashflowBizCheckUtil.batchCheckAfterSpecificDate(orgItems, d("2024-06-01")).get(100L, item));
    }
}
