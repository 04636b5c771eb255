/*
 * Tests AccountAddingAssistValidateTaskImpl on the task tree built by AssistAddingContext. Data
 * answers every AddingAssistService query from maps and fixed trees: orgs 1 > 2 > 3 and accounts
 * 1001 > 100101. validate() builds the root task, runs the validator depth first with
 * TreeDepthFirstScheduleExecutor, and collects "msgCode/status" keyed by task id (account number,
 * "_", org id). It also collects the nodes so proxies can be checked. The two account tables are
 * created empty for each test and dropped afterwards.
 */
package kd.fi.bd.accversion;

import static kd.fi.bd.TestData.d;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.enhance.treetask.AccountContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.enhance.treetask.TreeDepthFirstScheduleExecutor;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

/** Orgs 1 > 2 > 3 and accounts 1001 > 100101, validated pair by pair before assists are added. */
public class AccountAddingAssistValidateTaskImplTest {

    /** The data the context reads, held in maps (AddingAssistService is the context's injection point). */
    static class Data implements AddingAssistService {
        /**
         * Returned as ctrlstrategy by queryAccountDynObj; the second test switches it from "1" to
         * "5" and back.
         */
        String ctrl = "1";
        /**
         * Per org, the latest version id of each account number the org uses; account() fills it.
         */
        final Map<Long, OrgAccOwnershipVO> ship = new HashMap<>();
        final Map<Long, DynamicObject> accounts = new HashMap<>();
        /**
         * Per org, a map from account number to a Boolean; the only entry, org 1 with 100101 true,
         * is returned as is.
         */
        final Map<Long, Map<String, Boolean>> included = new HashMap<>();
        /**
         * Indexed by org and account id; whatever is put here comes back from
         * batchCheckAfterSpecificDate unchanged.
         */
        final Table<Long, Long, Integer> biz = HashBasedTable.create();

        /**
         * Calling it again for the same org and number replaces the latest version id and stores
         * another account object, which the second test uses to move a start date.
         */
        void account(long org, String number, long id, long createOrg, String start) {
            ship.computeIfAbsent(org, OrgAccOwnershipVO::new).getOrNewAccInfo(number).setLatestVersionId(id);
            DynamicObject acc = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
            acc.set("id", id);
            acc.set("createorg_id", createOrg);
            acc.set("startdate", d(start));
            accounts.put(id, acc);
        }

        /**
         * Ignores the id and properties: every account reads as number 1001 with the current ctrl
         * value.
         */
        public DynamicObject queryAccountDynObj(long id, String... props) {
            DynamicObject acc = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
            acc.set("number", "1001");
            acc.set("ctrlstrategy", ctrl);
            return acc;
        }

        /**
         * Ignores its arguments and always returns the same three-org chain rooted at 1.
         */
        public BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(int type, long orgId) {
            BiTreeNode<Long, OrgVO> o1 = new BiTreeNode<>(1L, new OrgVO("O1"));
            BiTreeNode<Long, OrgVO> o2 = new BiTreeNode<>(2L, new OrgVO("O2"));
            o2.setParent(o1);
            new BiTreeNode<>(3L, new OrgVO("O3")).setParent(o2);
            return o1;
        }

        /**
         * Ignores its arguments and always returns 1001 with the single child 100101 in the given
         * table.
         */
        public BiTreeNode<String, AccountVO> buildSubTreeByAccountNumber(long table, String n, String ln, List<Long> orgs) {
            BiTreeNode<String, AccountVO> root = new BiTreeNode<>("1001", new AccountVO("1001", "Cash", table));
            new BiTreeNode<>("100101", new AccountVO("100101", "Petty", table)).setParent(root);
            return root;
        }

        public Map<Long, OrgAccOwnershipVO> getAllSubLatestAccountInfoInUseOrgRange(long id, List<Long> orgs, Date date) {
            return ship;
        }

        public Map<Long, DynamicObject> loadAccountIdDynObjMap(Collection<Long> ids) {
            return accounts;
        }

        /**
         * Names each org "O" plus its id, which is why the delay message for org 2 is expected to
         * contain "O1".
         */
        public Map<Long, DynamicObject> loadOrgIdDynObjMap(Collection<Long> orgIds) {
            Map<Long, DynamicObject> orgs = new HashMap<>();
            for (Long id : orgIds) {
                orgs.put(id, BusinessDataServiceHelper.newDynamicObject("bos_org"));
                orgs.get(id).set("name", "O" + id);
            }
            return orgs;
        }

        public Map<Long, DynamicObject> loadAssistIdDynObjMap(Collection<Long> ids) {
            return Collections.emptyMap();
        }

        public Map<Long, Map<String, Boolean>> isAccountIncludeAssist(Map<Long, OrgAccOwnershipVO> s, List<AssistEntryVO> a) {
            return included;
        }

        public Table<Long, Long, Integer> batchCheckAfterSpecificDate(Map<Long, Set<Long>> accounts, Date date) {
            return biz;
        }
    }

    private Data data;

    @Before
    public void setUp() {
        DataStore.clear();
        TestTables.ensure("t_bd_account", "fid BIGINT", "fmasterid BIGINT", "fnumber VARCHAR(50)",
                "faccounttableid BIGINT", "fstartdate TIMESTAMP");
        TestTables.ensure("t_bd_account_u", "fdataid BIGINT", "fuseorgid BIGINT");
        data = new Data();
        // org 2 uses org 1's 100101 and has its own copy 21 of 1001 (made by org 1); org 3 has only 1001
        data.account(1, "1001", 11, 1, "2020-01-01");
        data.account(1, "100101", 12, 1, "2020-01-01");
        data.account(2, "1001", 21, 1, "2021-01-01");
        data.account(2, "100101", 12, 1, "2020-01-01");
        data.account(3, "1001", 31, 3, "2022-01-01");
        // With org 1 marked this way for 100101, the pair 100101_1 is expected to be skipped with
        // S002.
        data.included.put(1L, Collections.singletonMap("100101", true));
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    private AssistAddingContext context() {
        // Builds a fresh context over the current Data on each call, so changes made to data
        // between validations are seen.
        return new AssistAddingContext(11, 1, 500, d("2024-06-01"),
                Collections.singletonList(new AssistEntryVO(7L, true, true, false)), data);
    }

    /** Validates the whole task tree as the version save does; "code/status" per task id. */
    private static Map<String, String> validate(AssistAddingContext context, Map<String, DependBiTreeNode<AccountContext>> nodes) {
        // initRootTask has to run before getRootTask is read.
        context.initRootTask();
        new TreeDepthFirstScheduleExecutor<>(context.getRootTask()).execute(new AccountAddingAssistValidateTaskImpl());
        Map<String, String> results = new HashMap<>();
        // preTravel visits every task node; the cast to DependBiTreeNode gives access to the
        // execution result and the proxy node.
        context.getRootTask().preTravel(x -> {
            DependBiTreeNode<AccountContext> node = (DependBiTreeNode<AccountContext>) x;
            TaskExecutionResult<AccountOrgPairVO> r = node.getData().getExecutionResult();
            results.put(x.getId(), r.getMsgCode() + "/" + r.getStatus());
            nodes.put(x.getId(), node);
        });
        return results;
    }

    @Test
    public void pairsPassOrAreSkippedOrDelayedToTheParentOrgUsingTheSameAccount() throws Exception {
        Map<String, DependBiTreeNode<AccountContext>> nodes = new HashMap<>();
        Map<String, String> results = validate(context(), nodes);

        assertEquals("T001/success", results.get("1001_1"));
        // org 1 does not use org 2's copy 21, so org 2 handles it itself
        assertEquals("T001/success", results.get("1001_2"));
        assertEquals("T001/success", results.get("1001_3"));
        // Org 3 has no 100101 entry in ship, so that pair is skipped with S001.
        assertEquals("S002/skip", results.get("100101_1"));
        assertEquals("S001/skip", results.get("100101_3"));
        assertEquals("S004/delay", results.get("100101_2"));
        // Org 2 uses the same version 12 as org 1, so its pair is delayed and handed to 100101_1
        // as its proxy.
        assertEquals("100101_1", nodes.get("100101_2").getProxyNode().getId());
        assertTrue(nodes.get("100101_2").getData().getExecutionResult().getFailedMsg().contains("O1"));
    }

    @Test
    public void laterBusinessOrALaterVersionFailsThePairAndEveryTaskAboveIt() throws Exception {
        // Org 3 now has its own version 32 of 100101, and the business table carries 0x08 for org
        // 3 and account 32, which fails that pair with E002.
        data.account(3, "100101", 32, 3, "2020-01-01");
        data.biz.put(3L, 32L, 0x08);
        Map<String, String> results = validate(context(), new HashMap<>());
        assertEquals("E002/failed", results.get("100101_3"));
        for (String id : new String[] {"100101_2", "100101_1", "1001_3", "1001_2", "1001_1"}) {
            // Every task listed above the failed pair ends fast_failed with E003, across both
            // account levels.
            assertEquals(id, "E003/fast_failed", results.get(id));
        }

        data.biz.clear();
        data.ctrl = "5";
        // a shared account is handled in the root org only
        assertEquals(2, validate(context(), new HashMap<>()).size());
        data.ctrl = "1";
        data.account(3, "100101", 32, 3, "2024-06-01");
        // a version starting on the date itself is the one being changed
        assertEquals("T001/success", validate(context(), new HashMap<>()).get("100101_3"));
        data.account(3, "100101", 32, 3, "2024-07-01");
        assertEquals("E001/failed", validate(context(), new HashMap<>()).get("100101_3"));
    }
}
