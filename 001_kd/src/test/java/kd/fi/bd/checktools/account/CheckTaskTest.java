/*
 * Runs CheckTask over account versions written straight into t_bd_account for one org, and checks
 * both the returned flag and what gets recorded. Versions of number 1001 follow each other with no
 * gap and pass without adding a result. Versions of 1002 leave a year uncovered, so the task
 * fails, appends one acctcheck entry to FIDataCheckUtil's results and writes a failed row naming
 * 1002 to t_bd_accountcheckrs.
 */
package kd.fi.bd.checktools.account;

import static kd.fi.bd.TestData.d;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.fi.bd.TestTables;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.orm.DataStore;

public class CheckTaskTest {

    private static final DBRoute FI = DBRoute.of("fi");

    /**
     * Account table id that every version belongs to.
     */
    private long table;
    /**
     * The single org entered in t_bd_accountusereg and assigned to each version.
     */
    private long org;

    @Before
    public void setUp() {
        DataStore.clear();
        TestTables.ensure("t_bd_accountusereg", "fuseorgid BIGINT");
        TestTables.ensure("t_bd_account_u", "fdataid BIGINT", "fuseorgid BIGINT");
        TestTables.ensure("t_bd_account", "fid BIGINT", "fnumber VARCHAR(50)", "faccounttableid BIGINT", "fstartdate TIMESTAMP",
                "fenddate TIMESTAMP");
        table = saved("bd_accounttable").getLong("id");
        org = saved("bos_org", "name", "Org A", "number", "A").getLong("id");
        DB.execute(FI, "insert into t_bd_accountusereg (fuseorgid) values (?)", new Object[] {org});
    }


    /**
     * Writes one version of an account number with the given dates and assigns it to the org. The
     * id comes from DataStore.newId, so versions of one number get separate ids.
     */
    private void version(String number, String start, String end) {
        long id = DataStore.newId();
        DB.execute(FI, "insert into t_bd_account (fid, fnumber, faccounttableid, fstartdate, fenddate) values (?, ?, ?, ?, ?)",
                new Object[] {id, number, table, d(start), d(end)});
        DB.execute(FI, "insert into t_bd_account_u (fdataid, fuseorgid) values (?, ?)", new Object[] {id, org});
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    @Test
    public void brokenVersionChainFailsTheAccountCheck() throws Exception {
        // The first version ends on 2020-01-01, the day the second starts, so the chain is
        // unbroken.
        version("1001", "2000-01-01", "2020-01-01");
        version("1001", "2020-01-01", "2999-12-31");
        // The result count is taken before running, because the list may already hold entries from
        // earlier tests.
        int before = FIDataCheckUtil.getResults().size();
        assertTrue(new CheckTask().execute());
        assertEquals(before, FIDataCheckUtil.getResults().size());

        // 1002 ends on 2010-01-01 but resumes only on 2011-01-01, leaving a gap.
        version("1002", "2000-01-01", "2010-01-01");
        version("1002", "2011-01-01", "2999-12-31");
        assertFalse(new CheckTask().execute());
        List<Object[]> results = FIDataCheckUtil.getResults();
        assertEquals(before + 1, results.size());
        assertEquals("acctcheck", results.get(before)[0]);
        // The failed row's number shows that the gap is reported for 1002 and not for the unbroken
        // 1001.
        String number = DB.query(FI, "select faccountnumber from t_bd_accountcheckrs where fresult = 'failed'",
                rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("1002", number);
    }
}
