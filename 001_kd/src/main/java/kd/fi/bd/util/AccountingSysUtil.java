/*
 * Builds an organization tree for one org view and offers related queries on org views, accounting
 * systems and account books. getTreeNode drives the tree path. getAllOrgByViewId loads enabled org
 * rows keyed by org id, getOrgTreeMap turns them into a parent-id to child-rows map through
 * buildOrgTree, and createTreeNode picks the root row. createChildNodes then hands off to
 * buildTreeNode, which recurses down that map, fills each node's data map (isleaf, level,
 * fullname) and sorts siblings with sortTreeNode. The other static methods each run their own
 * queries or deletes and share no state.
 */
package kd.fi.bd.util;

import com.google.common.base.Preconditions;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;

public class AccountingSysUtil {

    // 中文字符comparator
    private static Comparator<Object> CHINA_COMPARATOR = Collator.getInstance(Locale.CHINA);

    /**
     * Returns null when no loaded row has parent id "0". The parent-to-children map is built from
     * every loaded row before the root is chosen, so the recursion from the root can reach each
     * descendant whose parents were all loaded.
     */
    public static TreeNode getTreeNode(Long orgViewSchemaId) {
        Map<String, Map<String, String>> orgTreeMap = getAllOrgByViewId(orgViewSchemaId);
        Map<String, List<Map<String, String>>> flatOrgTreeMap = getOrgTreeMap(orgTreeMap);
        TreeNode rootTreeNode = createTreeNode(orgTreeMap);
        if (rootTreeNode == null) {
            return null;
        }
        createChildNodes(flatOrgTreeMap, rootTreeNode.getId(), rootTreeNode);
        return rootTreeNode;
    }

    /**
     * Picks the root among rows whose parentid is the text "0". If several qualify, the first key
     * of the collected HashMap wins, in no defined order. The root gets an empty parent id, starts
     * opened, is marked non-leaf at level 1, and its fullname is just its own name, which
     * buildTreeNode then extends for each child.
     */
    public static TreeNode createTreeNode(Map<String, Map<String, String>> orgTreeMap) {
        Map<String, Map<String, String>> rootIdMap =
            orgTreeMap.entrySet().stream().filter(v -> "0".equals(v.getValue().get("parentid")))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        Set<String> rootIdSet = rootIdMap.keySet();
        if (!rootIdSet.isEmpty()) {
            String rootId = rootIdSet.toArray(new String[] {})[0];
            String rootName = orgTreeMap.get(rootId).get("name");
            TreeNode root = new TreeNode();
            root.setParentid("");
            root.setId(rootId);
            root.setText(rootName);
            root.setIsOpened(true);
            root.setLongNumber(orgTreeMap.get(rootId).get("longnumber"));
            HashMap<String, String> dataMap = new HashMap();
            dataMap.put("isleaf", "0");
            dataMap.put("level", "1");
            dataMap.put("fullname", rootName);
            root.setData(dataMap);
            return root;
        }
        return null;
    }

    /**
     * 根据组织视图id查询所有启用组织
     * 
     * @param orgViewSchemaId：组织视图id
     */

    public static Map<String, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId) {
        return getAllOrgByViewId(orgViewSchemaId, null, false);
    }

    public static Map<String, Map<String, String>> getAllOrgByViewIdIncludeDisable(Long orgViewSchemaId) {
        return getAllOrgByViewId(orgViewSchemaId, null, true);
    }

    /**
     * Queries bos_org_structure for the given view, adding the optional extra filter and, unless
     * disabled rows are wanted, only enabled orgs. Rows come back ordered by longnumber, and each
     * becomes a string map keyed by the org id rather than the structure row id, so a second row
     * for the same org overwrites the first. id and parentid are the decimal text of the long
     * values, which is what the "0" root test and the tree lookups compare against.
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId, QFilter qFilter,
        boolean isIncludeDisable) {
        QFilter orgViewIdFilter = new QFilter("view", "=", orgViewSchemaId);
        if (qFilter != null) {
            orgViewIdFilter.and(qFilter);
        }
        if (!isIncludeDisable) {
            orgViewIdFilter.and(new QFilter("org.enable", "=", "1")); // 只取启用组织
        }
        Map<String, Map<String, String>> orgTreeMap = new HashMap();
        try (DataSet data = QueryServiceHelper.queryDataSet(
            "kd.bd.AccountingSysViewPlugin.getAllOrgByViewId()", "bos_org_structure",
            "id,org.id,org.name,org.number,parent.id,isleaf,longnumber", orgViewIdFilter.toArray(), "longnumber")) {
            while (data.hasNext()) {
                Map<String, String> mtree = new HashMap();
                Row row = data.next();
                String id = String.valueOf(row.getLong("org.id"));
                mtree.put("id", id);
                mtree.put("name", row.getString("org.name"));
                mtree.put("number", row.getString("org.number"));
                mtree.put("parentid", String.valueOf(row.getLong("parent.id")));
                // isleaf is stored as "1" or "0" text so that every value in the row map is a
                // string.
                mtree.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
                mtree.put("longnumber", row.getString("longnumber"));
                orgTreeMap.put(id, mtree);
            }
        }
        return orgTreeMap;
    }

    /**
     * 构建组织关系（父--》子）
     * 
     * @param orgMap：所有组织
     */
    public static Map<String, List<Map<String, String>>> getOrgTreeMap(Map<String, Map<String, String>> orgMap) {
        // Every row gets a list entry, leaves included, so a missing key later means the id was
        // not in the input map.
        Map<String, List<Map<String, String>>> orgTreeMap = new HashMap(orgMap.size());
        for (Map.Entry<String, Map<String, String>> entry : orgMap.entrySet()) {
            Map<String, String> org = entry.getValue();
            buildOrgTree(org, orgMap, orgTreeMap);
        }
        return orgTreeMap;
    }

    /**
     * 构建组织关系deep（父--》子）
     * 
     * @param org：父组织
     * @param orgMap：所有组织
     * @param orgTreeMap：父组织--》子组织列表关系map
     */
    public static void buildOrgTree(Map<String, String> org, Map<String, Map<String, String>> orgMap,
        Map<String, List<Map<String, String>>> orgTreeMap) {
        // Skips rows with no id or id "0". Otherwise the row's own list is created first, and the
        // parent's list is ensured by recursing into the parent when it is absent, so the link
        // holds whatever order the map is walked in. A row whose parent id is not among the loaded
        // orgs keeps its own list but is attached to nothing; this is how the root, with parent
        // "0", stays out of every child list.
        String orgid = org.get("id");
        if (orgid == null || orgid.equalsIgnoreCase("0")) {// 根组织
            return;
        }
        String parentid = org.get("parentid");
        Map<String, String> parentOrg = orgMap.get(parentid);
        if (orgTreeMap.get(orgid) == null) {
            orgTreeMap.put(orgid, new ArrayList());
        }
        if (parentOrg == null) {
            return;
        }
        if (orgTreeMap.get(parentid) == null) {
            buildOrgTree(parentOrg, orgMap, orgTreeMap);
        }
        List<Map<String, String>> parentList = orgTreeMap.get(parentid);
        if (parentList == null) {
            return;
        }
        // A parent reached first through a child's recursion is met again by the outer loop, and
        // this check keeps it from being added twice to its own parent's list.
        if (!parentList.contains(org)) {
            parentList.add(org);
        }
    }

    /**
     * 根组织下所有子节点定位(递归)
     * 
     * @param orgTreeMap: 父组织--》全部子组织关系列表
     * @param rootId：根节点id
     */
    public static TreeNode createChildNodes(Map<String, List<Map<String, String>>> orgTreeMap, String rootId,
        TreeNode root) {
        // Returns null without building anything when any input is null or the map is empty;
        // otherwise returns the same root, now filled.
        if (orgTreeMap == null || rootId == null || orgTreeMap.size() == 0 || root == null) {
            return null;
        }
        buildTreeNode(orgTreeMap, rootId, root);
        return root;
    }

    public static void buildTreeNode(Map<String, List<Map<String, String>>> orgTreeMap, String rootId,
        TreeNode treeNode) {
        // Depth first: each child is built, attached and filled with its own children before the
        // next sibling, and siblings are sorted only after all of them are added.
        List<Map<String, String>> childList = orgTreeMap.get(rootId);
        HashMap<String, String> dataMap = (HashMap) treeNode.getData();
        if (childList != null && childList.size() != 0) { // 存在子节点递归
            treeNode.getLongNumber();
            Integer.parseInt(dataMap.get("level"));
            String parentName = dataMap.get("fullname");
            for (Map<String, String> org : childList) {
                TreeNode childrenTree = new TreeNode();
                String orgid = org.get("id");
                // A row with id 0 or a blank name is left out together with all its descendants,
                // since recursion only continues from nodes that were added.
                if (Long.valueOf(0).equals(Long.valueOf(orgid)) || StringUtils.isEmpty(org.get("name"))) {
                    continue;
                }
                childrenTree.setParentid(org.get("parentid"));
                childrenTree.setId(orgid);
                childrenTree.setText(org.get("name"));
                childrenTree.setIsOpened(false);
                childrenTree.setLongNumber(org.get("longnumber"));
                HashMap<String, String> childDataMap = new HashMap(3);
                childDataMap.put("isleaf", "0");
                // Level is the number of "!"-separated segments in the long number, so
                // "01!0102!010203" gives 3, independent of recursion depth. fullname chains names
                // with "_", so root "Group" and child "East" give "Group_East".
                childDataMap.put("level", String.valueOf(childrenTree.getLongNumber().split("!").length));
                childDataMap.put("fullname", parentName + "_" + org.get("name"));
                childrenTree.setData(childDataMap);
                treeNode.addChild(childrenTree);
                buildTreeNode(orgTreeMap, orgid, childrenTree);
            }
            sortTreeNode(treeNode.getChildren());
        } else {
            // Only a node with no child list, or an empty one, is marked leaf. A node whose
            // children were all skipped keeps isleaf "0".
            dataMap.put("isleaf", "1"); // 不存在子节点则直接返回
        }
    }

    /**
     * Orders nodes by their level text, then by long number, both compared as strings. A null or
     * empty list is left as it is.
     */
    public static void sortTreeNode(List<TreeNode> nodes) {
        if (nodes != null && !nodes.isEmpty()) {
            nodes.sort(new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode o1, TreeNode o2) {
                    int levelCompareResult = ((String)((Map) o1.getData()).get("level"))
                        .compareTo((String)((Map) o2.getData()).get("level"));
                    if (levelCompareResult != 0) {
                        return levelCompareResult;
                    }
                    return o1.getLongNumber().compareTo(o2.getLongNumber());
                }
            });
        }
    }

    /**
     * 获取node
     * 
     * @param nodeId：节点id
     * @param unitTreeNode：待查询tree
     */
    public static TreeNode getTreeNodeById(String nodeId, TreeNode unitTreeNode) {
        // Finds the node's depth below this tree starting from 0, then fetches the node at that
        // depth.
        int j = unitTreeNode.getNodeLevel(nodeId, 0);
        return unitTreeNode.getTreeNode(nodeId, j);
    }

    /**
     * Wraps plain id/text maps as leaf nodes under the given parent without querying. Each node's
     * long number is the parent's plus "!" and its id, its level is the parent's plus one, and its
     * fullname joins the parent's text, not the parent's fullname, with "_". The nodes are
     * returned but not attached to the parent, and an entry whose id equals the parent's is
     * skipped.
     */
    public static List<TreeNode> buildTreeNodeByList(TreeNode parentTreeNode, List<Map<String, Object>> leftNodes) {
        List<TreeNode> treeNodes = new ArrayList(leftNodes.size());
        HashMap<String, String> parentData = (HashMap) parentTreeNode.getData();
        for (Map<String, Object> treeNode : leftNodes) {
            if (parentTreeNode.getId().equals(treeNode.get("id"))) { // 跳过父节点自身
                continue;
            }
            TreeNode childrenTree = new TreeNode();
            childrenTree.setParentid(parentTreeNode.getId());
            childrenTree.setId((String)treeNode.get("id"));
            childrenTree.setText((String)treeNode.get("text"));
            childrenTree.setIsOpened(false);
            childrenTree.setLongNumber(parentTreeNode.getLongNumber() + "!" + treeNode.get("id"));
            HashMap<String, String> childDataMap = new HashMap(3);
            childDataMap.put("isleaf", "1");
            int level = Integer.parseInt(parentData.get("level")) + 1;
            childDataMap.put("level", String.valueOf(level));
            childDataMap.put("fullname", parentTreeNode.getText() + "_" + treeNode.get("text"));
            childrenTree.setData(childDataMap);
            treeNodes.add(childrenTree);
        }
        return treeNodes;
    }

    /**
     * 获取默认组织视图下所有末级组织
     */
    public static DynamicObjectCollection getDefaultViewSchemaOrgs() {
        // Returns the leaf orgs of the default view. When there is no default view, the id falls
        // back to 0L and the query filters on view 0.
        Long schemaInfoId = getDefaultViewSchemaInfoId();
        QFilter qf = new QFilter("isleaf", "=", "1");
        QFilter qf2 = new QFilter("view", "=", schemaInfoId);
        DynamicObjectCollection coll =
            QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] {qf2, qf});
        return coll;
    }

    /**
     * 获取默认组织视图infoId
     */
    public static Long getDefaultViewSchemaInfoId() {
        // Takes the lowest id among views matching the default filter, or 0L when none match.
        DynamicObjectCollection coll = QueryServiceHelper.query("bos_org_viewschema", "id",
            getDefaultViewSchemaQFilter(), "id");
        return coll == null || coll.isEmpty() ? 0L : ((DynamicObject)coll.get(0)).getLong("id");
    }

    /**
     * 默认视图过滤条件
     */
    public static QFilter[] getDefaultViewSchemaQFilter() {
        // Both conditions apply together: isdefault = 1 and treetype = 10.
        QFilter f = new QFilter("isdefault", "=", "1");
        QFilter qf = new QFilter("treetype", "=", "10");
        return new QFilter[] {f, qf};
    }

    public static Optional<String> getNonlegalOrgName(final Long orgViewSchemaId, Set<Long> orgIdSet) {
        // An empty id set raises Guava's IllegalStateException. Otherwise returns the comma-joined
        // names of the given orgs that are in the view and have org pattern type "3", or an empty
        // Optional when none match.
        Preconditions.checkState(!CollectionUtils.isEmpty(orgIdSet), "orgIds cannot be empty");

        QFilter orgViewIdFilter = new QFilter("view", "=", orgViewSchemaId);
        QFilter patterntypeFilter = new QFilter("org.orgpattern.patterntype", "=", "3");

        List<String> orgNameList = new ArrayList<>(8);
        // 组织数量支持
        DataSet dataSet =
            BatchProcessUtil.batchQueryDataSet(10000, orgIdSet, batchOrgs -> QueryServiceHelper.queryDataSet(
                AccountingSysUtil.class.getName() + "#getNonlegalOrgName", "bos_org_structure", "org.name",
                new QFilter[] {new QFilter("org", "in", batchOrgs), orgViewIdFilter, patterntypeFilter}, null));
        // The id set reaches the query lambda in batches, with 10000 given as the batch size. The
        // combined DataSet is read once and closed here, and names keep row order without removing
        // duplicates.
        try (DataSet closing = dataSet) {
            dataSet.forEachRemaining(x -> {
                orgNameList.add(x.getString("org.name"));
            });
        }
        return CollectionUtils.isEmpty(orgNameList) ? Optional.empty()
            : Optional.of(orgNameList.stream().collect(Collectors.joining(",")));
    }

    /**
     * 获取账簿主表中所有应用账簿类型ID
     * 
     * @param accTableId 科目表ID
     */
    public static Set<Long> getEffectiveBookTypeIds(final long accTableId) {
        // Results are cached per account table under a key built from its id, so gl_accountbook is
        // queried only on a cache miss. The set holds the distinct book type ids of every account
        // book using that table.
        EntityLocalCacheService<Set<Long>> cacheService = new EntityLocalCacheService<>("gl_accountbook");
        return cacheService.getOrLoadSync("booktype_ids_acctable_" + accTableId, () -> {
            QFilter tableFilter = new QFilter("accounttable", "=", accTableId);
            DynamicObjectCollection cols =
                QueryServiceHelper.query("gl_accountbook", "bookstype", new QFilter[] {tableFilter}, null);
            Set<Long> booksTypeIds = cols.stream().map(x -> x.getLong("bookstype")).collect(Collectors.toSet());
            return booksTypeIds;
        }, -1);
    }
    
    /**
     * 判断该账簿方案在应用账簿中是否是业务数据
     * @param accountingSysId 账簿方案
     * @return 是否在应用账簿中是业务数据 true：存在
     */
    public static boolean isHaveBizByAccountBook(long accountingSysId) {

        // Collects the primary keys of every account book on this accounting system, casts each to
        // Long, and lets AccountBookUtil.isHaveBiz judge the whole set.
        List<Object> accountBookIdList = QueryServiceHelper.queryPrimaryKeys("gl_accountbook", new QFilter[] {
                new QFilter("accountingsys", "=", accountingSysId)}, null, -1);
            return AccountBookUtil
                .isHaveBiz(accountBookIdList.stream().map(value -> (Long)value).collect(Collectors.toSet()));
        
    }

    /**
     * 判断一个账簿方案中是否包含当前组织
     *
     * @param accountingSysId 账簿方案ID
     * @param orgId 组织ID
     * @return boolean
     */
    public static boolean checkOrgInAccountingSys(long accountingSysId, long orgId) {
        // Finds the accounting system's main view record, whose id then serves as the view id in
        // bos_org_structure. Returns false when there is no main view or the org has no row in
        // that view.
        DynamicObject mainSys =
            QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id", new QFilter[] {new QFilter("accountingsys", "=", accountingSysId), new QFilter("ismainview", "=", "1")});

        return (Objects.nonNull(mainSys) && QueryServiceHelper.exists("bos_org_structure",
            new QFilter[] {new QFilter("view", "=", mainSys.getLong("id")), new QFilter("org", "=", orgId)}));
    }

    public static void delAccountingsysViewsch(Long accountingsysId) {
        // The linked view ids are gathered before anything is deleted, because the last delete
        // removes the rows they are read from. The same ids are used as org view ids and as the
        // view of structure rows, and only then are the link rows deleted.
        Set<Long> ids = new HashSet<>();
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountingsysviewsch", "id",
                new QFilter("accountingsys", "=", accountingsysId).toArray());
        coll.forEach(v -> {
            ids.add(v.getLong("id"));
        });
        DeleteServiceHelper.delete("bos_org_viewschema", new QFilter("id", "in", ids).toArray());
        DeleteServiceHelper.delete("bos_org_structure", new QFilter("view", "in", ids).toArray());
        DeleteServiceHelper.delete("bd_accountingsysviewsch", new QFilter("accountingsys", "=", accountingsysId).toArray());
    }
}
