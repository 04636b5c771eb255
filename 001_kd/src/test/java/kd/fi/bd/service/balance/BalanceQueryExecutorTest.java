/*
 * Tests the balance query executor over a ledger built in setUp: three 2024 periods, accounts
 * 1001, its child 100101 and 1002 used by two orgs, and three balance rows of org 100. Accounts go
 * in both as raw t_bd_account and t_bd_account_u rows and as bd_accountview entities, balances as
 * gl_balance entities plus a raw t_gl_balance row. Tests add uncalculated balance logs or a
 * further local currency config and compare, per account number, the amounts getBalance returns
 * for a period range. The multi-currency config cache is cleared around each test so that a config
 * saved by one test does not reach another.
 */
package kd.fi.bd.service.balance;

import static kd.fi.bd.TestData.saved;
import static kd.fi.bd.TestData.set;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.service.mulcur.MulLocalDeployServiceHelperTest;
import kd.fi.bd.util.PeriodUtil;

public class BalanceQueryExecutorTest {

    /**
     * The raw account rows go through the gl route; the raw t_gl_balance rows in balance() go
     * through fi.
     */
    private static final DBRoute GL = DBRoute.of("gl");
    private static final long TABLE = 7L;
    private static final long BOOK = 1L;
    private static final long P1 = 120240001L;
    private static final long P2 = 120240002L;
    private static final long P3 = 120240003L;
    private static final Long[] ORGS = {100L, 101L};

    /**
     * Both fid and fmasterid get the account id, the dates run from the epoch far into the future,
     * and no fparentid is written, so 100101 sits under 1001 only through its long number.
     */
    private static void account(long id, String number, String longNumber, int level) {
        DB.execute(GL, "INSERT INTO t_bd_account (fid, fmasterid, fnumber, flongnumber, flevel, faccounttableid, fstartdate,"
                + " fenddate, fctrlstrategy, fstatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, '1', 'C')",
                new Object[]{id, id, number, longNumber, level, TABLE, new Date(0L), new Date(Long.MAX_VALUE / 2)});
        for (Long org : ORGS) {
            DB.execute(GL, "INSERT INTO t_bd_account_u (fdataid, fuseorgid) VALUES (?, ?)", new Object[]{id, org});
        }
        saved("bd_accountview", "id", id, "masterid", id, "number", number);
    }

    /** The further local currency's ("sec") amounts are twice the local ones. */
    private static void balance(long account, long period, long endPeriod, int begin, int debit, int credit) {
        // The end amount is begin + debit - credit, e.g. begin 100, debit 50 and credit 30 give
        // 120; the foreign and quantity end amounts and the sec year amounts are zero.
        saved("gl_balance", "org", 100L, "booktype", BOOK, "accounttable", TABLE, "account", account, "currency", 1L,
                "assgrp", 0L, "period", period, "endperiod", endPeriod, "beginlocal", new BigDecimal(begin),
                "debitlocal", new BigDecimal(debit), "creditlocal", new BigDecimal(credit),
                "endlocal", new BigDecimal(begin + debit - credit), "endfor", BigDecimal.ZERO, "endqty", BigDecimal.ZERO,
                "count", 1, "secbeginlocal", new BigDecimal(2 * begin), "secdebitlocal", new BigDecimal(2 * debit),
                "seccreditlocal", new BigDecimal(2 * credit), "secendlocal", new BigDecimal(2 * (begin + debit - credit)),
                "secyeardebitlocal", BigDecimal.ZERO, "secyearcreditlocal", BigDecimal.ZERO);
        DB.execute(DBRoute.of("fi"), "INSERT INTO t_gl_balance (forgid, fperiodid) VALUES (?, ?)", new Object[]{100L, period});
    }

    @Before
    public void setUp() {
        DataStore.clear();
        LocalCurrencyConfigService.removeMulCurConfigCache();
        TestTables.ensure("t_bd_account", "fid BIGINT", "fmasterid BIGINT", "fnumber VARCHAR(50)", "flongnumber VARCHAR(200)",
                "fparentid BIGINT", "flevel INT", "faccounttableid BIGINT", "fstartdate TIMESTAMP", "fenddate TIMESTAMP",
                "fctrlstrategy VARCHAR(2)", "fstatus VARCHAR(2)");
        TestTables.ensure("t_bd_account_u", "fdataid BIGINT", "fuseorgid BIGINT");
        TestTables.ensure("t_gl_balance", "forgid BIGINT", "fperiodid BIGINT");
        for (long p = P1; p <= P3; p++) {
            // End dates of 1, 2 and 3 ms after the epoch serve only to order the periods.
            saved("bd_period", "id", p, "periodyear", 2024, "periodtype", 1L, "enddate", new Date(p - P1 + 1L));
        }
        saved("bd_accounttable", "id", TABLE);
        account(11L, "1001", "1001", 1);
        account(12L, "100101", "1001_100101", 2);
        account(13L, "1002", "1002", 1);
        // Account 12 has a P1 row valid until P3 (debit 100, end 100) and a row from P3 on (begin
        // 100, debit 50, credit 30, end 120); 13 has a row from P2 on (debit 10, end 10); 11 has
        // none of its own.
        balance(12L, P1, P3, 0, 100, 0);
        balance(12L, P3, PeriodUtil.MAX_PERIOD, 100, 50, 30);
        balance(13L, P2, PeriodUtil.MAX_PERIOD, 0, 10, 0);
    }

    @After
    public void tearDown() {
        LocalCurrencyConfigService.removeMulCurConfigCache();
        TestTables.dropAll();
    }

    /** number -> the amounts of the fields, "/" between them (local: begin/debit/credit/end). */
    private static Map<String, String> read(DataSet ds, String... fields) {
        // A TreeMap keyed by number makes the comparison independent of row order;
        // stripTrailingZeros and toPlainString make 100.00 read as 100 rather than 1E+2.
        Map<String, String> m = new TreeMap<>();
        for (Row row : ds) {
            StringJoiner amounts = new StringJoiner("/");
            for (String f : fields) {
                amounts.add(row.getBigDecimal(f).stripTrailingZeros().toPlainString());
            }
            m.put(row.getString("number"), amounts.toString());
        }
        return m;
    }

    private static Map<String, String> read(DataSet ds) {
        return read(ds, "beginlocal", "debitlocal", "creditlocal", "endlocal");
    }

    @Test
    public void balancesOfARangeAreCutAtTheBeginAndEndPeriodsAndRolledUpToParents() {
        // For P2 to P3, 100101's begin of 100 is the end of the P1 row, still valid at P2; debit
        // 50 and credit 30 come only from the P3 row, so the end is 120. 1001 has no balance
        // itself and shows 100101's amounts; 1002's P2 row lies inside the range.
        DataSet ds = BalanceQueryExecutor.getInstance().getBalance("org, account, account.number, beginlocal, debitlocal,"
                + " creditlocal, endlocal", ORGS, BOOK, TABLE, P2, P3, new QueryParam());

        Map<String, String> expected = new TreeMap<>();
        expected.put("1001", "100/50/30/120");
        expected.put("100101", "100/50/30/120");
        expected.put("1002", "0/10/0/10");
        assertEquals(expected, read(ds));
    }

    /** Balance logs not yet calculated, on P1, P2 and P3; "sec" amounts twice the local ones. */
    private static void uncalculatedLogs() {
        // Each entry is account, period and local debit: 7 on 1002 in P3, and 3 and 4 on 100101 in
        // P1 and P2.
        for (Object[] log : new Object[][]{{13L, P3, 7}, {12L, P1, 3}, {12L, P2, 4}}) {
            saved("gl_balance_log", "org", 100L, "booktype", BOOK, "accounttable", TABLE, "account", log[0], "currency", 1L,
                    "assgrp", 0L, "measureunit", 0L, "period", log[1], "debitlocal", new BigDecimal((Integer) log[2]),
                    "creditlocal", BigDecimal.ZERO, "debitfor", BigDecimal.ZERO, "creditfor", BigDecimal.ZERO,
                    "debitqty", BigDecimal.ZERO, "creditqty", BigDecimal.ZERO, "count", 1, "calculated", "0",
                    "secdebitlocal", new BigDecimal(2 * (Integer) log[2]), "seccreditlocal", BigDecimal.ZERO);
        }
    }

    @Test
    public void uncalculatedBalanceLogsAreAddedToTheirPeriods() {
        uncalculatedLogs();

        DataSet ds = BalanceQueryExecutor.getInstance().getBalance("account.number, beginlocal, debitlocal, creditlocal,"
                + " endlocal", ORGS, BOOK, TABLE, P2, P3, new QueryParam());

        // P1 counts in the opening balance only, P2 and P3 in the movement; all count in the end
        Map<String, String> expected = new TreeMap<>();
        // 100101: begin 100 + 3 = 103, debit 50 + 4 = 54, credit 30, end 120 + 3 + 4 = 127; 1002:
        // debit 10 + 7 = 17.
        expected.put("1001", "103/54/30/127");
        expected.put("100101", "103/54/30/127");
        expected.put("1002", "0/17/0/17");
        assertEquals(expected, read(ds));
    }

    @Test
    public void furtherLocalCurrencyAmountsAndTheirLogsAreCutAtTheRangeAndRolledUpLikeTheLocalOnes() {
        // Enables a further local currency named sec on the account book; shippedRows is given its
        // field names for the balance, balance log, initial balance and voucher entities before
        // the config is saved.
        DynamicObject config = saved("bd_mulcurconfig", "number", "SecLocalCurrency", "name", "sec", "enable", true,
                "controlmetadata", "gl_accountbook", "curfieldname", "seccurrency", "curdbname", "fseccurrencyid",
                "exratetablefieldname", "secexratetable", "exratetabledbname", "fsecexratetableid");
        MulLocalDeployServiceHelperTest.shippedRows(config, "sec", new String[][] {
                {"gl_balance", "begin", "debit", "credit", "yeardebit", "yearcredit", "end"}, {"gl_balance_log", "debit", "credit"},
                {"gl_initbalance", "yeardebit", "yearcredit"}, {"gl_voucher", "debit", "credit"}});
        SaveServiceHelper.save(new DynamicObject[] {config});
        uncalculatedLogs();
        DataSet ds = BalanceQueryExecutor.getInstance().getBalance("account.number, beginlocal, endlocal, secbeginlocal,"
                + " secdebitlocal, seccreditlocal, secendlocal", ORGS, BOOK, TABLE, P2, P3, new QueryParam());

        // logs not yet posted count too: P1 in the opening balance, P2 and P3 in the movement
        Map<String, String> expected = new TreeMap<>();
        // For 100101: sec begin 2 x (100 + 3) = 206, sec debit 2 x (50 + 4) = 108, sec credit 2 x
        // 30 = 60, sec end 2 x 127 = 254; for 1002, 2 x 17 = 34.
        expected.put("1001", "108/037/529/038/62/886");
        expected.put("100101", "108/037/529/038/62/886");
        expected.put("1002", "0/17/0/34/0/34");
        assertEquals(expected, read(ds, "beginlocal", "endlocal", "secbeginlocal", "secdebitlocal", "seccreditlocal", "secendlocal"));
    }

    @Test
    public void shownByPeriodTheFirstLogOfTheYearCountsInTheYearAmount() {
        // Copies each balance's debit into its year debit: 100 and 50 on 100101's rows, 10 on
        // 1002's.
        for (DynamicObject b : BusinessDataServiceHelper.load("gl_balance", "id", null)) {
            SaveServiceHelper.save(new DynamicObject[] {set(b, "yeardebitlocal", b.get("debitlocal"))});
        }
        uncalculatedLogs();
        DataSet ds = BalanceQueryExecutor.getInstance().getBalance("account.number, period, yeardebitlocal", ORGS, BOOK,
                TABLE, P3, P3, new QueryParam());

        // the log of 1002 on P3 is the first log row of 2024
        assertEquals("7", read(ds, "yeardebitlocal").get("1002"));
    }

    @Test
    public void withNoBeginPeriodTheLogsOfTheEndPeriodsYearStillCountInTheYearAmount() {
        for (DynamicObject b : BusinessDataServiceHelper.load("gl_balance", "id", null)) {
            // Clears the year debit of every balance, so only the logs can supply a year amount.
            SaveServiceHelper.save(new DynamicObject[] {set(b, "yeardebitlocal", BigDecimal.ZERO)});
        }
        uncalculatedLogs();
        DataSet ds = BalanceQueryExecutor.getInstance().getBalance("account.number, yeardebitlocal", ORGS,
                BOOK, TABLE, 0L, P3, new QueryParam());

        // the uncalculated logs of 2024: 3 + 4 on 100101, 7 on 1002; the balances hold no year amounts
        Map<String, String> expected = new TreeMap<>();
        // 1001 takes its 7 from the 3 + 4 logged on 100101.
        expected.put("1001", "7");
        expected.put("100101", "7");
        expected.put("1002", "7");
        assertEquals(expected, read(ds, "yeardebitlocal"));
    }
}
