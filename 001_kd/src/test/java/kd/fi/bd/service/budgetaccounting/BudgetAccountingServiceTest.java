/*
 * Checks that BudgetAccountingService appends a budget entry to a government voucher for each
 * financial entry whose account has a target in the account mapping, adapting each copy to its
 * target account. setUp gives every test a new org and source table id and creates the SQL tables
 * the service reads. It also saves a period, four source accounts, four target account versions,
 * and a mapping for S1, S2 and S4, leaving S3 unmapped. The first test works on an in-memory
 * voucher, the second on entries already stored in t_gl_voucherentry, and each generation runs as
 * its own request.
 */
package kd.fi.bd.service.budgetaccounting;

import static kd.fi.bd.TestData.d;
import static kd.fi.bd.TestData.request;
import static kd.fi.bd.TestData.saved;
import static kd.fi.bd.TestData.set;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.business.service.LocalCurrencyConfigService;

/** Budget entries a government voucher gets from its financial entries through the account mapping. */
public class BudgetAccountingServiceTest {

    static final String VOUCHER = "t3_budgetvoucher";
    static final long CNY = 1L, USD = 2L, UNIT = 71L, GROUP = 61L, PERIOD = 9001L;
    static final long S1 = 1101L, S2 = 1102L, S3 = 1103L, S4 = 1104L, T1OLD = 1201L, T1 = 1202L, T2 = 1301L, T3 = 1401L;
    /**
     * The counter is static, so each test in a run takes the next org id.
     */
    static long nextOrg = 3000L;
    long org;
    long table;

    static DynamicObject load(long account) {
        return BusinessDataServiceHelper.loadSingle(account, "bd_accountview");
    }

    /**
     * Saves a target account version with its flags, validity range and one currency entry, USD.
     * It also adds the plain t_bd_account row with status 'C' and a use row for the current org,
     * which the service queries; org must be set before this is called.
     */
    private DynamicObject target(long id, long masterId, String number, boolean enable, boolean qty, String currencyType,
            String start, String end) {
        DynamicObject a = saved("bd_accountview", "id", id, "masterid", masterId, "number", number, "enable", enable, "isqty", qty,
                "measureunitgroup", GROUP, "acctcurrency", currencyType, "startdate", d(start), "enddate", d(end));
        a.getDynamicObjectCollection("currencyentry").addNew().set("currency", USD);
        // Saved again because the currency entry is added after saved has stored the account.
        SaveServiceHelper.save(new DynamicObject[] {a});
        DB.execute(DBRoute.of("fi"), "insert into t_bd_account (fid, fmasterid, fstatus, fctrlstrategy) values (?, ?, 'C', '1')",
                new Object[] {id, masterId});
        DB.execute(DBRoute.of("fi"), "insert into t_bd_account_u (fdataid, fuseorgid) values (?, ?)", new Object[] {id, org});
        return a;
    }

    @Before
    public void setUp() {
        DataStore.clear();
        LocalCurrencyConfigService.removeMulCurConfigCache();
        org = ++nextOrg;
        // The first test gets org 3001 and table 53001, so one test's mapping and accounts never
        // meet another's.
        table = org + 50000L;
        TestTables.ensure("t_bd_account", "fid bigint", "fmasterid bigint", "fstatus varchar(2)", "fctrlstrategy varchar(2)");
        TestTables.ensure("t_bd_account_u", "fdataid bigint", "fuseorgid bigint");
        TestTables.ensure("t_gl_voucherentry", "fentryid bigint", "fid bigint", "fseq bigint", "faccountid bigint",
                "fassgrpid bigint", "fmeasureunitid bigint", "fquantity decimal(23,10)", "fprice decimal(23,10)",
                "fcurrencyid bigint", "foriginaldebit decimal(23,10)", "foriginalcredit decimal(23,10)",
                "flocalexchangerate decimal(23,10)", "flocaldebit decimal(23,10)", "flocalcredit decimal(23,10)",
                "fentrydc varchar(2)", "forgid bigint", "fperiodid bigint");
        TestTables.ensure("t_gl_assist", "fid bigint", "fvalue varchar(500)");
        MainEntityType type = EntityMetadataCache.getDataEntityType(VOUCHER);
        // The entity type is shared across tests, so the entries property is added only the first
        // time.
        if (type.getProperties().get("entries") == null) {
            type.addProperty(new EntryProp("entries", new EntryType("entries")));
        }
        // The period end decides which version of account 7001 applies: T1OLD's range ends where
        // T1's begins, and the period end falls in T1's.
        saved("bd_period", "id", PERIOD, "enddate", d("2024-06-30"));
        saved("bd_measureunits", "id", UNIT, "group", GROUP);
        for (long source : new long[] {S1, S2, S3, S4}) {
            saved("bd_accountview", "id", source, "masterid", source, "number", "S" + source);
        }
        DynamicObject t1Old = target(T1OLD, T1OLD, "7001", true, false, "descurrency", "2020-01-01", "2024-01-01");
        // T1 shares master id T1OLD, which makes the two of them versions of account 7001.
        target(T1, T1OLD, "7001", true, false, "descurrency", "2024-01-01", "2999-12-31");
        DynamicObject t2 = target(T2, T2, "7002", true, true, "nocurrency", "2020-01-01", "2999-12-31");
        // T3 is disabled, so mapping S4 to it is what the first test expects to fail on.
        DynamicObject t3 = target(T3, T3, "7003", false, false, "allcurrency", "2020-01-01", "2999-12-31");
        DynamicObject mapping = saved("bd_accountmapping", "mappingtype", "2", "srcacttable", table, "enable", true, "createorg", org);
        // The mapping names T1OLD for S1, but the version actually used is picked by the period.
        DynamicObject[][] pairs = {{load(S1), t1Old}, {load(S2), t2}, {load(S4), t3}};
        for (DynamicObject[] pair : pairs) {
            DynamicObject row = mapping.getDynamicObjectCollection("mappinginfoentry").addNew();
            row.set("srcact", pair[0]);
            row.set("goalact", pair[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});
    }

    @AfterClass
    public static void dropTables() {
        TestTables.dropAll();
    }

    /**
     * Entries get ids from 500 and seq from 1. Each is 100 USD at rate 7.2, i.e. 720 local, with
     * quantity 3 at price 1 in UNIT and cash flow item 77.
     */
    private DynamicObject voucher(long bookTable, long... accounts) {
        DynamicObject book = saved("gl_accountbook", "org", org, "accounttable", bookTable, "basecurrency", CNY);
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(VOUCHER);
        voucher.set("org", org);
        voucher.set("period", BusinessDataServiceHelper.loadSingle(PERIOD, "bd_period"));
        voucher.set("book", book);
        int seq = 0;
        for (long account : accounts) {
            set(voucher.getDynamicObjectCollection("entries").addNew(), "id", 500L + seq, "seq", (long) ++seq, "account", account,
                "assgrp", 0L, "currency", USD, "measureunit", UNIT, "quantity", new BigDecimal("3"), "price", BigDecimal.ONE,
                "debitori", new BigDecimal("100"), "localrate", new BigDecimal("7.2"), "debitlocal", new BigDecimal("720"), "maincfitem", 77L);
        }
        // a trailing row without an account, as an edited voucher has
        voucher.getDynamicObjectCollection("entries").addNew().set("seq", (long) ++seq);
        return voucher;
    }

    private static String describe(DynamicObject row) {
        return row.getLong("account_id") + " " + row.getLong("currency_id") + " " + row.getBigDecimal("debitori").toPlainString()
                + "@" + row.getBigDecimal("localrate").toPlainString() + " qty " + row.getBigDecimal("quantity").toPlainString()
                + " unit " + row.getLong("measureunit_id") + " cf " + row.get("maincfitem");
    }

    /** Each generation is a request of its own: thread caches start empty. */
    private static List<DynamicObject> generate(DynamicObject voucher) throws Exception {
        return request(() -> BudgetAccountingService.get().appendBudgetEntriesFromVoucherDyn(voucher));
    }

    @Test
    public void mappedEntriesGetBudgetCopiesCorrectedForTheTargetAccount() throws Exception {
        DynamicObject voucher = voucher(table, S1, S2, S3);

        List<DynamicObject> budget = generate(voucher);

        // S1 and S2 are mapped, while S3 has no mapping and gets no budget entry.
        assertEquals(2, budget.size());
        // the version of the target valid at the period end; no quantity on it, and USD is one of its currencies
        assertEquals(T1 + " " + USD + " 100@7.2 qty 0 unit 0 cf null", describe(budget.get(0)));
        // quantities stay on an account kept in the unit's group; a local-currency-only account takes local amounts
        assertEquals(T2 + " " + CNY + " 720@1 qty 3 unit " + UNIT + " cf null", describe(budget.get(1)));
        StringBuilder accounts = new StringBuilder();
        for (DynamicObject row : voucher.getDynamicObjectCollection("entries")) {
            accounts.append(row.getLong("account_id")).append(" ");
        }
        // inserted after the last row with an account; the financial entries stay as they were
        assertEquals(S1 + " " + S2 + " " + S3 + " " + T1 + " " + T2 + " 0 ", accounts.toString());
        // The first financial entry keeps its quantity, unit and cash flow item.
        assertEquals(S1 + " " + USD + " 100@7.2 qty 3 unit " + UNIT + " cf 77", describe(voucher.getDynamicObjectCollection("entries").get(0)));

        try {
            // S4's target, 7003, is disabled.
            generate(voucher(table, S1, S4));
            fail("the target of S4 is disabled");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof KDBizException);
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("7003"));
        }
    }

    @Test
    public void storedEntriesGetBudgetEntriesSavedBesideThem() throws Exception {
        long book = saved("gl_accountbook", "org", org, "accounttable", table, "basecurrency", CNY).getLong("id");
        long[] accounts = {S1, S2, S3};
        for (int i = 0; i < accounts.length; i++) {
            // Stores entries 600 to 602 of voucher 90, with seq 1 to 3 and the same amounts as the
            // in-memory voucher.
            DB.execute(DBRoute.of("fi"), "insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fassgrpid, fmeasureunitid, fquantity, fprice,"
                    + " fcurrencyid, foriginaldebit, foriginalcredit, flocalexchangerate, flocaldebit, flocalcredit, fentrydc, forgid,"
                    + " fperiodid) values (?, 90, ?, ?, 0, ?, 3, 1, ?, 100, 0, 7.2, 720, 0, '1', ?, ?)",
                    new Object[] {600L + i, i + 1, accounts[i], UNIT, USD, org, PERIOD});
        }
        request(() -> {
            // Passes entry ids, book id and period; the service adds its rows to t_gl_voucherentry
            // beside the given ones.
            BudgetAccountingService.get().appendBudgetEntriesFromEntryIds(Arrays.asList(600L, 601L, 602L), book, PERIOD);
            return null;
        });

        List<String> budget = new ArrayList<>();
        // A seq above 3 selects only the rows the service added.
        DB.query(DBRoute.of("fi"), "select faccountid, fseq, fcurrencyid from t_gl_voucherentry where fseq > 3 order by fseq", rs -> {
            while (rs.next()) {
                budget.add(rs.getLong(1) + "#" + rs.getLong(2) + " " + rs.getLong(3));
            }
            return null;
        });
        // S3 has no mapping; the budget entries follow the last entry, with the currencies of their targets
        assertEquals(Arrays.asList(T1 + "#4 " + USD, T2 + "#5 " + CNY), budget);
    }
}
