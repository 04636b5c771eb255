/*
 * Works out, and then applies, the accounting dimensions and quantity flag that each account
 * version under one organization subtree must gain. The goal is that no version is looser than the
 * same account in its parent organization, or than its parent account in the same organization. A
 * collection pass walks the organizations and the account trees top-down and writes pending
 * additions into the AccountRepairVO records of the context's repair table. The repair pass then
 * reads those records, visiting organizations from the highest level number down and accounts from
 * the deepest level up. For each account it either records a preview row or saves a new
 * bd_accountview version. The first failed save ends the run, and all outcomes collect in one
 * result list.
 */
package kd.fi.bd.business.service.accountrepair.impl;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.accounthealth.accountrepair.repair.AccountRepairContext;
import kd.fi.bd.accounthealth.vo.AccountRepairResVO;
import kd.fi.bd.accounthealth.vo.AccountRepairVO;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.interfaces.service.IAccountAssistRepairService;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgVO;

/**
 * Stateless: every piece of shared data travels in the AccountRepairContext, whose repair table is
 * both written by the collection pass and read by the repair pass.
 */
public class AccountAssistRepairServiceImpl implements IAccountAssistRepairService {


    /**
     * Entry point. The order is fixed: collection must finish for all root accounts before
     * doRepairAssist, because repairs read the additions that collection stored in the context's
     * repair table.
     */
    @Override
    public List<AccountRepairResVO> repairAssist(AccountRepairContext ctx, long needRepairOrgId, Set<String> rootAccLongNumbers) {
        // Without dimension type objects no added dimension can be named or written, so the run is
        // refused unless quantity control is on.
        if (CollectionUtils.isEmpty(ctx.getAssistIdDynObjMap()) && !ctx.isQtyControl()) {
            // 基础资料中核算维度数据异常
            throw new KDBizException(ResManager.loadKDString("基础资料中的“核算维度”数据异常，请检查核算维度数据。", "AccountAssistRepairServiceImpl_0", "fi-bd-common", new Object[0]));
        }
        BiTreeNode<Long, OrgVO> orgTreeNode = ctx.getTreeNode();
        // The whole context tree is flattened by id so the subtree rooted at the repairing
        // organization can be located.
        Map<Long, BiTreeNode<Long, OrgVO>> treeNodeMap = BiTreeNode.toMap(orgTreeNode);
        BiTreeNode<Long, OrgVO> orgNode = treeNodeMap.get(needRepairOrgId);
        Map<Integer, List<BiTreeNode<Long, OrgVO>>> orgLevelMap = new HashMap<>(8);
        // Groups every node of that subtree by its level, for the level-ordered repair pass.
        postTravelOrgNode(orgNode, orgLevelMap);


        // Each long number is a chain of account numbers joined by "_". For "1001_100101" the
        // current number is "100101" and the parent is "1001"; for a single number "1001" both are
        // "1001".
        for (String accLongNumber : rootAccLongNumbers) {
            String[] numbers = accLongNumber.split("_");
            String currNumber = numbers[numbers.length - 1];
            String pAccNumber = numbers.length > 1 ? numbers[numbers.length - 2] : numbers[0];
            // The account tree is looked up only under the repairing organization and is reused
            // for every sub-organization.
            BiTreeNode<String, AccountVO> parentAccTreeNode = ctx.getOrgToAccTreeTable().get(needRepairOrgId, pAccNumber);
            Map<String, BiTreeNode<String, AccountVO>> parentAccTreeNodeMap = BiTreeNode.toMap(parentAccTreeNode);
            BiTreeNode<String, AccountVO> accountVOBiTreeNode = parentAccTreeNodeMap.get(currNumber);
            //核算维度的汇总
            collectAddAssistForCurrAccTree(accountVOBiTreeNode, orgNode, ctx);
        }

        List<AccountRepairResVO> repairResultList = doRepairAssist(needRepairOrgId, orgLevelMap, rootAccLongNumbers, ctx);
        return repairResultList;
    }

    protected void collectAddAssistForCurrAccTree(BiTreeNode<String, AccountVO> accountVOBiTreeNode, BiTreeNode<Long, OrgVO> orgNode, AccountRepairContext context) {
        // The current node is handled before its children. Each child reads its parent
        // organization's pending additions, so those must already be written when the child is
        // processed.
        collectAddAssistsForCurrAccOnOrgTreeNode(orgNode, accountVOBiTreeNode, context);
        List<BiTreeNode<Long, OrgVO>> subOrgNodeList = orgNode.getChild();
        if (CollectionUtils.isEmpty(subOrgNodeList)) {
            return;
        }
        for (BiTreeNode<Long, OrgVO> subOrgNode : subOrgNodeList) {
            collectAddAssistForCurrAccTree(accountVOBiTreeNode, subOrgNode, context);
        }
    }

    protected List<AccountRepairResVO> doRepairAssist(long needRepairOrgId, Map<Integer, List<BiTreeNode<Long, OrgVO>>> orgLevelMap, Set<String> rootAccLongNumbers, AccountRepairContext context) {
        List<AccountRepairResVO> repairResultList = new ArrayList<>(8);

        // Level numbers in descending order, so organizations with the largest level value are
        // repaired first.
        List<Integer> orgLevelSortDescList = orgLevelMap.keySet().stream()
                .sorted(Collections.reverseOrder())
                .collect(Collectors.toList());

        for (Integer orgLevel : orgLevelSortDescList) {
            List<BiTreeNode<Long, OrgVO>> orgNodeList = orgLevelMap.get(orgLevel);
            for (BiTreeNode<Long, OrgVO> orgNode : orgNodeList) {
                Long useOrgId = orgNode.getId();
                // Each organization repairs all root accounts before the next organization starts.
                boolean repairRes = repairInfluentialAccount(orgNode, needRepairOrgId, rootAccLongNumbers, context, repairResultList);
                if (!repairRes) {
                    // 如果有一个组织对科目修复失败，就不再继续修复
                    return repairResultList;
                }
                // Processing ends once the repairing organization itself is done. Any node listed
                // after it at the same level, or at smaller levels, is not visited.
                if (Objects.equals(useOrgId, needRepairOrgId)) {
                    return repairResultList;
                }
            }
        }
        return repairResultList;
    }


    /**
     * Returns false as soon as one account save fails, which makes doRepairAssist stop at once.
     * Accounts with no repair record for this organization, or absent from the repairing
     * organization's account tree, are skipped.
     */
    protected boolean repairInfluentialAccount(BiTreeNode<Long, OrgVO> orgNode, long needRepairOrgId, Set<String> rootAccLongNumbers, AccountRepairContext context, List<AccountRepairResVO> repairResultList) {
        Long useOrgId = orgNode.getId();
        for (String rootLongAccNumber : rootAccLongNumbers) {
            String[] numbers = rootLongAccNumber.split("_");
            String pAccNumber = numbers.length > 1 ? numbers[numbers.length - 2] : numbers[0];
            // The parent account's subtree comes from the repairing organization's row, the same
            // source used during collection.
            BiTreeNode<String, AccountVO> parentAccTreeNode = context.getOrgToAccTreeTable().get(needRepairOrgId, pAccNumber);
            Map<String, BiTreeNode<String, AccountVO>> parentAccTreeNodeMap = BiTreeNode.toMap(parentAccTreeNode);
            String currNumber = numbers[numbers.length - 1];
            AccountRepairVO accountRepairVO = context.getAccountRepairInfoTable().get(useOrgId, currNumber);
            if (Objects.isNull(accountRepairVO)) {
                continue;
            }
            BiTreeNode<String, AccountVO> accountVOBiTreeNode = parentAccTreeNodeMap.get(currNumber);
            if (Objects.isNull(accountVOBiTreeNode)) {
                continue;
            }
            Integer topLevel = accountVOBiTreeNode.getData().getLevel();
            Map<Integer, Set<BiTreeNode<String, AccountVO>>> accLevelNodeInfoMap = new HashMap<>(8);
            // Buckets the account subtree by account level so children can be repaired before
            // their parents.
            postTravelAccNode(accountVOBiTreeNode, accLevelNodeInfoMap);
            //科目最大层级
            Integer maxAccLevel = Collections.max(accLevelNodeInfoMap.keySet());
            // Runs from the deepest level back to the root account's level. Levels with no
            // accounts, such as gaps in numbering, give null and are skipped.
            for (int accLevel = maxAccLevel; accLevel >= topLevel; accLevel--) {
                Set<BiTreeNode<String, AccountVO>> accNodes = accLevelNodeInfoMap.get(accLevel);
                if (Objects.isNull(accNodes)) {
                    continue;
                }
                for (BiTreeNode<String, AccountVO> accNode : accNodes) {
                    boolean repairRes = repairCurrAccount(orgNode, accNode, context, needRepairOrgId, repairResultList);
                    if (!repairRes) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Decides whether this organization needs its own save for the account. In real mode it
     * returns false and adds a skip row when the last version id equals the parent organization's,
     * meaning the version is shared and is saved higher up. In preview mode it adds one row per
     * account and returns true.
     */
    protected boolean isNeedVersionForCurrOrg(BiTreeNode<Long, OrgVO> orgNode, BiTreeNode<String, AccountVO> accNode, AccountRepairContext context, List<AccountRepairResVO> repairResultList, long needRepairOrgId) {
        String accNumber = accNode.getId();
        Long parentOrgId = orgNode.getParentId();
        Table<Long, String, AccountRepairVO> accountRepairInfoTable = context.getAccountRepairInfoTable();
        AccountRepairVO accountRepairVO = accountRepairInfoTable.get(orgNode.getId(), accNumber);
        AccountRepairVO pAccountRepairVO = accountRepairInfoTable.get(parentOrgId, accNumber);
        // Gives the "add" text when quantity is to be switched on, otherwise null.
        String checkQtyRes = checkQty(accountRepairVO);


        // The tree is flattened again here to turn the creating organization id into a name.
        Map<Long, BiTreeNode<Long, OrgVO>> treeNodeMap = BiTreeNode.toMap(context.getTreeNode());
        Long createOrgId = accountRepairVO.getCreateOrgId();
        BiTreeNode<Long, OrgVO> createOrgInfo = treeNodeMap.get(accountRepairVO.getCreateOrgId());

        String orgName = orgNode.getData().getName();
        boolean isSame = false;
        if (Objects.nonNull(pAccountRepairVO)) {
            isSame = Objects.equals(accountRepairVO.getLastVersionId(), pAccountRepairVO.getLastVersionId());
        }

        Tuple<Set<AssistEntryVO>, Set<AssistEntryVO>> assistEntryVOInfo = accountRepairVO.getAccPropInfo().getAssistEntryVOInfo();
        List<String> details = new ArrayList<>(8);
        // If the creating organization is outside the context tree, its name is read from the
        // organization record instead.
        String createOrgName = !Objects.isNull(createOrgInfo) ? createOrgInfo.getData().getName() : BDUtil.getOrgById(createOrgId).getString("name");
        //获取差异显示
        String diffInfoDesc = null;
        // Without a dimension tuple the description stays null and details stay empty.
        if (Objects.nonNull(assistEntryVOInfo)) {
            Set<AssistEntryVO> sourceAssistInfoSet = assistEntryVOInfo.item1;
            Set<AssistEntryVO> addAssistInfoSet = assistEntryVOInfo.item2;
            diffInfoDesc = getDiffAssistInfo(sourceAssistInfoSet, addAssistInfoSet, details, context.getAssistIdDynObjMap());
        }
        if (context.getRealRepair()) {
            if (isSame) {
                String repairOrgName = getRepairOrgName(accountRepairInfoTable, orgNode, accNumber, needRepairOrgId);
                //组织"%1$s"的科目"%2$s"，由上级组织"%3$s"处理，该组织不用处理
                String desc = ResManager.loadKDString("组织“%1$s”的科目“%2$s”已由上级组织“%3$s”处理，该组织无需处理。", "AccountAssistRepairServiceImpl_1", "fi-bd-common", new Object[]{orgName, accNumber, repairOrgName});
                // Skip rows carry ids as strings, while preview rows carry names, with an empty
                // status and message.
                repairResultList.add(new AccountRepairResVO(BDCommonResource.getSkipText(), desc, String.valueOf(createOrgId), String.valueOf(orgNode.getId()),
                        checkQtyRes, accNumber, diffInfoDesc, context.getVersionDate(), accountRepairVO.getLastVersionId()));
                return false;
            }
        } else {
            // Preview rows report the differences as the comma-joined details list, not the
            // CRLF-separated description.
            repairResultList.add(new AccountRepairResVO("", "", createOrgName, orgName, checkQtyRes, accNumber, String.join(",", details), context.getVersionDate(), accountRepairVO.getLastVersionId()));
        }
        return true;
    }

    /**
     * 获取修复的组织名称
     */
    protected String getRepairOrgName(Table<Long, String, AccountRepairVO> accountRepairInfoTable, BiTreeNode<Long, OrgVO> orgNode, String accNumber, long rootOrgId) {
        // Walks up while the parent organization holds the same version as the current one, and
        // returns the topmost name reached. It stops at the top of the tree, at the repairing
        // organization, or at a parent with no record. Example: org C shares with B, and B's
        // parent is repairing org A. Calling with C recurses to B, whose parent is A, so A's name
        // is returned.
        AccountRepairVO currOrgAccRepairInfo = accountRepairInfoTable.get(orgNode.getId(), accNumber);
        BiTreeNode<Long, OrgVO> parentOrg = orgNode.getParent();
        if (Objects.isNull(parentOrg)) {
            return orgNode.getData().getName();
        }
        Long parentOrgId = parentOrg.getId();
        // Reaching the repairing organization returns its name without comparing versions.
        if (Objects.equals(parentOrgId, rootOrgId)) {
            return parentOrg.getData().getName();
        }
        AccountRepairVO pOrgAccRepairInfo = accountRepairInfoTable.get(parentOrgId, accNumber);
        if (Objects.isNull(pOrgAccRepairInfo)) {
            return orgNode.getData().getName();
        }
        // Here currOrgAccRepairInfo is expected to exist, since the caller passes an organization
        // that has a record for the account.
        boolean isSame = Objects.equals(currOrgAccRepairInfo.getLastVersionId(), pOrgAccRepairInfo.getLastVersionId());
        if (isSame && !Objects.isNull(orgNode.getParent())) {
            return getRepairOrgName(accountRepairInfoTable, parentOrg, accNumber, rootOrgId);
        }
        return orgNode.getData().getName();
    }

    /**
     * 获取核算维度差异描述
     *
     * @param sourceAssistInfoSet 源数据核算维度
     * @param addAssistInfoSet    增加的核算维度
     * @param assistIdDynObjMap   维度id--维度基础类型动态对象映射
     */
    protected String getDiffAssistInfo(Set<AssistEntryVO> sourceAssistInfoSet, Set<AssistEntryVO> addAssistInfoSet, List<String> details, Map<Object, DynamicObject> assistIdDynObjMap) {
        Map<Long, AssistEntryVO> sourceAssistInfoMap = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(sourceAssistInfoSet)) {
            sourceAssistInfoMap = sourceAssistInfoSet.stream().collect(Collectors.toMap(AssistEntryVO::getId, x -> x));

        }
        Map<Long, AssistEntryVO> addAssistInfoMap = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(addAssistInfoSet)) {
            addAssistInfoMap = addAssistInfoSet.stream().collect(Collectors.toMap(AssistEntryVO::getId, x -> x));
        }
        StringBuilder diffInfoDesc = new StringBuilder();
        int index = 0;
        for (Map.Entry<Long, AssistEntryVO> addAssistInfo : addAssistInfoMap.entrySet()) {
            // The CRLF separator is appended before the type lookup, so it follows whatever index
            // counts, not whether text is written next.
            if (index > 0) {
                diffInfoDesc.append('\r').append('\n');
            }
            Long addAssitId = addAssistInfo.getKey();
            AssistEntryVO assistEntryVO = addAssistInfo.getValue();
            DynamicObject asstactTypeDy = assistIdDynObjMap.get(addAssitId);
            if (Objects.isNull(asstactTypeDy)) {
                continue;
            }
            String asstactTypeName = asstactTypeDy.getString("name");
            // details receives the type name followed by either the add text or the flags joined
            // with ";".
            details.add(asstactTypeName);
            diffInfoDesc.append(asstactTypeName);
            // A dimension absent from the source set counts as new. Otherwise only flags switched
            // from off to on are listed, so a flag turned off never shows.
            if (!sourceAssistInfoMap.containsKey(addAssitId)) {
                String mess = BDCommonResource.getAddText();
                details.add(mess);
                diffInfoDesc.append("：").append(mess);
            } else {
                AssistEntryVO sourceAssistEntryVO = sourceAssistInfoMap.get(addAssitId);
                List<String> difEntryFields = checkEntryField(assistEntryVO, sourceAssistEntryVO);
                String diffEntryFileds = String.join(",", difEntryFields);
                details.add(String.join(";", difEntryFields));
                diffInfoDesc.append("：").append(diffEntryFileds);
            }
            index++;
        }
        return diffInfoDesc.toString();
    }


    /**
     * 根据核算维度获取差异显示
     *
     * @param assistEntryVO       核算维度
     * @param sourceAssistEntryVO 源数据核算维度
     */
    protected List<String> checkEntryField(AssistEntryVO assistEntryVO, AssistEntryVO sourceAssistEntryVO) {
        List<String> diffFields = new ArrayList<>(8);
        if (assistEntryVO.getAc() && !sourceAssistEntryVO.getAc()) {
            diffFields.add(matechNameForProp("isenaccheck"));
        }
        if (assistEntryVO.getLeaf() && !sourceAssistEntryVO.getLeaf()) {
            diffFields.add(matechNameForProp("isdetail"));
        }
        if (assistEntryVO.getMustInput() && !sourceAssistEntryVO.getMustInput()) {
            diffFields.add(matechNameForProp("isrequire"));
        }
        return diffFields;
    }

    /**
     * 获取数量的差异显示
     */
    protected String checkQty(AccountRepairVO accountRepairVO) {
        // In the quantity tuple, item1 is the account's current state and item2 marks quantity to
        // be added. Only item2 is checked here.
        Tuple<Boolean, Boolean> isQty = accountRepairVO.getAccPropInfo().getQty();
        Boolean newQty = isQty.item2;
        if (newQty) {
            return BDCommonResource.getAddText();
        }
        return null;
    }


    /**
     * Returns true when there is nothing to do: no record, or no dimensions to add and no quantity
     * to add. Returns false only when the save fails.
     */
    protected boolean repairCurrAccount(BiTreeNode<Long, OrgVO> orgNode, BiTreeNode<String, AccountVO> accNode, AccountRepairContext context, long needRepairOrgId, List<AccountRepairResVO> repairResultList) {
        Long useOrgId = orgNode.getId();
        Table<Long, String, AccountRepairVO> accountRepairInfoTable = context.getAccountRepairInfoTable();
        AccountRepairVO accountRepairVO = accountRepairInfoTable.get(useOrgId, accNode.getId());
        if (Objects.isNull(accountRepairVO)) {
            return true;
        }
        Date versionDate = context.getVersionDate();
        Long lastVersionId = accountRepairVO.getLastVersionId();
        Tuple<Set<AssistEntryVO>, Set<AssistEntryVO>> accAssistInfo = accountRepairVO.getAccPropInfo().getAssistEntryVOInfo();
        Tuple<Boolean, Boolean> qtyInfo = accountRepairVO.getAccPropInfo().getQty();
        // An account with no dimension additions still goes on when quantity is to be added.
        if (Objects.isNull(accAssistInfo) || CollectionUtils.isEmpty(accAssistInfo.item2)) {
            if (!qtyInfo.item2) {
                return true;
            }
        }
        if (isNeedVersionForCurrOrg(orgNode, accNode, context, repairResultList, needRepairOrgId)) {
            //数据实体修复
            if (context.getRealRepair()) {
                // Starts from the last saved version of the account view and saves it as a new
                // version for this use organization. The date comes from the context, not the
                // current time.
                DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(lastVersionId, "bd_accountview");
                OperateOption op = OperateOption.create();
                // These option variables mark the save as an organization-specific view save done
                // by versioning from repair, for the use organization set below.
                op.setVariableValue("isPersonalizeData", "1");
                op.setVariableValue("viewsave", "1");
                op.setVariableValue("useOrgID", useOrgId.toString());
                AccountVersionOpVars.setVersioning(op, true);
                AccountVersionOpVars.setIsFromRepairOrAssignView(op, true);
                DynamicObject useOrg = BusinessDataServiceHelper.loadSingleFromCache(useOrgId, "bos_org", "id,number,name");
                //使用组织
                account.set("useorg", useOrg);
                account.set("useorg_id", useOrg.getLong("id"));
                account.set("startdate", versionDate);
                if (Objects.nonNull(accAssistInfo) && !CollectionUtils.isEmpty(accAssistInfo.item2)) {
                    List<AssistEntryVO> addingAssistList = new ArrayList<>(accAssistInfo.item2);
                    // Dimensions are merged into the loaded entry rows; existing rows are not
                    // removed.
                    buildOperateAccount(account, addingAssistList, context.getAssistIdDynObjMap());
                }
                String checkQty = checkQty(accountRepairVO);
                // Quantity is switched on whenever it is flagged to be added.
                // The result row reports quantity only in that case.
                if(!StringUtils.isEmpty(checkQty)){
                    account.set("isqty", true);
                }
                // One save per account and organization; its result decides whether the repair
                // pass goes on.
                OperationResult rs = OperationServiceHelper.executeOperate("save", "bd_accountview", new DynamicObject[]{account}, op);
                String diffAssistInfo = null;
                if(Objects.nonNull(accAssistInfo)){
                    // The description is built from the tuple as stored, source set against
                    // additions, to match the preview.
                    diffAssistInfo = getDiffAssistInfo(accAssistInfo.item1, accAssistInfo.item2, new ArrayList<>(8),context.getAssistIdDynObjMap());

                }
                String repairOrgId = String.valueOf(orgNode.getId());
                if (!rs.isSuccess()) {
                    String failedMsg = BDUtil.buildOperationResultFailedMsg(rs, false);
                    // The failure row keeps the platform's error text, and returning false ends
                    // the whole run.
                    repairResultList.add(new AccountRepairResVO(BDCommonResource.getFailedText(), failedMsg, repairOrgId, repairOrgId, checkQty, accountRepairVO.getNumber(),diffAssistInfo, context.getVersionDate(), accountRepairVO.getLastVersionId()));
                    return false;
                }
                repairResultList.add(new AccountRepairResVO(BDCommonResource.getSuccessText(), "", repairOrgId, repairOrgId, checkQty, accountRepairVO.getNumber(),diffAssistInfo ,context.getVersionDate(), accountRepairVO.getLastVersionId()));
            }
        } else {
            return true;
        }
        return true;
    }


    /**
     * 构建修复实体-追加
     *
     * @param operationAccDyn    修复实体
     * @param addingAssistList   追加的核算维度
     */
    protected void buildOperateAccount(DynamicObject operationAccDyn, List<AssistEntryVO> addingAssistList, Map<Object, DynamicObject> assistIdDynObjMap) {
        DynamicObjectCollection assistEntryCollection = operationAccDyn.getDynamicObjectCollection("checkitementry");
        Map<Long, DynamicObject> assistIdEntryMap = assistEntryCollection.stream().collect(Collectors.toMap(x -> x.getLong("asstactitem.id"), x -> x));
        boolean isAssist = false;
        boolean isAc = false;
        int seq = assistEntryCollection.size();
        for (AssistEntryVO assistEntry : addingAssistList) {
            long assistId = assistEntry.getId();
            DynamicObject assistDynObj = assistIdDynObjMap.get(assistId);
            if (assistDynObj == null) {
                continue;
            }
            DynamicObject entryDynObj = assistIdEntryMap.get(assistId);
            if (entryDynObj == null) {
                // The sequence keeps counting from the current row count, so new rows follow
                // existing ones in order.
                entryDynObj = assistEntryCollection.addNew();
                seq++;
                entryDynObj.set("seq", seq);
                entryDynObj.set("asstactitem", assistDynObj);
                //“往来标识” 必录/明细/往来标识：不修复科目中的旧数据，从之前的最精细、必录往来的版本覆盖至科目中即可。
                entryDynObj.set("enaccheck", assistEntry.isAc());
                entryDynObj.set("isrequire", assistEntry.isMustInput());
                entryDynObj.set("isdetail", assistEntry.isLeaf());
            } else {
                // Existing flags can only change from false to true; a true value is never
                // cleared.
                entryDynObj.set("enaccheck", selectFirst(entryDynObj.getBoolean("enaccheck"), assistEntry.isAc()));
                entryDynObj.set("isrequire", selectFirst(entryDynObj.getBoolean("isrequire"), assistEntry.isMustInput()));
                entryDynObj.set("isdetail", selectFirst(entryDynObj.getBoolean("isdetail"), assistEntry.isLeaf()));
            }
            if (assistEntry.isAc()) {
                isAc = true;
            }
            // Any dimension actually processed marks the account as carrying dimensions, even when
            // no row was added.
            isAssist = true;
        }
        //如果核算维度中有走往来，则科目基本信息中“往来核算”的勾一下。
        if (isAc) {
            operationAccDyn.set("accheck", Boolean.TRUE);
        }
        if (isAssist) {
            operationAccDyn.set("isassist", Boolean.TRUE);
        }
    }

    /**
     * 原值为true则保留，否则取待更新的值
     */
    protected boolean selectFirst(boolean originValue, boolean waitingUpdateValue) {
        return originValue ? originValue : waitingUpdateValue;
    }


    /**
     * 核算维度对比
     */
    protected void collectAddAssistsForCurrAccOnOrgTreeNode(BiTreeNode<Long, OrgVO> currOrgNode, BiTreeNode<String, AccountVO> accountVOBiTreeNode, AccountRepairContext context) {
        String accNumber = accountVOBiTreeNode.getId();
        Table<Long, String, AccountRepairVO> accountRepairInfoTable = context.getAccountRepairInfoTable();
        Long orgId = currOrgNode.getId();
        Long parentOrgId = currOrgNode.getParentId();
        AccountRepairVO accountRepairVO = accountRepairInfoTable.get(orgId, accNumber);
        if (Objects.isNull(accountRepairVO)) {
            return;
        }
        long currOrgAccId = accountRepairVO.getLastVersionId();
        AccountRepairVO pOrgAccInfo = accountRepairInfoTable.get(parentOrgId, accNumber);
        //上级组织或上级科目有数量核算时，勾数量
        checkQty(accountVOBiTreeNode, accountRepairInfoTable, orgId, accountRepairVO, parentOrgId);
        Set<AssistEntryVO> pOrgDiffAssists = new HashSet<>(8);
        Map<Long, Set<AssistEntryVO>> idToAssistMap = context.getIdToAssistMap();
        // Current dimensions are looked up by the version id, not by the organization.
        Set<AssistEntryVO> currOrgAssists = idToAssistMap.get(currOrgAccId);
        if (Objects.nonNull(pOrgAccInfo)) {
            Long pOrgAccId = pOrgAccInfo.getLastVersionId();
            Set<AssistEntryVO> pOrgAssists = idToAssistMap.get(pOrgAccId);
            Tuple<Set<AssistEntryVO>, Set<AssistEntryVO>> pOrgAssistInfo = pOrgAccInfo.getAccPropInfo().getAssistEntryVOInfo();
            // When the parent organization has no current dimensions and an empty addition set,
            // the method returns here. That also skips the parent-account comparison and every
            // child account in this organization.
            if (CollectionUtils.isEmpty(idToAssistMap.get(pOrgAccId)) && Objects.nonNull(pOrgAssistInfo) && CollectionUtils.isEmpty(pOrgAssistInfo.item2)) {
                return;
            }
            if (Objects.nonNull(pOrgAssistInfo)) {
                // The parent's pending additions are taken as its effective dimensions. The
                // parent's current dimensions are added only for ids not already pending, so
                // pending flags win. Example: pending {7}, current {7, 9} gives 7 from pending
                // plus 9 from current.
                Set<AssistEntryVO> pOrgAddAssist = new HashSet<>(pOrgAssistInfo.item2);
                if (!CollectionUtils.isEmpty(pOrgAddAssist)) {
                    Set<Long> existAssistIds = pOrgAddAssist.stream().map(x -> x.getId()).collect(Collectors.toSet());

                    if (!CollectionUtils.isEmpty(pOrgAssists)) {
                        pOrgAssists.forEach(x -> {
                            if (!existAssistIds.contains(x.getId())) {
                                pOrgAddAssist.add(x);
                                existAssistIds.add(x.getId());
                            }
                        });
                    }
                    pOrgAssists = pOrgAddAssist;
                }
            }
            if (!CollectionUtils.isEmpty(pOrgAssists)) {
                // With no current dimensions, everything the parent organization has is added as
                // it stands.
                if (CollectionUtils.isEmpty(currOrgAssists)) {
                    pOrgDiffAssists.addAll(pOrgAssists);
                } else {
                    Set<AssistEntryVO> difAssistList = getDifAssistList(pOrgAssists, currOrgAssists);
                    pOrgDiffAssists.addAll(difAssistList);
                }

            }
        }

        //parentAccDiffAssists,此科目在同一个组织下修复
        Set<AssistEntryVO> parentAccDiffAssists = new HashSet<>(8);
        // Only the parent account's additions are compared, not its full current dimensions. Its
        // record in this organization must exist when a parent number is set.
        String pAccNumber = accountVOBiTreeNode.getParentId();
        if (!StringUtils.isEmpty(pAccNumber)) {
            AccountRepairVO pAccRepairInfo = accountRepairInfoTable.get(orgId, pAccNumber);
            Tuple<Set<AssistEntryVO>, Set<AssistEntryVO>> pAccAssistInfos = pAccRepairInfo.getAccPropInfo().getAssistEntryVOInfo();
            if (Objects.nonNull(pAccAssistInfos)) {
                Set<AssistEntryVO> pAddAssists = pAccAssistInfos.item2;
                if (!CollectionUtils.isEmpty(pAddAssists)) {
                    if (CollectionUtils.isEmpty(currOrgAssists)) {
                        // This case reuses the parent account's own set object rather than a copy.
                        parentAccDiffAssists = pAddAssists;
                    } else {
                        Set<AssistEntryVO> difAssistList = getDifAssistList(pAddAssists, currOrgAssists);
                        parentAccDiffAssists.addAll(difAssistList);
                    }
                }
            }
        }

        Set<AssistEntryVO> addAssistSet = new HashSet<>(8);
        // Takes whichever source is non-empty, or merges them when both are.
        if (!CollectionUtils.isEmpty(pOrgDiffAssists) && CollectionUtils.isEmpty(parentAccDiffAssists)) {
            addAssistSet = pOrgDiffAssists;
        }
        if (CollectionUtils.isEmpty(pOrgDiffAssists) && !CollectionUtils.isEmpty(parentAccDiffAssists)) {
            addAssistSet = parentAccDiffAssists;
        }
        if (!CollectionUtils.isEmpty(pOrgDiffAssists) && !CollectionUtils.isEmpty(parentAccDiffAssists)) {
            unionDiffAssist(pOrgDiffAssists, parentAccDiffAssists, addAssistSet);
        }
        if (!CollectionUtils.isEmpty(addAssistSet)) {
            //修复表修复科目的核算维度记录
            accountRepairVO.getAccPropInfo().setAssistEntryVOInfo(Tuple.create(currOrgAssists, addAssistSet));
        }

        List<BiTreeNode<String, AccountVO>> childAccNodes = accountVOBiTreeNode.getChild();
        if (CollectionUtils.isEmpty(childAccNodes)) {
            return;
        }
        for (BiTreeNode<String, AccountVO> childAccNode : childAccNodes) {
            collectAddAssistsForCurrAccOnOrgTreeNode(currOrgNode, childAccNode, context);
        }
    }

    /**
     * 合并assist
     */
    protected void unionDiffAssist(Set<AssistEntryVO> pOrgDiffAssists, Set<AssistEntryVO> parentAccDiffAssists, Set<AssistEntryVO> addAssistSet) {
        // Copies are made so the flag updates below do not touch the parent account's stored
        // entries.
        Map<Long, AssistEntryVO> currPAccAssistMap = parentAccDiffAssists.stream().collect(Collectors.toMap(AssistEntryVO::getId, x -> new AssistEntryVO(x.getId(), x.isMustInput(), x.isLeaf(), x.isAc())));
        for (AssistEntryVO pOrgAccassistEntryVO : pOrgDiffAssists) {
            long assistId = pOrgAccassistEntryVO.getId();
            if (currPAccAssistMap.containsKey(assistId)) {
                AssistEntryVO currAssistEntryVO = currPAccAssistMap.get(assistId);
                if (pOrgAccassistEntryVO.getLeaf() && !currAssistEntryVO.getLeaf()) {
                    currAssistEntryVO.setLeaf(true);
                }
                if (pOrgAccassistEntryVO.getMustInput() && !currAssistEntryVO.getMustInput()) {
                    currAssistEntryVO.setMustInput(true);
                }
                if (pOrgAccassistEntryVO.getAc() && !currAssistEntryVO.getAc()) {
                    currAssistEntryVO.setAc(true);
                }
            } else {
                addAssistSet.add(pOrgAccassistEntryVO);
            }
        }
        addAssistSet.addAll(currPAccAssistMap.values());
    }

    /**
     * 勾数量，上级组织的同一科目或同一组织的上级科目有数量核算时，勾数量
     */
    protected void checkQty(BiTreeNode<String, AccountVO> accTreeNode, Table<Long, String, AccountRepairVO> accountRepairInfoTable, Long orgId, AccountRepairVO accountRepairVO, long parentOrgId) {
        AccountRepairVO pOrgAccInfo = accountRepairInfoTable.get(parentOrgId, accTreeNode.getId());
        Tuple<Boolean, Boolean> currOrgIsQty = accountRepairVO.getAccPropInfo().getQty();
        if (Objects.nonNull(pOrgAccInfo)) {
            Tuple<Boolean, Boolean> pOrgIsQty = pOrgAccInfo.getAccPropInfo().getQty();
            if ((pOrgIsQty.item1 || pOrgIsQty.item2) && !currOrgIsQty.item1) {
                accountRepairVO.getAccPropInfo().setIsQty(Tuple.create(currOrgIsQty.item1, true));
            }
        }
        //上级科目在同一个组织下
        String pAccNumber = accTreeNode.getParentId();
        if (!StringUtils.isEmpty(pAccNumber)) {
            // A parent account number means its record in this organization is expected to exist.
            Tuple<Boolean, Boolean> pQty = accountRepairInfoTable.get(orgId, pAccNumber).getAccPropInfo().getQty();
            if ((pQty.item1 || pQty.item2) && !currOrgIsQty.item1) {
                accountRepairVO.getAccPropInfo().setIsQty(Tuple.create(currOrgIsQty.item1, true));
            }
        }
    }


    /**
     * 获取上级组织和当前组织不同的核算维度的差集
     *
     * @param superAssistList 上级组织核算维度信息
     * @param currAssistList  当前组织核算维度信息
     */
    protected Set<AssistEntryVO> getDifAssistList(Set<AssistEntryVO> superAssistList, Set<AssistEntryVO> currAssistList) {
        Set<AssistEntryVO> difAssistList = new HashSet<>(8);
        Map<Long, AssistEntryVO> superAssistMap = superAssistList.stream().collect(Collectors.toMap(AssistEntryVO::getId, x -> x));
        Map<Long, AssistEntryVO> currAssistMap = currAssistList.stream().collect(Collectors.toMap(AssistEntryVO::getId, x -> x));
        for (Map.Entry<Long, AssistEntryVO> superAssistInfoMap : superAssistMap.entrySet()) {
            Long assistItemId = superAssistInfoMap.getKey();
            AssistEntryVO superAssistInfo = superAssistInfoMap.getValue();
            AssistEntryVO assistEntryVO = currAssistMap.get(assistItemId);
            if (Objects.isNull(assistEntryVO)) {
                difAssistList.add(superAssistInfo);
                continue;
            }
            // 如果两边都有，需要看下必录、明细和往来是否不一致，需要修复
            Optional<AssistEntryVO> diffRes = getDiffEntryVO(superAssistInfo, assistEntryVO);
            if (diffRes.isPresent()) {
                difAssistList.add(diffRes.get());
            }
        }
        return difAssistList;
    }


    /**
     * 核算维度的entry差异
     */
    protected Optional<AssistEntryVO> getDiffEntryVO(AssistEntryVO superAssistInfo, AssistEntryVO assistEntryVO) {
        boolean parIsRequire = superAssistInfo.getMustInput();
        boolean parIsDetail = superAssistInfo.getLeaf();
        boolean parEnAccheck = superAssistInfo.getAc();

        boolean subIsRequire = assistEntryVO.getMustInput();
        boolean subIsDetail = assistEntryVO.getLeaf();
        boolean subEnAccheck = assistEntryVO.getAc();
        boolean isSame = false;
        AssistEntryVO assEntryVO = new AssistEntryVO(assistEntryVO.getId(), false, false, false);
        if (parIsRequire && !subIsRequire) {
            assEntryVO.setMustInput(parIsRequire);
            isSame = true;
        } else {
            assEntryVO.setMustInput(assistEntryVO.getMustInput());
        }
        if (parIsDetail && !subIsDetail) {
            assEntryVO.setLeaf(parIsDetail);
            isSame = true;
        } else {
            assEntryVO.setLeaf(assistEntryVO.getLeaf());
        }

        if (parEnAccheck && !subEnAccheck) {
            assEntryVO.setAc(parEnAccheck);
            isSame = true;
        } else {
            assEntryVO.setAc(assistEntryVO.getAc());
        }
        return isSame ? Optional.of(assEntryVO) : Optional.empty();
    }


    /**
     * 字段匹配名称
     */
    protected String matechNameForProp(String prop) {
        String filedName = "";
        switch (prop) {
            case "isrequire":
                filedName = ResManager.loadKDString("必录", "AccountAssistRepairServiceImpl_3", "fi-bd-common", new Object[0]);
                break;
            case "isdetail":
                filedName = ResManager.loadKDString("明细", "AccountAssistRepairServiceImpl_4", "fi-bd-common", new Object[0]);
                break;
            case "isenaccheck":
                filedName = ResManager.loadKDString("往来", "AccountAssistRepairServiceImpl_5", "fi-bd-common", new Object[0]);
                break;
            default:
                break;
        }
        return filedName;
    }


    /**
     * 遍历组织树，按层级记录节点
     *
     * @param node        当前节点
     * @param orgLevelMap 分层记录
     */
    public void postTravelOrgNode(BiTreeNode<Long, OrgVO> node, Map<Integer, List<BiTreeNode<Long, OrgVO>>> orgLevelMap) {
        OrgVO orgVO = node.getData();
        int level = orgVO.getLevel();
        orgLevelMap.computeIfAbsent(level, k -> new ArrayList<>(8)).add(node);
        List<BiTreeNode<Long, OrgVO>> subNodes = node.getChild();
        if (CollectionUtils.isEmpty(subNodes)) {
            return;
        }
        for (BiTreeNode<Long, OrgVO> subNode : subNodes) {
            postTravelOrgNode(subNode, orgLevelMap);
        }
    }


    /**
     * 遍历科目树，记录各层级信息
     *
     * @param accountNode           当前节点
     * @param accLevelNodeInfoMap   层级的科目信息
     */
    public void postTravelAccNode(
            BiTreeNode<String, AccountVO> accountNode,
            Map<Integer, Set<BiTreeNode<String, AccountVO>>> accLevelNodeInfoMap) {

        AccountVO accountVo = accountNode.getData();
        Integer accountVoLevel = accountVo.getLevel();
        accLevelNodeInfoMap.computeIfAbsent(accountVoLevel, k -> new HashSet<>(8)).add(accountNode);
        List<BiTreeNode<String, AccountVO>> subAccNodes = accountNode.getChild();
        if (CollectionUtils.isEmpty(subAccNodes)) {
            return;
        }
        for (BiTreeNode<String, AccountVO> childAcc : subAccNodes) {
            postTravelAccNode(childAcc, accLevelNodeInfoMap);
        }
    }

}
