/*
 * Gathers, from selected check-result rows, everything a repair run reads: the orgs to repair,
 * each org's root account long numbers, an org tree, per-org account subtrees with the latest
 * account data and, for the assist repair type, assist entries and their loaded objects. The
 * constructor's order is required: initRepairParams fills the org ids, root numbers and account
 * table id; buildOrgTreeNode uses the org ids; buildAccInfo needs both; assist loading reads the
 * account data that buildAccInfo stored. Getters hand out the live collections, not copies.
 */
package kd.fi.bd.accounthealth.accountrepair.repair;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.accounthealth.util.AccountCheckUtil;
import kd.fi.bd.accounthealth.vo.AccountRepairVO;
import kd.fi.bd.business.service.accountrepair.AccountRepairCommonService;
import kd.fi.bd.enums.AccountPropCategory;
import kd.fi.bd.enums.AccountPropDetail;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgVO;

public class AccountRepairContext implements Serializable {
    /**
     * 修复的类型 采用枚举AccountPropCategory定义
     */
    private String repairType;
    /**
     * 组织树
     */
    private BiTreeNode<Long, OrgVO> treeNode;
    /**
     * 需要修复的组织id集合
     */
    private Set<Long> needRepairOrgIds = new HashSet<>(8);
    /**
     * 组织id->根节点科目长编码
     */
    private Map<Long, List<String>> orgRootAccNumberMap = new HashMap<>(8);
    /**
     * 科目所在账表ID
     */
    private Long accountTableId = 0L;
    /**
     * 操作人
     */
    private long operatorId;
    /**
     * 是否真实修复
     */
    private Boolean isRealRepair;

    /**
     * 组织下某一级科目与其子树的关系
     */
    Table<Long, String, BiTreeNode<String, AccountVO>> orgToAccTreeTable = HashBasedTable.create();
    /**
     * 组织下某个科目的修复所需要的属性信息
     */
    Table<Long, String, AccountRepairVO> accountRepairInfoTable = HashBasedTable.create();
    /**
     * 科目一级科目代码与使用组织的映射关系
     */
    private Map<String, Set<Long>> firstNnumberToOrgs = new HashMap<>(8);
    /**
     * 组织与顶级科目代码的映射关系
     */
    private Table<Long, String, Set<String>> orgFirstNumberToRootNumbers = HashBasedTable.create();

    /**
     * 科目-辅助核算关系
     */
    private Map<Long, Set<AssistEntryVO>> idToAssistMap = new HashMap<>(8);

    /**
     * 版本开始日期
     */
    private Date versionDate;
    /**
     * 核算维度id-动态对象
     */
    private Map<Object, DynamicObject> assistIdDynObjMap = new HashMap<>(8);

    /**
     * 是否启用了数量核算
     */
    private boolean isQtyControl = false;

    /**
     * Leaves every collection empty, the account table id at 0, and repairType, isRealRepair and
     * versionDate null.
     */
    public AccountRepairContext() {

    }

    /**
     * repairType must not be null, because equals is called on it. selectRowIds are ids of
     * bd_account_checkresult records, and a stale selection makes buildAccInfo throw
     * KDBizException.
     */
    public AccountRepairContext(List<Object> selectRowIds, String repairType, Boolean isRealRepair, long operatorId) {
        this.repairType = repairType;
        this.isRealRepair = isRealRepair;
        this.operatorId = operatorId;

        initRepairParams(selectRowIds);

        // 构造组织树-getTreeNode
        buildOrgTreeNode();

        // Runs after the org tree exists, since it looks up each org to repair in that tree.
        buildAccInfo();

        // 按科目最新版本ID批量查询辅助核算信息
        if (repairType.equals(AccountPropCategory.ASST.getType())) {
            // Assist entries are fetched by each account's latest version id, and the set drops
            // ids shared by several rows.
            Set<Long> accountIds = accountRepairInfoTable.values().stream().map(x -> x.getLastVersionId()).collect(Collectors.toSet());
            // Batches hold at most 1000 ids; for example, 2500 ids give calls of 1000, 1000 and
            // 500, and their results are merged into one map.
            List<List<Long>> batchIdList = Lists.partition(new ArrayList<>(accountIds), 1000);
            for (List<Long> accountIdList : batchIdList) {
                idToAssistMap.putAll(AccountRepairCommonService.batchGetAssist(accountIdList));
            }
            // Must follow the batch loop, because it reads idToAssistMap and does nothing while
            // that map is empty.
            getAssistInfo();
        }
    }

    /**
     * Collects the distinct assist ids across all accounts' entries and loads their bd_asstacttype
     * objects from cache in batches of 1000. Each non-empty result is merged into
     * assistIdDynObjMap.
     */
    protected void getAssistInfo() {
        if (!(CollectionUtils.isEmpty(idToAssistMap))) {
            Set<Long> assistIds = idToAssistMap.values().stream().flatMap(x -> x.stream().map(y -> y.getId())).collect(Collectors.toSet());
            List<List<Long>> batchAssistIdList = Lists.partition(new ArrayList<>(assistIds), 1000);
            for (List<Long> assistList : batchAssistIdList) {
                Map<Object, DynamicObject> assistIdDynObjInfo = BusinessDataServiceHelper.loadFromCache(assistList.toArray(), EntityMetadataCache.getDataEntityType("bd_asstacttype"));
                if (!CollectionUtils.isEmpty(assistIdDynObjInfo)) {
                    assistIdDynObjMap.putAll(assistIdDynObjInfo);
                }
            }
        }
    }

    /**
     * For each org to repair and each of its root long numbers, builds the account subtree under
     * the root's parent within the org's range and stores it with the latest account data. Any
     * root missing from its rebuilt subtree aborts with KDBizException.
     */
    private void buildAccInfo() {
        Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap = BiTreeNode.toMap(treeNode);
        /**
         *
         * 构建组织-科目树,构建组织一级科目信息
         *
         */
        for (Long needRrepairOrg : this.needRepairOrgIds) {
            // Never null here, because initRepairParams adds the first long number seen for every
            // org it puts in needRepairOrgIds.
            List<String> rootAccLongNumbers = this.orgRootAccNumberMap.get(needRrepairOrg);
            BiTreeNode<Long, OrgVO> currOrgTreeNode = nodeIdMap.get(needRrepairOrg);
            if (null == currOrgTreeNode) {
                // Ends the whole method, not just this org, so orgs later in the set's iteration
                // get no subtree or repair data and no error is raised.
                return;
            }
            // 组织范围为当前组织及其下级组织，存在父组织时一并加入
            Long parentId = currOrgTreeNode.getParentId();
            // Copied into a new list so the parent id can be added without touching what collect
            // returned.
            List<Long> childOrgIds = new ArrayList<>(currOrgTreeNode.collect(BiTreeNode::getId));
            // A parent id of 0 marks an org with no parent.
            if (!(0L == parentId)) {
                childOrgIds.add(parentId);
            }

            for (String rootAccLongNumber : rootAccLongNumbers) {
                // 拆分长编码
                String[] numbers = rootAccLongNumber.split("_");
                // AR AR_01 AR_01_010203时,取长度-2来表示父节点
                String pAccNumber = numbers.length > 1 ? numbers[numbers.length - 2] : numbers[0];
                // AR AR_01 AR_01_010203时,截取最后一位,获得父节点
                String pAccLongNumber = numbers.length > 1 ? rootAccLongNumber.substring(0, rootAccLongNumber.lastIndexOf("_")) : rootAccLongNumber;

                // 基于此组织下现有科目构建组织-科目树
                BiTreeNode<String, AccountVO> accountTreeNode = AccountRepairCommonService.buildSubTreeByAccountNumber(this.accountTableId, pAccNumber, pAccLongNumber, childOrgIds);
                // 科目树不存在或不包含当前科目时，提示重新检查
                boolean includeCurrAcc = true;
                // A null subtree leaves includeCurrAcc true, but the test below still rejects it.
                if (accountTreeNode != null) {
                    Map<String, BiTreeNode<String, AccountVO>> accountTreeNodeMap = BiTreeNode.toMap(accountTreeNode);
                    // Only the last segment is looked up among the subtree's keys.
                    String currNumber = numbers[numbers.length - 1];
                    includeCurrAcc = accountTreeNodeMap.containsKey(currNumber);
                }
                if (accountTreeNode != null && includeCurrAcc) {
                    // Keyed by org and parent number, so when two roots of one org share a parent
                    // number, only the later subtree is kept.
                    this.orgToAccTreeTable.put(needRrepairOrg, pAccNumber, accountTreeNode);
                    // 获取组织范围内父科目及其下级科目的最新信息
                    Table<Long, String, AccountRepairVO> accountRepairVOTable = AccountCheckUtil.getAllSubLatestAccountInfoInUseOrgRange(this.accountTableId, childOrgIds, AccountVersionUtil.getEndDate(), pAccLongNumber);
                    this.accountRepairInfoTable.putAll(accountRepairVOTable);
                } else {
                    String errMessage = ResManager.loadKDString("所选组织科目数据发生变动，请重新点击全量检查。", "AccountRepairContext_1", "fi-bd-common");
                    // Thrown out of the constructor, so no context is produced.
                    throw new KDBizException(errMessage);
                }
            }
        }
    }

    /**
     * 初始化
     *
     * @param selectRowIds 检查结果表中的id
     */
    protected final void initRepairParams(List<Object> selectRowIds) {
        // 属性修复时处理的检查明细
        String[] checkDetails = new String[]{AccountPropDetail.JOURNAL.getType(),
                AccountPropDetail.AC_NOTICE.getType(),
                AccountPropDetail.MANUAL.getType(),
                AccountPropDetail.CHANGE_CURRENCY.getType(),
                AccountPropDetail.ACC_RUAL_DIRECTION.getType(),
                AccountPropDetail.ALLOW_ADD.getType()
        };
        // 查询检查结果表中选中的记录
        String field = "accountid,id,longnumber,useorg.id,accounttable.id";
        QFilter qFilter = new QFilter("id", "in", selectRowIds);
        // 根据检查结果表判断是否启用数量核算
        QFilter qtyFilter = new QFilter("entryentity.detailcategory", "=", AccountPropDetail.QTY.getType());
        // Runs before the property filter is added, so any selected row with a quantity detail
        // turns isQtyControl on, whatever the repair type.
        if (QueryServiceHelper.exists("bd_account_checkresult", new QFilter[]{qFilter, qtyFilter})) {
            this.isQtyControl = true;
        }

        // Property repairs read only rows whose detail is one of the six listed.
        if (repairType.equals(AccountPropCategory.PROP.getType())) {
            qFilter.and(new QFilter("entryentity.detailcategory", "in", checkDetails));
        }

        // Sorting by long number puts a parent before its children (for example, AR before AR_01),
        // so the first number seen under a prefix becomes the root.
        DataSet dataSet = QueryServiceHelper.queryDataSet("get_need_repair_data", "bd_account_checkresult", field,
                qFilter.toArray(), "longnumber", -1);
        try (DataSet dataSets = dataSet) {

            while (dataSets.hasNext()) {
                Row row = dataSets.next();
                String longNumber = row.getString("longnumber");
                String[] numbers = longNumber.split("_");
                Long useOrgId = row.getLong("useorg.id");
                String firstNumber = numbers[0];

                // Records every org that uses each first segment.
                firstNnumberToOrgs.computeIfAbsent(firstNumber, x -> new HashSet<>(8)).add(useOrgId);

                // 获取当前科目所属组织中的所有一级科目
                List<String> currOrgRootNumbers = this.orgRootAccNumberMap.get(useOrgId);
                // 组织与一级科目代码对应的根科目长编码
                Set<String> rootLongNumbers = this.orgFirstNumberToRootNumbers.get(useOrgId, firstNumber);
                // When this org and first segment have no set yet, a new one is started and stored
                // below.
                if (CollectionUtils.isEmpty(rootLongNumbers)) {
                    rootLongNumbers = new HashSet<>(8);
                }
                // The org's first row in long-number order is taken as a root without the prefix
                // test.
                if (CollectionUtils.isEmpty(this.orgRootAccNumberMap.get(useOrgId))) {
                    this.orgRootAccNumberMap.computeIfAbsent(useOrgId, org -> new ArrayList<>(8)).add(longNumber);
                    if (longNumber.startsWith(firstNumber)) {
                        rootLongNumbers.add(longNumber);
                        this.orgFirstNumberToRootNumbers.put(useOrgId, firstNumber, rootLongNumbers);
                    }

                } else if (isRootNumber(longNumber, currOrgRootNumbers)) {
                    if (longNumber.startsWith(firstNumber)) {
                        rootLongNumbers.add(longNumber);
                        this.orgFirstNumberToRootNumbers.put(useOrgId, firstNumber, rootLongNumbers);
                    }
                }

                // 获取需要修复的组织
                this.needRepairOrgIds.add(useOrgId);

                //  科目所在的账表ID-获取科目树使用
                if (this.accountTableId == 0L) {
                    this.accountTableId = row.getLong("accounttable.id");
                }
            }
        }
    }

    /**
     * With exactly one org, the tree starts at the org that AccountCheckUtil.getDirectSuperiorOrg
     * returns for that org's structure parent, or at the org itself when no structure record is
     * found. With none or several orgs, the full tree is built.
     */
    protected void buildOrgTreeNode() {
        // 单组织修复时，组织树从直接上级组织开始构建
        if (needRepairOrgIds.size() == 1) {
            Long needRepairOrgId = needRepairOrgIds.iterator().next();
            QFilter orgFilter = new QFilter("view", "=", 10);
            orgFilter.and("org", "=", needRepairOrgId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "isfreeze,org.enable,parent", orgFilter.toArray());
            if (dynamicObject != null) {
                long parentId = dynamicObject.getLong("parent.id");
                Long directSuperiorOrg = AccountCheckUtil.getDirectSuperiorOrg(parentId);
                treeNode = AccountCheckUtil.buildSubTreeByOrgId(10, Optional.of(directSuperiorOrg));
            } else {
                treeNode = AccountCheckUtil.buildSubTreeByOrgId(10, Optional.of(needRepairOrgId));
            }

        } else {
            treeNode = AccountCheckUtil.buildSubTreeByOrgId(10, Optional.empty());
        }
    }

    /**
     * 科目是否为一级科目——对当前组织。将不包含关系的非一级科目数据排除掉，剩下的数据就是一级科目了
     */
    protected boolean isRootNumber(String longNumber, List<String> currOrgRootNumbers) {
        // A number starting with any stored root lies under it; otherwise it is a new root and is
        // appended to the caller's list. For example, with [AR], AR_01 returns false and BR
        // returns true, leaving [AR, BR].
        boolean isRootNumber = true;
        for (String currLongNumber : currOrgRootNumbers) {
            if (longNumber.startsWith(currLongNumber)) {
                isRootNumber = false;
                break;
            }
        }
        // 将找到的一级科目放到一级科目集合中
        if (isRootNumber) {
            currOrgRootNumbers.add(longNumber);
        }
        return isRootNumber;
    }

    /**
     * Boxed, so it can be null, for instance after the no-argument constructor.
     */
    public Boolean getRealRepair() {
        return isRealRepair;
    }

    public String getRepairType() {
        return repairType;
    }

    public BiTreeNode<Long, OrgVO> getTreeNode() {
        return treeNode;
    }

    public void setTreeNode(BiTreeNode<Long, OrgVO> treeNode) {
        this.treeNode = treeNode;
    }

    /**
     * Returns the live set, so changes made through it are seen by this context.
     */
    public Set<Long> getNeedRepairOrgIds() {
        return needRepairOrgIds;
    }

    public Map<Long, List<String>> getOrgRootAccNumberMap() {
        return orgRootAccNumberMap;
    }

    /**
     * Stays 0 when no selected row was read.
     */
    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Table<Long, String, BiTreeNode<String, AccountVO>> getOrgToAccTreeTable() {
        return orgToAccTreeTable;
    }

    public Table<Long, String, AccountRepairVO> getAccountRepairInfoTable() {
        return accountRepairInfoTable;
    }

    public Map<String, Set<Long>> getFirstNnumberToOrgs() {
        return firstNnumberToOrgs;
    }

    public Table<Long, String, Set<String>> getOrgFirstNumberToRootNumbers() {
        return orgFirstNumberToRootNumbers;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public Map<Long, Set<AssistEntryVO>> getIdToAssistMap() {
        return idToAssistMap;
    }

    public void setRealRepair(Boolean realRepair) {
        isRealRepair = realRepair;
    }

    public void setRepairType(String repairType) {
        this.repairType = repairType;
    }

    public Date getVersionDate() {
        return versionDate;
    }

    public void setVersionDate(Date versionDate) {
        this.versionDate = versionDate;
    }

    public Map<Object, DynamicObject> getAssistIdDynObjMap() {
        return assistIdDynObjMap;
    }

    /**
     * True when any selected row carried a quantity detail.
     */
    public boolean isQtyControl() {
        return isQtyControl;
    }
}
