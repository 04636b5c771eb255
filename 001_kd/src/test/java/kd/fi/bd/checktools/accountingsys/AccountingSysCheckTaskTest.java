/*
 * Runs AccountingSysCheckTask on rows of t_bd_accountingsys_bizorg and checks its return value and
 * the FIDataCheckUtil results. Distinct rows pass without adding a result. An exact duplicate of a
 * row fails the check and adds one accountingSysCheck entry with false as its third element. A
 * stop request set through FIDataCheckUtil makes the task return false even on an empty table, and
 * nothing is added.
 */
package kd.fi.bd.checktools.accountingsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.fi.bd.TestTables;

public class AccountingSysCheckTaskTest {

    private static final DBRoute FI = DBRoute.of("fi");

    @Before
    public void setUp() {
        TestTables.ensure("t_bd_accountingsys_bizorg", "fid BIGINT", "fbizorgid BIGINT", "fbizacctorgid BIGINT");
    }

    @After
    public void tearDown() {
        // Clears the stop flag set in the test, so it cannot end later checks early.
        FIDataCheckUtil.setStop(false);
        TestTables.dropAll();
    }

    /**
     * Inserts by column position: id, business org, accounting org.
     */
    private static void row(long id, long bizOrg, long acctOrg) {
        DB.execute(FI, "insert into t_bd_accountingsys_bizorg values (?, ?, ?)", new Object[] {id, bizOrg, acctOrg});
    }

    @Test
    public void repeatedBookingScopeFailsTheCheck() {
        // Org 10 appears under ids 1 and 2, and id 1 has two business orgs, yet none of these
        // counts as a repeat.
        row(1, 10, 20);
        row(1, 11, 20);
        row(2, 10, 20);
        int before = FIDataCheckUtil.getResults().size();
        assertTrue(new AccountingSysCheckTask().execute());
        assertEquals(before, FIDataCheckUtil.getResults().size());

        // A second (1, 10, 20) row repeats the first exactly, which fails the check.
        row(1, 10, 20);
        assertFalse(new AccountingSysCheckTask().execute());
        List<Object[]> results = FIDataCheckUtil.getResults();
        assertEquals(before + 1, results.size());
        assertEquals("accountingSysCheck", results.get(before)[0]);
        assertEquals(false, results.get(before)[2]);

        // a stop request ends the check as failed without recording anything
        FIDataCheckUtil.setStop(true);
        // Emptying the table shows that the false result comes from the stop flag and not from the
        // data.
        DB.execute(FI, "delete from t_bd_accountingsys_bizorg");
        assertFalse(new AccountingSysCheckTask().execute());
        assertEquals(before + 1, FIDataCheckUtil.getResults().size());
    }
}
