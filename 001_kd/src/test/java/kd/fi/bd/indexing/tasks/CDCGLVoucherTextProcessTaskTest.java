/*
 * Checks the change-data-capture task that turns the changed vouchers of one org and period into
 * registered texts. A test saves vouchers, registers their ids as changed records through
 * CDCServiceGLIntegratorFacade, and then calls run, which processes org 100 and period 200 only.
 * The task stores each distinct trimmed entry text once with a reference count and links entries
 * to texts in the ownership table. It also writes index documents, deletes the change records it
 * handled and updates its task status row. The helpers read these tables back with plain SQL, and
 * indexingTables resets everything before each test and is reused by the group task tests.
 */
package kd.fi.bd.indexing.tasks;

import static kd.fi.bd.TestData.billParam;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fulltext.storage.StorageFactory;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.indexing.integrator.CDCServiceGLIntegratorFacade;
import kd.fi.bd.indexing.integrator.ESTextIndexGLIntegrator;
import kd.sdk.fi.bd.service.cdc.CDCRecOperationTypeEnum;

public class CDCGLVoucherTextProcessTaskTest {

    private static final DBRoute FI = DBRoute.of("fi");
    private static final long ORG = 100L;
    private static final long PERIOD = 200L;

    @Before
    public void setUp() {
        indexingTables();
    }

    /** Empty store and index tables, text indexing switched on; the group task tests start from this too. */
    static void indexingTables() {
        DataStore.clear();
        billParam("fi.ex-indexing.enable.es.bd_regtextinfo", "true");
        billParam("fi.cdc.enable.gl.reg", "true");
        // Each string is a table name, a space, and then its column list; the loop below relies on
        // that space.
        String[] tables = {
            "t_bd_cdc_taskstatus (fid BIGINT, ftasktype INT, forgid BIGINT, fperiodid BIGINT, ftransregdt TIMESTAMP,"
                + " finstanceid VARCHAR(100), flaststatus VARCHAR(2), flastcomptime TIMESTAMP, flast_cdc_id BIGINT DEFAULT 0,"
                + " flast_max_srcid BIGINT DEFAULT 0, flast_max_srcentryid BIGINT DEFAULT 0)",
            "t_bd_cdc_changedrechist (fid BIGINT, fsrcrecid BIGINT, forgid BIGINT, fperiodid BIGINT, fopertype VARCHAR(2),"
                + " fcreatetime TIMESTAMP, fstatus VARCHAR(2))",
            "t_bd_grp_orgprd (fid BIGINT, forgid BIGINT, fperiodid BIGINT, fcreatetime TIMESTAMP, fstatus VARCHAR(2))",
            "t_bd_regtextinfo (fid BIGINT, forgid BIGINT, fperiodid BIGINT, fregtext VARCHAR(500), fcreatetime TIMESTAMP,"
                + " frefcount INT, fstatus VARCHAR(2))",
            "t_bd_regtextownership (fentryid BIGINT, fid BIGINT, fownerrecid BIGINT, fisfirst VARCHAR(1))"};
        for (String table : tables) {
            // Tables outlive a single test, so they are created only when missing and then
            // emptied.
            DB.execute(FI, "CREATE TABLE IF NOT EXISTS " + table);
            // The table name is the text before the first space, e.g. "t_bd_grp_orgprd".
            DB.execute(FI, "DELETE FROM " + table.substring(0, table.indexOf(' ')));
        }
        // Removes the bd_regtextinfo documents so that document counts cover only the current
        // test.
        StorageFactory.getStorage("bd_regtextinfo").deleteByQuery("bd_regtextinfo_data", "t_data",
                new kd.bos.fulltext.storage.FilterField("entityname", "=", new Object[]{"bd_regtextinfo"}));
    }

    /**
     * Builds one entry per text, numbered from 1, and copies the voucher's org and period onto
     * each entry; saving it gives the voucher and its entries their ids.
     */
    static DynamicObject voucher(long org, String... texts) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        v.set("org", org);
        v.set("period", PERIOD);
        DynamicObjectCollection entries = v.getDynamicObjectCollection("entries");
        int seq = 0;
        for (String text : texts) {
            DynamicObject e = entries.addNew();
            e.set("seq", ++seq);
            e.set("eorg", org);
            e.set("eperiod", PERIOD);
            e.set("edescription", text);
        }
        SaveServiceHelper.save(new DynamicObject[]{v});
        return v;
    }

    private static long entryId(DynamicObject voucher, int index) {
        return voucher.getDynamicObjectCollection("entries").get(index).getLong("id");
    }

    private static Long[] run() throws Exception {
        int reg = ESTextIndexGLIntegrator.getInstance().getRegisterESIndexSeqNum(ESTextIndexGLIntegrator.ES_Index_gl_voucherentry_description);
        // The task is fixed to ORG and PERIOD, so change records of other orgs stay for later
        // runs.
        return new CDCGLVoucherTextProcessTask("t3", reg, ORG, PERIOD).call();
    }

    /** text -> reference count of the registered texts. */
    private static Map<String, Integer> texts() {
        // A TreeMap keyed by text lets the result be compared with a map built in any order.
        return DB.query(FI, "SELECT fregtext, frefcount FROM t_bd_regtextinfo WHERE forgid = ? AND fperiodid = ?",
                new Object[]{ORG, PERIOD}, rs -> {
                    Map<String, Integer> m = new TreeMap<>();
                    while (rs.next()) {
                        m.put(rs.getString(1), rs.getInt(2));
                    }
                    return m;
                });
    }

    /** "entry:text:first" rows of the ownership table, by entry id. */
    private static List<String> owners() {
        // Rows are ordered by entry id, so the expected list can be written in a fixed order.
        return DB.query(FI, "SELECT o.fentryid, t.fregtext, o.fisfirst FROM t_bd_regtextownership o"
                + " JOIN t_bd_regtextinfo t ON t.fid = o.fid ORDER BY o.fentryid", rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getLong(1) + ":" + rs.getString(2) + ":" + rs.getString(3));
                    }
                    return l;
                });
    }

    private static long count(String sql) {
        // Returns -1 when the query gives no row, so a missing row fails the equality checks
        // instead of throwing.
        return DB.query(FI, sql, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @Test
    public void changedVouchersRegisterTheirTextsOwnershipsAndIndexDocuments() throws Exception {
        // The padded copy counts as the same text once trimmed, and the blank entry registers
        // nothing.
        DynamicObject v1 = voucher(ORG, "Office rent", " Office rent ", "  ");
        DynamicObject v2 = voucher(ORG, "Travel");
        DynamicObject other = voucher(101L, "Other org");
        // The org 101 voucher forms a second group, which run leaves alone.
        assertTrue(new CDCServiceGLIntegratorFacade().registerCDCChangedRecord(CDCRecOperationTypeEnum.New,
                Arrays.asList(v1.getLong("id"), v2.getLong("id"), other.getLong("id"))));
        assertEquals(3L, count("SELECT COUNT(*) FROM t_bd_cdc_changedrechist WHERE fstatus = '0'"));
        // There is one org/period group per org among the changed vouchers.
        assertEquals(2L, count("SELECT COUNT(*) FROM t_bd_grp_orgprd"));

        Long[] result = run();

        // [texts inserted, repaired, ownerships deleted, ownerships inserted]
        assertArrayEquals(new Long[]{2L, 0L, 0L, 3L}, result);
        // Two distinct texts and three ownerships: the blank entry owns nothing, and Office rent
        // is referenced twice.
        Map<String, Integer> expectedTexts = new TreeMap<>();
        expectedTexts.put("Office rent", 2);
        expectedTexts.put("Travel", 1);
        assertEquals(expectedTexts, texts());
        // The first entry carrying a text is flagged "1", and the later one "0".
        assertEquals(Arrays.asList(entryId(v1, 0) + ":Office rent:1", entryId(v1, 1) + ":Office rent:0",
                entryId(v2, 0) + ":Travel:1"), owners());
        List<Map<String, Object>> docs = StorageFactory.getStorage("bd_regtextinfo").getRows("bd_regtextinfo_data", "bd_regtextinfo");
        assertEquals(2, docs.size());
        // Both documents belong to org 100, since the other org's text has not been indexed.
        assertEquals(ORG, ((Number) docs.get(0).get("org")).longValue());
        // the processed change records of the group are gone, the other org's stay
        assertEquals(1L, count("SELECT COUNT(*) FROM t_bd_cdc_changedrechist"));
        assertEquals(101L, count("SELECT forgid FROM t_bd_cdc_changedrechist"));
        // the task status row is released and points behind the processed records
        assertEquals(" ", DB.query(FI, "SELECT finstanceid FROM t_bd_cdc_taskstatus WHERE forgid = ?", new Object[]{ORG},
                rs -> rs.next() ? rs.getString(1) + " " : null));
        // The highest processed entry and voucher ids are those of v2, the last voucher saved in
        // org 100; the org 101 voucher, saved later, does not count.
        assertEquals(entryId(v2, 0), count("SELECT flast_max_srcentryid FROM t_bd_cdc_taskstatus"));
        assertEquals(v2.getLong("id"), count("SELECT flast_max_srcid FROM t_bd_cdc_taskstatus"));
    }

    @Test
    public void aChangedTextMovesTheOwnershipToTheNewText() throws Exception {
        DynamicObject v1 = voucher(ORG, "Office rent", "Office rent");
        new CDCServiceGLIntegratorFacade().registerCDCChangedRecord(CDCRecOperationTypeEnum.New, Arrays.asList(v1.getLong("id")));
        // The first run registers Office rent with two owners.
        run();

        v1.getDynamicObjectCollection("entries").get(1).set("edescription", "Parking");
        SaveServiceHelper.save(new DynamicObject[]{v1});
        // The update registers the same voucher again for the next run.
        new CDCServiceGLIntegratorFacade().registerCDCChangedRecord(CDCRecOperationTypeEnum.Update, Arrays.asList(v1.getLong("id")));
        Long[] result = run();

        // Parking is the one new text; the second entry loses its Office rent ownership and gains
        // one for Parking.
        assertArrayEquals(new Long[]{1L, 0L, 1L, 1L}, result);
        assertEquals(Arrays.asList(entryId(v1, 0) + ":Office rent:1", entryId(v1, 1) + ":Parking:0"), owners());
        // Office rent keeps its document because the first entry still owns it, so two documents
        // exist.
        assertEquals(2, StorageFactory.getStorage("bd_regtextinfo").getRows("bd_regtextinfo_data", "bd_regtextinfo").size());
    }

    @Test
    public void theGroupTaskRunsOneTaskPerChangedOrgAndPeriod() throws Exception {
        DynamicObject v1 = voucher(ORG, "Office rent", "Travel");
        DynamicObject v2 = voucher(101L, "Office rent");
        new CDCServiceGLIntegratorFacade().registerCDCChangedRecord(CDCRecOperationTypeEnum.New,
                Arrays.asList(v1.getLong("id"), v2.getLong("id")));
        int reg = ESTextIndexGLIntegrator.getInstance().getRegisterESIndexSeqNum(ESTextIndexGLIntegrator.ES_Index_gl_voucherentry_description);

        // The group task takes no org or period: it finds both groups from the change records, and
        // its result adds theirs up, here 2 + 1 texts and 2 + 1 ownerships.
        Long[] result = new GLVoucherTextProcessGroupTask("t3-group", reg).call();

        // texts are registered per org and period: 2 for org 100, 1 for org 101
        assertArrayEquals(new Long[]{3L, 0L, 0L, 3L}, result);
        assertEquals(0L, count("SELECT COUNT(*) FROM t_bd_cdc_changedrechist"));
        assertEquals(3L, count("SELECT COUNT(*) FROM t_bd_regtextownership"));
    }

    /**
     * Saves a status row of task type 1 for ORG and PERIOD, claimed by instanceId at lastCompTime
     * with all positions at 0; the last test shows that run reads it.
     */
    private static void taskStatus(String instanceId, Date lastCompTime) {
        DynamicObject st = BusinessDataServiceHelper.newDynamicObject("bd_cdc_taskstatus");
        st.set("taskType", 1);
        st.set("org", ORG);
        st.set("period", PERIOD);
        st.set("instanceID", instanceId);
        st.set("lastCompTime", lastCompTime);
        st.set("last_cdc_id", 0L);
        st.set("last_max_srcid", 0L);
        st.set("last_max_srcentryId", 0L);
        st.set("lastStatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{st});
    }

    @Test
    public void aGroupHeldByAnotherLiveInstanceIsSkippedUntilItsLockTimesOut() throws Exception {
        DynamicObject v1 = voucher(ORG, "Office rent");
        new CDCServiceGLIntegratorFacade().registerCDCChangedRecord(CDCRecOperationTypeEnum.New, Arrays.asList(v1.getLong("id")));
        // This is a claim by another instance that completed just now.
        taskStatus("other-instance", new Date());

        // Nothing is processed, and the change record stays.
        assertArrayEquals(new Long[]{0L, 0L, 0L, 0L}, run());
        assertEquals(1L, count("SELECT COUNT(*) FROM t_bd_cdc_changedrechist"));

        // two hours without progress: the other instance's claim is taken over
        DataStore.clear();
        DataStore.save(new DynamicObject[]{v1});
        // 2 * 3600 * 1000 ms puts the completion time two hours before now.
        taskStatus("other-instance", new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
        assertArrayEquals(new Long[]{1L, 0L, 0L, 1L}, run());
        assertEquals(0L, count("SELECT COUNT(*) FROM t_bd_cdc_changedrechist"));
    }
}
