/*
 * Checks the account health check and its CheckContext against raw account tables and the entity
 * store. setUp creates the t_bd_account and t_bd_account_u tables and one account table, and
 * tearDown drops the tables. Each account() call saves an account entity and also writes the
 * version and use-org rows by SQL, so the check sees a current account used by the given org. The
 * first test expects exactly one result, naming the child that breaks its parent's cash control,
 * and one health log entry. The second test checks the parent map the context builds.
 */
package kd.fi.bd.accounthealth.impl;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.fi.bd.TestTables;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.accounthealth.CheckContext;
import kd.fi.bd.enums.AccountPropDetail;
import kd.fi.bd.util.AccountVersionUtil;

public class AccountCheckServiceImplTest {

    /**
     * The route used for the raw inserts into the account tables.
     */
    private static final DBRoute FI = DBRoute.of("fi");

    private DynamicObject table;

    @Before
    public void setUp() {
        DataStore.clear();
        TestTables.ensure("t_bd_account_u", "fdataid BIGINT", "fuseorgid BIGINT");
        TestTables.ensure("t_bd_account", "fid BIGINT", "faccounttableid BIGINT", "fenddate TIMESTAMP");
        table = BusinessDataServiceHelper.newDynamicObject("bd_accounttable");
        SaveServiceHelper.save(new DynamicObject[] {table});
    }


    /**
     * Saves an enabled org plus a structure row in view 10 under the given parent, and returns the
     * new org id.
     */
    private static long org(long parent) {
        DynamicObject org = saved("bos_org", "enable", true);
        saved("bos_org_structure", "org", org, "parent", parent, "view", 10L, "isfreeze", false);
        return org.getLong("id");
    }

    /** A current account version used by the org, with every checked property at its plain value. */
    private DynamicObject account(long org, String number, String longNumber, boolean cash) {
        DynamicObject acc = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        acc.set("number", number);
        acc.set("longnumber", longNumber);
        acc.set("accounttable", table);
        acc.set("accrualdirection", "nocontrol");
        acc.set("orgcontrollevel", "1");
        acc.set("acctcurrency", "allcurrency");
        for (String flag : new String[] {"isallowca", "ismanual", "isbank", "iscashequivalent", "isjournal", "acnotice",
                "ischangecurrency", "isqty"}) {
            acc.set(flag, false);
        }
        acc.set("iscash", cash);
        SaveServiceHelper.save(new DynamicObject[] {acc});
        // The version row gets the end date from AccountVersionUtil, which makes the account the
        // current version in its table.
        DB.execute(FI, "insert into t_bd_account (fid, faccounttableid, fenddate) values (?, ?, ?)",
                new Object[] {acc.getLong("id"), table.getLong("id"), AccountVersionUtil.getEndDate()});
        // Marks the account as used by the given org.
        DB.execute(FI, "insert into t_bd_account_u (fdataid, fuseorgid) values (?, ?)", new Object[] {acc.getLong("id"), org});
        return acc;
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    @Test
    public void ownOrgCheckRecordsTheChildThatBreaksItsParentsControl() {
        long group = org(0L);
        long company = org(group);
        // The parent 1001 is cash. 100101 is not cash and 100102 is, so only 100101 differs from
        // its parent's control.
        account(company, "1001", "1001", true);
        account(company, "100101", "1001_100101", false);
        account(company, "100102", "1001_100102", true);
        // An older result for the same org and table. The single result asserted below shows the
        // check does not keep it beside the new one.
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("bd_account_checkresult");
        old.set("useorg", company);
        old.set("accounttable", table.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {old});

        new AccountCheckServiceImpl(new CheckContext(table.getLong("id"), Collections.singleton(company))).check();

        DynamicObject[] results = BusinessDataServiceHelper.load("bd_account_checkresult", "id",
                new QFilter[] {new QFilter("useorg", "=", company)});
        assertEquals(1, results.length);
        assertEquals("100101", results[0].getString("acctnumber"));
        assertEquals(1, results[0].getDynamicObjectCollection("entryentity").size());
        // The one detail row names the cash property.
        assertEquals(AccountPropDetail.CASH.getType(),
                results[0].getDynamicObjectCollection("entryentity").get(0).getString("detailcategory"));
        DynamicObject[] logs = BusinessDataServiceHelper.load("bd_accounthealth_log", "id", null);
        assertEquals(1, logs.length);
        assertEquals(Long.valueOf(company), DataStore.normId(logs[0].get("org")));
        // One log entry for the checked org, with operation type "0".
        assertEquals("0", logs[0].getString("optype"));
    }

    @Test
    public void anOrgWithoutASuperiorInViewTenGetsParentZero() {
        // The group gets no structure row, so view 10 holds no superior for it, and the context is
        // expected to map it to 0.
        long group = saved("bos_org", "enable", true).getLong("id");
        long company = org(group);

        CheckContext context = new CheckContext(table.getLong("id"), new HashSet<>(Arrays.asList(group, company)));

        assertEquals(Long.valueOf(0L), context.getOrgParentMap().get(group));
        assertEquals(Long.valueOf(group), context.getOrgParentMap().get(company));
    }
}
