package kd.fi.bd.service.balance.mulcur;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.service.mulcur.MulLocalDeployServiceHelperTest;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.PeriodUtil;

/** Balances asked for with a further local currency's amounts: the same cut and roll-up for every currency. */
public class BalanceMulCurQueryExecutorTest {

    static final long TABLE = 7L, BOOK = 1L, P1 = 120240001L, P2 = 120240002L, P3 = 120240003L;
    static final Long[] ORGS = {100L, 101L};

    static void account(long id, String number, String longNumber) {
        DB.execute(DBRoute.of("gl"), "INSERT INTO t_bd_account (fid, fmasterid, fnumber, flongnumber, flevel, faccounttableid, fstartdate,"
                + " fenddate, fctrlstrategy, fstatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, '1', 'C')",
                new Object[] {id, id, number, longNumber, longNumber.split("_").length, TABLE, new Date(0L), new Date(Long.MAX_VALUE / 2)});
        DB.execute(DBRoute.of("gl"), "INSERT INTO t_bd_account_u (fdataid, fuseorgid) VALUES (?, ?)", new Object[] {id, 100L});
        saved("bd_accountview", "id", id, "masterid", id, "number", number);
    }

    static void balance(long account, long period, long endPeriod, int begin, int debit, int credit) {
        saved("gl_balance", "org", 100L, "booktype", BOOK, "accounttable", TABLE, "account", account, "currency", 1L,
                "assgrp", 0L, "period", period, "endperiod", endPeriod, "beginlocal", new BigDecimal(begin),
                "debitlocal", new BigDecimal(debit), "creditlocal", new BigDecimal(credit),
                "endlocal", new BigDecimal(begin + debit - credit), "endfor", BigDecimal.ZERO, "endqty", BigDecimal.ZERO, "count", 1,
                "secbeginlocal", new BigDecimal(2 * begin), "secdebitlocal", new BigDecimal(2 * debit),
                "seccreditlocal", new BigDecimal(2 * credit), "secendlocal", new BigDecimal(2 * (begin + debit - credit)),
                "secyeardebitlocal", BigDecimal.ZERO, "secyearcreditlocal", BigDecimal.ZERO);
        DB.execute(DBRoute.of("fi"), "INSERT INTO t_gl_balance (forgid, fperiodid) VALUES (?, ?)", new Object[] {100L, period});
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
        DynamicObject config = saved("bd_mulcurconfig", "number", "SecLocalCurrency", "name", "sec", "enable", true,
                "controlmetadata", "gl_accountbook", "curfieldname", "seccurrency", "curdbname", "fseccurrencyid",
                "exratetablefieldname", "secexratetable", "exratetabledbname", "fsecexratetableid");
        MulLocalDeployServiceHelperTest.shippedRows(config, "sec", new String[][] {
                {"gl_balance", "begin", "debit", "credit", "yeardebit", "yearcredit", "end"}, {"gl_balance_log", "debit", "credit"},
                {"gl_initbalance", "yeardebit", "yearcredit"}, {"gl_voucher", "debit", "credit"}});
        SaveServiceHelper.save(new DynamicObject[] {config});
        for (long p = P1; p <= P3; p++) {
            saved("bd_period", "id", p, "periodyear", 2024, "periodtype", 1L, "enddate", new Date(p - P1 + 1L));
        }
        saved("bd_accounttable", "id", TABLE);
        account(11L, "1001", "1001");
        account(12L, "100101", "1001_100101");
        account(13L, "1002", "1002");
        balance(12L, P1, P3, 0, 100, 0);
        balance(12L, P3, PeriodUtil.MAX_PERIOD, 100, 50, 30);
        balance(13L, P2, PeriodUtil.MAX_PERIOD, 0, 10, 0);
    }

    @AfterClass
    public static void dropTables() {
        LocalCurrencyConfigService.removeMulCurConfigCache();
        TestTables.dropAll();
    }

    private static Map<String, String> read(DataSet ds) {
        Map<String, String> rows = new TreeMap<>();
        for (Row row : ds) {
            StringBuilder sb = new StringBuilder();
            for (String f : new String[] {"beginlocal", "endlocal", "secbeginlocal", "secdebitlocal", "seccreditlocal", "secendlocal"}) {
                sb.append(row.getBigDecimal(f).stripTrailingZeros().toPlainString()).append("/");
            }
            rows.put(row.getString("number"), sb.toString());
        }
        return rows;
    }

    @Test
    public void furtherLocalCurrencyAmountsAndTheirLogsAreCutAtTheRangeAndRolledUpLikeTheLocalOnes() {
        for (Object[] log : new Object[][] {{13L, P3, 7}, {12L, P1, 3}, {12L, P2, 4}}) {
            saved("gl_balance_log", "org", 100L, "booktype", BOOK, "accounttable", TABLE, "account", log[0], "currency", 1L,
                    "assgrp", 0L, "measureunit", 0L, "period", log[1], "debitlocal", new BigDecimal((Integer) log[2]),
                    "creditlocal", BigDecimal.ZERO, "debitfor", BigDecimal.ZERO, "creditfor", BigDecimal.ZERO,
                    "debitqty", BigDecimal.ZERO, "creditqty", BigDecimal.ZERO, "count", 1, "calculated", "0",
                    "secdebitlocal", new BigDecimal(2 * (Integer) log[2]), "seccreditlocal", BigDecimal.ZERO);
        }
        Map<String, String> rows = read(BalanceQueryExecutor.getInstance().getBalance("account.number, beginlocal, endlocal,"
                + " secbeginlocal, secdebitlocal, seccreditlocal, secendlocal", ORGS, BOOK, TABLE, P2, P3, new QueryParam()));

        // logs not yet posted count too: P1 in the opening balance, P2 and P3 in the movement
        Map<String, String> expected = new TreeMap<>();
        expected.put("1001", "103/127/206/108/60/254/");
        expected.put("100101", "103/127/206/108/60/254/");
        expected.put("1002", "0/17/0/34/0/34/");
        assertEquals(expected, rows);
    }
}
