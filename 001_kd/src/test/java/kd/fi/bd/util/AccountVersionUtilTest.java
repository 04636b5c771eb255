/*
 * Tests AccountVersionUtil on versioned accounts of bd_accountview. It covers which assist items
 * an edited account adds, which account ids an org may use, whether an org created or personalizes
 * a version, and which children an old version has. Accounts are built in memory or saved into
 * DataStore through TestData.saved. Where the util reads raw tables, the same data is written with
 * SQL on the fi route. setUp clears DataStore and tearDown drops the tables TestTables made, so
 * every test starts without accounts.
 */
package kd.fi.bd.util;

import static kd.fi.bd.TestData.d;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.vo.AssistEntryVO;

public class AccountVersionUtilTest {

    private static final DBRoute FI = DBRoute.of("fi");

    @Before
    public void setUp() {
        DataStore.clear();
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    /** An account whose assist entries are {assist id, required, leaf, quantity check} quadruples. */
    private static DynamicObject account(long... assists) {
        // Each group of four longs becomes one checkitementry row. A value of 1 sets a flag and
        // anything else clears it, so the array length must be a multiple of four or indexing runs
        // past the end.
        DynamicObject acc = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        DynamicObjectCollection rows = acc.getDynamicObjectCollection("checkitementry");
        for (int i = 0; i < assists.length; i += 4) {
            DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype");
            type.set("id", assists[i]);
            DynamicObject row = rows.addNew();
            row.set("asstactitem", type);
            row.set("isrequire", assists[i + 1] == 1);
            row.set("isdetail", assists[i + 2] == 1);
            row.set("enaccheck", assists[i + 3] == 1);
        }
        return acc;
    }

    /**
     * Renders the list sorted by assist id, as in "6RA" for required (R), leaf (L) and quantity
     * check (A), joined by spaces, so assertions don't depend on list order.
     */
    private static String text(List<AssistEntryVO> list) {
        StringBuilder s = new StringBuilder();
        list.stream().sorted((a, b) -> Long.compare(a.getId(), b.getId())).forEach(x -> s.append(x.getId())
                .append(x.isMustInput() ? "R" : "").append(x.isLeaf() ? "L" : "").append(x.isAc() ? "A" : "").append(' '));
        return s.toString().trim();
    }

    @Test
    public void addingAssistsOfAnEditedAccount() {
        DynamicObject db = account(1, 0, 0, 0, 2, 1, 1, 1, 3, 0, 0, 0);
        // 1 gets the quantity check, 2 loses its flags, 3 unchanged, 4 is new
        DynamicObject edited = account(1, 0, 0, 1, 2, 0, 0, 0, 3, 0, 0, 0, 4, 1, 0, 0);
        // Only additions count: 1 gains A and 4 is new and required. Assist 2 only lost flags and
        // 3 is unchanged, so neither appears.
        assertEquals("1A 4R", text(AccountVersionUtil.getAddingAssistList(edited, db)));
        // Assist 5 appears twice. The expected "5L" shows that its first row (leaf only) is kept
        // and the later row with every flag set is dropped.
        assertEquals("5L 6RA", text(AccountVersionUtil.getAllAssistList(account(5, 0, 1, 0, 6, 1, 0, 1, 5, 1, 1, 1))));
    }

    @Test
    public void useRangesDecideWhichAccountsAnOrgSees() {
        // queryAllAccIdsByUseOrgs reads these three tables: the account itself, its use-org rows,
        // and the register of which org assigned it to which.
        TestTables.ensure("t_bd_account", "fid BIGINT", "fnumber VARCHAR(50)", "flongnumber VARCHAR(200)",
                "faccounttableid BIGINT");
        TestTables.ensure("t_bd_account_u", "fdataid BIGINT", "fuseorgid BIGINT");
        TestTables.ensure("t_bd_accountusereg", "fdataid BIGINT", "fuseorgid BIGINT", "fassignorgid BIGINT");
        // The accounts differ by control strategy: 1001 uses "1" and is handed out through the raw
        // tables, 1002 uses "5" and is expected whatever the orgs, and 1003 is like 1002 but in
        // table 8.
        DynamicObject used = saved("bd_accountview", "number", "1001", "accounttable", 9L, "ctrlstrategy", "1", "status", "C");
        DynamicObject shared = saved("bd_accountview", "number", "1002", "accounttable", 9L, "ctrlstrategy", "5", "status", "C");
        saved("bd_accountview", "number", "1003", "accounttable", 8L, "ctrlstrategy", "5", "status", "C");
        long u = used.getLong("id");
        DB.execute(FI, "insert into t_bd_account (fid, fnumber, flongnumber, faccounttableid) values (?, '1001', '1001', 9)",
                new Object[] {u});
        // Org 10 uses 1001 directly; org 20 has it only through the register, assigned by org 10.
        DB.execute(FI, "insert into t_bd_account_u (fdataid, fuseorgid) values (?, 10)", new Object[] {u});
        DB.execute(FI, "insert into t_bd_accountusereg (fdataid, fuseorgid, fassignorgid) values (?, 20, 10)", new Object[] {u});

        QFilter table9 = new QFilter("accounttable", "=", 9L);
        // With the flag false the "5" account 1002 is left out, and org 30 uses nothing, so only
        // 1001 comes back.
        assertEquals(Collections.singleton(u), AccountVersionUtil.queryAllAccIdsByUseOrgs(Arrays.asList(10L, 30L), false, table9));
        // shared audited accounts of the table come whatever the orgs
        assertEquals(new HashSet<>(Arrays.asList(u, shared.getLong("id"))),
                AccountVersionUtil.queryAllAccIdsByUseOrgs(Arrays.asList(10L), true, table9));
        assertEquals(Collections.singleton(shared.getLong("id")),
                AccountVersionUtil.queryAllAccIdsByUseOrgs(Arrays.asList(30L), true, table9));

        // True because org 10 in the list uses 1001 in table 9. Table 8 has no such account, and
        // org 20 appears only in the register, not among the use orgs.
        assertTrue(AccountVersionUtil.checkSuperOrgCurrAcc("1001", 9L, Arrays.asList(5L, 10L)));
        assertFalse(AccountVersionUtil.checkSuperOrgCurrAcc("1001", 8L, Arrays.asList(5L, 10L)));
        assertFalse(AccountVersionUtil.checkSuperOrgCurrAcc("1001", 9L, Collections.singletonList(20L)));
        // org 20 got 1001 from org 10: it has moved under 10
        assertTrue(AccountVersionUtil.isCurrentOrgMoved("1001", 9L, 20L, Arrays.asList(10L)));
        // Org 11 is not the assigning org of the register row, so org 20 has not moved under it.
        assertFalse(AccountVersionUtil.isCurrentOrgMoved("1001", 9L, 20L, Arrays.asList(11L)));
    }

    @Test
    public void versionsOfTheSameMasterUnderTheCreatingOrg() {
        // The first version is its own master. Its id is known only after the first save, so
        // masterid is set afterwards and the account is saved again.
        DynamicObject master = saved("bd_accountview", "number", "1001", "createorg", 10L, "org", 10L, "accounttable", 9L);
        long m = master.getLong("id");
        master.set("masterid", m);
        SaveServiceHelper.save(new DynamicObject[] {master});
        DynamicObject next = saved("bd_accountview", "number", "1001", "createorg", 10L, "masterid", m, "accounttable", 9L);

        // next shares master m with the version org 10 created, so org 10 counts as its creator
        // and org 20 does not.
        assertTrue(AccountVersionUtil.isCreatedByCurrOrg(next, 9L, 10L));
        assertFalse(AccountVersionUtil.isCreatedByCurrOrg(next, 9L, 20L));
        // personalize is false for the creating org 10 and true for org 20.
        assertFalse(AccountVersionUtil.personalize(10L, m, next.getLong("id"), "1001"));
        assertTrue(AccountVersionUtil.personalize(20L, m, next.getLong("id"), "1001"));
        assertFalse(AccountVersionUtil.isVersionedChildAccount(10L, m, next.getLong("id"), "1001"));
        // Saving an account numbered 100101 with the same creator and master turns the
        // versioned-child check true.
        saved("bd_accountview", "number", "100101", "createorg", 10L, "masterid", m);
        assertTrue(AccountVersionUtil.isVersionedChildAccount(10L, m, next.getLong("id"), "1001"));
    }

    @Test
    public void childrenOfAnOldVersionAreTheVersionsLivingAtItsEnd() {
        TestTables.ensure("t_bd_account_u", "fdataid BIGINT", "fuseorgid BIGINT");
        // The child starts in 2010 and lasts to getEndDate, so it is still alive when the parent
        // version ends on 2020-01-01. Its long number places it under 1001.
        DynamicObject child = saved("bd_accountview", "number", "100101", "longnumber", "1001.100101", "level", 2,
                "accounttable", 9L, "ctrlstrategy", "5", "status", "C", "startdate", d("2010-01-01"),
                "enddate", AccountVersionUtil.getEndDate());
        DynamicObject parent = saved("bd_accountview", "number", "1001", "longnumber", "1001", "level", 1,
                "accounttable", 9L, "startdate", d("2000-01-01"), "enddate", d("2020-01-01"));

        // Only the id field is requested, which is all the assertions read.
        DynamicObject[] children = AccountVersionUtil.getChildAccts(parent, 10L, Optional.of("id"), false);
        assertEquals(1, children.length);
        assertEquals(child.getLong("id"), children[0].getLong("id"));
    }
}
