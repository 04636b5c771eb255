/*
 * Tests AccountRefUtils and AccountTableRefUtils against the in-memory DataStore. Each test saves
 * account versions, periods, book versions or table mappings through the service helpers, then
 * asks which account or account table is in force. setUp clears the store and the replacement
 * cache and gives each test a fresh org with three saved account tables. All helpers bind their
 * rows to that org, so one test's data never answers another's lookup.
 */
package kd.bos.ext.fi.accountref;

import static kd.fi.bd.TestData.d;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Account version replacement and account table lookups that vouchers and other modules call. */
public class AccountRefUtilsTest {

    /**
     * Ids of three account tables saved in setUp; mappings and book versions move between them.
     */
    static final long T1 = 901L, T2 = 902L, T3 = 903L;
    /**
     * Static, so the counter keeps rising across the tests of one run and each test gets a new org
     * id, starting at 2001.
     */
    static long nextOrg = 2000L;
    long org;

    @Before
    public void setUp() {
        // Clearing the store first lets every test reuse ids such as 6001 without clashing.
        DataStore.clear();
        // Removes replacements cached by an earlier test, which would otherwise outlive the
        // cleared DataStore.
        LocalCacheHelper.remove(LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE));
        // thread caches are keyed by org, so every test works on an org of its own
        org = ++nextOrg;
        saved("bos_org", "id", org);
        for (long t : new long[] {T1, T2, T3}) {
            saved("bd_accounttable", "id", t);
        }
    }

    /**
     * Saves one account version for the test's org and reloads it, so the caller gets the stored
     * object that param reads masterid and accounttable_id from. Versions of one account share a
     * masterId and differ by their start and end dates.
     */
    private DynamicObject account(long id, long masterId, String number, long table, String start, String end) {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        a.set("id", id);
        a.set("masterid", masterId);
        a.set("number", number);
        a.set("accounttable", BusinessDataServiceHelper.loadSingle(table, "bd_accounttable"));
        a.set("createorg", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        a.set("useorg", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        a.set("startdate", d(start));
        a.set("enddate", d(end));
        SaveServiceHelper.save(new DynamicObject[] {a});
        return BusinessDataServiceHelper.loadSingle(id, "bd_accountview");
    }

    /**
     * Never saved; the period reaches the code under test only inside the param, with only its end
     * date set.
     */
    private DynamicObject period(long id, String end) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("bd_period");
        p.set("id", id);
        p.set("enddate", d(end));
        return p;
    }

    /**
     * Saves a table mapping with one entry row that links oldAcct to newAcct. Its master id equals
     * its id, and the third test shows that the enable date decides whether a versioned account
     * counts as referenced.
     */
    private DynamicObject mapping(long id, long oldTable, long newTable, String enableDate, DynamicObject oldAcct, DynamicObject newAcct) {
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("bd_accounttableref");
        ref.set("id", id);
        ref.set("masterid", id);
        ref.set("oldacttable", BusinessDataServiceHelper.loadSingle(oldTable, "bd_accounttable"));
        ref.set("newacttable", BusinessDataServiceHelper.loadSingle(newTable, "bd_accounttable"));
        ref.set("enabledate", d(enableDate));
        ref.set("createorg", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        DynamicObject row = ref.getDynamicObjectCollection("mappingentry").addNew();
        row.set("oldaccount", oldAcct);
        row.set("newaccount", newAcct);
        SaveServiceHelper.save(new DynamicObject[] {ref});
        return ref;
    }

    /**
     * The source is the account's own master id and table, curTable is the table asked for, and
     * period sets the time. The remaining arguments are null or 0.
     */
    private AccountVersionReplaceParam param(DynamicObject account, long curTable, DynamicObject period) {
        return new AccountVersionReplaceParam(org, account.getLong("masterid"), account.getLong("accounttable_id"), curTable,
            null, period, 0L, account, 0L);
    }

    @Test
    public void currentVersionAccountIsFoundInTheSameAndInAMappedTable() {
        DynamicObject v1 = account(6001L, 6001L, "1001", T1, "2020-01-01", "2023-01-01");
        DynamicObject v2 = account(6002L, 6001L, "1001", T1, "2023-01-01", "2999-12-31");
        DynamicObject other = account(6101L, 6101L, "2001", T2, "2020-01-01", "2999-12-31");
        DynamicObject in2022 = period(81L, "2022-06-30");
        DynamicObject in2024 = period(82L, "2024-06-30");

        // The period ending 2022-06-30 lies in v1's range from 2020-01-01 to 2023-01-01, so 6001
        // comes back. The period ending 2024-06-30 lies in v2's range, so asking with v1 returns
        // v2 (6002) through their shared master id 6001.
        assertEquals(6001L, AccountRefUtils.getCurVersionAccount(param(v1, T1, in2022)).getLong("id"));
        assertEquals(6002L, AccountRefUtils.getCurVersionAccount(param(v1, T1, in2024)).getLong("id"));

        // a new request starts without the replacements found before
        LocalCacheHelper.remove(LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE));
        try {
            AccountRefUtils.getCurVersionAccount(param(v2, T3, in2024));
            fail("no mapping from table T1 to T3");
        } catch (KDBizException e) {
            // The error must name 1001, the number of the account that has no counterpart.
            assertTrue(e.getMessage(), e.getMessage().contains("1001"));
        }

        // The mapping, enabled from 2023-01-01, links v2 in T1 to other in T2. Both 2024 lookups
        // fall after that date.
        mapping(700L, T1, T2, "2023-01-01", v2, other);
        // old table to new table, and back through the same mapping
        AccountVersionReplaceParam forward = param(v2, T2, in2024);
        assertEquals(6101L, AccountRefUtils.getCurVersionAccount(forward).getLong("id"));
        // Asking from other in T2 for table T1 uses the same mapping backwards and returns v2.
        assertEquals(6002L, AccountRefUtils.getCurVersionAccount(param(other, T1, in2024)).getLong("id"));
    }

    @Test
    public void accountTableOfADateOrPeriodFollowsTheBookVersions() {
        // With no book version for book type 5, the table id comes back as 0 rather than as an
        // error.
        assertEquals(0L, AccountRefUtils.getCurDateAccountTableId(org, 5L, d("2023-06-01")));

        // The versions are saved out of date order, and the lookups below still have to choose by
        // date.
        bookVersion(org, 6L, "2024-01-01", "2999-12-31", T2, T3, 202401L, 999999L);
        bookVersion(org, 6L, "2023-01-01", "2024-01-01", T1, T2, 202301L, 202401L);
        // 2022-05-01 is before the earliest enable date, 2023-01-01, so that version's old table,
        // T1, is returned.
        assertEquals(T1, AccountRefUtils.getCurDateAccountTableId(org, 6L, d("2022-05-01")));
        // The enable date 2023-01-01 already gives the new table T2, and 2023-12-31 is still
        // before the next version starts on 2024-01-01.
        assertEquals(T2, AccountRefUtils.getCurDateAccountTableId(org, 6L, d("2023-01-01")));
        assertEquals(T2, AccountRefUtils.getCurDateAccountTableId(org, 6L, d("2023-12-31")));
        assertEquals(T3, AccountRefUtils.getCurDateAccountTableId(org, 6L, d("2025-03-01")));
        // Periods follow the same rule by period id: 202212 is before 202301, so T1; 202301 gives
        // T2; 202405 is past 202401, so T3.
        assertEquals(T1, AccountRefUtils.getCurPeriodAccountTableId(org, 6L, 202212L));
        assertEquals(T2, AccountRefUtils.getCurPeriodAccountTableId(org, 6L, 202301L));
        assertEquals(T3, AccountRefUtils.getCurPeriodAccountTableId(org, 6L, 202405L));
    }

    /**
     * Each version records the table before it (oldaccttab_id) and the table in force
     * (accounttable_id) for a date range and a period range. The book type object is only built
     * and never saved on its own.
     */
    private void bookVersion(long org, long bookType, String enable, String disable, long oldTable, long table,
            long enablePeriod, long disablePeriod) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_accountbookstype");
        type.set("id", bookType);
        saved("gl_book_version", "org", BusinessDataServiceHelper.loadSingle(org, "bos_org"), "booktype", type, "enabledate", d(enable),
                "disabledate", d(disable), "oldaccttab_id", oldTable, "accounttable_id", table, "enableperiod_id", enablePeriod,
                "disableperiod_id", disablePeriod);
    }

    @Test
    public void accountIsReferencedByAMappingOfItsTable() {
        // The entry rows are also written straight into t_bd_accounttablerefentry to mirror the
        // mapping saved below. Deleting first keeps rows left by other runs out of the count.
        DB.execute(DBRoute.of("fi"), "create table if not exists t_bd_accounttablerefentry (fid bigint, foldaccountid bigint, fnewaccountid bigint)");
        DB.execute(DBRoute.of("fi"), "delete from t_bd_accounttablerefentry");
        DynamicObject used = account(6201L, 6201L, "3001", T1, "2023-01-01", "2999-12-31");
        DynamicObject unused = account(6202L, 6202L, "3002", T1, "2023-01-01", "2999-12-31");
        DynamicObject target = account(6203L, 6203L, "4001", T2, "2023-01-01", "2999-12-31");
        DynamicObject ref = mapping(710L, T1, T2, "2022-01-01", used, target);
        DB.update(DBRoute.of("fi"), "insert into t_bd_accounttablerefentry (fid, foldaccountid, fnewaccountid) values (?,?,?)", new Object[] {710L, 6201L, 6203L});

        // 6201 is the old account in mapping 710, so it is referenced, while 6202 appears in no
        // mapping.
        assertTrue(AccountTableRefUtils.checkAccountTableReference(used, false, 6201L));
        assertFalse(AccountTableRefUtils.checkAccountTableReference(unused, false, 6202L));
        // a versioned account only counts mappings enabled from its start date on
        assertFalse(AccountTableRefUtils.checkAccountTableReference(used, true, 6201L));
        // The mapping was first enabled 2022-01-01, before used starts on 2023-01-01. Moving the
        // date to 2023-06-01 and saving lets the versioned check find it.
        ref.set("enabledate", d("2023-06-01"));
        SaveServiceHelper.save(new DynamicObject[] {ref});
        assertTrue(AccountTableRefUtils.checkAccountTableReference(used, true, 6201L));
    }
}
