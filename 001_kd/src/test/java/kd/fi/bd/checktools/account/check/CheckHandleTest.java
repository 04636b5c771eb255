/*
 * Runs CheckHandle for one account table with a chosen AccountCheckType and reads back the failed
 * rows of t_bd_accountcheckrs. Accounts are written straight into the base, name and use-org
 * tables, all enabled, created by and assigned to one org, and given the end date from
 * AccountVersionUtil. One case checks names and levels against long numbers; the other checks
 * numbers repeated within the org.
 */
package kd.fi.bd.checktools.account.check;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.fi.bd.TestTables;
import kd.fi.bd.util.AccountVersionUtil;

public class CheckHandleTest {

    private static final DBRoute FI = DBRoute.of("fi");

    /**
     * Table id taken from DataStore.newId; no account table record is saved for it.
     */
    private long table;
    private long org;

    @Before
    public void setUp() {
        DataStore.clear();
        TestTables.ensure("t_bd_account", "fid BIGINT", "fnumber VARCHAR(50)", "flongnumber VARCHAR(200)", "flevel INT",
                "faccounttableid BIGINT", "fcreateorgid BIGINT", "fenddate TIMESTAMP", "fenable VARCHAR(1)");
        TestTables.ensure("t_bd_account_l", "fid BIGINT", "flocaleid VARCHAR(10)", "fname VARCHAR(80)", "ffullname VARCHAR(200)");
        TestTables.ensure("t_bd_account_u", "fdataid BIGINT", "fuseorgid BIGINT");
        org = saved("bos_org", "name", "OrgA", "number", "A").getLong("id");
        table = DataStore.newId();
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    /**
     * Inserts one enabled account with its zh_CN name and full name and assigns it to the org.
     * Every call gets a new id, so repeating a number yields two separate accounts.
     */
    private void account(String number, String longNumber, int level, String name, String fullName) {
        long id = DataStore.newId();
        DB.execute(FI, "insert into t_bd_account (fid, fnumber, flongnumber, flevel, faccounttableid, fcreateorgid, fenddate, fenable)"
                + " values (?, ?, ?, ?, ?, ?, ?, '1')", new Object[] {id, number, longNumber, level, table, org, AccountVersionUtil.getEndDate()});
        DB.execute(FI, "insert into t_bd_account_l (fid, flocaleid, fname, ffullname) values (?, 'zh_CN', ?, ?)", new Object[] {id, name, fullName});
        DB.execute(FI, "insert into t_bd_account_u (fdataid, fuseorgid) values (?, ?)", new Object[] {id, org});
    }

    private List<String> run(AccountCheckType type) {
        // The context holds only the table and the check type; its other two arguments are null.
        new CheckHandle(new ControlCheckCtx(null, table, type, null)).handle();
        // Failed rows come back sorted by number as "number: description" strings, so index 0
        // holds the lowest number.
        return DB.query(FI, "select faccountnumber, fdesc from t_bd_accountcheckrs where fresult = 'failed' order by faccountnumber", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + ": " + rs.getString(2));
            }
            return rows;
        });
    }

    @Test
    public void nameCheckReportsBlankNamesAndLevelsThatDoNotFitTheLongNumber() {
        // 1001 is consistent. 100101 has a blank full name, and 100102 is at level 3 although its
        // long number 1001_100102 has two parts.
        account("1001", "1001", 1, "Cash", "Cash");
        account("100101", "1001_100101", 2, "Petty", " ");
        account("100102", "1001_100102", 3, "Bank", "Cash_Bank");

        List<String> failed = run(AccountCheckType.LONG_NUMBER_NAME);
        assertEquals(failed.toString(), 2, failed.size());
        // The blank full name is reported with a description containing Petty(Petty).
        assertTrue(failed.get(0), failed.get(0).startsWith("100101: ") && failed.get(0).contains("Petty(Petty)"));
        // The level mismatch is reported with a description containing 3(3).
        assertTrue(failed.get(1), failed.get(1).startsWith("100102: ") && failed.get(1).contains("3(3)"));
    }

    @Test
    public void repeatCheckReportsANumberUsedTwiceInOneOrg() {
        // Number 1002 appears twice in the same org and table, and 1003 appears once.
        account("1002", "1002", 1, "Bank", "Bank");
        account("1002", "1002", 1, "Bank", "Bank");
        account("1003", "1003", 1, "Other", "Other");

        List<String> failed = run(AccountCheckType.REPEAT);
        assertEquals(failed.toString(), 1, failed.size());
        // Only 1002 fails, once, and its description contains 2(2).
        assertTrue(failed.get(0), failed.get(0).startsWith("1002: ") && failed.get(0).contains("2(2)"));
    }
}
