/*
 * Checks the group tasks that index the registered texts of org/period groups, either for a chosen
 * list of orgs or, with no list, for every open group. setUp empties the shared tables and saves
 * three groups for period 200, with org 102's group closed. The text helper saves a registered
 * text and returns its id, and docs reads the index back as sorted "org:text" strings.
 * BDRegTextGroupTask is called three times against the same state, so its task status row carries
 * over between calls. InitGLVoucherTextGroupTask is checked separately against saved vouchers.
 */
package kd.fi.bd.indexing.tasks;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fulltext.storage.StorageFactory;
import kd.fi.bd.indexing.constant.CDCTaskTypeEnum;
import kd.fi.bd.indexing.integrator.ESTextIndexGLIntegrator;

/** The init group tasks run one task per available org/period group, once. */
public class BDRegTextGroupTaskTest {

    private static final DBRoute FI = DBRoute.of("fi");
    private static final long PERIOD = 200L;

    @Before
    public void setUp() {
        CDCGLVoucherTextProcessTaskTest.indexingTables();
        group(100L, "0");
        group(101L, "0");
        group(102L, "1");
    }

    private static void group(long org, String status) {
        // The arguments after the entity name are property/value pairs; a status of "1" marks a
        // group that the unfiltered run skips.
        saved("bd_grp_orgprd", "org", org, "period", PERIOD, "status", status);
    }

    private static long text(long org, String text) {
        return saved("bd_regtextinfo", "orgid", org, "period", PERIOD, "regtext", text).getLong("id");
    }

    private static int reg() {
        // This is the sequence number of the description index registration, and every task gets
        // it.
        return ESTextIndexGLIntegrator.getInstance().getRegisterESIndexSeqNum(ESTextIndexGLIntegrator.ES_Index_gl_voucherentry_description);
    }

    /** org:text of the indexed documents. */
    private static TreeSet<String> docs() {
        TreeSet<String> found = new TreeSet<>();
        List<Map<String, Object>> rows = StorageFactory.getStorage("bd_regtextinfo").getRows("bd_regtextinfo_data", "bd_regtextinfo");
        for (Map<String, Object> row : rows) {
            // A TreeSet makes the comparison independent of row order.
            found.add(((Number) row.get("org")).longValue() + ":" + row.get("regtext"));
        }
        return found;
    }

    @Test
    public void registeredTextsOfTheChosenOrgsAreIndexedAfterTheLastTextDone() throws Exception {
        text(100L, "Office rent");
        long travel = text(100L, "Travel");
        text(101L, "Parking");
        text(102L, "Closed");

        Long[] result = new BDRegTextGroupTask("r4", reg(), Collections.singletonList(100L), null).call();
        // Only org 100's two texts count, because orgs 101 and 102 are outside the org filter.
        assertArrayEquals(new Long[] {2L, 0L, 0L, 0L}, result);
        assertEquals(new TreeSet<>(Arrays.asList("100:Office rent", "100:Travel")), docs());
        // the status of the group's init task keeps the last text done
        assertEquals(travel, (long) DB.query(FI, "SELECT flast_cdc_id FROM t_bd_cdc_taskstatus WHERE forgid = 100 AND ftasktype = ?",
                new Object[] {CDCTaskTypeEnum.BD_REGTEXT_INIT.getCode()}, rs -> rs.next() ? rs.getLong(1) : -1L));

        // a group whose status points at the last text done goes on after it
        saved("bd_cdc_taskstatus", "taskType", CDCTaskTypeEnum.BD_REGTEXT_INIT.getCode(), "org", 100L, "period", PERIOD,
                "instanceID", " ", "lastCompTime", new Date(), "last_cdc_id", travel, "last_max_srcid", 0L, "last_max_srcentryId", 0L,
                "lastStatus", "1");
        // Meals is the only text after the saved position, so the count drops to 1.
        text(100L, "Meals");
        assertArrayEquals(new Long[] {1L, 0L, 0L, 0L},
                new BDRegTextGroupTask("r4", reg(), Collections.singletonList(100L), null).call());

        // without filters every open group runs; org 102's group is closed
        new BDRegTextGroupTask("r4", reg(), null, null).call();
        assertTrue(docs().contains("101:Parking"));
        assertFalse(docs().contains("102:Closed"));
    }

    @Test
    public void initVoucherTasksRegisterTheTextsOfAllVouchersOfTheGroup() throws Exception {
        // The voucher has three entries but only two distinct texts, since Rent appears twice.
        CDCGLVoucherTextProcessTaskTest.voucher(101L, "Rent", "Rent", "Fuel");

        Long[] result = new InitGLVoucherTextGroupTask("r4-init", reg(), Collections.singletonList(101L), null).call();
        // Two texts are registered, and the last slot holds three ownerships, one per entry.
        assertEquals(Long.valueOf(2L), result[0]);
        assertEquals(Long.valueOf(3L), result[3]);
        assertEquals(2L, (long) DB.query(FI, "SELECT COUNT(*) FROM t_bd_regtextinfo WHERE forgid = 101",
                rs -> rs.next() ? rs.getLong(1) : -1L));
    }
}
