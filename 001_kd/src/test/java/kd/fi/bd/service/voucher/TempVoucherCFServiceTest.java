/*
 * Tests how TempVoucherCFService keeps the cash-flow index of temporary vouchers on the fi route.
 * Each test writes rows with raw SQL, calls one static service method and reads back a single
 * cash-flow item id through the item helper. setUp creates the index table before every test, and
 * tearDown drops every table TestTables made, so no rows carry over between tests.
 */
package kd.fi.bd.service.voucher;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.TestTables;

public class TempVoucherCFServiceTest {

    private static final DBRoute FI = DBRoute.of("fi");

    @Before
    public void setUp() {
        // Only the index table is created here; the rebuild test adds the source tables it reads
        // from.
        TestTables.ensure("t_gl_tempvoucher_cf_index", "fid BIGINT", "fvoucherid BIGINT", "forgid BIGINT", "fcashflowitemid BIGINT");
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    /**
     * Returns the cash-flow item of the first row matching the raw where clause, or null when no
     * row matches. The clause is concatenated into the SQL, so callers pass literal conditions.
     */
    private static Long item(String where) {
        return DB.query(FI, "select fcashflowitemid from t_gl_tempvoucher_cf_index where " + where,
                rs -> rs.next() ? rs.getLong(1) : null);
    }

    @Test
    public void aStaleRowIsReusedAlsoWhenRowsOfAnotherVoucherLieBetween() {
        // Rows 1 and 3 belong to voucher 11 with the stale items 71 and 73, and row 2 of voucher
        // 12 sits between them in id order.
        DB.execute(FI, "insert into t_gl_tempvoucher_cf_index values (1, 11, 100, 71), (2, 12, 100, 81), (3, 11, 100, 73)");
        Map<Long, Set<Long>> items = new HashMap<>();
        items.put(11L, new HashSet<>(Collections.singletonList(74L)));
        items.put(12L, new HashSet<>(Collections.singletonList(81L)));
        Map<Long, Long> orgs = new HashMap<>();
        orgs.put(11L, 100L);
        orgs.put(12L, 100L);

        // Voucher 11 now wants only item 74 and voucher 12 keeps 81, both in org 100.
        TempVoucherCFService.updateOrInsert(new HashSet<>(Arrays.asList(11L, 12L)), orgs, items);

        // 71 and 73 left voucher 11: its first row takes 74 and the other is deleted
        assertEquals(Long.valueOf(74L), item("fid = 1"));
    }

    @Test
    public void rebuildingKeepsAVoucherWithOnlyASupplementaryItem() {
        TestTables.ensure("t_gl_tempvoucher_index", "fid BIGINT", "fvoucherid BIGINT");
        TestTables.ensure("t_gl_voucher", "fid BIGINT", "forgid BIGINT");
        TestTables.ensure("t_gl_voucherentry", "fid BIGINT", "fmaincfitemid BIGINT", "fsuppcfitemid BIGINT");
        // Voucher 12 is listed in the temporary index and stored in org 100 in the voucher table.
        DB.execute(FI, "insert into t_gl_tempvoucher_index values (1, 12)");
        DB.execute(FI, "insert into t_gl_voucher values (12, 100)");
        // The entry's main item is 0 and its supplementary item is 82, so the rebuild has only the
        // supplementary item to index.
        DB.execute(FI, "insert into t_gl_voucherentry values (12, 0, 82)");

        TempVoucherCFService.reInit();

        assertEquals(Long.valueOf(82L), item("fvoucherid = 12"));
    }
}
