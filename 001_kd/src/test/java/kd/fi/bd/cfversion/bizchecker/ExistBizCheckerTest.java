/*
 * Fills small fi tables with business data for a cash flow item and calls isExist on each
 * ExistBizChecker subclass. The arguments are an org list, two item ids and a period list. The
 * balance and log checkers match the first item id, and the init, temp voucher and manual bill
 * checkers match the second, which the swapped-argument cases confirm. An empty org or period list
 * adds no filter for the balance checker, but the temp voucher and manual bill checkers find
 * nothing for an empty org list.
 */
package kd.fi.bd.cfversion.bizchecker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;

/** Each checker looks for business data of a cash flow item in its table, narrowed by orgs and periods. */
public class ExistBizCheckerTest {

    /**
     * Every row is written to and read from the fi route.
     */
    private static final DBRoute FI = DBRoute.of("fi");
    /**
     * Passed where a case gives no orgs or no periods.
     */
    private static final List<Object> NONE = Collections.emptyList();

    @Before
    public void setUp() {
        DataStore.clear();
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    /**
     * Shorthand for an org or period list.
     */
    private static List<Object> l(Object... v) {
        return Arrays.asList(v);
    }

    /**
     * Runs one statement on the fi route with optional bind parameters.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(FI, sql, params);
    }

    @Test
    public void balanceAndLogCheckTheBusinessItemWithinOrgsAndPeriods() {
        TestTables.ensure("t_gl_cashflow", "fid BIGINT", "fcfitemid BIGINT", "forgid BIGINT", "fperiodid BIGINT");
        TestTables.ensure("t_gl_cashflow_log", "fid BIGINT", "fcalculated VARCHAR(1)", "fcfitemid BIGINT",
                "forgid BIGINT", "fperiodid BIGINT");
        // One balance row and one already calculated log row, both for item 7, org 10 and period
        // 202401.
        sql("insert into t_gl_cashflow (fid, fcfitemid, forgid, fperiodid) values (1, 7, 10, 202401)");
        sql("insert into t_gl_cashflow_log (fid, fcalculated, fcfitemid, forgid, fperiodid) values (1, '1', 7, 10, 202401)");
        ExistBizChecker bal = new CashflowBalChecker();
        ExistBizChecker log = new CashflowLogChecker();

        assertTrue(bal.isExist(l(10L), 7, 0, l(202401L)));
        // Org 20 has no row, so the balance check finds nothing.
        assertFalse(bal.isExist(l(20L), 7, 0, NONE));
        // With no org filter, period 202402 still misses the 202401 row.
        assertFalse(bal.isExist(NONE, 7, 0, l(202402L)));
        // Item 7 passed as the second id finds nothing, so the balance checker ignores that
        // argument.
        assertFalse(bal.isExist(NONE, 0, 7, NONE));
        // only log rows not yet calculated count
        assertFalse(log.isExist(NONE, 7, 0, NONE));
        // A row with fcalculated 0 makes the item visible to the log checker within org 10 and
        // period 202401, but not for org 20.
        sql("insert into t_gl_cashflow_log (fid, fcalculated, fcfitemid, forgid, fperiodid) values (2, '0', 7, 10, 202401)");
        assertTrue(log.isExist(l(10L), 7, 0, l(202401L)));
        assertFalse(log.isExist(l(20L), 7, 0, NONE));
    }

    @Test
    public void initDataCountsOnlyForOrgsWithACashInitPeriod() {
        TestTables.ensure("t_gl_initcashflow", "fid BIGINT", "fcfitemid BIGINT", "forgid BIGINT", "fbooktypeid BIGINT",
                "ftabdelete VARCHAR(1)");
        TestTables.ensure("t_bd_accountbooks", "fid BIGINT", "forgid BIGINT", "fbookstypeid BIGINT", "fstartperiodid BIGINT");
        // Item 8 has init data in orgs 10 and 20, and both orgs have an account book of type 1
        // starting at 202401.
        sql("insert into t_gl_initcashflow (fid, fcfitemid, forgid, fbooktypeid, ftabdelete) values (1, 8, 10, 1, '0')");
        sql("insert into t_gl_initcashflow (fid, fcfitemid, forgid, fbooktypeid, ftabdelete) values (2, 8, 20, 1, '0')");
        sql("insert into t_bd_accountbooks (fid, forgid, fbookstypeid, fstartperiodid) values (1, 10, 1, 202401)");
        sql("insert into t_bd_accountbooks (fid, forgid, fbookstypeid, fstartperiodid) values (2, 20, 1, 202401)");
        // Org 10's gl_accountbook has cash init period 202312; org 20's is 0.
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        book.set("org", 10L);
        book.set("cashinitperiod", 202312L);
        DynamicObject noInit = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        noInit.set("org", 20L);
        noInit.set("cashinitperiod", 0L);
        SaveServiceHelper.save(new DynamicObject[] {book, noInit});
        ExistBizChecker init = new InitCashflowChecker();

        // Org 10 qualifies, so the pair of orgs finds the data.
        assertTrue(init.isExist(l(10L, 20L), 0, 8, l(202401L)));
        // Org 20 alone has init data but a zero cash init period, so nothing counts.
        assertFalse(init.isExist(l(20L), 0, 8, NONE));
        // Period 202402 matches neither the start period nor the cash init period of org 10's
        // book, so nothing is found.
        assertFalse(init.isExist(l(10L), 0, 8, l(202402L)));
        // Item 8 passed as the first id finds nothing.
        assertFalse(init.isExist(l(10L), 8, 0, NONE));
    }

    @Test
    public void tempVouchersAndManualSplitsCheckTheAssistItemOfTheOrgs() {
        TestTables.ensure("t_gl_tempvoucher_cf_index", "fvoucherid BIGINT", "forgid BIGINT", "fcashflowitemid BIGINT");
        TestTables.ensure("t_gl_voucher", "fid BIGINT", "fperiodid BIGINT");
        TestTables.ensure("t_fr_manutalbill", "fid BIGINT", "ftallycompany BIGINT", "fperiod BIGINT");
        TestTables.ensure("t_fr_manutalentry", "fid BIGINT", "fmaincfitem BIGINT");
        // Temp voucher 100 of org 10 carries item 9; its period 202401 comes from the t_gl_voucher
        // row with the same id.
        sql("insert into t_gl_tempvoucher_cf_index (fvoucherid, forgid, fcashflowitemid) values (100, 10, 9)");
        sql("insert into t_gl_voucher (fid, fperiodid) values (100, 202401)");
        // Manual bill 200 of org 10 in period 202401 has one entry with main item 9, matched on
        // fid.
        sql("insert into t_fr_manutalbill (fid, ftallycompany, fperiod) values (200, 10, 202401)");
        sql("insert into t_fr_manutalentry (fid, fmaincfitem) values (200, 9)");
        ExistBizChecker temp = new TempVoucherChecker();
        ExistBizChecker manual = new ManualtallybillChecker();

        // Both checkers find item 9 for org 10 in 202401 and miss it for another period or another
        // org.
        assertTrue(temp.isExist(l(10L), 0, 9, l(202401L)));
        assertFalse(temp.isExist(l(10L), 0, 9, l(202402L)));
        assertFalse(temp.isExist(l(20L), 0, 9, NONE));
        // An empty org list finds nothing here, unlike the balance checker.
        assertFalse(temp.isExist(NONE, 0, 9, NONE));
        assertTrue(manual.isExist(l(10L), 0, 9, l(202401L)));
        assertFalse(manual.isExist(l(10L), 0, 9, l(202402L)));
        assertFalse(manual.isExist(l(20L), 0, 9, NONE));
        assertFalse(manual.isExist(NONE, 0, 9, NONE));
    }
}
