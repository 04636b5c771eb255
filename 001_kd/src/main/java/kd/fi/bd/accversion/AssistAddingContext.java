/*
 * Collects, in one constructor call, everything needed to add assist accounting items to a root
 * account and its sub-accounts across an organization subtree as of a version date. The
 * constructor reads the root account and resolves its master id. It builds the org and account
 * trees through AddingAssistService, then calls initContext. initContext derives the
 * org-to-account ownership map, loaded dynamic objects, assist inclusion flags and a business-use
 * table, each step feeding the next. initRootTask runs afterwards and hands this whole context to
 * AccountAddingAssistAdapter, which reads these caches through the getters.
 */
package kd.fi.bd.accversion;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.enhance.treetask.AccountAddingAssistAdapter;
import kd.fi.bd.enhance.treetask.AccountContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

public class AssistAddingContext {

    private static final Log LOG = LogFactory.getLog(AssistAddingContext.class);
    /**
     *  基础数据 service 对象
     */
    private final AddingAssistService addingAssistService;

    /**
     * Under the share control strategy the constructor detaches every child, so this tree is then
     * just the root node.
     */
    private final BiTreeNode<Long, OrgVO> rootOrg;

    /**
     * bd_account view 对象的 id, 此 id 是根据账号 number， 组织id， 方案id计算出来的！！！
     */
    private final long rootAccountId;
    /**
     * Sub-account tree found by the root account's number and longnumber, limited to the orgs in
     * useOrgIdList at construction time.
     */
    private final BiTreeNode<String, AccountVO> rootAccount;
    /**
     * Stays null until initRootTask runs.
     */
    private DependBiTreeNode<AccountContext> rootTask;

    /**
     * 方案 id
     */
    private final Long accountTableId;
    /**
     * 即 根 账号的 number
     */
    private final String rootAccountNumber;
    /**
     * 版本 生效日
     */
    private final Date versionDate;
    /**
     * 待添加的辅助核算项
     */
    private final List<AssistEntryVO> addingAssitList;

    /**
     *  下面的属性中 key 是 Long 类型的都赋值成 `新表的组织id` , 及 bos_org 的 id!!!
     */
    // 适用的组织id 列表
    private List<Long> useOrgIdList;
    /**
     * 即 [组织id, 表示 - [最新账号id - 账号view bd_account 对象的 id]]
     * 注意本字段是最重要的！ 使用的是账号id！！ 注意 不适用 本地组织id!!!!
     */
    private Map<Long, OrgAccOwnershipVO> orgAccNumberShip;
    /**
     * 所有适用组织 对应的所有账号的 bd_account view 的 id 的 集合
     */
    private Set<Long> allAccountIdSet;
    /**
     * Subset of allAccountIdSet whose loaded account object has a createorg_id inside
     * useOrgIdList.
     */
    private Set<Long> allCreateOrgAccountIdSet;
    /**
     *  待判断 的引入的账号偏小里面的 是否介入了辅助核算项
     */
    private Map<Long, Map<String, Boolean>> orgIdAccountIncudeAssistMap;
    // region dyn obj map
    private Map<Long, DynamicObject> accountIdDynObjMap;
    /**
     * Keyed by bos_org id, loaded for every org in useOrgIdList.
     */
    private Map<Long, DynamicObject> orgIdDynObjMap;
    /**
     * Keyed by bd_asstacttype id, one entry per distinct id in addingAssitList.
     */
    private Map<Long, DynamicObject> assistIdDynObjMap;
    // endregion
    /**
     * 组织账号业务表, orgId, accountId, 是否使用
     */
    private Table<Long, Long, Integer> orgIdAccountIdBizTable;
    /**
     *  引入过程中使用的缓存
     */
    private Map<String, List<DynamicObject>> periodMap;
    /**
     * Filled from BDUtil.getPeriodType each time initContext runs.
     */
    private Set<Long> periodTypeIds;

    // region constructor load init

    public AssistAddingContext(long rootAccountId, long rootOrgId, long accountTableId,
                               Date versionDate, List<AssistEntryVO> addingAssitList,
                               AddingAssistService addingAssistService
    ) {
        // Start time, used by the elapsed-time log at the end of the constructor.
        long tick = System.currentTimeMillis();
        this.addingAssistService = addingAssistService;
        // region 相关属性赋值
        DynamicObject accountDyn = addingAssistService.queryAccountDynObj(rootAccountId, "number",
                "longnumber", "ctrlstrategy");
        // 适用于中心的 组织控制策略
        boolean isShareCtrlStrategy = AccountVersionUtil.isShareCtrlStrategy(accountDyn);
        // The number read here drives the master id lookup, the account tree and every
        // number-based lookup in tryGetAccountIdByOrgAndAccNum.
        this.rootAccountNumber = accountDyn.getString("number");

        // 注意， 这边 rootAccountId 用的是 bd_account view 的 id 而不是 number
        long masterId = BDUtil.getCurrOrgFirstMasterId(rootAccountId, rootOrgId, accountTableId, this.rootAccountNumber);
        // The field keeps the master id computed from the given view id, org, table and number,
        // not the id passed in. The closing log prints the passed id.
        this.rootAccountId = masterId;
        this.accountTableId = accountTableId;
        this.versionDate = versionDate;
        // unmodifiableList wraps the caller's list rather than copying it. Later changes the
        // caller makes to that list remain visible through this field.
        this.addingAssitList = Collections.unmodifiableList(addingAssitList);
        // endregion
        // 前3 准备基础数据树形

        // 1. 用户选择的根组织
        this.rootOrg = addingAssistService.buildSubTreeByOrgId(10, rootOrgId);
        // ctrlstrategy read above decides this branch. The shared case uses only the root org, in
        // a modifiable list. The other case uses every org id in the subtree, frozen in an
        // unmodifiable list.
        if (isShareCtrlStrategy) {
            // 共享策略的话就不能下面有树形的 组织
            this.useOrgIdList = new ArrayList<>(10);
            useOrgIdList.add(rootOrgId);
            List<BiTreeNode<Long, OrgVO>> childs = rootOrg.getChild();
            if (!childs.isEmpty()) {
                // Walking from the last index down keeps the remaining indices valid even if
                // disconnectParent removes the node from this same child list.
                for (int i = childs.size() - 1; i >= 0; i--) {
                    childs.get(i).disconnectParent();
                }
            }
        } else {
            // collect gathers the id of every node in the subtree, the root included. The result
            // is copied into a new list before being wrapped.
            this.useOrgIdList = Collections.unmodifiableList(
                    new ArrayList<>(rootOrg.collect(BiTreeNode::getId)));
        }
        // 2. 账户树形, 注意, 用账号 longnumber 查询引入 子账号
        this.rootAccount = addingAssistService.buildSubTreeByAccountNumber(accountTableId, this.rootAccountNumber,
                accountDyn.getString("longnumber"), useOrgIdList);
        // 3. 根据 上面的结构, 构建计算好接口, 及业务的缓存
        initContext();

        // Logs the elapsed milliseconds for the whole construction, including the initContext
        // queries.
        LOG.info(String.format("assist_adding_context initialization on org: %s, account id: %s cost: %s",
                rootOrgId, rootAccountId,
                System.currentTimeMillis() - tick));
    }

    /**
     * Recomputes every cache from the current rootAccountId, useOrgIdList, versionDate and
     * addingAssitList. The order matters: orgAccNumberShip must exist before the account id set,
     * the assist check and the business table are derived. Account objects must also be loaded
     * before allCreateOrgAccountIdSet can filter them.
     */
    public final void initContext() {

        // 3.1 计算 组织（新表） 和 账号的关系
        this.orgAccNumberShip = addingAssistService.getAllSubLatestAccountInfoInUseOrgRange(rootAccountId, useOrgIdList, versionDate);
        // Writes one OrgAccOwnershipVO log string per org, separated by newlines.
        LOG.info(String.format("org_acc_number_ship init is : %s",
                this.orgAccNumberShip.values()
                .stream()
                .map(OrgAccOwnershipVO::getLogStr)
                .collect(Collectors.joining("\n"))));

        // 3.2 计算需要的账号的 bd_account view 的 ids
        // 此处 注意，一定要用户 id 账号（view 的id）计算！！！！
        this.allAccountIdSet = orgAccNumberShip.values().stream()
                .flatMap(x -> x.getAllAccIds().stream()).collect(Collectors.toSet());
        // Uses all account ids of each org, not only the latest ones, so accountIdDynObjMap also
        // covers older accounts.
        this.accountIdDynObjMap = addingAssistService.loadAccountIdDynObjMap(allAccountIdSet);

        // List.contains is a linear scan over useOrgIdList for each loaded account.
        this.allCreateOrgAccountIdSet = accountIdDynObjMap.values().stream()
                .filter(x -> useOrgIdList.contains(x.getLong("createorg_id")))
                .map(x -> x.getLong("id"))
                .collect(Collectors.toSet());

        // 3.3.2 org obj map;
        this.orgIdDynObjMap = addingAssistService.loadOrgIdDynObjMap(useOrgIdList);
        // 3.3.3 assist obj map
        Set<Long> assistIdSet = addingAssitList.stream().map(AssistEntryVO::getId).collect(Collectors.toSet());
        // The set drops duplicate assist type ids before loading.
        this.assistIdDynObjMap = addingAssistService.loadAssistIdDynObjMap(assistIdSet);

        // 3.5 判定 每个组织是否存在需要外部组引入的账号含有 “同一个” 辅助核算项目类别
        this.orgIdAccountIncudeAssistMap =
                addingAssistService.isAccountIncludeAssist(orgAccNumberShip, addingAssitList);

        // 3,.7 对所有 引入的 账号进行业务是否被使用判定
        Map<Long, Set<Long>> orgAccountMap = orgAccNumberShip.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().getLatestAccIds()));
        // Unlike allAccountIdSet, orgAccountMap passes only each org's latest account ids. The
        // table is keyed by row org id and column account id, holding the integer from the check
        // after versionDate.
        this.orgIdAccountIdBizTable = addingAssistService.batchCheckAfterSpecificDate(orgAccountMap, versionDate);
        // 4. 每个期间
        this.periodMap = new HashMap<>(8);
        // A fresh empty period cache replaces any earlier one on each initContext call.
        this.periodTypeIds = BDUtil.getPeriodType();
    }
    // endregion


    /**
     * 2. 初始化根任务 需要先调用上面的 initContext 根据 用户选择的账号，之后才可以初始化任务对象，
     */
    public final void initRootTask() {
        // 初始化任务结构
        AccountAddingAssistAdapter adapter = new AccountAddingAssistAdapter();
        // Passes this context so the adapter reads the caches above. It relies on initContext
        // having run, which the constructor ensures.
        this.rootTask = adapter.buildAccOrgTree(
                rootOrg, rootAccount, this);
    }

    // region public get

    /**
     * 根据给定 orgId 及 accountNumber 找到对应的账号id
     * @param orgId org id
     * @param accountNumber account number
     * @return optional account id
     */
    public Optional<Long> tryGetAccountIdByOrgAndAccNum(long orgId, String accountNumber) {
        // The lookup goes org first, then number. Example: if org 100 maps "1001" to latest
        // account 555, (100, "1001") gives Optional.of(555). An org missing from the ownership
        // map, or a number with no latest id, gives Optional.empty().
        OrgAccOwnershipVO accOwnershipVO = getOrgAccNumberShip().get(orgId);
        if (Objects.isNull(accOwnershipVO)) {
            return Optional.empty();
        }
        Map<String, Long> accountNumberIdMap = accOwnershipVO.getNumberLatestAccId();
        Long accountId = accountNumberIdMap.get(accountNumber);
        if (Objects.isNull(accountId)) {
            return Optional.empty();
        }
        return Optional.of(accountId);
    }

    public Long getRootOrgId() {
        return rootOrg.getId();
    }

    public Long getRootAccountId() {
        return rootAccountId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public String getRootAccountNumber() {
        return rootAccountNumber;
    }

    public Date getVersionDate() {
        return versionDate;
    }

    public List<AssistEntryVO> getAddingAssitList() {
        return addingAssitList;
    }

    public List<Long> getUseOrgIdList() {
        return useOrgIdList;
    }

    /**
     * Replacing the list does not touch the caches. They keep values built from the previous list
     * until initContext runs again.
     */
    public void setUseOrgIdList(List<Long> useOrgIdList) {
        this.useOrgIdList = useOrgIdList;
    }

    public BiTreeNode<Long, OrgVO> getRootOrg() {
        return rootOrg;
    }

    public BiTreeNode<String, AccountVO> getRootAccount() {
        return rootAccount;
    }

    public Map<Long, OrgAccOwnershipVO> getOrgAccNumberShip() {
        return orgAccNumberShip;
    }

    public Set<Long> getAllAccountIdSet() {
        return allAccountIdSet;
    }

    public Set<Long> getAllCreateOrgAccountIdSet() {
        return allCreateOrgAccountIdSet;
    }

    public Map<Long, Map<String, Boolean>> getOrgIdAccountIncudeAssistMap() {
        return orgIdAccountIncudeAssistMap;
    }

    public Map<Long, DynamicObject> getAccountIdDynObjMap() {
        return accountIdDynObjMap;
    }

    public Map<Long, DynamicObject> getOrgIdDynObjMap() {
        return orgIdDynObjMap;
    }

    public Map<Long, DynamicObject> getAssistIdDynObjMap() {
        return assistIdDynObjMap;
    }

    public Table<Long, Long, Integer> getOrgIdAccountIdBizTable() {
        return orgIdAccountIdBizTable;
    }

    /**
     * Returns null if initRootTask has not been called.
     */
    public DependBiTreeNode<AccountContext> getRootTask() {
        return rootTask;
    }

    /**
     * Returns the live HashMap itself, so entries added by callers are shared with every other
     * holder of this context.
     */
    public Map<String, List<DynamicObject>> getPeriodMap() {
        return periodMap;
    }

    public Set<Long> getPeriodTypeIds() {
        return periodTypeIds;
    }

    // endregion

}
