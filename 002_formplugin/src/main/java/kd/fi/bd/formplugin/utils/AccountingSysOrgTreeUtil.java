/*
 * Helpers for an organization tree whose root node is stored as JSON in the page cache. preTravel
 * drives every walk: tagNodeWithLevel uses it to group nodes by depth, and the search uses it to
 * index nodes and collect matches in display order. A search keeps three page cache entries per
 * tree (text, matched ids, current position), so searching the same text again steps to the next
 * match. Each such key is recorded in a comma list, so removeAllSearchTreeNodeCache can drop every
 * search state after the tree is rebuilt.
 */
package kd.fi.bd.formplugin.utils;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.formplugin.model.OrgTreeSearchParam;

/**
 * 核算体系组织树工具：树遍历、层级标记，以及按搜索文本逐个定位组织节点
 */
public class AccountingSysOrgTreeUtil {

    /**
     * 记录已写入的搜索缓存key，用于一次清除全部搜索缓存
     */
    private static final String SEARCH_CACHE_KEYS = "orgtreesearch_keys";

    /**
     * Search state keys are this prefix plus the tree's root cache key, followed by one of the
     * three suffixes below.
     */
    private static final String SEARCH_CACHE_PREFIX = "orgtreesearch_";

    private static final String SUFFIX_TEXT = "_text";

    private static final String SUFFIX_IDS = "_ids";

    private static final String SUFFIX_INDEX = "_index";

    private AccountingSysOrgTreeUtil() {
    }

    /**
     * 先序遍历：先处理节点，再依次处理其下级节点
     */
    public static void preTravel(TreeNode node, Consumer<TreeNode> consumer) {
        if (Objects.isNull(node)) {
            return;
        }
        // The node is handled before its children, and a null children list is treated as a leaf.
        consumer.accept(node);
        List<TreeNode> children = node.getChildren();
        if (Objects.nonNull(children)) {
            for (TreeNode child : children) {
                preTravel(child, consumer);
            }
        }
    }

    /**
     * 标记层级：根节点为1，其余节点为上级节点层级加1，上级节点从 orgIdNodeMap 中按上级id查找
     *
     * @param root          树根节点
     * @param orgIdNodeMap  组织id -> 节点
     * @return 层级 -> 该层级的节点
     */
    public static ListMultimap<Integer, TreeNode> tagNodeWithLevel(TreeNode root, Map<String, TreeNode> orgIdNodeMap) {
        ListMultimap<Integer, TreeNode> levelNodeMap = LinkedListMultimap.create();
        // Preorder visits a tree parent before its children, so the parent's level is already
        // stored here when a child looks it up by id.
        Map<String, Integer> levels = new HashMap<>(orgIdNodeMap.size());
        preTravel(root, x -> {
            int level = 1;
            if (x != root) {
                TreeNode parent = orgIdNodeMap.get(x.getParentid());
                Integer parentLevel = Objects.isNull(parent) ? null : levels.get(parent.getId());
                // A node whose parent is absent from orgIdNodeMap, or not yet levelled, gets 2 as
                // if it sat directly under the root. For example: root 1, child 2, grandchild 3.
                level = Objects.isNull(parentLevel) ? 2 : parentLevel + 1;
            }
            levels.put(x.getId(), level);
            levelNodeMap.put(level, x);
        });
        return levelNodeMap;
    }

    /**
     * 清除全部搜索缓存，树重建后调用
     */
    public static void removeAllSearchTreeNodeCache(IPageCache pageCache) {
        String keys = pageCache.get(SEARCH_CACHE_KEYS);
        if (StringUtils.isBlank(keys)) {
            return;
        }
        // Each recorded key loses its text, ids and index entries; the registry entry itself is
        // removed only after the loop.
        for (String key : keys.split(",")) {
            removeSearchTreeNodeCache(pageCache, key);
        }
        pageCache.remove(SEARCH_CACHE_KEYS);
    }

    /**
     * 在页面缓存的组织树中搜索名称或编码包含搜索文本的组织。同一文本再次搜索时定位到下一个匹配节点，
     * 到最后一个后从头开始；定位时逐级展开其上级节点。
     */
    public static void searchFromLazyOrgTree(OrgTreeSearchParam param) {
        String searchText = param.getSearchText();
        IFormView view = param.getView();
        IPageCache pageCache = view.getPageCache();
        String rootJson = pageCache.get(param.getRootNodeCacheKey());
        // A blank search or an uncached tree does nothing, not even a tip.
        if (StringUtils.isBlank(searchText) || StringUtils.isBlank(rootJson)) {
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(rootJson, TreeNode.class);
        String cacheKey = SEARCH_CACHE_PREFIX + param.getRootNodeCacheKey();
        List<String> matchedIds;
        int index;
        // When the text equals this tree's last search, the cached ids are reused and the position
        // advances by one. Any other text clears the old state, queries again and starts at 0.
        if (searchText.equals(pageCache.get(cacheKey + SUFFIX_TEXT))) {
            matchedIds = Arrays.asList(pageCache.get(cacheKey + SUFFIX_IDS).split(","));
            index = Integer.parseInt(pageCache.get(cacheKey + SUFFIX_INDEX)) + 1;
        } else {
            removeSearchTreeNodeCache(pageCache, cacheKey);
            matchedIds = searchNodeIds(root, param);
            index = 0;
        }
        if (matchedIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未找到匹配的组织。", "AccountingSysOrgTreeUtil_0",
                    "fi-bd-formplugin"));
            return;
        }
        // Wraps around: with 3 matches and a cached index of 2, the next search gives 3 % 3 = 0,
        // back to the first match.
        index = index % matchedIds.size();
        // State is written only after at least one match is found, so an empty result leaves this
        // tree with no search state.
        pageCache.put(cacheKey + SUFFIX_TEXT, searchText);
        pageCache.put(cacheKey + SUFFIX_IDS, String.join(",", matchedIds));
        pageCache.put(cacheKey + SUFFIX_INDEX, String.valueOf(index));
        registerSearchCacheKey(pageCache, cacheKey);

        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        preTravel(root, x -> nodeMap.put(x.getId(), x));
        TreeNode node = nodeMap.get(matchedIds.get(index));
        // 自根向下展开上级节点
        LinkedList<String> parentIds = new LinkedList<>();
        TreeNode parent = nodeMap.get(node.getParentid());
        // Walks up through the parent ids and puts each ancestor at the front, so the list runs
        // root-first. The contains check stops the loop if an id repeats.
        while (Objects.nonNull(parent) && !parentIds.contains(parent.getId())) {
            parentIds.addFirst(parent.getId());
            parent = nodeMap.get(parent.getParentid());
        }
        TreeView treeView = param.getTreeView();
        // Ancestors are expanded from the root down, then the matched node is shown and focused.
        for (String parentId : parentIds) {
            treeView.expand(parentId);
        }
        treeView.showNode(node.getId());
        treeView.focusNode(node);
    }

    /**
     * 按树的先序取匹配节点：组织视图中名称或编码包含搜索文本（并满足组织过滤条件）的组织，或节点文本包含搜索文本
     */
    private static List<String> searchNodeIds(TreeNode root, OrgTreeSearchParam param) {
        String searchText = param.getSearchText();
        // SQL like substring pattern; for example, the text 10 becomes %10%.
        String pattern = "%" + searchText + "%";
        QFilter filter = new QFilter("view", "=", param.getViewId());
        // Resulting condition: view = viewId AND (name like pattern OR number like pattern), then
        // AND the optional extra filter.
        filter.and(new QFilter("org.name", "like", pattern).or(new QFilter("org.number", "like", pattern)));
        if (Objects.nonNull(param.getOrgFilter())) {
            filter.and(param.getOrgFilter());
        }
        Set<String> orgIds = new HashSet<>(16);
        // try-with-resources closes the DataSet even if reading fails. Ids are converted to
        // strings so they compare equal to TreeNode ids.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AccountingSysOrgTreeUtil.class.getName(),
                "bos_org_structure", "org.id", filter.toArray(), null)) {
            for (Row row : dataSet) {
                orgIds.add(String.valueOf(row.getLong("org.id")));
            }
        }
        List<String> matchedIds = new ArrayList<>(orgIds.size());
        // Walking the tree, rather than the query result, keeps matches in display order and drops
        // query hits that are not in this tree. A node also matches when its own text contains the
        // search text.
        preTravel(root, x -> {
            if (orgIds.contains(x.getId()) || (Objects.nonNull(x.getText()) && x.getText().contains(searchText))) {
                matchedIds.add(x.getId());
            }
        });
        return matchedIds;
    }

    /**
     * Appends cacheKey to the comma list only if it is absent, so a tree searched many times is
     * listed once.
     */
    private static void registerSearchCacheKey(IPageCache pageCache, String cacheKey) {
        String keys = pageCache.get(SEARCH_CACHE_KEYS);
        if (StringUtils.isBlank(keys)) {
            pageCache.put(SEARCH_CACHE_KEYS, cacheKey);
        } else if (!Arrays.asList(keys.split(",")).contains(cacheKey)) {
            pageCache.put(SEARCH_CACHE_KEYS, keys + "," + cacheKey);
        }
    }

    /**
     * Leaves the registry list unchanged; callers decide whether the key stays registered.
     */
    private static void removeSearchTreeNodeCache(IPageCache pageCache, String cacheKey) {
        pageCache.remove(cacheKey + SUFFIX_TEXT);
        pageCache.remove(cacheKey + SUFFIX_IDS);
        pageCache.remove(cacheKey + SUFFIX_INDEX);
    }
}
