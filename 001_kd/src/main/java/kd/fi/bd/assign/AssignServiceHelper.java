/*
 * Assigns base data records, and accounting accounts in particular, to using organizations by
 * writing rows into usage-register tables. batchAssign loads the records and resolves their
 * control view with getCtrlview. It expands each target organization into itself plus its
 * non-control-unit descendants via getDirectSubordinateOrgList and getAllSubordinateOrgs, then
 * batch-inserts guarded rows and clears the control caches. trans2LeafAccount and
 * assignAllOldVersionAccts build use-register and exclusion parameter rows for accounts and pass
 * them to AccountVersionUtil.doAssign; both fill the caller's orgPorgs map with organization
 * parents as they go. assign picks either the registered account-assign service or AssignHandle.
 */
package kd.fi.bd.assign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefServiceExcutor;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountAssignService;
import kd.fi.bd.util.AccountVersionUtil;

public class AssignServiceHelper {

    /**
     * Used only to log failures when instantiating a control plugin class by reflection.
     */
    private static Log logger = LogFactory.getLog(AssignServiceHelper.class);

    /**
     * Default control strategy entity; getCtrlview falls back to it when no base data view row
     * exists for the entity.
     */
    public static final String defaultctrlstrategy_entityID = "bd_bddefctrlstrtgy";
    /**
     * Appended to the entity table alias to name its usage-register table; for example, alias
     * "t_x" gives "t_xUseReg".
     */
    public static final String baseDataUseRegSuffix = "UseReg";
    public static final String entityID_basedataview = "bd_basedataview";
    /**
     * Organization structure entity, queried for subordinate organizations and for each
     * organization's parent.
     */
    public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";

    /**
     * Returns assignCheckRes, the per-record map of organizations to skip, which is also consulted
     * inside the loop below.
     */
    public Map<Long, List<Long>> batchAssign(String entityID, Long assignOrgID, List<Long> dataIDs, List<Long> orgIDs) {

        // 查询数据行集
        ORM orm = ORM.create();
        // Ids with no matching record are simply absent from col, so they produce no insert rows.
        DynamicObjectCollection col = orm.query(entityID, "id, masterid, createorg, org, ctrlstrategy",
                new QFilter[]{new QFilter("id", "in", dataIDs)});

        // Rows for the explicitly given organizations (FIsAssign '1'); each array is the six
        // insert values followed by org id and data id again for the NOT EXISTS check.
        List<Object[]> saveParamsList = new ArrayList<>();
        // Rows for organizations reached only through the hierarchy, written with FIsAssign '0'.
        List<Object[]> saveParamsListSub = new ArrayList<>();
        Map<Long, List<Long>> assignCheckRes = new HashMap<>();

        /* 获取基础资料的控制视图 */
        DynamicObject ctrlview = getCtrlview(entityID);
        // Thrown before any database write, so a missing control view leaves the usage register
        // unchanged.
        if (null == ctrlview) {
            throw new NullPointerException(
                    String.format(
                            ResManager.loadKDString("元数据标识“%s”不存在对应的控制视图。", "AssignServiceHelper_0", "fi-bd-formplugin"),
                            entityID));
        }

        // 每个指定组织及其下级非控制单元
        Map<Long, List<Long>> subordinateOrgsMap = new HashMap<>(orgIDs.size());
        // Subordinate lists depend only on the control view and the organization, so they are
        // computed once here rather than once per record.
        for (Long orgId : orgIDs) {
            List<Long> subordinateOrgList = getDirectSubordinateOrgList((Long) ctrlview.getPkValue(), orgId);
            subordinateOrgsMap.put(orgId, subordinateOrgList);
        }
        Set<Long> orgs = new HashSet<>();
        for (DynamicObject dataInfo : col) {

            String ctrlStrategy = dataInfo.getString("ctrlstrategy");
            Long createOrgId = dataInfo.getLong("createorg");
            Long adminOrgId = dataInfo.getLong("org");
            Long dataId = (Long) dataInfo.getPkValue();
            // Built fresh for each record, so the same subordinate organization can receive rows
            // for different records but only one row per record.
            Set<Long> allUseOrgSet = new HashSet<>();
            // 指定组织列表
            List<Long> assignCheckOrgs = assignCheckRes.get(dataId);
            assignCheckOrgs = null == assignCheckOrgs ? new ArrayList<>(10) : assignCheckOrgs;
            for (Long orgId : orgIDs) {
                // Organizations already listed for this record in assignCheckRes are skipped.
                if (assignCheckOrgs.size() > 0 && assignCheckOrgs.contains(orgId)) {
                    continue;
                }
                allUseOrgSet.add(orgId);
                // Example: orgId 100, dataId 5 gives [100, 5, createOrg, adminOrg, strategy,
                // assignOrgID, 100, 5]; the last two values feed the NOT EXISTS subquery.
                Object[] saveParams = new Object[]{orgId, dataId, createOrgId, adminOrgId, ctrlStrategy, assignOrgID, orgId, dataId};
                saveParamsList.add(saveParams);

                List<Long> subordinateOrgList = subordinateOrgsMap.get(orgId);
                Set<Long> useOrgSet = new HashSet<>();
                // The list also contains orgId itself, because getDirectSubordinateOrgList appends
                // the parent; the orgIDs.contains check filters it out here.
                for (Long useOrgID : subordinateOrgList) {
                    if (useOrgID.equals(createOrgId)
                            || orgIDs.contains(useOrgID)) {// 创建组织和指定组织不再处理
                        continue;
                    }
                    useOrgSet.add(useOrgID);
                }
                for (Long useOrgID : useOrgSet) {
                    // A subordinate already taken by an earlier target organization for this
                    // record is not queued a second time.
                    if (allUseOrgSet.contains(useOrgID)) {// 排除中间节点 是 指定组织的情况
                        continue;
                    }
                    saveParams = new Object[]{useOrgID, dataId, createOrgId, adminOrgId, ctrlStrategy, assignOrgID, useOrgID, dataId};
                    saveParamsListSub.add(saveParams);
                }
                allUseOrgSet.addAll(useOrgSet);
                // Collects every organization that had a row queued for any record; the cache
                // clearing at the end uses this set.
                orgs.addAll(allUseOrgSet);
            }
        }

        /**
         * 实际分配
         */
        String baseDataTableName = ORM.create().getDataEntityType(entityID).getAlias();
        String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String bsaeDataUseRegTableName = baseDataTableName + baseDataUseRegSuffix;
        // SELECT TOP 1 ... FROM dual WHERE NOT EXISTS inserts only when no row exists for the
        // organization and record, so existing rows keep their original FIsAssign and repeated
        // calls add nothing.
        String insertSql = " insert into "
                + bsaeDataUseRegTableName
                + "(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy,FIsAssign,FAssignOrgID) "
                + " (SELECT TOP 1 ?, ?, ?, ?, ?,'1',? "
                + " FROM dual WHERE NOT EXISTS (SELECT 1 FROM " + bsaeDataUseRegTableName + " WHERE fuseorgid = ? AND FDataID = ?)) ";

        // Same guarded insert as above, with FIsAssign '0' marking rows reached through the
        // hierarchy.
        String insertSubSql = " insert into "
                + bsaeDataUseRegTableName
                + "(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy,FIsAssign,FAssignOrgID) "
                + " (SELECT TOP 1 ?, ?, ?, ?, ?,'0',? "
                + " FROM dual WHERE NOT EXISTS (SELECT 1 FROM " + bsaeDataUseRegTableName + " WHERE fuseorgid = ? AND FDataID = ?)) ";
        // Both batches run in one transaction; empty lists are skipped so no empty batch is
        // executed.
        try (TXHandle h = TX.required()) {
            if (saveParamsList.size() > 0) {
                DB.executeBatch(dbRoute, insertSql, saveParamsList);
            }

            if (saveParamsListSub.size() > 0) {
                DB.executeBatch(dbRoute, insertSubSql, saveParamsListSub);
            }
        }

        // Caches are cleared after the transaction block for every queued organization, including
        // ones whose insert the NOT EXISTS guard skipped.
        BaseDataCtrlCache.clearBaseDataUseRange(entityID, orgs);
        BaseDataCtrlCache.clearBaseDataFilter(entityID, orgs);

        return assignCheckRes;
    }

    /**
     * Returns the enabled, unfrozen, non-control-unit direct children of parentOrgId in the view,
     * then their descendants, then parentOrgId itself as the last element.
     */
    private static List<Long> getDirectSubordinateOrgList(Long orgViewId, Long parentOrgId) {

        ORM ormOV = ORM.create();

        List<Long> directSubOrgIds = new ArrayList<>();
        // 非控制单位
        boolean isctrlunit = false;
        QFilter f2 = new QFilter("view.id", "=", orgViewId);
        QFilter f3 = new QFilter("isctrlunit", "=", isctrlunit);
        QFilter f4 = new QFilter("parent.id", "=", parentOrgId);
        QFilter f5 = new QFilter("org.enable", "=", Boolean.TRUE);
        QFilter f6 = new QFilter("isfreeze", "=", Boolean.FALSE);
        DataSet ds = ormOV.queryDataSet(OrgServiceHelper.class.getName(),
                ENTITYID_ORG_STRUCTURE, "org.id",
                new QFilter[]{f2, f3, f4, f5, f6});
        try (DataSet r = ds) {
            Iterator<Row> iter = r.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                // Rows without an organization id are skipped.
                if (row.getLong("org.id") != null) {
                    directSubOrgIds.add(row.getLong("org.id"));
                }
            }
        }

        List<Long> allSubOrgIds = new ArrayList<>();
        // The descendant query matches long numbers below each child, so the children themselves
        // are not repeated in subOrgIds.
        List<Long> subOrgIds = getAllSubordinateOrgs(orgViewId, directSubOrgIds, Boolean.TRUE, isctrlunit);

        allSubOrgIds.addAll(directSubOrgIds);
        allSubOrgIds.addAll(subOrgIds);
        allSubOrgIds.add(parentOrgId);
        return allSubOrgIds;
    }

    /**
     * 获取组织的所有下级组织
     *
     * @param orgViewId 组织视图id
     * @param orgIds    组织id集合
     * @return 所有下级组织id
     */
    private static List<Long> getAllSubordinateOrgs(Long orgViewId, List<Long> orgIds, boolean flag, boolean isctrlunit) {
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter viewFilter = new QFilter("view", "=", orgViewId);
        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        QFilter statusFilter = new QFilter("org.status", "=", "C");
        QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
        QFilter isctrlunitFilter = new QFilter("isctrlunit", "=", isctrlunit);

        QFilter[] filters = new QFilter[]{orgFilter, freezeFilter, statusFilter, enableFilter, viewFilter, isctrlunitFilter};
        // 先查出顶级组织的长编码，已被包含的下级长编码跳过
        String parentLongNumber = null;
        List<String> parentLongnumberList = new ArrayList<>();
        String selectProperties = "longnumber";

        // Sorted by long number, so an ancestor comes before its descendants and the loop only
        // needs to compare against the most recently kept prefix.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "kd.bos.servicehelper.org.OrgUnitServiceHelper.getAllSubordinateOrgs",
                ENTITYID_ORG_STRUCTURE, selectProperties, filters, selectProperties);
        try (DataSet data = dataSet) {
            for (Row row : data) {
                String longnumber = row.getString("longnumber");
                if (StringUtils.isBlank(longnumber)) {
                    continue;
                }
                // Example: "01" is kept and sets the prefix "01!"; "01!02" starts with it and is
                // skipped; "03" does not, so it is kept and the prefix becomes "03!".
                if (parentLongNumber != null && longnumber.startsWith(parentLongNumber)) {
                    continue;
                }
                // The "!" separator keeps "01" from covering a sibling such as "011", since "011"
                // does not start with "01!".
                parentLongNumber = longnumber + "!";
                parentLongnumberList.add(parentLongNumber);
            }
        }

        // 根据顶级id的下级全路径，匹配下级组织id
        Set<Long> childOrgIds = new HashSet<>();
        for (String longnumber : parentLongnumberList) {

            // "01!%" matches every deeper node under "01" but not "01" itself.
            QFilter longnumberFilter = new QFilter("longnumber", "like", longnumber + "%");
            filters = new QFilter[]{longnumberFilter, freezeFilter, statusFilter, enableFilter, viewFilter, isctrlunitFilter};

            DataSet childDataSet = QueryServiceHelper.queryDataSet(
                    "kd.bos.servicehelper.org.OrgUnitServiceHelper.getAllSubordinateOrgs.longnumber",
                    ENTITYID_ORG_STRUCTURE, "org", filters, null);
            try (DataSet d = childDataSet) {
                for (Row row : d) {
                    childOrgIds.add(row.getLong("org"));
                }
            }
        }

        return new ArrayList<>(childOrgIds);
    }

    /**
     * Returns the control view from the first bd_basedataview row for the entity, otherwise from
     * the first default control strategy row, otherwise null.
     */
    public DynamicObject getCtrlview(String entityID) {
        DynamicObject ctrlview = null;

        // 控制策略
        DynamicObject[] basedataview = BusinessDataServiceHelper.load("bd_basedataview",
                "ctrlview.treetype", new QFilter[]{new QFilter("basedata", "=", entityID)});
        // The default strategy is looked up only when the entity has no base data view row at all.
        if (null == basedataview || basedataview.length == 0) {
            // 默认控制策略
            DynamicObject[] defaultctrlstrategy = BusinessDataServiceHelper.load(defaultctrlstrategy_entityID,
                    "ctrlview.treetype", new QFilter[]{new QFilter("basedataid", "=", entityID)});
            if (null != defaultctrlstrategy && defaultctrlstrategy.length > 0) {
                ctrlview = defaultctrlstrategy[0].getDynamicObject("ctrlview");
            }
        } else {
            ctrlview = basedataview[0].getDynamicObject("ctrlview");
        }
        return ctrlview;
    }

    /**
     * Resolves the entity's control plugin class name from BaseDataCtrlCache, falling back to the
     * default control strategy, and returns a new instance on each call.
     */
    public IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityType) {
        IBaseDataCtrlPlugin baseDataCtrlPlugin = null;
        String baseDataCtrlPluginStr = BaseDataCtrlCache.getBaseDataCtrlPlugin(entityType);
        if (!StringUtils.isEmpty(baseDataCtrlPluginStr)) {
            // The "DATA_LOADED" marker caches a known absence, so later calls return null without
            // querying the database.
            if ("DATA_LOADED".equals(baseDataCtrlPluginStr)) {
                return null;
            }
            try {
                baseDataCtrlPlugin = (IBaseDataCtrlPlugin) Class.forName(baseDataCtrlPluginStr).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                // On instantiation failure the error is logged and null is returned, while the
                // class name stays cached, so later calls try again.
                logger.error(e.getMessage(), e);
            }
            return baseDataCtrlPlugin;
        }
        // Cache miss: read the plugin class name from the default control strategy of this entity.
        QFilter[] qf = new QFilter[1];
        qf[0] = new QFilter("basedataid", "=", entityType);
        String selectPro = "plugin";
        DynamicObjectCollection defStrgyCol = QueryServiceHelper.query("bd_bddefctrlstrtgy", selectPro, qf);
        if (defStrgyCol != null && defStrgyCol.size() > 0) {
            if (!StringUtils.isEmpty(defStrgyCol.get(0).getString("plugin"))) {
                baseDataCtrlPluginStr = defStrgyCol.get(0).getString("plugin");
                // The class name is cached before instantiation, so the next call takes the cache
                // path above.
                BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPluginStr);
                try {
                    baseDataCtrlPlugin = (IBaseDataCtrlPlugin) Class.forName(baseDataCtrlPluginStr).newInstance();
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    logger.error(e.getMessage(), e);
                }
                return baseDataCtrlPlugin;
            }
        }
        // No plugin configured: record the marker so the query is not repeated.
        baseDataCtrlPluginStr = "DATA_LOADED";
        BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPluginStr);
        return baseDataCtrlPlugin;
    }

    /**
     * 向下分配下级明细科目.
     */
    public static void trans2LeafAccount(Set<Long> accountIds, Long[] orgIds, Map<Long, Long> orgPorgs) {
        // Accounts are loaded by id; getLeafs below takes the first of them, so accountIds must
        // not be empty.
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(), "bd_accountview");
        Map<Long, AccountTableRef> tabRefs = new HashMap<>();
        // Gives, per account table, the first leaf account under each top ancestor in the set,
        // keyed by that ancestor's parent id.
        Map<Long, Map<Long, DynamicObject>> accPairMap = getAccountPairs(accounts);
        for (Map.Entry<Long, Map<Long, DynamicObject>> en : accPairMap.entrySet()) {
            Long at = en.getKey();
            // One AccountTableRef per account table, with the table id passed for both id
            // arguments.
            AccountTableRef accRef = tabRefs.computeIfAbsent(
                    at, key -> new AccountTableRef(at, at, new AccountRef()));
            for (Map.Entry<Long, DynamicObject> entry : en.getValue().entrySet()) {
                // Registers the leaf account id under the ancestor key together with its default
                // assist item values.
                accRef.getAccountRef().addAccountRef(entry.getValue().getLong("id"), entry.getKey(),
                        getAsstActItemMap(entry.getValue()));
            }
        }
        // Version start date used by the enable services for every organization.
        Date versionDate = AccountVersionUtil.getStartDate();
        Set<Long> useOrgIds = new HashSet<>();
        for (Long orgId : orgIds) {
            // Only organizations whose parent is not already in the caller's orgPorgs map are
            // queried; results are written back into that map.
            if (orgPorgs.get(orgId) == null) {
                useOrgIds.add(orgId);
            }
        }
        // View id 10 is the same fixed view used in assignAllOldVersionAccts.
        QFilter f2 = new QFilter("view", "=", 10);
        if (!useOrgIds.isEmpty()) {
            QFilter f3 = new QFilter("org", "in", useOrgIds);
            DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams", "bos_org_structure", "org,parent", new QFilter[]{f2, f3}, null);
            try (DataSet ds = dt) {
                for (Row row : ds) {
                    orgPorgs.put(row.getLong("org"), row.getLong("parent"));
                }
            }
        }
        for (long orgId : orgIds) {
            // Finds leaf accounts under the first account's parent that are registered for this
            // organization; its size decides whether the enable services run.
            List<Long> cid = getLeafs(accounts.values().iterator().next(), orgId);
            // Each organization gets its own new transaction, so a failure for one organization
            // does not undo organizations already committed.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    List<Object[]> useRegParam = new ArrayList<>(accounts.size());
                    for (DynamicObject account : accounts.values()) {
                        String ctrlstrategy = account.getString("ctrlstrategy");
                        Long createOrgId = account.getLong("createorg_id");
                        // Strategies "1" and "3" take the assign organization from the parent map.
                        // Example: org 200 with parent 100 gives assign org 100, and with no
                        // parent it gives createOrgId. Other strategies always use createOrgId.
                        if ("1".equals(ctrlstrategy) ||
                                "3".equals(ctrlstrategy)) {
                            Long assignOrgId = orgPorgs.get(orgId);
                            useRegParam.add(new Object[]{orgId, account.getLong("id"),
                                    createOrgId, createOrgId, ctrlstrategy, "1",
                                    assignOrgId == null ? createOrgId : assignOrgId});

                        } else {
                            useRegParam.add(new Object[]{orgId, account.getLong("id"),
                                    createOrgId, createOrgId, ctrlstrategy, "1", createOrgId});
                        }
                    }
                    // No exclusion rows here, only use-register rows.
                    AccountVersionUtil.doAssign(null, useRegParam);
                    // The transactional enable service runs only when exactly one registered leaf
                    // was found.
                    if (cid.size() == 1) {
                        for (AccountTableRef tabRef : tabRefs.values()) {
                            AccountTableRefServiceExcutor.getInstance()
                                    .excuteEnableService(orgId, versionDate, tabRef, false);
                        }
                    }
                } catch (Exception ex) {
                    // Marks this organization's transaction for rollback so its register rows and
                    // enable work are discarded, then rethrows so the remaining organizations are
                    // not processed.
                    handle.markRollback();
                    throw ex;
                }
            }

            // Runs after this organization's transaction block, with the same single-leaf
            // condition as inside it.
            if (cid.size() == 1) {
                for (AccountTableRef tabRef : tabRefs.values()) {
                    AccountTableRefServiceExcutor.getInstance()
                            .excuteNonTxService(orgId, versionDate, tabRef, "enable");
                }
            }

        }
        Set<Long> orgIdsSet = new HashSet<>(orgIds.length);
        for (Long orgId : orgIds) {
            orgIdsSet.add(orgId);
        }
        // Base data caches are cleared once for all organizations after the loop.
        AccountVersionUtil.clearBaseDataCache(false, orgIdsSet);
    }

    /**
     * 元素和父元素集合.
     *
     * @return 结构为：各个科目表的每个明细科目对应的顶级科目.
     */
    private static Map<Long, Map<Long, DynamicObject>> getAccountPairs(Map<Object, DynamicObject> accounts) {
        // LinkedHashMap keeps the load order, which decides child order and so which leaf
        // getFirstLeafAccount picks.
        Map<Long, TreeNode> accMap = new LinkedHashMap<>(accounts.size());
        for (DynamicObject account : accounts.values()) {
            accMap.put(account.getLong("id"), new TreeNode(account));
        }
        List<TreeNode> accTrees = new ArrayList<>(10);
        for (Map.Entry<Long, TreeNode> entry : accMap.entrySet()) {
            TreeNode acc = entry.getValue();
            DynamicObject p = acc.data.getDynamicObject("parent");
            // Accounts with no parent are skipped entirely and become neither roots nor children.
            if (p == null) {
                continue;
            }
            TreeNode pAcc = accMap.get(p.getLong("id"));
            // An account whose parent is not in the set becomes a root; otherwise it is attached
            // under its parent's node.
            if (pAcc != null) {
                pAcc.children.add(acc);
            } else {
                accTrees.add(acc);
            }
        }
        Map<Long, Map<Long, DynamicObject>> detailAccMap = new HashMap<>();
        for (TreeNode acc : accTrees) {
            DynamicObject leafAccount = getFirstLeafAccount(acc);
            // A root whose first-leaf descent ends on an account not flagged isleaf contributes
            // nothing.
            if (leafAccount.getBoolean("isleaf")) {
                Map<Long, DynamicObject> accp = detailAccMap.computeIfAbsent(leafAccount.getLong("accounttable_id"), key -> new HashMap<>());
                // Keyed by the root's parent id, so two roots with the same parent in the same
                // table keep only the later one's leaf.
                accp.put(acc.data.getLong("parent_id"), leafAccount);
            }
        }
        return detailAccMap;
    }

    /**
     * Follows the first child at each level until reaching a node with no children; recursion
     * depth equals tree depth.
     */
    private static DynamicObject getFirstLeafAccount(TreeNode node) {
        List<TreeNode> children = node.children;
        if (children.isEmpty()) {
            return node.data;
        }
        return getFirstLeafAccount(children.get(0));
    }

    /**
     * Tree node pairing a loaded account with its child nodes, used only to build account trees
     * within this class.
     */
    private static class TreeNode {

        private DynamicObject data;
        private List<TreeNode> children = new ArrayList<>(3);

        TreeNode(DynamicObject data) {
            this.data = data;
        }
    }

    /**
     * Maps each check item's flexfield to its default value; rows without an item or without a
     * default are skipped.
     */
    private static Map<String, Object> getAsstActItemMap(DynamicObject obj) {
        DynamicObjectCollection entry = obj.getDynamicObjectCollection("checkitementry");
        Map<String, Object> result = new HashMap<>(10);
        for (DynamicObject row : entry) {
            DynamicObject item = row.getDynamicObject("asstactitem");
            String defaultvalue = row.getString("defaulid");
            if (item == null || StringUtils.isEmpty(defaultvalue)) {
                continue;
            }
            Object value = defaultvalue;
            // Value type "3" keeps the text value; any other type is parsed as a Long, so
            // non-numeric text throws NumberFormatException.
            if (!"3".equals(item.getString("valuetype"))) {
                value = Long.parseLong(String.valueOf(defaultvalue));
            }
            result.put(item.getString("flexfield"), value);
        }
        return result;
    }

    /**
     * Finds the given account's parent if createOrgId has it registered, then returns ids of
     * registered leaf accounts under that parent; the result is empty when the parent is not
     * registered.
     */
    public static List<Long> getLeafs(DynamicObject successSaveAcct, long createOrgId) {
        List<Long> pid = new ArrayList<>(10);
        List<Long> cid = new ArrayList<>(10);
        String useRegSqlOPVER = " select reg.FUSEORGID FUSEORGID, reg.FDATAID FDATAID, acct.fmasterid fmasterid," +
                "acct.FNUMBER  from T_BD_AccountUseReg reg " +
                " left join t_bd_account acct on reg.FDATAID = acct.fparentid " +
                " where acct.faccounttableid = " + successSaveAcct.getLong("accounttable_id") +
                " and reg.fuseorgid = " + createOrgId
                + " and acct.fid = " + successSaveAcct.getLong("id") + " and acct.fenddate= ?";
        // Current-version end date, bound as the only parameter of both queries; the numeric ids
        // are concatenated into the SQL text.
        Object[] params = new Object[]{AccountVersionUtil.getEndDate()};
        DataSet dataSet = DB.queryDataSet("AssignServiceHelper", DBRoute.of("gl"), useRegSqlOPVER, params);
        try (DataSet dt = dataSet) {
            for (Row row : dt) {
                pid.add(row.getLong("FDATAID"));
            }
        }
        // Only the first parent row found is used for the leaf query.
        if (pid.size() > 0) {
            String useRegSql = " select reg.fdataid fdataid, reg.fuseorgid fuseorgid, acct.fmasterid fmasterid " +
                    " from T_BD_AccountUseReg reg " +
                    " left join t_bd_account acct on reg.FDATAID = acct.fid " +
                    " where reg.fuseorgid = " + createOrgId + " and acct.fisleaf = '1' " +
                    " and acct.fparentid = " + pid.get(0) + " and acct.fenddate= ?";
            DataSet dataSet1 = DB.queryDataSet("AssignServiceHelper", DBRoute.of("gl"), useRegSql, params);
            try (DataSet dt = dataSet1) {
                for (Row row : dt) {
                    cid.add(row.getLong("fdataid"));
                }
            }
        }
        return cid;
    }

    public static void assignAllOldVersionAccts(Long accountId, Long assignorgId, Long useOrgId, Map<Long, Long> orgPorgs) {
        DynamicObject accountObj = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
        // 判断要分配的核算组织的会计科目数据中心是否已分配过
        String number = accountObj.getString("number");
        long accountTableId = accountObj.getDynamicObject("accounttable").getLong("id");
        List<Long> dataIds = new ArrayList<>(10);
        // Data ids of same-number accounts already registered for assignorgId.
        String useRegSqlByNumber = " select reg.fdataid fdataid, reg.fuseorgid fuseorgid, acct.fmasterid fmasterid " +
                " from T_BD_AccountUseReg reg " +
                " left join t_bd_account acct on reg.FDATAID = acct.fid " +
                " where reg.fuseorgid = " + assignorgId + " and acct.fnumber = ?"
                + " and acct.faccounttableid = " + accountTableId;
        DataSet dataSet = DB.queryDataSet("assignAllOldVersionAccts", DBRoute.of("gl"), useRegSqlByNumber,
                new Object[]{number});
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                Long fdataid = row.getLong("fdataid");
                dataIds.add(fdataid);
            }
        }
        // 判断科目是否排除当前组织，不可指定时排除
        List<Long> excdataIds = new ArrayList<>(10);
        // Same-number accounts excluded for assignorgId.
        String excdataSql = "select exc.fdataid fdataid from t_bd_accountexc exc " +
                "left join t_bd_account acct on exc.fdataid=acct.fid " +
                "where exc.fuseorgid= " + assignorgId + " and acct.fnumber=?"
                + " and acct.faccounttableid = " + accountTableId;
        DataSet dataSet1 = DB.queryDataSet("assignAllOldVersionAccts", DBRoute.of("gl"), excdataSql,
                new Object[]{number});
        try (DataSet ds = dataSet1) {
            for (Row row : ds) {
                Long fdataid = row.getLong("fdataid");
                excdataIds.add(fdataid);
            }
        }
        List<Long> useDataIds = new ArrayList<>(10);
        List<Long> excDataIds = new ArrayList<>(10);
        // Finds which of those ids useOrgId already has registered, using one placeholder per id.
        if (!dataIds.isEmpty()) {
            List<Object> useParameters = new ArrayList<>(10);
            useParameters.add(useOrgId);
            StringBuilder useRegSql = new StringBuilder();
            useRegSql.append("select reg.fdataid fdataid, reg.fuseorgid fuseorgid ");
            useRegSql.append(" from t_bd_accountusereg reg ");
            useRegSql.append(" where reg.fuseorgid = ? ");
            useRegSql.append(" and reg.fdataid in ( ");
            dataIds.forEach(obj -> useRegSql.append("?,"));
            // deleteCharAt drops the trailing comma left by the loop, e.g. "?,?," becomes "?,?".
            useRegSql.deleteCharAt(useRegSql.length() - 1).append(" )");
            useParameters.addAll(dataIds);
            DataSet dt = DB.queryDataSet("checkIsAssign", DBRoute.of("gl"),
                    useRegSql.toString(), useParameters.toArray());
            try (DataSet ds = dt) {
                Row row = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    useDataIds.add(row.getLong("fdataid"));
                }
            }
            // 排除当前分配操作的科目
            dataIds.removeIf(dataid -> {
                return accountId.compareTo(dataid) == 0;
            });
            // 排除需排除的科目
            dataIds.removeIf(dataid -> {
                return excdataIds.contains(dataid);
            });
            // 排除已分配的科目
            dataIds.removeIf(dataid -> {
                return useDataIds.contains(dataid);
            });
        }
        // Remaining ids found in the exclusion table for assignorgId get exclusion rows for
        // useOrgId below.
        if (!dataIds.isEmpty()) {
            List<Object> excParameters = new ArrayList<>(10);
            excParameters.add(assignorgId);
            StringBuilder excSql = new StringBuilder();
            excSql.append("select exc.fdataid fdataid, exc.fuseorgid fuseorgid ");
            excSql.append(" from t_bd_accountexc exc ");
            excSql.append(" where exc.fuseorgid = ? ");
            excSql.append(" and exc.fdataid in ( ");
            dataIds.forEach(dataId -> excSql.append("?,"));
            excSql.deleteCharAt(excSql.length() - 1).append(")");
            excParameters.addAll(dataIds);
            DataSet dt = DB.queryDataSet("checkIsAssign", DBRoute.of("gl"),
                    excSql.toString(), excParameters.toArray());
            try (DataSet ds = dt) {
                Row row = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    excDataIds.add(row.getLong("fdataid"));
                }
            }
        }
        Set<Long> useOrgIds = new HashSet<>();
        // As in trans2LeafAccount, the parent is fetched only if the caller's map lacks it, and
        // the map is updated.
        if (orgPorgs.get(useOrgId) == null) {
            useOrgIds.add(useOrgId);
        }
        QFilter f2 = new QFilter("view", "=", 10);
        if (!useOrgIds.isEmpty()) {
            QFilter f3 = new QFilter("org", "in", useOrgIds);
            DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams", "bos_org_structure", "org,parent", new QFilter[]{f2, f3}, null);
            try (DataSet ds = dt) {
                for (Row row : ds) {
                    orgPorgs.put(row.getLong("org"), row.getLong("parent"));
                }
            }
        }
        List<Object[]> useRegParam = new ArrayList<>(1);
        List<Object[]> excParams = new ArrayList<>(1);
        DynamicObject[] accountObjs = BusinessDataServiceHelper.load(dataIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
        // 按键去重
        Set<String> excParamsKey = new HashSet<>(accountObjs.length);
        Set<String> upParamsKey = new HashSet<>(accountObjs.length);
        for (DynamicObject account : accountObjs) {
            Long createOrgId = account.getLong("createorg_id");
            long dataId = account.getLong("id");
            Object[] exeParam = new Object[]{dataId, createOrgId, useOrgId};

            String excKey = StringUtils.join(new Object[]{dataId, createOrgId, useOrgId}, "-");
            // An exclusion row [dataId, createOrgId, useOrgId] is added only for ids in excDataIds
            // and only once per key.
            if (excDataIds.contains(dataId)
                    && excParamsKey.add(excKey)) {
                excParams.add(exeParam);
            }
            Object[] uparam;
            String ctrlstrategy = account.getString("ctrlstrategy");
            // Same assign-organization rule as in trans2LeafAccount: strategies "1" and "3" use
            // the parent of useOrgId or fall back to createOrgId.
            if ("1".equals(ctrlstrategy) ||
                    "3".equals(ctrlstrategy)) {
                Long assignOrgId = orgPorgs.get(useOrgId);
                uparam = new Object[]{useOrgId, account.getLong("id"),
                        createOrgId, createOrgId, ctrlstrategy, "1",
                        assignOrgId == null ? createOrgId : assignOrgId};
            } else {
                uparam = new Object[]{useOrgId, account.getLong("id"),
                        createOrgId, createOrgId, ctrlstrategy, "1", createOrgId};
            }
            String upKey = StringUtils.join(new Object[]{dataId, useOrgId}, "-");
            if (upParamsKey.add(upKey)) {
                useRegParam.add(uparam);
            }
        }
        // Writes the exclusion and use-register rows for all old versions in one call.
        AccountVersionUtil.doAssign(excParams, useRegParam);
    }

    /**
     * Single-account form, wrapped in a one-element list.
     */
    public static AssignResult assign(Long assignOrgId, List<Long> useOrgs, Long accId,
                                      String ctrlstrategy) {
        return assign(assignOrgId, useOrgs, Collections.singletonList(accId), ctrlstrategy);
    }

    public static AssignResult assign(Long assignOrgId, List<Long> useOrgs, List<Long> accIds,
                                      String ctrlstrategy) {
        AssignCtx ctx = new AssignCtx(assignOrgId, useOrgs, accIds, ctrlstrategy);

        AssignResult assignResult;
        // A system property chooses between the registered account-assign service and the local
        // AssignHandle built from ctx.
        if (AccountVersionUtil.isUseNewAssignMethodSystemProperty()) {
            IAccountAssignService accountAssignService =
                    (IAccountAssignService) BDGLServiceFactory.getService(IAccountAssignService.class.getSimpleName());
            assignResult = accountAssignService.doAssign(assignOrgId, useOrgs, accIds);
        } else {
            AssignHandle assignHandle = new AssignHandle(ctx, null);
            assignResult = assignHandle.handle();

        }
        return assignResult;
    }

}
