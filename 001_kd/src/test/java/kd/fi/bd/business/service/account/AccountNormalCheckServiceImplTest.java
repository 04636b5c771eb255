/*
 * Tests the cash property check for an account used by a lower org than the one owning its account
 * table. The check passes only when the table holds an account with the same number and long
 * number that the owning superior org uses, or that was assigned down from it. The org tree is
 * group over company, built with ExtOrgServiceImplTest.org. The account tables are dropped after
 * each run.
 */
package kd.fi.bd.business.service.account;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.ExtOrgServiceImplTest;
import kd.fi.bd.interfaces.service.IAccountNormalCheckService;

public class AccountNormalCheckServiceImplTest {

    /**
     * The account is built in memory and never saved. Only the table id, the table's org, the
     * number, the long number and the use org reach the check.
     */
    private static boolean check(long table, long createOrg, long useOrg) {
        DynamicObject accountTable = BusinessDataServiceHelper.newDynamicObject("bd_accounttable");
        accountTable.set("id", table);
        accountTable.set("org", BusinessDataServiceHelper.newDynamicObject("bos_org"));
        accountTable.getDynamicObject("org").set("id", createOrg);
        DynamicObject acc = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        acc.set("number", "100101");
        acc.set("longnumber", "1001_100101");
        acc.set("accounttable", accountTable);
        acc.set("useorg_id", useOrg);
        return BDGLServiceFactory.getService(IAccountNormalCheckService.class).checkCashProp(acc);
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    @Test
    public void accountOfALowerOrgIsNormalWhenASuperiorHoldsItOrItWasMovedDown() {
        DataStore.clear();
        // The three tables start empty, so the first check sees no account.
        TestTables.ensure("t_bd_account", "fid BIGINT", "fnumber VARCHAR(50)", "flongnumber VARCHAR(200)", "faccounttableid BIGINT");
        TestTables.ensure("t_bd_account_u", "fdataid BIGINT", "fuseorgid BIGINT");
        TestTables.ensure("t_bd_accountusereg", "fdataid BIGINT", "fuseorgid BIGINT", "fassignorgid BIGINT");
        long group = ExtOrgServiceImplTest.org(0L, false);
        long company = ExtOrgServiceImplTest.org(group, true);
        long table = DataStore.newId();
        DBRoute fi = DBRoute.of("fi");
        // With no account rows at all, the check fails.
        assertFalse(check(table, group, company));

        // Account 1 matches the checked account's number and long number in the same table.
        DB.execute(fi, "insert into t_bd_account (fid, fnumber, flongnumber, faccounttableid) values (1, '100101', '1001_100101', ?)",
                new Object[] {table});
        // An assignment record saying group assigned account 1 to company.
        DB.execute(fi, "insert into t_bd_accountusereg (fdataid, fuseorgid, fassignorgid) values (1, ?, ?)", new Object[] {company, group});
        assertTrue(check(table, group, company));

        DB.execute(fi, "delete from t_bd_accountusereg");
        // With the assignment gone, group itself now uses account 1.
        DB.execute(fi, "insert into t_bd_account_u (fdataid, fuseorgid) values (1, ?)", new Object[] {group});
        // This holds because a superior of company uses the account.
        assertTrue(check(table, group, company));
        // the table's own org never counts
        assertFalse(check(table, company, company));
    }
}
