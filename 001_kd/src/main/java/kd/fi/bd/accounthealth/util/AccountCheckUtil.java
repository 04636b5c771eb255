/*
 * Helper queries for the account health check. getAllSubLatestAccountInfoInUseOrgRange reads
 * account versions for a table, a set of use orgs, an end date and a long-number prefix, and folds
 * each row into a table keyed by use org and account number through getRepairAccountInfo.
 * buildSubTreeByOrgId loads an org view ordered by level and hangs each enabled, unfrozen org
 * under its nearest indexed ancestor, which getRealParentOrg finds; listAllChildOrgs flattens that
 * tree into ids. The remaining helpers map property type codes to column or property names, find
 * the nearest enabled superior org, and query account versions by number.
 */
package kd.fi.bd.accounthealth.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.accounthealth.vo.AccPropInfo;
import kd.fi.bd.accounthealth.vo.AccountRepairVO;
import kd.fi.bd.enums.AccountPropDetail;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.OrgVO;

/**
 * @Description 巡检重构方法抽取
 */
public class AccountCheckUtil {
    /**
     * 日志记录
     */
    private static final Log LOGGER = LogFactory.getLog(AccountCheckUtil.class);


    /**
     *
     * @param accountTableId 会计科目体系
     * @param unmodifiedUseOrgIds 待检查的 使用组织范围
     * @param versionDate 版本生效日期
     * @param longNumber 科目长编码前缀
     * @return 使用组织-科目编号-修复信息表
     */
    public static Table<Long, String, AccountRepairVO> getAllSubLatestAccountInfoInUseOrgRange(Long accountTableId, List<Long> unmodifiedUseOrgIds, Date versionDate, String longNumber) {
        // Rows are use org ids and columns are account numbers; a null or empty org list returns
        // this empty table without querying.
        Table<Long, String, AccountRepairVO> accountRepairInfoTable = HashBasedTable.create();
        if (unmodifiedUseOrgIds == null || unmodifiedUseOrgIds.isEmpty()) {
            return accountRepairInfoTable;
        }
        // Copying into a set drops duplicate org ids, so a global-share row is spread to each org
        // once per row.
        final Set<Long> useOrgIdList = new HashSet<Long>(unmodifiedUseOrgIds);
        if (Objects.isNull(versionDate)) {
            // With no version date, the end date from AccountVersionUtil is used as the fenddate
            // filter.
            versionDate = AccountVersionUtil.getEndDate();
        }
        // Rows whose fctrlstrategy equals this value are treated as shared by every requested use
        // org.
        String globalShareStrategy = "5";
        String selectFileds = "a.fid,a.fnumber,a.fctrlstrategy,u.fuseorgid,a.fcreateorgid,a.fenddate,a.fisjournal,a.fischangecurrency,a.facnotice,a.faccrualdirection,a.fisallowca,a.fismanual, a.fisqty,a.fisassist,a.faccheck";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ").append(selectFileds).append(" FROM t_bd_account AS a ");
        sqlBuilder.append("LEFT JOIN t_bd_account_u AS u ON u.fdataid = a.fid ");
        // The IN filter on the joined use table keeps only accounts that have a use record in the
        // requested orgs, even though the join is a LEFT JOIN.
        sqlBuilder.appendIn("where u.fuseorgid ", useOrgIdList.toArray());
        sqlBuilder.append(" and a.faccounttableid = ? ", accountTableId);
        sqlBuilder.append(" AND a.fenddate = ? ", versionDate);
        // This is a plain prefix match: "1001" matches "1001", "1001.01" and also "10011".
        sqlBuilder.append(" AND a.flongnumber LIKE ? ", longNumber + "%");
        String requestId = BDUtil.class.getName() + "#getAllSubLatestAccountInfoInUseOrgRange";
        // query data
        try (DataSet accountDataSet = DB.queryDataSet(requestId, DBRoute.of("fi"), sqlBuilder)) {
            for (Row row : accountDataSet) {
                String ctrlStrategy = row.getString("fctrlstrategy");
                String number = row.getString("fnumber");
                // 全局共享科目适用于所有使用组织
                if (globalShareStrategy.equals(ctrlStrategy)) {
                    // A global-share row returned several times, once per matching use record,
                    // lands on the same keys each time and merges into the existing entries.
                    for (long useOrgId : useOrgIdList) {
                        getRepairAccountInfo(accountRepairInfoTable, row, number, useOrgId);
                    }
                } else {
                    // 科目组织可能为空
                    Long useOrgId = row.getLong("fuseorgid");
                    // A non-shared row with no use org, or with org 0, is not recorded.
                    if (useOrgId == null || useOrgId == 0) {
                        continue;
                    }
                    getRepairAccountInfo(accountRepairInfoTable, row, number, useOrgId);
                }
            }
        }
        return accountRepairInfoTable;
    }

    /**
     * Reuses the entry for (useOrgId, number) if one exists. Create org, version id and number are
     * overwritten from each row, but AccPropInfo is set only once. When several rows hit the same
     * key, the ids come from the last row and the property flags from the first.
     */
    protected static void getRepairAccountInfo(Table<Long, String, AccountRepairVO> accountRepairInfoTable, Row row, String number, Long useOrgId) {
        AccountRepairVO accountRepairVO = accountRepairInfoTable.get(useOrgId, number);
        if (Objects.isNull(accountRepairVO)) {
            accountRepairVO = new AccountRepairVO(useOrgId, number);
        }
        String accountNumber = row.getString("fnumber");
        Long accountId = row.getLong("fid");
        Long createOrgId = row.getLong("fcreateorgid");
        Boolean journal = row.getBoolean("fisjournal");
        Boolean changeCurrency = row.getBoolean("fischangecurrency");
        Boolean acNotice = row.getBoolean("facnotice");
        String accRualDirection = row.getString("faccrualdirection");
        Boolean allowca = row.getBoolean("fisallowca");
        Boolean manual = row.getBoolean("fismanual");
        Boolean isQty = row.getBoolean("fisqty");
        accountRepairVO.setCreateOrgId(createOrgId);
        accountRepairVO.setLastVersionId(accountId);
        accountRepairVO.setNumber(accountNumber);
        AccPropInfo accPropInfo = accountRepairVO.getAccPropInfo();
        if (Objects.isNull(accPropInfo)) {
            // The quantity flag is paired with false as the tuple's second element; fisassist and
            // faccheck are selected but not read here.
            accPropInfo = new AccPropInfo(journal, changeCurrency, acNotice, accRualDirection, allowca, manual,
                    Tuple.create(isQty, false));
            accountRepairVO.setAccPropInfo(accPropInfo);
        }
        accountRepairInfoTable.put(useOrgId, number, accountRepairVO);
    }


    /**
     * 构建视图子树
     *
     * @param orgViewId 所属组织的视图id
     * @param rootOrgId 子树的根组织id，如果为空则视图整棵树
     * @return treeNode 视图子树的树结构
     */
    public static BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(int orgViewId, Optional<Long> rootOrgId) {
        // The key combines the view id with the root id, or an empty suffix when no root is given,
        // so each view and root pair is built and cached separately through ThreadCache.
        String cacheKey = String.format("BDUtil.buildSubTreeByOrgId_viewId:%s_rootOrgId:%s",
                orgViewId, rootOrgId.isPresent() ? rootOrgId.get() : "");
        return ThreadCache.get(cacheKey, () -> {
            // 下面会修改这些本地变量依赖,所以不需要并发控制
            // 组织结构缓存索引
            Map<Long/* orgId */, BiTreeNode<Long/* orgId */, OrgVO /* {orgname, level} */>> orgIndex = new HashMap<>(8);
            // 子 -》 父	关系
            Map<Long, Long> childToParentIdMap = new HashMap<>(8);
            // Stays null unless an enabled, unfrozen org that matches rootOrgId (when present) is
            // read, and the caller sees that null.
            BiTreeNode<Long, OrgVO> rootNode = null;
            long tick = System.currentTimeMillis();
            if (DebugTrace.enable()) {
                LOGGER.info("BDUtil.buildSubTreeByOrgId param: orgViewId:{}, rootOrgId:{}", orgViewId,
                        rootOrgId.isPresent() ? rootOrgId.get() : "");
            }
            // Ordering by level ascending makes parents arrive before children. The linking below
            // depends on this: a child whose parent has not been indexed yet is dropped.
            try (DataSet orgDataSet = QueryServiceHelper.queryDataSet("BDUtil.buildSubTreeByOrgId",
                    "bos_org_structure",
                    "org,parent,level,org.name name,org.enable,isfreeze",
                    new QFilter[]{new QFilter("view.treetype", "=", "10"),
                            new QFilter("view", "=", orgViewId)},
                    "level asc")) {
                // 如果上级组织不存在,则找上级中有效的组织
                for (Row row : orgDataSet) {
                    Long orgId = row.getLong("org");
                    Long parentId = row.getLong("parent");
                    Integer level = row.getInteger("level");
                    // Parent links are recorded for every row, including disabled, frozen and
                    // skipped orgs, so getRealParentOrg can climb past them.
                    childToParentIdMap.put(orgId, parentId);
                    // 组织已加入索引则跳过
                    if (Objects.nonNull(orgIndex.get(orgId))) {
                        continue;
                    }
                    // 无效组织还是要保留下来,因为有些有效组织在原有的组织结构中挂的就是这些无效组织
                    Boolean isFreeze = row.getBoolean("isfreeze");
                    Boolean enable = row.getBoolean("org.enable");
                    if (!isFreeze && null != enable && enable) {
                        // The first qualifying org becomes the root. With rootOrgId given, earlier
                        // orgs are skipped until it appears; for example, rows A (level 1), B
                        // (level 2), C (level 3) with root B skip A, root at B, and attach C if
                        // its resolved parent is indexed.
                        if (Objects.isNull(rootNode)) {
                            // 是要构建本树的顶点
                            if (rootOrgId.isPresent() && !Objects.equals(orgId, rootOrgId.get())) {
                                continue;
                            }
                            rootNode = new BiTreeNode<Long, OrgVO>(orgId,
                                    new OrgVO(row.getString("name"), level));
                            orgIndex.put(orgId, rootNode);
                        } else {
                            // 修改以生效父组织挂载
                            parentId = getRealParentOrg(orgIndex, childToParentIdMap, parentId);
                            // 存在上级组织
                            if (Objects.nonNull(parentId) && orgIndex.containsKey(parentId)) {
                                BiTreeNode<Long, OrgVO> parentNode = orgIndex.get(parentId);
                                Preconditions.checkState(Objects.nonNull(parentNode));
                                BiTreeNode<Long, OrgVO> orgNode = new BiTreeNode<Long, OrgVO>(orgId,
                                        new OrgVO(row.getString("name"), level));
                                orgIndex.put(orgId, orgNode);
                                // 将该节点添加到父亲式孩子中
                                orgNode.setParent(parentNode);
                            }
                        }
                    }
                }
            }
            if (DebugTrace.enable()) {
                LOGGER.info("BDUtil.buildSubTreeByOrgId result tree: {}",
                        rootNode == null ? null : rootNode.showFormatTree("\n", x -> x.getData().toString()));
            }
            // Runs only when the supplier builds the tree, so a cache hit logs nothing.
            LOGGER.info("kd.fi.bd.util.BDUtil.buildSubTreeByOrgId cost " + (System.currentTimeMillis() - tick));
            return rootNode;
        }, true);
    }

    /**
     * Returns 0 for a null parent, and returns the parent itself when it is indexed or is 0.
     * Otherwise it recurses with that parent's own recorded parent. Example: C's parent B is
     * disabled and unindexed, and B's parent A is indexed, so it returns A. If the chain leaves
     * childToParentIdMap, get returns null and the result is 0.
     */
    protected static Long getRealParentOrg(final Map<Long, BiTreeNode<Long/*orgId*/, OrgVO/* {orgname, level} */>> orgIndex,
                                           final Map<Long, Long> childToParentIdMap,
                                           Long parentId) {
        Long parent = 0L;
        if (Objects.isNull(parentId)) {
            return parent;
        }
        if (!orgIndex.containsKey(parentId) && parentId.longValue() != 0L) {
            Long groundPOrgId = childToParentIdMap.get(parentId);
            // 递归获取组上上级是否存在组织树中，如果不存在,则往上级组织找，知道找到存在于组织树中的组织
            parent = getRealParentOrg(orgIndex, childToParentIdMap, groundPOrgId);
        } else {
            parent = parentId;
        }
        return parent;
    }


    /**
     * 通过上级组织获取所有子组织（可选包含自身）
     * @param rootOrgId 上级组织id
     * @param isIncludeSelf 是否包含自身
     * @return 子组织id集合
     */
    public static Set<Long> listAllChildOrgs(long rootOrgId, boolean isIncludeSelf) {
        Set<Long> childOrgIds = new HashSet<>(8);
        // View id 10 is passed as the org view, and the tree comes from the same per-thread cache
        // as buildSubTreeByOrgId.
        BiTreeNode<Long, OrgVO> treeNode = buildSubTreeByOrgId(10, Optional.of(rootOrgId));
        // A null tree means rootOrgId was never read as an enabled, unfrozen org in that view, and
        // the result is an empty set.
        if (Objects.isNull(treeNode)) {
            LOGGER.info("The current organization isn't A accounting organization. orgId: {}", rootOrgId);
            return childOrgIds;
        }
        // Takes the ids of the nodes gathered by collect; the root id is removed next when self is
        // excluded.
        childOrgIds = new HashSet<>(treeNode.collect(BiTreeNode::getId));
        // 相关配置是否包含本组织的设置
        if (!isIncludeSelf) {
            childOrgIds.remove(rootOrgId);
        }
        return childOrgIds;
    }

    /**
     * 将会计科目中的字段 AccountPropDetail 对应到数据库字段
     * @param propDetil 属性类型
     * @return 数据库字段名，无匹配时为空串
     */
    public static String matchDBFiled(String propDetil) {
        // Uses the same codes as matchPropNameByType; an unknown code gives the empty string, and
        // a null code throws NullPointerException from the string switch.
        String filed = "";
        switch (propDetil) {
            case "09":
                filed = "fisjournal";
                break;
            case "10":
                filed = "fischangecurrency";
                break;
            case "11":
                filed = "facnotice";
                break;
            case "12":
                filed = "faccrualdirection";
                break;
            case "14":
                filed = "fisallowca";
                break;
            case "15":
                filed = "fismanual";
                break;
        }
        return filed;
    }

    /**
     * Loads the org's structure record in view 10. If the org is enabled and unfrozen it returns
     * the org itself; otherwise it recurses on the parent, using 0 when there is none. A lookup
     * that finds no record returns the id it was asked for. Example: X is disabled and its parent
     * Y is enabled, so the result is Y.
     */
    public static Long getDirectSuperiorOrg(long org) {
        QFilter filter = new QFilter("org", "=", org);
        filter.and(new QFilter("view", "=", Long.parseLong("10")));
        DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
                "isfreeze,org.enable,parent",
                filter.toArray());
        if (!ObjectUtils.isEmpty(orgObj)) {
            boolean enable = orgObj.getBoolean("org.enable");
            boolean isFreeze = orgObj.getBoolean("isfreeze");
            // A missing parent becomes 0, and the recursive call is made with 0.
            long parentId = orgObj.getDynamicObject("parent") == null ? 0 :
                    orgObj.getDynamicObject("parent").getLong("id");
            if (enable && !isFreeze) {
                return org;
            }
            // 递归获取直接上级组织
            long resId = getDirectSuperiorOrg(parentId);
            return resId;
        }
        return org;
    }

    /**
     * 查询指定编号的最新版本科目
     * @param number 科目编号
     * @param orgs 使用组织
     * @param accountTableId 科目表id
     * @param selectFields 查询字段
     * @return 科目数据集
     */
    public static DataSet queryAccountDataSet(String number, Set<Long> orgs, long accountTableId, String selectFields) {
        // 会计科目
        SqlBuilder sqlBuilder = new SqlBuilder();
        // selectFields is inserted as written, so it must use the a and u aliases.
        sqlBuilder.append("select ").append(selectFields);
        // The inner join returns an account once per matching use record in orgs.
        sqlBuilder.append(" from t_bd_account a inner join t_bd_Account_u u on a.fid = u.fdataid ");
        sqlBuilder.append(" where a.faccounttableid = ? ", accountTableId);
        sqlBuilder.appendIn(" and u.fuseorgid ", orgs.toArray());
        // Uses the same end date as the default in getAllSubLatestAccountInfoInUseOrgRange.
        sqlBuilder.append(" and a.fenddate = ? ", AccountVersionUtil.getEndDate());
        sqlBuilder.append(" and a.fnumber = ? ", number);
        // The caller gets an open DataSet and is responsible for closing it.
        return DB.queryDataSet("queryAccountDataSet", DBRoute.of("fi"), sqlBuilder);
    }

    /**
     * Turns a comma-separated code list into property names. "09,12" gives the JOURNAL and
     * ACC_RUAL_DIRECTION names, and a blank input gives an empty set.
     */
    public static Set<String> getPropNameByType(String props) {
        Set<String> propNames = new HashSet<>(2);
        if (StringUtils.isBlank(props)) {
            return propNames;
        }
        // Parts are not trimmed, so "09, 12" yields " 12", which matches no code.
        String[] propTypes = props.split(",");
        for (String prop :  propTypes) {
            // Unknown codes add the empty string to the set.
            propNames.add(matchPropNameByType(prop));
        }
        return propNames;
    }

    private static String matchPropNameByType(String prop) {
        String propName = "";
        switch (prop) {
            case "09":
                propName = AccountPropDetail.JOURNAL.getName();
                break;
            case "10":
                propName = AccountPropDetail.CHANGE_CURRENCY.getName();
                break;
            case "11":
                propName = AccountPropDetail.AC_NOTICE.getName();
                break;
            case "12":
                propName = AccountPropDetail.ACC_RUAL_DIRECTION.getName();
                break;
            case "14":
                propName = AccountPropDetail.ALLOW_ADD.getName();
                break;
            case "15":
                propName = AccountPropDetail.MANUAL.getName();
                break;
        }
        return propName;
    }

}
