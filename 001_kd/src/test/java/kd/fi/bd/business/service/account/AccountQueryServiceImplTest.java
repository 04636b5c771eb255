/*
 * Exercises the account query service on small account trees saved per test, checking the account
 * ids, master ids or parent links each query returns for given orgs, account table, period and
 * filters. setUp clears the data store and the cached bd_accountview entities, then saves both
 * orgs and both account tables first, because the account helper loads the org, the table and any
 * parent by id. Where a test needs assignment or assist-item links, raw rows go into
 * t_bd_account_u or T_BD_AccountAsstActItem by SQL. tearDown drops the tables made through
 * TestTables.
 */
package kd.fi.bd.business.service.account;

import static kd.fi.bd.TestData.d;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;

/** The account query service other modules use to read the accounts an org may use. */
public class AccountQueryServiceImplTest {

    /**
     * Two use orgs and two account tables; accounts of OTHER_TABLE check that a query on TABLE
     * leaves them out.
     */
    static final long O1 = 31L, O2 = 32L, TABLE = 950L, OTHER_TABLE = 951L;

    IAccountQueryService service = BDGLServiceFactory.getService(IAccountQueryService.class);

    @Before
    public void setUp() {
        DataStore.clear();
        // Without this, the loads by id in account() could return entities cached by an earlier
        // test that used the same ids.
        new DataEntityCacheManager("bd_accountview").removeByDt();
        for (long id : new long[] {O1, O2}) {
            saved("bos_org", "id", id);
        }
        saved("bd_accounttable", "id", TABLE);
        saved("bd_accounttable", "id", OTHER_TABLE);
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    /**
     * A parent must be saved before its child, since it is loaded by id and its long number and
     * level are extended: 100101 under 1001 gets long number 1001_100101 and level 2. The master
     * id is id + 100000, which is why the master-id assertions expect values such as 100012 for
     * account 12.
     */
    private long account(long id, String number, long parentId, String ctrl, long createOrg, String status, long table, String start) {
        DynamicObject parent = parentId == 0 ? null : BusinessDataServiceHelper.loadSingle(parentId, "bd_accountview");
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        a.set("id", id);
        a.set("masterid", id + 100000);
        a.set("number", number);
        a.set("longnumber", parent == null ? number : parent.getString("longnumber") + "_" + number);
        a.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        a.set("parent", parent);
        a.set("ctrlstrategy", ctrl);
        a.set("createorg", BusinessDataServiceHelper.loadSingle(createOrg, "bos_org"));
        a.set("status", status);
        a.set("accounttable", BusinessDataServiceHelper.loadSingle(table, "bd_accounttable"));
        a.set("startdate", d(start));
        a.set("enddate", d("2999-12-31"));
        SaveServiceHelper.save(new DynamicObject[] {a});
        return id;
    }

    /**
     * Closes the data set through try-with-resources; repeated ids collapse, so the assertions
     * ignore row order and duplicates.
     */
    private static Set<Long> ids(DataSet ds, String field) {
        Set<Long> ids = new HashSet<>();
        try (DataSet set = ds) {
            for (Row row : set) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void queryAccountReturnsSharedOwnPrivateAndAssignedAuditedAccounts() {
        account(1, "1001", 0, "5", O2, "C", TABLE, "2020-01-01");
        account(2, "1002", 0, "7", O1, "C", TABLE, "2020-01-01");
        account(3, "1003", 0, "7", O2, "C", TABLE, "2020-01-01");
        // Account 4 starts in 2024 and reaches the orgs only through the two assignment rows
        // inserted below.
        account(4, "1004", 0, "1", O2, "C", TABLE, "2024-01-01");
        account(5, "1005", 0, "5", O2, "A", TABLE, "2020-01-01");
        account(6, "1006", 0, "5", O2, "C", OTHER_TABLE, "2020-01-01");
        TestTables.ensure("t_bd_account_u", "fdataid BIGINT", "fuseorgid BIGINT");
        DB.execute(DBRoute.of("fi"), "insert into t_bd_account_u values (4, ?), (4, ?)", new Object[] {O1, O2});

        // O1 gets 1 (strategy 5, made by O2), its own 2 and the assigned 4; not 3 (strategy 7,
        // made by O2), 5 (status A) or 6 (other table).
        assertEquals(set(1L, 2L, 4L), ids(service.queryAccount(Collections.singletonList(O1), 0L, TABLE, null, "id,number"), "id"));
        assertEquals(set(1L, 3L, 4L), ids(service.queryAccount(Arrays.asList(O2, O2), 0L, TABLE, null, "id"), "id"));
        // The null entry in the filter list is passed along with the number filter, which narrows
        // O1's accounts to 2.
        assertEquals(set(2L), ids(service.queryAccount(Collections.singletonList(O1), 0L, TABLE,
            Arrays.asList(new QFilter("number", "=", "1002"), null), "id"), "id"));

        // only accounts valid at the end of the period
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
        period.set("id", 88L);
        period.set("enddate", d("2023-12-31"));
        SaveServiceHelper.save(new DynamicObject[] {period});
        // Period 88 ends on 2023-12-31, before account 4 starts, so 4 drops out; with period 0
        // above it was returned.
        assertEquals(set(1L, 2L), ids(service.queryAccount(Collections.singletonList(O1), 88L, TABLE, null, "id"), "id"));

        // fail() is reached only if the empty org list is accepted without an
        // IllegalArgumentException.
        try {
            service.queryAccount(Collections.<Long>emptyList(), 0L, TABLE, null, "id");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void masterIdsOfMatchedAccountsIncludeTheirChildrenAndOptionallyTheirParents() {
        // Tree: 1001 (11) has children 100101 (12) and 100102 (13); 10010101 (14) sits under 12;
        // 1002 (15) is a separate root.
        account(11, "1001", 0, "5", O1, "C", TABLE, "2020-01-01");
        account(12, "100101", 11, "5", O1, "C", TABLE, "2020-01-01");
        account(13, "100102", 11, "5", O1, "C", TABLE, "2020-01-01");
        account(14, "10010101", 12, "5", O1, "C", TABLE, "2020-01-01");
        account(15, "1002", 0, "5", O1, "C", TABLE, "2020-01-01");
        QFilter leaf = new QFilter("number", "=", "100101");

        // Matching 12 gives its own master id and that of its child 14; with the last flag true,
        // parent 11 is added too.
        assertEquals(set(100012L, 100014L), service.queryAccountMasterIds(Collections.singletonList(O1), 0L, TABLE,
            Collections.singletonList(leaf), false));
        assertEquals(set(100011L, 100012L, 100014L), service.queryAccountMasterIds(Collections.singletonList(O1), 0L, TABLE,
            Collections.singletonList(leaf), true));
        // Matching root 1001 brings in all three of its descendants but not the other root 1002.
        assertEquals(set(100011L, 100012L, 100013L, 100014L), service.queryAccountMasterIds(Collections.singletonList(O1), 0L,
            TABLE, Collections.singletonList(new QFilter("number", "=", "1001")), false));
    }

    @Test
    public void useRelationGivesEachAccountItsParentInTheSameOrg() {
        account(21, "1001", 0, "5", O1, "C", TABLE, "2020-01-01");
        account(22, "100101", 21, "5", O1, "C", TABLE, "2020-01-01");
        account(23, "1002", 0, "5", O1, "C", TABLE, "2020-01-01");

        Map<String, Long> parents = new HashMap<>();
        // All accounts were made by O1 with strategy 5, yet each org yields a row per account: 3
        // accounts x 2 orgs = 6 org/number keys.
        try (DataSet ds = service.queryAccountUseRelation(Arrays.asList(O1, O2), 0L, TABLE, null, true)) {
            for (Row row : ds) {
                parents.put(row.getLong("org") + "/" + row.getString("number"), row.getLong("parent"));
            }
        }
        assertEquals(6, parents.size());
        assertEquals(Long.valueOf(21L), parents.get(O1 + "/100101"));
        assertEquals(Long.valueOf(21L), parents.get(O2 + "/100101"));
        // Size 6 shows the O2/1001 key is present, so its parent column is what reads as null.
        assertEquals(null, parents.get(O2 + "/1001"));
        assertTrue(parents.containsKey(O2 + "/1002"));
    }

    @Test
    public void historyAccountIdsRespectTheDateWindowAndTheLimit() {
        account(31, "1001", 0, "5", O1, "C", TABLE, "2020-01-01");
        account(32, "1002", 0, "5", O1, "C", TABLE, "2020-01-01");
        account(33, "1003", 0, "7", O1, "C", TABLE, "2020-01-01");
        account(34, "1004", 0, "5", O1, "C", TABLE, "2025-01-01");

        // The window 2023-01-01 to 2024-01-01 keeps 31 to 33, including 33 with strategy 7, and
        // leaves out 34, which starts in 2025; limit -1 sets no cap.
        Set<Long> all = service.queryHistoryAccountIds(Collections.singletonList(O1), TABLE, d("2023-01-01"), d("2024-01-01"), null, -1);
        assertEquals(set(31L, 32L, 33L), all);
        // A limit of 2 cuts the result to two ids, and a limit of 0 yields none.
        assertEquals(2, service.queryHistoryAccountIds(Collections.singletonList(O1), TABLE, d("2023-01-01"), d("2024-01-01"), null, 2).size());
        assertTrue(service.queryHistoryAccountIds(Collections.singletonList(O1), TABLE, d("2023-01-01"), d("2024-01-01"), null, 0).isEmpty());
        assertEquals(set(31L, 32L, 33L, 34L), service.queryHistoryAccountIds(Collections.singletonList(O1), TABLE, d("2023-01-01"),
            d("2026-01-01"), null, -1));
    }

    @Test
    public void assistItemQueryReturnsNothingWhenOneGroupOfItemsMatchesNoAccount() {
        account(41, "1001", 0, "5", O1, "C", TABLE, "2020-01-01");
        TestTables.ensure("T_BD_AccountAsstActItem", "fid BIGINT", "fasstactitemid BIGINT");
        // Six assist types with flex fields f1 to f6 are saved with generated ids; only f1 to f5
        // are linked to account 41.
        for (int i = 1; i <= 6; i++) {
            long item = saved("bd_asstacttype", "flexfield", "f" + i).getLong("id");
            if (i != 6) {
                DB.execute(DBRoute.of("fi"), "insert into T_BD_AccountAsstActItem values (41, ?)", new Object[] {item});
            }
        }

        // six items are queried in groups of five and one; no account carries item f6
        assertEquals(set(), ids(service.queryAccountByAssistItems("id", Collections.singletonList(O1), TABLE, null,
            Arrays.asList("f1", "f2", "f3", "f4", "f5", "f6")), "id"));
        // With only the five linked items, the query forms a single group that matches, and
        // account 41 comes back.
        assertEquals(set(41L), ids(service.queryAccountByAssistItems("id", Collections.singletonList(O1), TABLE, null,
            Arrays.asList("f1", "f2", "f3", "f4", "f5")), "id"));
    }
}
