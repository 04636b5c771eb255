/*
 * Runs AccountTableRefTask for refenable and refdisable over the org chain ROOT > P > C and one
 * mapping, REF, created by P from table 801 to 802. setUp creates the two usage tables, lists C as
 * a user of REF, and saves the orgs, tables and mapping. tearDown drops the tables. run() passes
 * org, mapping id, operation and date to the task, loads the report whose id the task leaves in
 * its custom data, checks its org and returns its rows. Records of bd_accttabref_record carry the
 * enable status that the tests read back.
 */
package kd.fi.bd.accounttableref;

import static kd.fi.bd.TestData.d;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.util.AccountVersionUtil;

/** Account table mapping (versioning) enable/disable run as the scheduled task does it. */
public class AccountTableRefTaskTest {

    /**
     * Fixed ids tie together the org tree, the mapping, the usage rows and the records; the
     * records point at 801, the old table.
     */
    static final long ROOT = 1L, P = 11L, C = 12L, REF = 700L;
    Date date;

    @Before
    public void setUp() {
        DataStore.clear();
        TestTables.ensure("T_BD_ACCOUNTTABLEREFUSEREG", "fdataid bigint", "fuseorgid bigint", "fisassign char(1)");
        TestTables.ensure("t_bd_accounttableref_u", "fdataid bigint", "fuseorgid bigint");
        // The use row makes C an org that uses REF.
        DB.execute(DBRoute.of("fi"), "insert into t_bd_accounttableref_u values (?, ?)", new Object[] {REF, C});
        date = d("2024-01-01 00:00:00");
        org(ROOT, 0L);
        org(P, ROOT);
        org(C, P);
        DynamicObject oldTable = save("bd_accounttable", 801L);
        DynamicObject newTable = save("bd_accounttable", 802L);
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("bd_accounttableref");
        ref.set("id", REF);
        ref.set("masterid", REF);
        ref.set("enabledate", date);
        ref.set("createorg", BusinessDataServiceHelper.loadSingle(P, "bos_org"));
        ref.set("oldacttable", oldTable);
        ref.set("newacttable", newTable);
        // The only mapping row has an old account but no new one, which the enable test relies on
        // to be refused.
        DynamicObject row = ref.getDynamicObjectCollection("mappingentry").addNew();
        row.set("seq", 1);
        row.set("oldaccount", save("bd_accountview", 5001L));
        SaveServiceHelper.save(new DynamicObject[] {ref});
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    private DynamicObject save(String entity, long id) {
        return saved(entity, "id", id, "number", entity + id);
    }

    private void org(long id, long parent) {
        // Each org is saved under its own id and hung below its parent in structure rows; ROOT is
        // given parent id 0.
        saved("bos_org_structure", "org", save("bos_org", id), "parent", BusinessDataServiceHelper.loadSingle(parent, "bos_org"),
                "view", 10L);
    }

    private DynamicObject record(long org, String status) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("bd_accttabref_record");
        r.set("org", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        r.set("accountref", BusinessDataServiceHelper.loadSingle(REF, "bd_accounttableref"));
        r.set("enabledate", date);
        r.set("enablestatus", status);
        r.set("oldaccttab", 801L);
        // The disable date is AccountVersionUtil.getEndDate(), the same end date the task would
        // read from its own records.
        r.set("disabledate", AccountVersionUtil.getEndDate());
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r;
    }

    /** Runs the task and returns the rows of the report it fed back. */
    private DynamicObjectCollection run(String op, long org) {
        Map<String, Object> params = new HashMap<>();
        params.put("org", org);
        params.put("accountTableRefId", REF);
        params.put("op_key", op);
        // Matches the date of the records created in setUp; taskRejectsMissingDate passes text
        // that cannot be parsed instead.
        params.put("date", "2024-01-01 00:00:00");
        AccountTableRefTask task = new AccountTableRefTask();
        task.execute(RequestContext.get(), params);
        // The task exposes the saved report only through its custom data under "report", so the
        // rows are loaded from the store by that id.
        Object reportId = task.getCustomData().get("report");
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, AccountTableRefOpReport.ENTITY);
        assertEquals(org, report.getLong("org"));
        return report.getDynamicObjectCollection("entryentity");
    }

    @Test
    public void disableMarksTheOrgAndAssignedChildRecordsDisabledOnce() {
        // Both P and its child C start with status "C"; the register row inserted next, flagged
        // '1' for C, makes C an assigned child so that disabling at P yields two report rows.
        DynamicObject rec = record(P, "C");
        DynamicObject childRec = record(C, "C");
        DB.update(DBRoute.of("fi"), "insert into T_BD_ACCOUNTTABLEREFUSEREG (fdataid, fuseorgid, fisassign) values (?,?,'1')", new Object[] {REF, C});
        DynamicObjectCollection rows = run("refdisable", P);
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            // Each row's error message is passed as the assertion message, so a failure shows why
            // that org was not disabled.
            assertEquals(row.getString("errormsg"), "1", row.getString("result"));
        }
        assertEquals("D", BusinessDataServiceHelper.loadSingle(rec.getPkValue(), "bd_accttabref_record").getString("enablestatus"));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(childRec.getPkValue(), "bd_accttabref_record").getString("enablestatus"));

        // disabling again changes nothing and only tells so
        rows = run("refdisable", P);
        assertEquals("1", rows.get(0).getString("result"));
        // The repeated run still reports "1" but fills the error message, and the record stays
        // "D".
        assertTrue(rows.get(0).getString("errormsg").length() > 0);
        assertEquals("D", BusinessDataServiceHelper.loadSingle(rec.getPkValue(), "bd_accttabref_record").getString("enablestatus"));
    }

    @Test
    public void enableIsRefusedBelowAnEnabledSuperiorOrWithAnIncompleteMapping() {
        // the mapping row has no target account
        DynamicObjectCollection rows = run("refenable", C);
        assertEquals("0", rows.get(0).getString("result"));
        assertTrue(rows.get(0).getString("errormsg"), rows.get(0).getString("errormsg").contains("第1行"));
        // A refused enable must leave no record with status "C" behind.
        assertFalse(DataStore.select("bd_accttabref_record", null, null, -1).stream()
            .anyMatch(r -> "C".equals(r.getString("enablestatus"))));

        // An enabled record at ROOT, a superior of C, is expected to make the task refuse C with a
        // single row for C and result "0".
        record(ROOT, "C");
        rows = run("refenable", C);
        assertEquals(1, rows.size());
        assertEquals(C, rows.get(0).getLong("childorg"));
        assertEquals("0", rows.get(0).getString("result"));
    }

    @Test
    public void taskRejectsMissingDate() {
        Map<String, Object> params = new HashMap<>();
        params.put("org", P);
        params.put("accountTableRefId", REF);
        params.put("op_key", "refenable");
        params.put("date", "not a date");
        try {
            new AccountTableRefTask().execute(RequestContext.get(), params);
            fail();
        } catch (KDBizException expected) {
            // The bad date is rejected before any report entity is saved.
            assertTrue(DataStore.select(AccountTableRefOpReport.ENTITY, null, null, -1).isEmpty());
        }
    }
}
