/*
 * Exercises assigning accounts from one org to its descendants and taking them back, both through
 * the registered IAccountAssignService and through the older handlers the screens call. setUp
 * builds the org chain ROOT, P, C, G in view 10 and creates the raw account tables that account()
 * fills by SQL, and tearDown drops them. Results are read from t_bd_accountusereg through useOrgs,
 * plus the operation log and the messages of each AssignResult. Tests cover cascading to parents,
 * refusal rules, the table lock, and failures that must leave use registrations unchanged.
 */
package kd.fi.bd.business.service;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.assign.AssignCtx;
import kd.fi.bd.assign.AssignHandle;
import kd.fi.bd.assign.AssignResult;
import kd.fi.bd.assign.AssignResult.ResultType;
import kd.fi.bd.assign.unassign.OrgAccountInfo;
import kd.fi.bd.assign.unassign.UnAssignCtx;
import kd.fi.bd.assignv2.unassign.UnAssignHandle;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountAssignService;
import kd.fi.bd.util.AccountVersionUtil;

/** Account assignment to orgs and its undoing, through the registered IAccountAssignService. */
public class AccountAssignServiceImplTest {

    /**
     * The org chain ROOT > P > C > G. TABLE is the account table id written into every account
     * row.
     */
    static final long ROOT = 1L, P = 11L, C = 12L, G = 13L, TABLE = 900L;
    static final DBRoute GL = DBRoute.of("gl");

    /**
     * Taken from the factory, so the registered implementation is what runs.
     */
    IAccountAssignService service = BDGLServiceFactory.getService(IAccountAssignService.class);
    DynamicObject table;

    @Before
    public void setUp() {
        DataStore.clear();
        // Clears the cached bd_accountview entities, so accounts from an earlier test are not
        // served from cache.
        new DataEntityCacheManager("bd_accountview").removeByDt();
        // Creates the SQL tables the assignment reads and writes; account() inserts into all of
        // them.
        TestTables.ensure("t_bd_account", "fid bigint", "fmasterid bigint", "fparentid bigint", "fnumber varchar(50)",
            "fcreateorgid bigint", "fctrlstrategy varchar(5)", "fenddate timestamp", "faccounttableid bigint", "fisleaf char(1)", "flevel int");
        TestTables.ensure("t_bd_account_l", "fid bigint", "flocaleid varchar(10)", "fname varchar(80)");
        TestTables.ensure("t_bd_accountexc", "fdataid bigint", "fcreateorgid bigint", "fuseorgid bigint");
        TestTables.ensure("t_bd_accountusereg", "fuseorgid bigint", "fdataid bigint", "fcreateorgid bigint", "fadminorgid bigint",
            "fctrlstrategy varchar(5)", "fisassign char(1)", "fassignorgid bigint");
        TestTables.ensure("t_bd_account_u", "fdataid bigint", "fuseorgid bigint");
        org(ROOT, 0L, "root");
        org(P, ROOT, "parent org");
        org(C, P, "child org");
        org(G, C, "grandchild org");
        table = saved("bd_accounttable", "id", TABLE, "number", "T1");
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    /**
     * Saves an org with a fixed id and number "O" plus id. The structure row in view 10 keeps both
     * the parent object and its id.
     */
    private void org(long id, long parent, String name) {
        DynamicObject o = saved("bos_org", "id", id, "name", name, "number", "O" + id);
        saved("bos_org_structure", "org", o, "parent", BusinessDataServiceHelper.loadSingle(parent, "bos_org"), "parent_id", parent,
            "view", 10L, "enable", true);
    }

    /** An account created by createOrg, held both in the entity store and in the account tables. */
    private long account(long id, String number, long parentId, String ctrl, long createOrg, boolean leaf, String enable) {
        // A parentId of 0 means a top-level account at level 1. A child gets level 2 and a
        // longnumber of the parent's longnumber, "_", and its own number.
        DynamicObject parent = parentId == 0 ? null : BusinessDataServiceHelper.loadSingle(parentId, "bd_accountview");
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        a.set("id", id);
        a.set("masterid", id);
        a.set("number", number);
        a.set("longnumber", parent == null ? number : parent.getString("longnumber") + "_" + number);
        a.set("name", "acct " + number);
        a.set("parent", parent);
        a.set("ctrlstrategy", ctrl);
        a.set("status", "C");
        a.set("enable", enable);
        a.set("isleaf", leaf);
        a.set("level", parent == null ? 1 : 2);
        a.set("accounttable", table);
        a.set("createorg", BusinessDataServiceHelper.loadSingle(createOrg, "bos_org"));
        a.set("startdate", new Date(0));
        a.set("enddate", AccountVersionUtil.getEndDate());
        SaveServiceHelper.save(new DynamicObject[] {a});
        // Mirrors the entity into the account table, with fisleaf "1" or "0" and the same level.
        DB.update(GL, "insert into t_bd_account (fid, fmasterid, fparentid, fnumber, fcreateorgid, fctrlstrategy, fenddate,"
            + " faccounttableid, fisleaf, flevel) values (?,?,?,?,?,?,?,?,?,?)", new Object[] {id, id, parentId, number,
            createOrg, ctrl, AccountVersionUtil.getEndDate(), TABLE, leaf ? "1" : "0", a.getInt("level")});
        DB.update(GL, "insert into t_bd_account_l (fid, flocaleid, fname) values (?,?,?)", new Object[] {id, "zh_CN", "acct " + number});
        // The creating org starts as the only use org: it is also the admin and assigning org, and
        // fisassign is "0".
        DB.update(GL, "insert into t_bd_accountusereg (fuseorgid, fdataid, fcreateorgid, fadminorgid,"
            + " fctrlstrategy, fisassign, fassignorgid) values (?,?,?,?,?,?,?)", new Object[] {createOrg, id, createOrg,
            createOrg, ctrl, "0", createOrg});
        DB.update(GL, "insert into t_bd_account_u (fdataid, fuseorgid) values (?,?)", new Object[] {id, createOrg});
        return id;
    }

    /**
     * Returns the use orgs of one account in ascending id order, so P, C, G (11, 12, 13) compare
     * against Arrays.asList in that order.
     */
    private List<Long> useOrgs(long accountId) {
        return DB.query(GL, "select fuseorgid from t_bd_accountusereg where fdataid = ? order by fuseorgid",
            new Object[] {accountId}, rs -> {
                List<Long> l = new ArrayList<>();
                while (rs.next()) {
                    l.add(rs.getLong(1));
                }
                return l;
            });
    }

    /**
     * Builds the org-to-account-numbers map that doUnAssign takes.
     */
    private static Map<Long, Set<String>> numbers(long org, String... nums) {
        Map<Long, Set<String>> m = new HashMap<>();
        m.put(org, new HashSet<>(Arrays.asList(nums)));
        return m;
    }

    /**
     * Joins the messages with "|" for assert messages and contains checks.
     */
    private static String msgs(AssignResult r) {
        return String.join("|", r.getMsgs());
    }

    @Test
    public void assignToChildAndGrandchildThenUnassign() {
        long parentAcct = account(5001L, "1001", 0L, "1", P, false, "1");
        long leafAcct = account(5002L, "100101", parentAcct, "1", P, true, "1");

        AssignResult result = service.doAssign(P, Arrays.asList(C, G), Arrays.asList(parentAcct, leafAcct));
        assertEquals(msgs(result), ResultType.success, result.getResultType());
        assertEquals(Arrays.asList(P, C, G), useOrgs(parentAcct));
        assertEquals(Arrays.asList(P, C, G), useOrgs(leafAcct));
        // The run writes one operation log for P, with one row per org and account pair, each
        // carrying the success status text.
        List<DynamicObject> logs = DataStore.select("bd_account_oplog", null, null, -1);
        assertEquals(1, logs.size());
        assertEquals(P, logs.get(0).getLong("oporg"));
        Set<String> logged = new HashSet<>();
        for (DynamicObject row : logs.get(0).getDynamicObjectCollection("entryentity")) {
            assertEquals("成功", row.getString("status"));
            logged.add(row.getLong("org") + "/" + row.getString("number"));
        }
        assertEquals(new HashSet<>(Arrays.asList(C + "/1001", C + "/100101", G + "/1001", G + "/100101")), logged);

        // the grandchild still uses the accounts, so the child cannot give them up
        result = service.doUnAssign(P, TABLE, numbers(C, "1001", "100101"));
        assertEquals(ResultType.failed, result.getResultType());
        // The refusal names the grandchild org that still uses the accounts.
        assertTrue(msgs(result), msgs(result).contains("grandchild org"));
        assertEquals(Arrays.asList(P, C, G), useOrgs(leafAcct));

        // a parent account cannot go while its child account stays in the org
        result = service.doUnAssign(P, TABLE, numbers(G, "1001"));
        assertEquals(ResultType.failed, result.getResultType());
        assertTrue(msgs(result), msgs(result).contains("100101"));

        // Removing the child and parent accounts from G together is accepted.
        result = service.doUnAssign(P, TABLE, numbers(G, "1001", "100101"));
        assertEquals(msgs(result), ResultType.success, result.getResultType());
        assertEquals(Arrays.asList(P, C), useOrgs(parentAcct));
        assertEquals(Arrays.asList(P, C), useOrgs(leafAcct));

        // A number the org does not use fails and changes nothing.
        result = service.doUnAssign(P, TABLE, numbers(C, "9999"));
        assertEquals(ResultType.failed, result.getResultType());
        assertEquals(Arrays.asList(P, C), useOrgs(leafAcct));
    }

    @Test
    public void assigningALeafBringsItsParentButNotAnOwnAccountOfTheSameNumber() {
        long parentAcct = account(5401L, "5001", 0L, "1", P, false, "1");
        long leafAcct = account(5402L, "500101", parentAcct, "1", P, true, "1");
        long sibling = account(5403L, "500102", parentAcct, "1", P, true, "1");
        long samePOnly = account(5404L, "5002", 0L, "1", P, true, "1");
        // C already owns an account numbered 5002.
        long ownOfChild = account(5405L, "5002", 0L, "1", C, true, "1");

        // Assigning the leaf also brings its parent 5001 to C, but not the sibling 500102.
        // samePOnly is not given to C because C already owns a 5002, yet the run still succeeds.
        AssignResult result = service.doAssign(P, Arrays.asList(C), Arrays.asList(leafAcct, samePOnly));
        assertEquals(msgs(result), ResultType.success, result.getResultType());
        assertEquals(Arrays.asList(P, C), useOrgs(parentAcct));
        assertEquals(Arrays.asList(P, C), useOrgs(leafAcct));
        assertEquals(Arrays.asList(P), useOrgs(sibling));
        assertEquals(Arrays.asList(P), useOrgs(samePOnly));
        assertEquals(Arrays.asList(C), useOrgs(ownOfChild));

        // the leaf may go while the parent stays
        result = service.doUnAssign(P, TABLE, numbers(C, "500101"));
        assertEquals(msgs(result), ResultType.success, result.getResultType());
        assertEquals(Arrays.asList(P), useOrgs(leafAcct));
        assertEquals(Arrays.asList(P, C), useOrgs(parentAcct));
    }

    /** The assign screens run the older handler directly. */
    @Test
    public void screenAssignHandlerAssignsDownTheOrgTree() {
        long parentAcct = account(5501L, "6001", 0L, "1", P, false, "1");
        long leafAcct = account(5502L, "600101", parentAcct, "1", P, true, "1");

        // Same input as the service call, built by hand for the older handler; no view is passed.
        AssignCtx ctx = new AssignCtx(P, Arrays.asList(C, G), Arrays.asList(parentAcct, leafAcct), "1");
        AssignResult result = new AssignHandle(ctx, null).handle();
        assertEquals(msgs(result), ResultType.success, result.getResultType());
        assertEquals(Arrays.asList(P, C, G), useOrgs(parentAcct));
        assertEquals(Arrays.asList(P, C, G), useOrgs(leafAcct));
    }

    @Test
    public void unassignGoesOnWhenOneOfTheOrgsUsesNoAccountOfTheTable() {
        // The leaf is given to C only, so G never uses any account of the table.
        long leaf = account(5601L, "7001", 0L, "1", P, true, "1");
        assertEquals(ResultType.success, service.doAssign(P, Arrays.asList(C), Arrays.asList(leaf)).getResultType());
        Map<Long, Set<String>> orgs = numbers(C, "7001");
        orgs.putAll(numbers(G, "7001"));
        // Unassigning from both C and G must still remove C's use, even though G has nothing to
        // remove.
        service.doUnAssign(P, TABLE, orgs);
        assertEquals(Arrays.asList(P), useOrgs(leaf));
    }

    @Test
    public void assignIsRefusedForInvalidSelections() {
        // One account per refusal case: disabled (enable "0"), free created by C, shared,
        // otherStrategy, and noLeaf, which is not a leaf.
        long leaf = account(5101L, "2001", 0L, "1", P, true, "1");
        long disabled = account(5102L, "2002", 0L, "1", P, true, "0");
        long free = account(5103L, "2003", 0L, "2", C, true, "1");
        long shared = account(5104L, "2004", 0L, "5", P, true, "1");
        long noLeaf = account(5105L, "2005", 0L, "1", P, false, "1");
        long otherStrategy = account(5106L, "2006", 0L, "3", P, true, "1");

        // Each refusal below must be a failure with exactly one message; where a number is given,
        // the message names that account.
        assertRefused(service.doAssign(P, Collections.<Long>emptyList(), Arrays.asList(leaf)), null);
        assertRefused(service.doAssign(P, Arrays.asList(C), Collections.<Long>emptyList()), null);
        assertRefused(service.doAssign(P, Arrays.asList(C), Arrays.asList(777L)), null);
        assertRefused(service.doAssign(P, Arrays.asList(C), Arrays.asList(leaf, disabled)), "2002");
        assertRefused(service.doAssign(P, Arrays.asList(C), Arrays.asList(free)), "2003");
        assertRefused(service.doAssign(P, Arrays.asList(C), Arrays.asList(leaf, otherStrategy)), null);
        assertRefused(service.doAssign(P, Arrays.asList(C), Arrays.asList(shared)), null);
        assertRefused(service.doAssign(P, Arrays.asList(C), Arrays.asList(noLeaf)), "2005");
        // None of the refused calls gave the valid leaf to C.
        assertEquals(Arrays.asList(P), useOrgs(leaf));

        // the creating org may assign its free-assign account
        AssignResult ok = service.doAssign(C, Arrays.asList(G), Arrays.asList(free));
        assertEquals(msgs(ok), ResultType.success, ok.getResultType());
        // The same free account is accepted when its creating org C assigns it to G.
        assertEquals(Arrays.asList(C, G), useOrgs(free));
    }

    private void assertRefused(AssignResult r, String mentioned) {
        assertEquals(ResultType.failed, r.getResultType());
        assertEquals(1, r.getMsgs().size());
        if (mentioned != null) {
            assertTrue(msgs(r), msgs(r).contains(mentioned));
        }
    }

    @Test
    public void assignWaitsForAnotherRunOnTheSameTable() {
        long leaf = account(5201L, "3001", 0L, "1", P, true, "1");
        // Holding the lock named "assignlock" plus the table id makes doAssign return locking,
        // with the holder's description in its message.
        DLock other = DLock.create("assignlock" + TABLE, "someone else assigns");
        assertTrue(other.tryLock());
        try {
            AssignResult r = service.doAssign(P, Arrays.asList(C), Arrays.asList(leaf));
            assertEquals(ResultType.locking, r.getResultType());
            assertTrue(msgs(r).contains("someone else assigns"));
            assertEquals(Arrays.asList(P), useOrgs(leaf));
        } finally {
            // Unlocked in finally, so the lock is released even if an assert fails; the next
            // assign then succeeds.
            other.unlock();
        }
        assertEquals(ResultType.success, service.doAssign(P, Arrays.asList(C), Arrays.asList(leaf)).getResultType());
    }

    @Test
    public void versionAddedAccountCannotBeUnassigned() {
        long leaf = account(5301L, "4001", 0L, "1", P, true, "1");
        assertEquals(ResultType.success, service.doAssign(P, Arrays.asList(C), Arrays.asList(leaf)).getResultType());
        // an older version of the same master account sits on another level
        DB.update(GL, "insert into t_bd_account (fid, fmasterid, fnumber, faccounttableid, flevel) values (?,?,?,?,?)",
            new Object[] {5399L, leaf, "4001", TABLE, 2});
        AssignResult r = service.doUnAssign(P, TABLE, numbers(C, "4001"));
        assertEquals(ResultType.failed, r.getResultType());
        assertEquals(Arrays.asList(P, C), useOrgs(leaf));
    }

    /** No org ids in the context: the org tree cannot be built. */
    private static UnAssignCtx withoutOrgIds(long leaf) {
        UnAssignCtx ctx = new UnAssignCtx();
        ctx.setUseOrgid(P);
        ctx.setAccountTableId(TABLE);
        ctx.getDataIDs().add(leaf);
        // The map is keyed by org, then by account number, and each entry describes the account in
        // that org.
        ctx.getOrgAndDatas().computeIfAbsent(C, k -> new HashMap<>()).put("8001", new OrgAccountInfo(C, "child org", "8001"));
        return ctx;
    }

    @Test
    public void unassignWhoseSetupFailsIsNotReportedAsSuccess() {
        long leaf = account(5701L, "8001", 0L, "1", P, true, "1");
        assertEquals(ResultType.success, service.doAssign(P, Arrays.asList(C), Arrays.asList(leaf)).getResultType());
        // The newer handler must return failed with the empty-org error rather than success, and C
        // keeps the account.
        AssignResult r = new UnAssignHandle(withoutOrgIds(leaf)).handle();
        assertEquals(ResultType.failed, r.getResultType());
        assertTrue(msgs(r), msgs(r).contains("分配组织为空"));
        assertEquals(Arrays.asList(P, C), useOrgs(leaf));

        // the screens' older handler gives the view the error instead of an empty message
        FormView view = new FormView();
        new kd.fi.bd.assign.unassign.UnAssignHandle(withoutOrgIds(leaf), view).handle();
        assertTrue(String.valueOf(view.getPageCache().get("msg")).contains("分配组织为空"));
    }
}
