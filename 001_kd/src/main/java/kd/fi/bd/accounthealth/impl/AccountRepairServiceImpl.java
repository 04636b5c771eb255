/*
 * Walks an organization tree from the starting org down through its child orgs. On each org it
 * follows every configured root account and that account's child accounts, compares each account's
 * properties with the same account in the parent org and with its parent account in the current
 * org, and resets the differing properties in memory. In preview mode it only adds report rows. In
 * real mode, creation orgs queue version ids per database field and per direction, while other
 * orgs personalize the account. doFixScript then runs batched update scripts, and each script is
 * logged as a bd_account_script object and saved at the end. All progress lives in instance fields
 * shared across the recursion, and only fieldToAccIdMap and directionToAccIdMap are cleared after
 * a run, so the other maps and the report list keep growing if the same instance is called again.
 */
package kd.fi.bd.accounthealth.impl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.accounthealth.IAccountRepairService;
import kd.fi.bd.accounthealth.accountrepair.consts.AccountRepairConsts;
import kd.fi.bd.accounthealth.accountrepair.repair.AccountRepairContext;
import kd.fi.bd.accounthealth.util.AccountCheckUtil;
import kd.fi.bd.accounthealth.util.AccountPropControlCheckUntil;
import kd.fi.bd.accounthealth.util.AccountVersionRepairUtil;
import kd.fi.bd.accounthealth.vo.AccPropInfo;
import kd.fi.bd.accounthealth.vo.AccountRepairResVO;
import kd.fi.bd.accounthealth.vo.AccountRepairVO;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enums.AccountPropDetail;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.OrgVO;

import org.apache.commons.collections4.ListUtils;

/**
 * 科目修复服务实现类
 * 实现从（在组织上）启用受控科目的父级科目开始，下发自动修复科目损坏属性
 */
public class AccountRepairServiceImpl implements IAccountRepairService {

    private static final Log logger = LogFactory.getLog(AccountRepairServiceImpl.class);

    /**
     * 科目修复上下文
     */
    private AccountRepairContext context;

    /**
     * 需要修复的组织id
     */
    private long needRepairOrgId;

    /**
     * 需要修复的启用科目
     */
    private Set<String> rootAccNumbers;

    /**
     * <科目版本id, (修复所在组织id, 修复的属性)>
     */
    private Map<Long, Tuple<Long, String>> repairedAccountForOrgMap = new HashMap<>(8);

    /**
     * <组织id, 科目版本id, 是否修复成功>
     */
    private Table<Long, Long, Boolean> repairedAccPropToOrgTable = HashBasedTable.create();

    /**
     * <属性,修复的科目版本id(最后版本)>
     */
    private Map<String, List<Long>> fieldToAccIdMap = new HashMap<>(8);

    /**
     * 修复结果明细
     */
    private List<AccountRepairResVO> downloadDetails = new ArrayList<>(8);

    /**
     * 上级组织中该科目的方向
     */
    private String parentAcc_Direction = null;

    /**
     * <方向, 需修复方向的科目版本id>
     */
    private Map<String, Set<Long>> directionToAccIdMap = new HashMap<>(8);

    /**
     * 所有组织的组织树结构。 key: 组织id, value: 组织树节点
     */
    private Map<Long, BiTreeNode<Long, OrgVO>> treeNodeMap = new HashMap<>(8);

    /**
     * 科目版本id与科目编码对应
     */
    private Map<Long, String> accIdToNumbers = new HashMap<>(8);

    /**
     * 修复日志
     */
    private List<DynamicObject> taskResults = new ArrayList<>(8);

    /**
     * <组织ID, 个性化科目编码集合>
     */
    private Map<Long, Set<String>> persionalizeNumberForOrg = new HashMap<>(8);

    /**
     * 科目属性修复
     *
     * @param ctx            上下文信息
     * @param needRepairOrgId 需要修复的组织id
     * @param rootAccNumbers 上层内置科目以及增加的外层编码
     */
    @Override
    public List<AccountRepairResVO> accountRepairForProp(AccountRepairContext ctx, long needRepairOrgId, Set<String> rootAccNumbers) {
        // The context is stored first because every helper reads it; the org tree is flattened
        // into an id-keyed map so the starting org, parent orgs and creation orgs can be found
        // directly.
        this.context = ctx;
        BiTreeNode<Long, OrgVO> orgTreeNode = ctx.getTreeNode();
        this.treeNodeMap = BiTreeNode.toMap(orgTreeNode);

        this.needRepairOrgId = needRepairOrgId;
        this.rootAccNumbers = rootAccNumbers;

        // 从需要修复的组织开始修复科目属性
        this.doRepairProp(treeNodeMap.get(needRepairOrgId));

        // Only real mode runs the queued scripts; in preview mode repairData is never reached, so
        // fieldToAccIdMap and directionToAccIdMap stay empty anyway.
        if (ctx.getRealRepair()) {
            // 执行修复脚本
            this.doFixScript();
            // Saving must follow doFixScript because buildRepairLog fills taskResults while the
            // scripts run.
            saveRepairScript();
        }

        // The list holds preview rows or real-mode result rows, depending on the mode in the
        // context.
        return this.downloadDetails;
    }

    private void saveRepairScript() {
        // When no script ran there is nothing to save and the save call is skipped.
        if (!CollectionUtils.isEmpty(this.taskResults)) {
            SaveServiceHelper.save(taskResults.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 在组织上修复科目属性，从当前组织开始逐层向下级组织递归，修复失败时不再向下递归。
     *
     * @param orgTreeNode 组织树
     */
    private void doRepairProp(BiTreeNode<Long, OrgVO> orgTreeNode) {
        // 在组织上修复科目属性
        Optional<String> repairRes = this.repairAccountOnOgrNode(orgTreeNode);
        // An empty Optional means no account failed on this org. A failure stops the descent into
        // this org's subtree, but sibling orgs are still visited by the parent's loop, so
        // traversal is depth-first in child order.
        if (!repairRes.isPresent()) {
            List<BiTreeNode<Long, OrgVO>> child = orgTreeNode.getChild();
            // A leaf org ends this branch of the recursion.
            if (CollectionUtils.isEmpty(child)) {
                return;
            }
            // 从上往下递归
            for (BiTreeNode<Long, OrgVO> childNode : child) {
                doRepairProp(childNode);
            }
        }
    }

    /**
     * 构造并执行修复脚本
     */
    private void doFixScript() {

        // Each entry is one database field with the version ids queued for it; ids are split into
        // batches so each IN clause holds at most 200 values.
        for (Map.Entry<String, List<Long>> fieldPropMap : this.fieldToAccIdMap.entrySet()) {
            String field = fieldPropMap.getKey();
            // 版本id
            List<Long> accIds = fieldPropMap.getValue();
            // For example, 450 ids give batches of 200, 200 and 50.
            List<List<Long>> batchIds = ListUtils.partition(accIds, 200);
            for (List<Long> accounts : batchIds) {
                // A field that is in neither prop set runs no script for its batches; one that is
                // in both runs the true script and then the false script on the same batch.
                if (AccountRepairConsts.REPAIR_CHECK_PROPS.contains(field)) {
                    // 执行脚本
                    String script = AccountRepairConsts.getTrueScript(field);
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    // appendIn adds the batch ids as the IN values of the script before it is
                    // executed on the fi route.
                    sqlBuilder.appendIn(script, accounts.toArray());
                    DB.execute(DBRoute.of("fi"), sqlBuilder);
                    // 总结受影响的科目编码
                    Set<String> repairNumbers = summaryScript(accounts);
                    // 生成修复日志
                    buildRepairLog(field, accounts, script, repairNumbers);
                }
                // Same steps as above, but with the script that clears the property.
                if (AccountRepairConsts.REPAIR_UNCHECK_PROPS.contains(field)) {
                    String script = AccountRepairConsts.getFalseScript(field);
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.appendIn(script, accounts.toArray());
                    DB.execute(DBRoute.of("fi"), sqlBuilder);
                    // 总结受影响的科目编码
                    Set<String> repairNumbers = summaryScript(accounts);
                    // 生成修复日志
                    buildRepairLog(field, accounts, script, repairNumbers);
                }
            }
        }

        // Direction updates are grouped by the parent org's direction value. Each group runs as
        // one statement without batching, and is logged under the faccrualdirection field.
        for (Map.Entry<String, Set<Long>> accRualDirectionMap : this.directionToAccIdMap.entrySet()) {
            String accRualDirection = accRualDirectionMap.getKey();
            Set<Long> accountIds = accRualDirectionMap.getValue();
            String script = AccountRepairConsts.getFollowSupScript(accRualDirection);
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.appendIn(script, accountIds.toArray());
            DB.execute(DBRoute.of("fi"), sqlBuilder);
            // 总结受影响的科目编码
            Set<String> repairNumbers = summaryScript(new ArrayList<>(accountIds));
            // 生成修复日志
            buildRepairLog("faccrualdirection", new ArrayList<>(accountIds), script, repairNumbers);
        }

        // Clearing the queues keeps a later call on this instance from running the same updates
        // again.
        fieldToAccIdMap.clear();
        directionToAccIdMap.clear();
    }

    /**
     * Builds one log object per executed statement: org, affected numbers, field, script, operator
     * and time, plus one entry row per version id.
     */
    private void buildRepairLog(String field, List<Long> accounts, String script, Set<String> repairNumbers) {
        DynamicObject repairScript = BusinessDataServiceHelper.newDynamicObject("bd_account_script");
        repairScript.set("org", this.needRepairOrgId);

        // 科目编码最多保留500个字符
        String repairNumber = String.join(",", repairNumbers);
        // The joined numbers are cut at 500 characters, so the last number in the string may be
        // cut off partway.
        if (repairNumber.length() > 500) {
            repairNumber = repairNumber.substring(0, 500);
        }

        repairScript.set("acctnumber", repairNumber);
        repairScript.set("accprop", field);
        // 脚本最多保留249个字符
        if (script.length() > 249) {
            script = script.substring(0, 249);
        }
        repairScript.set("script", script);
        repairScript.set("operator", context.getOperatorId());
        repairScript.set("createtime", new Date());
        DynamicObjectCollection newColl = repairScript.getDynamicObjectCollection("entryentity");
        // Entry rows get seq 1, 2, 3 and so on, in the order of the batch.
        int seq = 1;
        for (Long account : accounts) {
            DynamicObject newRow = new DynamicObject(newColl.getDynamicObjectType());
            newRow.set("accountid", account);
            newRow.set("seq", seq);
            newColl.add(newRow);

            seq += 1;
        }
        taskResults.add(repairScript);
    }

    /**
     * 总结受影响的科目编码
     *
     * @param accounts 科目版本ID
     * @return 科目编码集合
     */
    private Set<String> summaryScript(List<Long> accounts) {
        // Ids with no recorded number are dropped. The set removes duplicates, because several
        // version ids of one account share one number.
        return accounts.stream()
                .filter(x -> Objects.nonNull(accIdToNumbers.get(x)))
                .map(x -> accIdToNumbers.get(x))
                .collect(Collectors.toSet());
    }

    /**
     * 在组织上修复科目属性：遍历需修复的启用科目，在其父级科目树中找到该科目并逐级修复
     *
     * @param org 组织节点
     */
    private Optional<String> repairAccountOnOgrNode(BiTreeNode<Long, OrgVO> org) {
        // If the context has no root account numbers for the starting org, nothing is repaired on
        // any org in the subtree.
        List<String> orgRootAccNumbers = context.getOrgRootAccNumberMap().get(this.needRepairOrgId);
        if (CollectionUtils.isEmpty(orgRootAccNumbers)) {
            return Optional.empty();
        }

        // Each root entry is an underscore-joined path. For "1001_100101_10010101" the parent is
        // "100101" (index length-2) and the current number is "10010101"; for a single segment
        // "1001", both are "1001".
        for (String rootAccNumber : rootAccNumbers) {
            // 属性编码父级
            String[] numbers = rootAccNumber.split("_");
            String pAccNumber = numbers.length > 1 ? numbers[numbers.length-2] : numbers[0];
            // 在需修复组织的科目树中查找父级科目
            BiTreeNode<String, AccountVO> parentAccTreeNode = context.getOrgToAccTreeTable().get(this.needRepairOrgId, pAccNumber);
            Map<String, BiTreeNode<String, AccountVO>> parentAccTreeNodeMap = BiTreeNode.toMap(parentAccTreeNode);

            String currNumber = numbers[numbers.length-1];
            // The flattened map lets the current number be found at any depth under the parent
            // account.
            BiTreeNode<String, AccountVO> accountVOBiTreeNode = parentAccTreeNodeMap.get(currNumber);

            // A number that is not under its parent is skipped silently.
            if (Objects.nonNull(accountVOBiTreeNode)) {
                Optional<Boolean> res = this.repairForCurrAccountNode(org, accountVOBiTreeNode);
                // The first failing account ends the loop for this org, so the remaining root
                // numbers are not processed there; the returned text is "false".
                if (res.isPresent()) {
                    return Optional.of(res.get().toString());
                }
            }
        }

        return Optional.empty();
    }

    /**
     * 在父级科目上修复属性
     *
     * @param org 组织节点
     * @param acc 父级科目节点
     * @return 修复失败时有值
     *
     */
    private Optional<Boolean> repairForCurrAccountNode(BiTreeNode<Long, OrgVO> org, BiTreeNode<String, AccountVO> acc) {
        // 每修复一个父级科目、都要清空上级科目的方向。
        this.parentAcc_Direction = null;
        // 在父级科目根科目上修复属性
        boolean repairRes = repairAccountOnOgrNode(org, acc);
        // Failure on an account skips its descendants. The results of the child calls below are
        // not checked, so a failure in a child account does not reach this org's result.
        if (!repairRes) { // 修复失败，直接返回。
            return Optional.of(repairRes);
        }

        // 在下级科目上修复属性
        List<BiTreeNode<String, AccountVO>> childAccs = acc.getChild();

        if (CollectionUtils.isEmpty(childAccs)) {
            return Optional.empty();
        }

        // 从下级科目递归
        for (BiTreeNode<String, AccountVO> childAcc : childAccs) {
            // Each call clears parentAcc_Direction first, so a child starts with no direction
            // until beforeCheckPropControl sets one.
            this.repairForCurrAccountNode(org, childAcc);
        }

        return Optional.empty();
    }

    /**
     * 在组织上修复单个科目的属性
     *
     * @param org 组织节点
     * @param acc 科目节点
     * @return 科目修复是否成功
     */
    private Boolean repairAccountOnOgrNode(BiTreeNode<Long, OrgVO> org, BiTreeNode<String, AccountVO> acc) {
        // ID为科目编码
        String number = acc.getId();

        Long orgId = org.getId();
        // 组织名称（分录描述使用）
        String orgName = org.getData().getName();
        // <科目编码, 科目修复信息>
        Map<String, AccountRepairVO> accountRepairVOMap = context.getAccountRepairInfoTable().row(orgId);
        // An org with no account info counts as success, so the traversal continues into its
        // children.
        if (CollectionUtils.isEmpty(accountRepairVOMap)) {
            // 当前组织没有科目信息，跳过
            return true;
        }

        AccountRepairVO currAccountRepairVO = accountRepairVOMap.get(number);
        if (Objects.isNull(currAccountRepairVO)) {
            // 当前组织没有该科目信息，跳过
            return true;
        }
        // 科目最后版本ID
        Long lastVersionId = currAccountRepairVO.getLastVersionId();
        // The number is recorded now and again below, because the re-query may replace
        // lastVersionId.
        accIdToNumbers.put(lastVersionId, number);

        Long createOrgId = currAccountRepairVO.getCreateOrgId();
        // 创建组织名称（分录描述使用）
        Tuple<String, String> createOrgInfo = getCreateOrgName(createOrgId);
        String createOrgName = createOrgInfo.item2;

        Long pOrgId = org.getParentId();

        // 当前组织和上级组织查出来的科目版本的创建组织是否一致
        boolean isSame = false;

        // Only in real mode, and only when this version id was already handled on an earlier org,
        // the cached info for the current and parent orgs is replaced by a fresh query.
        if (repairedAccountForOrgMap.containsKey(lastVersionId) && context.getRealRepair()) {
            // 该科目版本已修复过，重新查询当前组织和上级组织的科目信息
            Set<Long> orgs = new HashSet<>(8);
            orgs.add(orgId);
            orgs.add(pOrgId);

            Map<Long, AccountRepairVO> accRepairInfoForOrgMap = AccountVersionRepairUtil.queryCurrAccInfo(number, orgs, context.getAccountTableId());

            Set<Long> createOrgs = accRepairInfoForOrgMap.entrySet().stream().map(x -> x.getValue().getCreateOrgId()).collect(Collectors.toSet());
            // isSame is true when every returned version has one creation org. For example, if
            // both orgs' versions were created by org 10 the set has size 1, and if only one org
            // returns data the size is also 1.
            isSame = createOrgs.size() == 1;
            // 使用重新查询的当前组织科目信息
            AccountRepairVO accountRepairVO = accRepairInfoForOrgMap.get(orgId);
            lastVersionId = accountRepairVO.getLastVersionId();
            createOrgId = accountRepairVO.getCreateOrgId();
            accountRepairVOMap.put(number, accountRepairVO);
            AccountRepairVO pOrgAccountRepairVO = accRepairInfoForOrgMap.get(pOrgId);

            // The re-queried info is written into the context rows only when this number was
            // personalized on the parent org during this run, as recorded in repairData.
            if (isPersionalize(number, pOrgId)) {
                context.getAccountRepairInfoTable().row(orgId).put(number, accountRepairVO);
                context.getAccountRepairInfoTable().row(pOrgId).put(number, pOrgAccountRepairVO);
            }

            // 重新获取创建组织名称
            createOrgInfo = getCreateOrgName(createOrgId);
            createOrgName = createOrgInfo.item2;
        }

        // 该科目已修复，则采用修复组织的科目属性
        if (this.alreadyRepaired(number, treeNodeMap.get(orgId), lastVersionId, createOrgInfo, isSame)) {
            Tuple<Long, String> repairedOrgInfo = repairedAccountForOrgMap.get(lastVersionId);
            String repairProps = repairedOrgInfo.item2;
            // The recorded types are comma-joined, so "a,b" becomes the set {a, b}.
            Set<String> props = new HashSet<>(Arrays.asList(repairProps.split(",")));
            Long repairedOrgId = repairedOrgInfo.item1;
            String accRualDirection = context.getAccountRepairInfoTable().row(repairedOrgId).get(number).getAccPropInfo().getAccRualDirection();
            AccountVersionRepairUtil.reSetAccProp(props, accountRepairVOMap.get(number).getAccPropInfo(), accRualDirection);
            return true;
        }
        // Recorded again because the re-query above may have changed lastVersionId.
        accIdToNumbers.put(lastVersionId, number);

        // 上级组织的科目信息
        Map<String, AccountRepairVO> parentOrgAccRepairMap =  context.getAccountRepairInfoTable().row(org.getParentId());
        // The parent org may have no info for this number; the comparison against the parent org
        // is then skipped.
        AccountRepairVO pOrgAccountRepairVO = parentOrgAccRepairMap.get(number);

        // 需要修复的属性名称
        Set<String> reapirPropNames = new HashSet<>(8);
        // 需要重新设置的属性
        Set<String> needRepairProps = this.beforeCheckPropControl(accountRepairVOMap, acc, pOrgAccountRepairVO, reapirPropNames);
        // 没有需要修复的属性
        if (CollectionUtils.isEmpty(needRepairProps)) {
            // "该组织（%s）当前科目属性已经满足上下级管控。"
            String desc = ResManager.loadKDString("该组织（%s）当前科目属性已经满足上下级管控。", "AccountRepairServiceImpl_1", "fi-bd-common", orgName);
            // The success row is added only in real mode, because workOuterToRepairDetail checks
            // the mode.
            workOuterToRepairDetail(number, desc, BDCommonResource.getSuccessText(), String.valueOf(createOrgId), String.valueOf(orgId), null, lastVersionId);
            return true;
        }

        // 记录已修复的科目版本
        repairedAccountForOrgMap.put(lastVersionId, Tuple.create(orgId, String.join(",", needRepairProps)));

        // 预览修复报表
        if (!context.getRealRepair()) {
            // Preview rows carry only the creation org, org, number and property names; result and
            // description stay empty.
            String propNames = String.join(",", reapirPropNames);
            this.downloadDetails.add(new AccountRepairResVO("", "", createOrgName, orgName, "", number, propNames, null, lastVersionId));
            return true;
        }

        // 修复科目数据
        Optional<String> repairRes = repairData(org, lastVersionId, needRepairProps, createOrgId, number);
        // The success flag is stored so that alreadyRepaired can report the same outcome for later
        // orgs sharing this version id.
        repairedAccPropToOrgTable.put(orgId, lastVersionId, !repairRes.isPresent());

        // 正式修复报表
        String result = repairRes.isPresent() ? BDCommonResource.getFailedText() : BDCommonResource.getSuccessText();
        String description = repairRes.isPresent() ? repairRes.get() : "";
        workOuterToRepairDetail(number, description, result, String.valueOf(createOrgId), String.valueOf(orgId), String.join(",", reapirPropNames), lastVersionId);

        // Returning false makes repairForCurrAccountNode stop below this account and makes the org
        // loop stop.
        if (repairRes.isPresent()) {
            return false;
        }

        return true;
    }

    /**
     * 科目在该组织上是否已个性化
     */
    private boolean isPersionalize(String number, long orgId) {
        Set<String> persionalizeNumbers = persionalizeNumberForOrg.get(orgId);

        // An org with no recorded personalized numbers returns false.
        return !CollectionUtils.isEmpty(persionalizeNumbers) ?  persionalizeNumbers.contains(number) : false;
    }

    // 获取创建组织id和名称
    private Tuple<String, String> getCreateOrgName(Long createOrgId) {
        // A creation org outside the org tree is loaded through BDUtil and its name read from the
        // "name" field; item1 is the id as text and item2 is the name.
        BiTreeNode<Long, OrgVO> createOrgNode = treeNodeMap.get(createOrgId);
        // 科目版本的创建组织游离在组织树之外
        if (createOrgNode == null) {
            DynamicObject orgDy = BDUtil.getOrgById(createOrgId);
            String createOrgName = orgDy.getString("name");
            return Tuple.create(String.valueOf(createOrgId), createOrgName);
        } else {
            String createOrgName = treeNodeMap.get(createOrgId).getData().getName();
            return Tuple.create(String.valueOf(createOrgId), createOrgName);
        }
    }

    /**
     * 判断科目版本是否已修复：已在其他组织上修复过，且创建组织一致
     *
     * @param number        科目编码
     * @param orgNode       组织所在节点
     * @param lastVersionId 科目版本号
     * @param createOrgInfo 创建组织id和名称
     * @param isSame        创建组织是否一致
     * @return 是否修复过
     */
    private boolean alreadyRepaired(String number, BiTreeNode<Long, OrgVO> orgNode, Long lastVersionId, Tuple<String, String> createOrgInfo, boolean isSame) {

        // Both conditions must hold: the version was handled before, and the current and parent
        // versions share a creation org.
        if (repairedAccountForOrgMap.containsKey(lastVersionId) && isSame) {
            Tuple<Long, String> repairedOrgInfo = repairedAccountForOrgMap.get(lastVersionId);
            Long repairedOrgId = repairedOrgInfo.item1;
            String repairedOrgName = treeNodeMap.get(repairedOrgId).getData().getName();

            // Preview adds a row built from the recorded property types and stops here.
            if (!context.getRealRepair()) {
                String props = repairedOrgInfo.item2;
                Set<String> propNames = AccountCheckUtil.getPropNameByType(props);
                this.downloadDetails.add(new AccountRepairResVO("", "", createOrgInfo.item2, orgNode.getData().getName(), "", number, String.join(",", propNames), null, lastVersionId));
                return true;
            }

            // 当前科目结果
            Boolean repairRes = repairedAccPropToOrgTable.get(repairedOrgId, lastVersionId);
            // 当前组织科目结果
            String result = !Objects.isNull(repairRes) && repairRes ? BDCommonResource.getSuccessText() : BDCommonResource.getFailedText();

            // "由于组织“%1$s”该科目修复%2$s，当前组织科目也修复%3$s。"
            String messDesc = ResManager.loadKDString("由于组织“%1$s”该科目修复%2$s，当前组织科目也修复%3$s。", "AccountRepairServiceImpl_0", "fi-bd-common", repairedOrgName, result, result);

            String props = repairedOrgInfo.item2;
            Set<String> propNames = AccountCheckUtil.getPropNameByType(props);
            workOuterToRepairDetail(number, messDesc, result, createOrgInfo.item1, String.valueOf(orgNode.getId()), String.join(",", propNames), lastVersionId);
            return true;
        }
        return false;
    }


    /**
     * 修复报表填充
     */
    private void workOuterToRepairDetail(String accNumber, String desc, String result, String orgNode, String currOrgNode, String props, long lastVersionId) {
        // 正式修复才需要填写报表
        if (context.getRealRepair()) {
            // Preview rows are added directly by their callers, so this method adds rows only in
            // real mode.
            this.downloadDetails.add(new AccountRepairResVO(result, desc, orgNode, currOrgNode, "", accNumber, props, null, lastVersionId));
        }
    }

    /**
     * 组织上科目修复
     *
     * @param treeNode      当前组织树节点
     * @param lastVersionId 科目版本
     * @param needRepairProps 需要重新设置的属性
     * @param createOrgId   科目版本创建组织
     * @param number 科目编码
     * @return 异常信息
     */
    private Optional<String> repairData(BiTreeNode<Long, OrgVO> treeNode, Long lastVersionId, Set<String> needRepairProps, Long createOrgId, String number) {
        Long orgId = treeNode.getId();
        // Ids are logged only when debug tracing is on.
        if (DebugTrace.enable()) {
            logger.info("currNode#orgId:{}   ### createOrgId: {}, lastVersionId: {}", orgId, createOrgId, lastVersionId);
        }

        // 当前组织为科目版本的创建组织
        if (Objects.equals(orgId, createOrgId)) {
            // 修复属性含发送往来通知单时，核算维度不能为空
            if (needRepairProps.contains(AccountPropDetail.AC_NOTICE.getType())
                    && !AccountVersionRepairUtil.checkAcNotice(lastVersionId)) {
                String errMess = ResManager.loadKDString("当前科目为发送往来通知单的科目，核算维度不能为空。", "AccountRepairServiceImpl_3", "fi-bd-common");
                return Optional.of(errMess);
            }
            // Any message returned by the personalize call aborts the repair of this account and
            // becomes the failure description.
            Optional<String> personalizeResult = AccountVersionRepairUtil.autoPersonalizedAccountOnOuterOrg(lastVersionId);

            if (personalizeResult.isPresent()) {
                return personalizeResult;
            }

            // 按字段记录需修复的科目版本
            for (String repairProp : needRepairProps) {
                // Each property maps to a database field name, which is the key doFixScript groups
                // its scripts by.
                String DBFiled = AccountCheckUtil.matchDBFiled(repairProp);
                fieldToAccIdMap.computeIfAbsent(DBFiled, x -> new ArrayList<>(8)).add(lastVersionId);

                // Direction is also queued under the parent org's direction, but only when
                // beforeCheckPropControl set one for this account.
                if (repairProp.equals(AccountPropDetail.ACC_RUAL_DIRECTION.getType()) && StringUtils.isNotBlank(this.parentAcc_Direction)) {
                    directionToAccIdMap.computeIfAbsent(this.parentAcc_Direction, x -> new HashSet<>(8)).add(lastVersionId);
                }

            }
        } else {
            // 非创建组织，个性化科目后修复
            Optional<String> personResult = AccountVersionRepairUtil.autoPersonalizedAccountOnOuterOrg(
                    needRepairProps, lastVersionId, orgId, treeNode.getData(), context.getRepairType(), this.parentAcc_Direction);
            if (personResult.isPresent()) {
                return personResult;
            }

            persionalizeNumberForOrg.computeIfAbsent(orgId, (accNumber) -> new HashSet<>(8)).add(number);
        }

        return Optional.empty();
    }

    /**
     * 科目属性管控检查
     *
     * @param currAccountRepairVOMap 当前组织上的科目信息
     * @param acc 科目节点
     * @param pOrgAccountRepairVO 上级组织科目信息
     * @param repairPropNames 需要修复的属性名称
     *
     * @return 需要修复的属性
     */
    private Set<String> beforeCheckPropControl(
            Map<String, AccountRepairVO> currAccountRepairVOMap,
            BiTreeNode<String, AccountVO> acc,
            AccountRepairVO pOrgAccountRepairVO,
            Set<String> repairPropNames) {

        // The result is the union of properties differing from the same account in the parent org
        // and from the parent account in the current org.
        Set<String> repairProps = new HashSet<>(8);
        // 当前科目版本属性
        String number = acc.getId();
        AccPropInfo accountPropInfo = currAccountRepairVOMap.get(number).getAccPropInfo();

        // 与上级组织的科目属性比较
        if (!Objects.isNull(pOrgAccountRepairVO)) {
            // 上级组织科目版本属性
            AccPropInfo pOrgAccPropInfo = pOrgAccountRepairVO.getAccPropInfo();

            repairProps.addAll(AccountPropControlCheckUntil.repairPropControlCheck(accountPropInfo, pOrgAccPropInfo, repairPropNames));

            // parentAcc_Direction is set only when the parent org controls direction and direction
            // is among the properties to repair. repairData reads it later in the same call, so
            // this check must run first.
            String pOrgAccRualDirection = pOrgAccPropInfo.getAccRualDirection();
            // 方向检查
            if (!"nocontrol".equals(pOrgAccRualDirection)
                && repairProps.contains(AccountPropDetail.ACC_RUAL_DIRECTION.getType())) {
                this.parentAcc_Direction = pOrgAccRualDirection;
            }
        }

        // 检查在当前组织对该科目版本的科目属性控制
        String parentNumber = acc.getParentId();

        // 有父级科目，跟父级科目属性比较
        if (StringUtils.isNotBlank(parentNumber)) {
            // The parent account is looked up in the current org's map, whose info may already
            // have been reset when the parent account was processed.
            AccountRepairVO currOrgPAccInfo = currAccountRepairVOMap.get(parentNumber);

            AccPropInfo pAccPropInfo = currOrgPAccInfo.getAccPropInfo();
            repairProps.addAll(AccountPropControlCheckUntil.repairPropControlCheck(accountPropInfo, pAccPropInfo, repairPropNames));
        }

        // 设置属性
        if (!CollectionUtils.isEmpty(repairProps)) {
            // The reset is applied to the info object held in the current org's map, so child
            // accounts comparing against this account read the reset values.
            AccountVersionRepairUtil.reSetAccProp(repairProps, accountPropInfo, this.parentAcc_Direction);
        }

        return repairProps;
    }

    /**
     * 辅助资料修复
     *
     * @param ctx             上下文信息
     * @param needRepairOrgId 需要修复的组织id
     * @param rootAccNumbers  上层内置科目以及增加的外层编码
     * @return null
     */
    @Override
    public List<AccountRepairResVO> accountRepairForAssist(AccountRepairContext ctx, long needRepairOrgId, Set<String> rootAccNumbers) {
        return null;
    }
}
