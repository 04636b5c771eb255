/*
 * Tests how TempVoucherService.updateOrInsert reconciles the temporary voucher index with the
 * accounts each voucher now uses. Reused rows are read back through raw SQL, and rows the service
 * adds are read from the in-memory DataStore. setUp clears DataStore and creates the index table;
 * tearDown drops the tables TestTables made.
 */
package kd.fi.bd.service.voucher;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.fi.bd.TestTables;

public class TempVoucherServiceTest {

    private static final DBRoute FI = DBRoute.of("fi");

    @Before
    public void setUp() {
        DataStore.clear();
        TestTables.ensure("t_gl_tempvoucher_index", "fid BIGINT", "fvoucherid BIGINT", "forgid BIGINT", "fperiodid BIGINT",
                "faccountid BIGINT");
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    /**
     * Reads the account id of the index row with the given fid, or null when that row is absent.
     */
    private static Long account(long id) {
        return DB.query(FI, "select faccountid from t_gl_tempvoucher_index where fid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getLong(1) : null);
    }

    @Test
    public void aStaleRowOfOneVoucherIsReusedForThatVoucherOnly() {
        DB.execute(FI, "insert into t_gl_tempvoucher_index values (1, 11, 100, 5, 501), (2, 11, 100, 5, 502),"
                + " (3, 12, 100, 5, 601)");
        // Keyed by voucher id; each tuple holds {org, period} and the full account set the voucher
        // has now. The LinkedHashMap keeps voucher 11 ahead of 12.
        Map<Long, Tuple<Long[], Set<Long>>> updates = new LinkedHashMap<>();
        updates.put(11L, Tuple.create(new Long[] {100L, 5L}, new HashSet<>(Arrays.asList(501L, 503L))));
        updates.put(12L, Tuple.create(new Long[] {100L, 5L}, new HashSet<>(Arrays.asList(601L, 602L))));

        TempVoucherService.updateOrInsert(updates);

        // 502 left voucher 11, so its row takes 503; 602 of voucher 12 gets a new row
        assertEquals(Long.valueOf(503L), account(2L));
        // Voucher 11 reuses its own stale row and adds nothing, so the only row in DataStore is
        // the new one for 602, which belongs to voucher 12.
        assertEquals(12L, DataStore.select("gl_tempvoucher_index", null, null, 0).get(0).getLong("voucherid"));
    }
}
