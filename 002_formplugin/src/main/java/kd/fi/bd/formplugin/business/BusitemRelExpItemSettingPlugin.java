/*
 * Lets a user link a set of business items to the expense items available in one organisation.
 * When the form is created, it reads the business item ids and the organisation from the show
 * parameters, builds an in-memory tree of that organisation's enabled expense items under a hidden
 * root, ticks the items already linked and lists them in the entry grid. The add button copies
 * ticked tree nodes into the grid. Save expands the business items to all their descendants,
 * deletes their existing links to the organisation's expense items, then inserts one link per
 * business item and grid row. The page cache keys written when the form is created ("busItems",
 * "expItems", "expItemTreeNodeList") are read back by save and search on later requests.
 */
package kd.fi.bd.formplugin.business;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BusinessItemUtils;

/**
 * 项目与费用项目的关系插件
 */
public class BusitemRelExpItemSettingPlugin extends AbstractFormPlugin implements SearchEnterListener {

    /**
     * Key of the expense item tree; addRelExpenseItem reads the ticked nodes from this control's
     * tree state.
     */
    private static final String EXPTREE = "expenseitem_tree";

    /**
     * Key of the entry grid whose rows, identified by expenseitemid, become the expense side of
     * every saved link.
     */
    private static final String EXPREL = "expenseitem_rel";
    private static final int BATCH_INSERT_COUNT = 1000;

    /**
     * Used as the algorithm key for the DataSet queries in saveBusItemRelExpItem.
     */
    private static final String ALGO = BusitemRelExpItemSettingPlugin.class.getName();

    private final static Log log = LogFactory.getLog(BusitemRelExpItemSettingPlugin.class);

    /**
     * Resolved once in initialize so that afterCreateNewData and search can rebuild the same
     * control.
     */
    private TreeView expItemTree;

    @Override
    public void initialize() {
        super.initialize();
        this.expItemTree = this.getView().getControl(EXPTREE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册事件
        this.addItemClickListeners("toolbar");
        this.addClickListeners("btn_add", "btn_del");
        // Pressing enter in the search box calls search(SearchEnterEvent) on this plugin.
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "busitems" parameter must be a list of numeric strings; a value that is not numeric
        // makes Long.parseLong throw, and the form stops loading.
        List<String> busItems = (List<String>) this.getView().getFormShowParameter().getCustomParam("busitems");
        List<Long> busItemPks = busItems.stream().map(s -> Long.parseLong(s)).collect(Collectors.toList());
        // Stored in the page cache because plugin fields are not kept between requests, and save
        // and search need these ids later.
        this.getPageCache().put("busItems", SerializationUtils.serializeToBase64(busItemPks));
        String busitemLabel = BusinessItemUtils.fillBusItemLabel(busItemPks);
        Label busItemControl = this.getControl("busitemslabel");
        busItemControl.setText(busitemLabel);
        String useOrg = (String) this.getView().getFormShowParameter().getCustomParam("useorg");
        // With no organisation the tree, the "expItems" cache entry and the grid all stay empty.
        if (StringUtils.isNotBlank(useOrg)) {
            List<TreeNode> treeNodes = new ArrayList<>(20);
            List<Long> expItemList = constructTree(useOrg, treeNodes);
            // The virtual root with id -1 is hidden, so the real top-level items look like roots;
            // it is expanded so that they show.
            TreeNode root = buildTreeRootNode();
            root.setChildren(treeNodes);
            expItemTree.setRootVisible(false);
            expItemTree.addNode(root);
            expItemTree.expand(root.getId());

            this.getPageCache().put("expItems", SerializationUtils.serializeToBase64(expItemList));
            // Caches the top-level nodes together with their nested children, so search can
            // rebuild the tree without querying again.
            this.getPageCache().put("expItemTreeNodeList", SerializationUtils.serializeToBase64(treeNodes));
            // Ticks the already linked items in the tree and returns them, so the grid starts with
            // the current links.
            DynamicObject[] relExpenseItems = checkRelExpenseItems(expItemList, expItemTree, busItemPks);

            fillTable(relExpenseItems);
        }

    }

    private TreeNode buildTreeRootNode() {
        TreeNode root = new TreeNode();
        // Id -1 cannot clash with a real expense item id; addRelExpenseItem removes -1 from the
        // ticked ids for this reason.
        root.setId(String.valueOf(-1));
        root.setText(ResManager.loadKDString("查询结果", "BusitemRelExpItemSettingPlugin_0", "fi-bd-formplugin"));
        root.setCheckable(false);
        return root;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btn_add":
                addRelExpenseItem();
                break;
            case "btn_del":
                break;
            default:
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                saveBusItemRelExpItem();
                break;
            case "bar_cancel":
                this.getView().close();
            default:
                break;
        }
    }

    private void fillTable(DynamicObject[] expenseItems) {
        // Creates rows between beginInit and endInit so the values load as initial data;
        // updateView then sends the refreshed grid to the client.
        this.getModel().beginInit();
        // Appends rows and never clears them, so callers must leave out ids that are already in
        // the grid.
        for (DynamicObject item : expenseItems) {
            int rowIndex = this.getModel().createNewEntryRow(EXPREL);
            this.getModel().setValue("expenseitemid", item.getLong("id"), rowIndex);
            this.getModel().setValue("expenseitemnumber", item.getString("number"), rowIndex);
            this.getModel().setValue("expenseitemname", item.getString("name"), rowIndex);
            this.getModel().setValue("isleaf", item.get("isleaf"), rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView(EXPREL);
    }

    /**
     * 获取使用组织下可用的费用项目，构建简单的树形结构（非懒加载）
     */
    private List<Long> constructTree(String useOrg, List<TreeNode> treeNodes) {
        // Uses the base-data visibility filter of the organisation, narrowed to enabled items, and
        // loads all of them in one query.
        QFilter qFilters = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", Long.parseLong(useOrg));
        qFilters.and(new QFilter("enable", "=", "1"));
        String selectFields = "id,number,name,isleaf,parent,longnumber";
        StringBuilder stringBuilder = new StringBuilder();
        List<Long> expItemIds = new ArrayList<>(10);
        List<TreeNode> nodes = new ArrayList<>(16);
        DynamicObject[] expItems = BusinessDataServiceHelper.load("er_expenseitemedit", selectFields, new QFilter[]{qFilters});
        for (DynamicObject expItem : expItems) {
            TreeNode node = new TreeNode();
            Long id = expItem.getLong("id");
            node.setId(id + "");
            // Node text is number, a space and the localized name, so number "01" with name
            // "Travel" gives "01 Travel"; the builder is cleared after each item.
            stringBuilder.append(expItem.get("number")).append(' ').append(expItem.getLocaleString("name").getLocaleValue());
            node.setText(stringBuilder.toString());
            DynamicObject parent = expItem.getDynamicObject("parent");
            // Items without a parent get parent id "0", which never matches a loaded id, so they
            // end up at the top level.
            String parentId = (parent != null ? parent.getPkValue() : 0) + "";
            node.setLongNumber(expItem.get("longnumber") + "");
            node.setParentid(parentId);
            nodes.add(node);
            expItemIds.add(id);
            stringBuilder.setLength(0);
        }

        // The second pass links nodes by id. For A (no parent) and B (parent A), B goes under A
        // and only A goes into treeNodes. An item whose parent was filtered out, for example
        // because it is disabled, is raised to the top level.
        Map<String, TreeNode> dctItems = new HashMap<>(16);
        for (TreeNode node : nodes) {
            dctItems.put(node.getId(), node);
        }

        for (TreeNode node : nodes) {
            TreeNode parentNode = dctItems.get(node.getParentid());
            if (parentNode != null) {
                // The child list is created on the first child, so getChildren().add has a list to
                // add to.
                if (parentNode.getChildren() == null) {
                    parentNode.addChildren(new ArrayList<>());
                }
                parentNode.getChildren().add(node);
            } else {
                treeNodes.add(node);
            }
        }

        return expItemIds;
    }

    /**
     * 获取费用项目树形结构的root节点
     */
    private List<Long> constructTreeRoot(TreeView expItemTree, QFilter filter, List<TreeNode> treeNodes) {
        // Parent 0 selects the top-level items; the caller's filter is added to it.
        QFilter filters = new QFilter("parent", "=", 0L);
        filters.and(new QFilter("enable", "=", '1'));
        filters.and(filter);
        DynamicObject[] expItemTreeRoot = BusinessDataServiceHelper.load("er_expenseitemedit", "id,number,name,isleaf", new QFilter[]{filters});
        List<Long> expItemIds = new ArrayList<>(10);
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject expItem : expItemTreeRoot) {
            TreeNode node = new TreeNode();
            Long id = expItem.getLong("id");
            expItemIds.add(id);
            node.setId(id + "");
            stringBuilder.append(expItem.getString("number")).append(' ').append(expItem.getLocaleString("name").getLocaleValue());
            node.setText(stringBuilder.toString());
            if (!expItem.getBoolean("isleaf")) {
                // Recursion adds every descendant id to the same expItemIds list, so the returned
                // list covers the whole subtree and not only the roots.
                node.addChildren(constructTreeChild(id, expItemIds, filter));
            }
            expItemTree.addNode(node);
            treeNodes.add(node);
            stringBuilder.setLength(0);
        }
        return expItemIds;
    }

    /**
     * 递归获取费用项目树形结构的子节点
     */
    private List<TreeNode> constructTreeChild(Long nodeId, List<Long> expItemIds, QFilter filter) {
        // One load is run for each non-leaf node, so the number of queries grows with the number
        // of branch items.
        QFilter filters = new QFilter("parent", "=", nodeId);
        filters.and(new QFilter("enable", "=", '1'));
        filters.and(filter);
        DynamicObject[] expenseItems = BusinessDataServiceHelper.load("er_expenseitemedit", "id,name,number,parent,isleaf", new QFilter[]{filters});
        List<TreeNode> nodes = new ArrayList<>(10);
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject expItem : expenseItems) {
            DynamicObject parent = expItem.getDynamicObject("parent");
            String parentId = (parent != null ? parent.getPkValue() : 0) + "";
            Long id = expItem.getLong("id");
            expItemIds.add(id);
            stringBuilder.append(expItem.getString("number")).append(' ').append(expItem.getLocaleString("name").getLocaleValue());
            TreeNode node = new TreeNode(parentId, id + "", stringBuilder.toString());
            stringBuilder.setLength(0);
            if (!expItem.getBoolean("isleaf")) {
                node.addChildren(constructTreeChild(id, expItemIds, filter));
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * 获取已经关联的费用项目，并在树上勾选
     */
    private DynamicObject[] checkRelExpenseItems(List<Long> expItemList, TreeView expTree, List<Long> busItems) {
        // Only links between the given business items and the expense items in this tree are read.
        QFilter filter = new QFilter("businessitem.id", "in", busItems);
        filter.and(new QFilter("expenseitem.id", "in", expItemList));
        List<TreeNode> checkNodes = new ArrayList<>(10);
        List<DynamicObject> expenseItems = new ArrayList<>(10);

        List<Long> expenseItemIds = new ArrayList<>(16);

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_busitemrelexpitem_", "expenseitem", new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                // An expense item linked to several of the business items appears once for each
                // link here, but the id-in query below returns it only once, so the grid gets a
                // single row.
                Long expenseItemId = row.getLong("expenseitem");
                expenseItemIds.add(expenseItemId);
            }

            log.info("expenseItemIds size:" + expenseItemIds.size());

            if (CollectionUtils.isNotEmpty(expenseItemIds)) {
                QFilter itemFilter = new QFilter("id", "in", expenseItemIds);
                DynamicObjectCollection relExpenseItems = QueryServiceHelper.query("er_expenseitemedit", "id,number,name,level,isleaf", new QFilter[]{itemFilter});

                for (DynamicObject relExpenseItem : relExpenseItems) {
                    expenseItems.add(relExpenseItem);
                    // A node that carries only its id is enough for checkNodesWithoutChild to tick
                    // the matching tree node without ticking that node's children.
                    TreeNode treeNode = new TreeNode();
                    treeNode.setId(relExpenseItem.getLong("id") + "");
                    checkNodes.add(treeNode);
                }
            }
        }


        if (checkNodes.size() > 0) {
            expTree.checkNodesWithoutChild(checkNodes);
        }
        return expenseItems.toArray(new DynamicObject[0]);
    }

    /**
     * 增行
     */
    private void addRelExpenseItem() {
        // Each selected node is a map whose "id" entry holds the node id as text.
        List<Map<String, Object>> selectedItems = this.<TreeView>getControl(EXPTREE).getTreeState().getSelectedNodes();
        Set<Long> selectedItemIds = new HashSet<>();
        selectedItems.forEach(item -> {
            selectedItemIds.add(Long.parseLong(item.get("id").toString()));
        });
        // 排出虚根
        selectedItemIds.remove(-1L);
        // Ids already in the grid are removed so that pressing add again does not create duplicate
        // rows.
        DynamicObjectCollection relatedItems = this.getModel().getEntryEntity(EXPREL);
        for (DynamicObject relatedItem : relatedItems) {
            Long id = relatedItem.getLong("expenseitemid");
            selectedItemIds.remove(id);
        }
        QFilter[] filter = {new QFilter("id", "in", selectedItemIds)};
        // Loads number, name and isleaf, which fillTable needs for the new rows.
        DynamicObject[] expenseItems = BusinessDataServiceHelper.load("er_expenseitemedit", "id,name,number,isleaf", filter);
        fillTable(expenseItems);
    }

    private void saveBusItemRelExpItem() {
        DynamicObjectCollection relatedExpItems = this.getModel().getEntryEntity(EXPREL);

        // Business item ids cached in afterCreateNewData.
        List<Long> busItems = (List<Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("busItems"));
        Set<Long> allBusItems = new HashSet<>();
        busItems.forEach(item -> allBusItems.add(item));

        Set<Long> levelExpItems = new HashSet<>(allBusItems);//上一层级需要操作项目ID
        //展开子节点
        while (!levelExpItems.isEmpty()) {
            // Breadth-first expansion with one query per level: for A→B→C, round one finds {B},
            // round two finds {C}, round three finds nothing and ends the loop with {A,B,C}.
            QFilter[] filters = new QFilter("parent", "in", levelExpItems).toArray();
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "bd_businessitem", "id", filters, null)) {
                levelExpItems.clear();
                for (Row row : ds) {
                    levelExpItems.add(row.getLong("id"));
                }
                allBusItems.addAll(levelExpItems);
            }
        }

        // The cast to long keeps the product from overflowing int. For example, 2000 business
        // items × 600 rows = 1,200,000, which exceeds the limit, so nothing is deleted or saved.
        long willInsertCount = (long) allBusItems.size() * relatedExpItems.size();
        if (willInsertCount > 1000 * 1000L) {
            this.getView().showTipNotification(ResManager.loadKDString("当前“保存”操作会生成超过100万条“关联费用项目”数据，请减少“费用项目”数量再试。", "BusitemRelExpItemSettingPlugin_2", "fi-bd-formplugin"));
            return;
        }

        // The delete covers every enabled expense item of the organisation, so links for rows the
        // user removed from the grid are cleared too, while links to items outside this list are
        // kept.
        List<Long> expItems = (List<Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("expItems"));
        //这里直接将项目和费用项目的所有组合都先删除
        QFilter filter = new QFilter("businessitem.id", "in", allBusItems);
        filter.and(new QFilter("expenseitem.id", "in", expItems));
        DeleteServiceHelper.delete("bd_busitemrelexpitem_", new QFilter[]{filter});
        //插入业务表
        List<DynamicObject> relItems = new ArrayList<>(10);
        // Builds the full cross product, so 3 business items × 2 grid rows gives 6 link records.
        allBusItems.forEach(busItem -> {
            relatedExpItems.forEach(item -> {
                DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("bd_busitemrelexpitem_");
                rel.set("businessitem", busItem);
                rel.set("expenseitem", item.getString("expenseitemid"));
                relItems.add(rel);
            });
        });

        // When the grid is empty, only the delete above takes effect, and the business items end
        // up with no links in this organisation.
        if (relItems.size() > 0) {
            SaveServiceHelper.save(relItems.toArray(new DynamicObject[0]));
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BusitemRelExpItemSettingPlugin_1", "fi-bd-formplugin"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        // Each search reads a fresh copy from the cache, so the pruning done by setChildren below
        // never changes the cached full tree.
        List<TreeNode> treeNodes = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("expItemTreeNodeList"));
        List<Long> expItemList = (List<Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("expItems"));
        List<Long> busItemPks = (List<Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("busItems"));
        expItemTree.deleteAllNodes();
        TreeNode root = buildTreeRootNode();

        if (StringUtils.isNotBlank(text)) {
            List<TreeNode> resultNodes = new ArrayList<>(10);
            for (TreeNode treeNode : treeNodes) {
                // A matching node keeps its whole subtree; a node that does not match is kept only
                // when a descendant matches, with its children cut down to the matching branches.
                // Searching "Travel" keeps "01 Expenses" with only its child "0101 Travel".
                if (patten(treeNode.getText(), text)) {
                    resultNodes.add(treeNode);
                } else if (!Objects.isNull(treeNode.getChildren()) && !treeNode.getChildren().isEmpty()) {
                    List<TreeNode> filterNodes = filterNode(treeNode, text);
                    if (!filterNodes.isEmpty()) {
                        treeNode.setChildren(filterNodes);
                        resultNodes.add(treeNode);
                    }
                }
            }

            root.setChildren(resultNodes);
            expItemTree.addNode(root);
            // Only a filtered result is fully expanded, so every match is visible; a blank search
            // shows the tree with only the root expanded.
            expandAll(expItemTree, resultNodes);
        } else {
            root.setChildren(treeNodes);
            expItemTree.addNode(root);
        }
        expItemTree.expand(root.getId());
        // Newly added nodes lose their ticks, so linked items are ticked again; the returned array
        // is ignored and the grid is left unchanged.
        checkRelExpenseItems(expItemList, expItemTree, busItemPks);
    }

    private void expandAll(TreeView expItemTree, List<TreeNode> treeNodeList) {
        // Expands each non-leaf node and recurses into its children, so the expansion reaches
        // every depth.
        treeNodeList.stream().filter(x -> !x.isLeaf()).forEach(x -> {
            expItemTree.expand(x.getId());
            if (!Objects.isNull(x.getChildren())) {
                expandAll(expItemTree, x.getChildren());
            }
        });
    }

    /**
     * Same keep rule as in search, applied one level further down; it returns an empty list when
     * no node in the subtree matches.
     */
    private List<TreeNode> filterNode(TreeNode treeNode, String searchText) {
        List<TreeNode> nodes = treeNode.getChildren();
        List<TreeNode> newNodes = new ArrayList<>(10);
        for (TreeNode node : nodes) {
            if (patten(node.getText(), searchText)) {
                newNodes.add(node);
            } else if (!Objects.isNull(node.getChildren()) && !node.getChildren().isEmpty()) {
                List<TreeNode> retNodes = filterNode(node, searchText);
                if (!retNodes.isEmpty()) {
                    node.setChildren(retNodes);
                    newNodes.add(node);
                }
            }
        }
        return newNodes;
    }

    /**
     * This is a case-sensitive substring test: "Trav" matches "01 Travel", but "trav" does not.
     */
    private boolean patten(String name, String search) {
        // 搜索文本按字面匹配
        return Pattern.matches(".*" + Pattern.quote(search) + ".*", name);
    }
}
