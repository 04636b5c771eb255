/*
 * Edits one organization view of an accounting system using two trees: the left tree lists
 * organizations from a source view, which is the system's main view or a default schema, and the
 * right tree holds the view being built. Each tree root is kept as JSON in the page cache. Every
 * edit (add, drag, delete, filter) reads a fresh copy from the cache, changes it, updates the tree
 * control and writes the root back. afterCreateNewData, or afterBindData in view status, must run
 * showTreeView before any handler, because the handlers read "mainViewId" and the cached roots
 * that it writes. On a Donothing operation the edited tree is checked against account-book
 * references and then passed to the server operation as option variables (savenode, deletenode,
 * rootnode, viewschemanumber).
 */
package kd.fi.bd.formplugin.accountingsys;

import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.bd.accsyscache.AccSysModelCacheService;
import kd.fi.bd.formplugin.model.OrgTreeSearchParam;
import kd.fi.bd.formplugin.utils.AccountingSysOrgTreeUtil;
import kd.fi.bd.util.AccountingSysUtil;
import kd.fi.bd.util.BatchProcessUtil;

/**
 * Registers itself as the listener for button clicks, tree check and drag events, and search
 * boxes, so each event arrives at one of the overridden handlers below.
 */
public class AccountingSysAddViewEdit extends AbstractFormPlugin implements ClickListener, TreeNodeCheckListener, TreeNodeDragListener, SearchEnterListener,
        TreeNodeClickListener {

    private static final Log logger = LogFactory.getLog(AccountingSysAddViewEdit.class);
    private static final String BIZUNITTREE = "bizunittree";//组织树
    private static final String BIZVIEWTREE = "bizviewtree";//组织架构树
    private static final String ISCHECKUNITCHILD = "ischeckunitchild";//是否勾选组织下级
    private static final String ISCHECKORGCHILD = "ischeckorgchild";//是否勾选组织下级
    private static final String BTN_UNCHECKUNIT = "btn_uncheckunit";//取消勾选按钮
    private static final String BTN_ADDNODE = "btn_addnode";//添加
    private static final String BTN_DELETENODE = "btn_deletenode";//删除
    /**
     * Page-cache key for the left root as currently shown, which may be filtered; filterProperty
     * overwrites it, while the BIZUNITTREE key keeps the unfiltered tree.
     */
    private static final String CACHEKEY_UNIT_ROOT = "unittreenode";//缓存key - 组织树
    /**
     * Page-cache key for the right root; it is the working copy read and written by add, drag and
     * delete, and it is what gets saved.
     */
    private static final String CACHEKEY_VIEW_ROOT = "viewtreenode";//缓存key - 组织架构树
    /**
     * Holds the last org-property or pattern-type filter value, so that search() can apply the
     * same filter to the left tree.
     */
    private static final String CACHEKEY_FILTER_VALUE = "filterValue";//缓存key
    private static final String BD_ACCOUNTINGSYSVIEWSCH = "bd_accountingsysviewsch";
    /**
     * Assigned in initialize; registerListener and every handler depend on initialize having run
     * first on this plugin instance.
     */
    private TreeView bizunittree, bizviewtree;

    @Override
    public void initialize() {
        super.initialize();
        bizunittree = this.getView().getControl(BIZUNITTREE);
        bizviewtree = this.getView().getControl(BIZVIEWTREE);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // ISCHECKORGCHILD is not registered here; its value is only read from the model when a
        // right-tree node is checked.
        this.addClickListeners(ISCHECKUNITCHILD, BTN_UNCHECKUNIT, BTN_ADDNODE, BTN_DELETENODE);
        bizunittree.addTreeNodeCheckListener(this);
        bizviewtree.addTreeNodeCheckListener(this);
        //添加树拖拽监听 Drag拖拽的源数据 Drop移动到的目标位置
        bizunittree.addTreeNodeDragListener(this);
        bizviewtree.addTreeNodeDragListener(this);
        //添加树单击监听
        bizviewtree.addTreeNodeClickListener(this);
        bizunittree.addTreeNodeClickListener(this);

        // Both search boxes route to search(), which tells them apart by control key.
        Search orgsearchap = this.getView().getControl("orgsearchap");
        orgsearchap.addEnterListener(this);
        Search viewsearchap = this.getView().getControl("viewsearchap");
        viewsearchap.addEnterListener(this);

        // Toolbar item clicks go through beforeItemClick, where the save-time tree rules are
        // enforced.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void click(EventObject e) {
        final String key = ((Control) e.getSource()).getKey();

        switch (key) {
            case BTN_ADDNODE:
                addNode();
                break;
            case BTN_DELETENODE:
                deleteNode();
                break;
            // Resets the right tree control to a single node copied from the unfiltered left root
            // (parent id, id and text only, no children). The cached right root under
            // CACHEKEY_VIEW_ROOT is not touched here.
            case "clear":
                TreeNode bizTree = SerializationUtils.fromJsonString(this.getPageCache().get(BIZUNITTREE), TreeNode.class);
                bizviewtree.deleteAllNodes();
                bizviewtree.addNode(
                        new TreeNode(bizTree.getParentid(), bizTree.getId(), bizTree.getText()));
                break;
            // The checkbox needs no action on click; treeNodeCheck reads its value each time a
            // node is checked.
            case ISCHECKUNITCHILD:
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Under this product blacklist feature, the org-property and pattern-type filters are
        // hidden and the main-view flag cannot be changed.
        if (ProductSettingServiceHelper.hasBlackFeature("fibd", "accountingsys")) {
            this.getView().setVisible(false, "labelap", "orgproperty", "patterntype", "labelpt");
            this.getView().setEnable(false, "ismainview");
        }

        // A legal accounting system filters the left tree by pattern type, and a non-legal one
        // filters it by org property name; search() picks its filter field the same way.
        boolean islegal = getIslegal();
        if (islegal) {
            this.getView().setVisible(false, "labelap", "orgproperty");
        } else {
            this.getView().setVisible(false, "patterntype", "labelpt");
        }
        //查看状态下加载树
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            // In view status afterCreateNewData does not run, so the trees are built here from the
            // saved record id with isEdit true, which builds the right tree with its full
            // hierarchy.
            Long id = (Long) this.getModel().getDataEntity().getLong("id");
            showTreeView(id, AccountingSysUtil.getDefaultViewSchemaInfoId(), true);
            return;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 属性的名称
        final String name = e.getProperty().getName();
        // qf stays null when the new value is empty or blank, so filterProperty then reloads the
        // left tree without a filter.
        QFilter qf = null;
        String filterValue = "";
        if ("orgproperty".equals(name)) {
            // Only the first entry of the change set is read; one property change is expected per
            // event.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            if (newValue != null) {
                // The reference's name is stored as the filter value, and the tree is filtered on
                // the org pattern name field.
                filterValue = newValue.getString("name");
                qf = new QFilter("org.orgpattern.name", "=", filterValue);
            }
            filterProperty(filterValue, qf);
        }
        if ("patterntype".equals(name)) {
            ChangeData changeData = e.getChangeSet()[0];
            // patterntype carries a plain string value, which is used directly as the filter
            // value.
            filterValue = (String) changeData.getNewValue();
            if (StringUtils.isNotBlank(filterValue)) {
                qf = new QFilter("org.orgpattern.patterntype", "=", filterValue);
            }
            filterProperty(filterValue, qf);
        }
    }

    /**
     * Rebuilds the left tree from the source view ("mainViewId") with the given filter. When the
     * filtered orgs do not form a rooted tree, it re-links each one to its nearest kept ancestor
     * and re-roots the result at the displayed root. The result replaces the cached left root.
     */
    private void filterProperty(String filterValue, QFilter qFilter) {
        bizunittree.deleteAllNodes();
        // Stored even when empty, so a later search with a cleared filter adds no filter
        // condition.
        this.getPageCache().put(CACHEKEY_FILTER_VALUE, filterValue);
        String def = this.getPageCache().get("mainViewId");
        // The source view id comes from the page cache, so showTreeView must have run; a missing
        // key makes Long.parseLong throw.
        Map<String, Map<String, String>> unitTreeMap = AccountingSysUtil.getAllOrgByViewId(Long.valueOf(Long.parseLong(def)), qFilter, false);
        // 左树查所有体系下的组织，已停用的也能查出来
        Map<String, Map<String, String>> allTreeMap = AccountingSysUtil.getAllOrgByViewIdIncludeDisable(Long.parseLong(def));
        // Groups the filtered entries into a parent-id to children lookup; createChildNodes uses
        // it to hang the children under the root.
        Map<String, List<Map<String, String>>> flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(unitTreeMap);
        // Returns null when the filtered map does not yield a root, for example when the filter
        // dropped the top organization.
        TreeNode unitRoot = AccountingSysUtil.createTreeNode(unitTreeMap);
        //树根不存在时
        if (unitRoot == null) {
            //防止某个组织符合过滤条件但是影响到了平台组织体系的树
            getInfo(unitTreeMap, allTreeMap);
            //获取展示的树——防组织上级不符合过滤条件导致树的展示异常
            TreeNode tree = SerializationUtils.fromJsonString(this.getPageCache().get(CACHEKEY_UNIT_ROOT), TreeNode.class);
            // tree is the previously displayed left root. If the filter excluded it, its
            // unfiltered entry is put back so it can serve as the root of the rebuilt tree.
            if (unitTreeMap.get(tree.getId()) == null) {
                //所展示树的根节点不在过滤条件内时
                unitTreeMap.put(tree.getId(), allTreeMap.get(tree.getId()));
            }
            unitRoot = AccountingSysUtil.createTreeNode(unitTreeMap);
            // The child lookup must be rebuilt because getInfo changed the parentid values in
            // unitTreeMap.
            flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(unitTreeMap);
        }
        // Attaches descendants recursively, starting from the root id; without this the control
        // would show only the root.
        AccountingSysUtil.createChildNodes(flatOrgTreeMap, unitRoot.getId(), unitRoot);
        bizunittree.addNode(unitRoot);
        // Drag and add read this cache key, so they work against the filtered tree that is on
        // screen.
        this.getPageCache().put(CACHEKEY_UNIT_ROOT, SerializationUtils.toJsonString(unitRoot));
        // Search results cached for the old tree would point at nodes that may no longer exist, so
        // they are cleared.
        AccountingSysOrgTreeUtil.removeAllSearchTreeNodeCache(this.getPageCache());
    }

    /**
     * Rewrites the parentid of every entry in the filtered map to its nearest ancestor that is
     * also in the filtered map, found by climbing the unfiltered map. Example: full chain A→B→C
     * where the filter keeps A and C; C's parentid becomes A, so C stays reachable in the tree.
     */
    private void getInfo(Map<String, Map<String, String>> unitTreeMap, Map<String, Map<String, String>> allTreeMap) {
        for (Map.Entry<String, Map<String, String>> unitTree : unitTreeMap.entrySet()) {
            Map<String, String> map = allTreeMap.get(unitTree.getKey());
            //向上查找并设置parentid
            unitTreeMap.get(unitTree.getKey()).put("parentid", getParent(map.get("id"), allTreeMap, unitTreeMap));
        }
    }

    /**
     * Climbs parentid links in allTreeMap, starting at key, until it finds an ancestor present in
     * unitTreeMap. If the chain reaches an entry whose parentid is "0", it returns that entry's
     * own id. If a link leaves allTreeMap, it returns the root of the filtered tree, or the
     * platform root org id when the filtered map has no root.
     */
    private String getParent(String key, Map<String, Map<String, String>> allTreeMap, Map<String, Map<String, String>> unitTreeMap) {
        String parent = "";
        // Each pass moves key one level up, so the loop ends at the top of the chain or when the
        // chain leaves allTreeMap.
        while (StringUtils.isBlank(parent)) {
            Map<String, String> map = allTreeMap.get(key);
            if (null == map) {
                // 在unitTreeMap过滤后的树中找到树根
                TreeNode treeNode = AccountingSysUtil.createTreeNode(unitTreeMap);
                if (null == treeNode) {
                    //是根节点,组织全部过滤掉，当前树为根节点的根节点为总部;查出id进行赋值
                    parent = String.valueOf(OrgUnitServiceHelper.getRootOrgId());
                } else {
                    //赋值为根节点
                    parent = treeNode.getId();
                }
            } else {
                key = map.get("parentid");
                // The climb stops at the first ancestor that the filter kept, so intermediate
                // filtered-out levels are skipped.
                if (unitTreeMap.containsKey(key)) {
                    //找到了作为key的parent
                    parent = key;
                } else if ("0".equals(key)) {
                    //已到根节点
                    parent = map.get("id");
                }
            }
        }
        return parent;
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_save":
                //法人核算体系，叶子节点组织的业务单元类型不能为非法人机构
                boolean islegal = (boolean) this.getView().getParentView().getParentView().getModel().getValue("islegal");
                if (islegal) {
                    // The rules below check the cached right tree, which is exactly what
                    // beforeDoOperation will send.
                    TreeNode viewTreeNode = SerializationUtils.fromJsonString(this.getPageCache().get(CACHEKEY_VIEW_ROOT), TreeNode.class);
                    Map<String, TreeNode> orgIdNodeMap = new HashMap<>();
                    Set<Long> leafOrgIdSet = new HashSet<>();
                    // Pre-order walk that records leaves (children null or empty) and an
                    // id-to-node map; tagNodeWithLevel needs that map to assign levels.
                    AccountingSysOrgTreeUtil.preTravel(viewTreeNode, x -> {
                        if (CollectionUtils.isEmpty(x.getChildren())) {
                            leafOrgIdSet.add(Long.parseLong(x.getId()));
                        }
                        orgIdNodeMap.put(x.getId(), x);
                    });
                    String viewId = this.getPageCache().get("mainViewId");
                    // A present result means the leaf set contains an organization reported as
                    // non-legal, which a legal accounting system does not allow as a leaf.
                    Optional<String> patternType = AccountingSysUtil.getNonlegalOrgName(Long.parseLong(viewId), leafOrgIdSet);
                    if (patternType.isPresent()) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("法人核算体系下，叶子节点组织的业务单元类型不能为非法人机构。", "AccountingSysAddViewEdit_6", "fi-bd-formplugin"));
                        // Cancelling at the toolbar stage stops the save before beforeDoOperation
                        // runs.
                        evt.setCancel(true);
                        return;
                    }

                    if (ProductSettingServiceHelper.hasBlackFeature("fibd", "accountingsys")) {
                        //叶子节点数大于20
                        if (leafOrgIdSet.size() > 20) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("法人核算体系视图的叶子节点最多可包含20个组织。", "AccountingSysAddViewEdit_10", "fi-bd-formplugin"));
                            evt.setCancel(true);
                            return;
                        }
                        //组织层级不能大于2
                        ListMultimap<Integer, TreeNode> levelNodeMap = AccountingSysOrgTreeUtil.tagNodeWithLevel(viewTreeNode, orgIdNodeMap);
                        if (Collections.max(levelNodeMap.keySet()) > 2) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("法人核算体系的统计视图，组织层级最多为2层。", "AccountingSysAddViewEdit_11", "fi-bd-formplugin"));
                            evt.setCancel(true);
                            return;
                        }
                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Donothing operations carry the edited tree to the server; other operations pass
        // through unchanged.
        if (args.getSource() instanceof Donothing) {
            // Returns an empty string when no removed or re-typed organization is referenced by an
            // account book; otherwise the save is cancelled and the messages are shown.
            String errorMsg = checkBookRefer();
            if (StringUtils.isNotBlank(errorMsg)) {
                this.getView().showErrorNotification(errorMsg);
                args.setCancel(true);
                return;
            }
            FormOperate source = (FormOperate) args.getSource();
            // Example: accounting system id 100 and view number "V01" give "100:V01".
            source.getOption().setVariableValue("viewschemanumber", getViewSchemaNumber());

            //客户端编辑体系赋值id到service接口处(新增或修改)
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            // An id custom parameter means an existing view is being edited, and the server side
            // receives it to update that record.
            if (StringUtils.isNotEmpty((String) map.get("id"))) {
                source.getOption().setVariableValue("accountingsys_id", (String) map.get("id"));
            }
            List<String> rootnodeList = new ArrayList<>(2);
            TreeNode viewTreeNode = SerializationUtils.fromJsonString(this.getPageCache().get(CACHEKEY_VIEW_ROOT), TreeNode.class);
            // rootnode is a two-element JSON list: the right root's id followed by its parent id.
            rootnodeList.add(viewTreeNode.getId());
            rootnodeList.add(viewTreeNode.getParentid());
            source.getOption().setVariableValue("rootnode", SerializationUtils.toJsonString(rootnodeList));
            // A LinkedHashMap keeps the pre-order from constructStruc, so each parent precedes its
            // children. Example: root R with child A, and A with child B, gives {"A":"R","B":"A"}.
            Map<String, String> savenode = new LinkedHashMap<>(16);
            List<kd.bos.org.model.OrgParam> orgParams = constructStruc(viewTreeNode);
            for (kd.bos.org.model.OrgParam orgParam : orgParams) {
                savenode.put(Long.toString(orgParam.getId()), Long.toString(orgParam.getParentId()));
            }
            // The root is never included, so a right tree made only of the root sends no savenode
            // variable.
            if (savenode.size() > 0) {
                source.getOption().setVariableValue("savenode", SerializationUtils.toJsonString(savenode));
            }
            if (this.getPageCache().get("deletenode") != null) {
                // The deleted ids that deleteNode collected across every delete action in this
                // session.
                source.getOption().setVariableValue("deletenode", this.getPageCache().get("deletenode"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        //操作后清除核算体系缓存
        clearCahce();
    }

    private void clearCahce() {
        AccSysModelCacheService accSysModelCacheService = new AccSysModelCacheService();
        accSysModelCacheService.clear();
    }

    /**
     * Builds the error text for a save that changes a stored main view. Three cases block it:
     * organizations removed from the view, leaves that become parents, and parents that become
     * leaves, each counted only when an account book of this accounting system references the
     * organization. Messages are joined with a newline.
     */
    private String checkBookRefer() {
        String result = "";
        IDataModel newModel = this.getModel();
        Long viewId = (Long) newModel.getValue("id");
        // id 0 is a new view; nothing is stored yet, so nothing can be referenced.
        if (viewId.equals(0L)) {
            return result;
        }
        if (!QueryServiceHelper.exists(BD_ACCOUNTINGSYSVIEWSCH, new QFilter("id", "=", viewId).toArray())) {
            return result;
        }

        DynamicObject oldModel = BusinessDataServiceHelper.loadSingle(viewId, BD_ACCOUNTINGSYSVIEWSCH);
        //只校验原为主视图的情况
        if (!oldModel.getBoolean("ismainview")) {
            return result;
        }

        //主到非主: 视图下被账簿引用的组织都不允许移除
        if (!(boolean) newModel.getValue("ismainview")) {
            Set<String> referredOrgs = getReferredOrgs(getParamAccsysId(), viewId);
            if (!referredOrgs.isEmpty()) {
                result =
                        String.format(ResManager.loadKDString("以下组织被账簿引用，不允许移除：%s", "AccountingSysAddViewEdit_0", "fi-bd-formplugin"), referredOrgs.toString());
            }
            return result;
        }

        // 老视图
        // ①老视图所有组织、②老视图叶子组织、③老视图非叶子组织
        Set<Long> oldLeafOrgs = new HashSet<>(10);
        Set<Long> oldMiddleOrgs = new HashSet<>(10);
        // Only enabled organizations are compared; disabled ones are left out of all three checks.
        Map<Long, Boolean> oldOrgs = getOrgInfoByViewId(viewId);
        // This is a live keySet view of oldOrgs, so the removeAll below shrinks oldOrgs as well.
        Set<Long> oldOrgIds = oldOrgs.keySet();
        oldOrgs.forEach((k, v) -> {
            if (v) {
                //isleaf为1表示叶子节点
                oldLeafOrgs.add(k);
            } else {
                oldMiddleOrgs.add(k);
            }
        });
        // 新视图
        // ①新视图所有组织、②新视图叶子组织、③新视图非叶子组织
        Set<Long> newLeafOrgs = new HashSet<>(10);
        Set<Long> newMiddleOrgs = new HashSet<>(10);
        Set<Long> newOrgIds = new HashSet<>(10);
        TreeNode viewRoot = this.getCachedRoot(CACHEKEY_VIEW_ROOT);
        List<TreeNode> viewAllNodes = this.getAllChildrenAndSelf(viewRoot);
        viewAllNodes.forEach(n -> {
            Long orgId = Long.valueOf(n.getId());
            newOrgIds.add(orgId);
            //新添加的叶子节点是无children的
            if (n.getChildren() == null) {
                newLeafOrgs.add(orgId);
            } else {
                newMiddleOrgs.add(orgId);
            }
        });

        // 比较老视图所有组织和新视图所有组织，找出被删除的
        oldOrgIds.removeAll(newOrgIds);
        Set<String> referredOrgs = getReferredOrgs(getParamAccsysId(), oldOrgIds);
        if (!referredOrgs.isEmpty()) {
            result += String
                    .format(ResManager.loadKDString("以下组织被账簿引用，不允许移除：%s", "AccountingSysAddViewEdit_0", "fi-bd-formplugin"),
                            referredOrgs.toString());
        }

        // 比较老视图叶子节点和新视图叶子节点，找出在本视图中将被实体组织变更虚拟组织的
        oldLeafOrgs.removeAll(newLeafOrgs);
        //剔除本身已经被删除的组织，剩下在本视图中仍被引用的
        oldLeafOrgs.removeAll(oldOrgIds);
        referredOrgs = getReferredOrgs(getParamAccsysId(), oldLeafOrgs);
        if (!referredOrgs.isEmpty()) {
            result += StringUtils.isNotBlank(result) ? "\n" : "";
            result += String.format(ResManager.loadKDString("“组织”已被“会计账簿”引用，禁止由“实体组织”变更为“虚体组织”，组织清单如下：%s", "AccountingSysAddViewEdit_12", "fi-bd-formplugin"),
                    referredOrgs.toString());
        }

        // 比较老视图非叶子节点和新视图非叶子节点，找出在本视图中将被虚体组织变更实体组织的
        oldMiddleOrgs.removeAll(newMiddleOrgs);
        // Same exclusion for former parents that now appear as leaves.
        oldMiddleOrgs.removeAll(oldOrgIds);
        referredOrgs = getReferredOrgs(getParamAccsysId(), oldMiddleOrgs);
        if (!referredOrgs.isEmpty()) {
            result += StringUtils.isNotBlank(result) ? "\n" : "";
            result += String.format(ResManager.loadKDString("“组织”被“会计账簿”引用，禁止由“虚体组织”变更为“实体组织”，组织清单如下：%s", "AccountingSysAddViewEdit_13", "fi-bd-formplugin"),
                    referredOrgs.toString());
        }

        return result;
    }

    private Map<Long, Boolean> getOrgInfoByViewId(Long viewId) {
        // Reads the stored structure rows of the view: organization id, leaf flag and enable
        // status.
        DynamicObjectCollection orgDyn = QueryServiceHelper.query("bos_org_structure", "org,isleaf,org.enable", new QFilter("view", "=", viewId).toArray());
        Map<Long, Boolean> orgInfos = new HashMap<>(orgDyn.size());
        orgDyn.forEach(dyo -> {
            String enable = dyo.getString("org.enable");
            // Rows whose organization enable value is not "1" are dropped.
            if ("1".equals(enable)) {
                Long orgId = dyo.getLong("org");
                Boolean isLeaf = dyo.getBoolean("isleaf");
                orgInfos.put(orgId, isLeaf);
            }
        });
        return orgInfos;
    }

    /**
     * Checks every organization of the stored view, enabled or not.
     */
    private Set<String> getReferredOrgs(Long accsysId, Long viewId) {
        Set<Long> orgs = getOrgByViewId(viewId);
        return getReferredOrgs(accsysId, orgs);
    }

    private Set<Long> getOrgByViewId(Long viewId) {
        DynamicObjectCollection orgDyn = QueryServiceHelper.query("bos_org_structure", "org", new QFilter("view", "=", viewId).toArray());
        return orgDyn.stream().mapToLong(x -> x.getLong("org")).boxed().collect(Collectors.toSet());
    }

    private Set<String> getReferredOrgs(Long accsysId, Set<Long> orgs) {
        // The organization ids are queried in batches, each batch limited to account books of the
        // given accounting system.
        DynamicObjectCollection bookDyns = BatchProcessUtil.batchQueryDynColl(orgs, batchOrg -> {
            QFilter orgFilter = new QFilter("org", "in", batchOrg);
            QFilter accsysFilter = new QFilter("accountingsys", "=", accsysId);
            return QueryServiceHelper.query("gl_accountbook", "org,org.name", new QFilter[]{orgFilter, accsysFilter});
        });
        // Returns distinct organization names, not ids, because the result only fills the error
        // message.
        return bookDyns.stream().map(book -> book.getString("org.name")).collect(Collectors.toSet());
    }


    /**
     * @Description 构建组织架构节点参数
     **/
    private List<kd.bos.org.model.OrgParam> constructStruc(TreeNode viewTreeNode) {
        // Filled in pre-order by getAllNodeInfo; the root itself is left out.
        List<kd.bos.org.model.OrgParam> orgParams = new ArrayList<>();
        getAllNodeInfo(orgParams, viewTreeNode);
        return orgParams;
    }

    /**
     * Recursive pre-order walk that creates one OrgParam per node with its id, parent id and the
     * view schema number as duty, and keeps only nodes that have a parent.
     */
    private void getAllNodeInfo(List<OrgParam> orgParams, TreeNode viewTreeNode) {
        kd.bos.org.model.OrgParam param = new kd.bos.org.model.OrgParam();
        param.setId(Long.parseLong(viewTreeNode.getId()));
        String parentId = viewTreeNode.getParentid();
        param.setDuty(getViewSchemaNumber());
        // Only the root has an empty parentid; it maps to 0, but the check below leaves it out of
        // the list.
        param.setParentId(parentId.equals("") ? 0L : Long.parseLong(parentId));

        if (!parentId.equals("")) {
            orgParams.add(param);
        }
        List<TreeNode> childList = viewTreeNode.getChildren();
        if (childList != null && childList.size() > 0) {
            for (TreeNode childTreeNode : childList) {
                getAllNodeInfo(orgParams, childTreeNode);
            }
        }

    }

    /**
     * @Description 删除节点
     **/
    private void deleteNode() {

        // Every checked node in the right tree is deleted together with its whole subtree; its
        // children are not moved up to its parent.
        List<String> rightNodes = bizviewtree.getTreeState().getCheckedNodeIds();
        TreeNode viewRoot = this.getCachedRoot(CACHEKEY_VIEW_ROOT);
        Set<String> deleteNode = new HashSet<>(10);
        for (String node : rightNodes) {
            TreeNode checkNodeInfo = AccountingSysUtil.getTreeNodeById(node, viewRoot);
            // Ids that are no longer in the cached tree are skipped, such as descendants already
            // removed with an ancestor earlier in this loop.
            if (checkNodeInfo == null) {
                continue;
            }
            String parentId = checkNodeInfo.getParentid();
            // Checking the root clears the whole view down to the root alone. The root's own id is
            // not recorded as deleted, because the root stays.
            if (parentId.equals("")) {
                List<String> deleteNodeId = new ArrayList<>();
                this.getAllChildrenAndSelf(checkNodeInfo).forEach(n -> deleteNodeId.add(n.getId()));
                deleteNodeId.remove(checkNodeInfo.getId());
                deleteNode.addAll(deleteNodeId);
                viewRoot.setChildren(null);
                bizviewtree.deleteAllNodes();
                bizviewtree.addNode(viewRoot);
                continue;
            }
            // The subtree is removed from both the cached copy and the control, so they stay in
            // step.
            viewRoot.deleteChildNode(checkNodeInfo.getId());
            bizviewtree.deleteNode(checkNodeInfo.getId());
            TreeNode parentNode = AccountingSysUtil.getTreeNodeById(parentId, viewRoot);
            // An emptied child list is set to null, so the parent counts as a leaf in
            // checkBookRefer and is shown as one.
            if (parentNode.getChildren() == null || (parentNode.getChildren() != null && parentNode.getChildren().isEmpty())) {
                parentNode.setChildren(null);
            }
            bizviewtree.updateNode(parentNode);
            bizviewtree.expand(parentId);
            List<String> deleteNodeId = new ArrayList<>();
            // The deleted node and all its descendants are recorded for the server.
            this.getAllChildrenAndSelf(checkNodeInfo).forEach(n -> deleteNodeId.add(n.getId()));
            deleteNode.addAll(deleteNodeId);
        }
        //重新将对象放入缓存
        this.getPageCache().put(CACHEKEY_VIEW_ROOT, SerializationUtils.toJsonString(viewRoot));
        // Ids from earlier delete actions are merged in, so every delete action is passed to the
        // save operation.
        String cachedDeleteNode = this.getPageCache().get("deletenode");
        if (cachedDeleteNode != null) {
            deleteNode.addAll((List<String>) SerializationUtils.fromJsonString(cachedDeleteNode, List.class));
        }
        // Stored as a JSON array; beforeDoOperation forwards this string unchanged.
        this.getPageCache().put("deletenode", SerializationUtils.toJsonString(deleteNode));

    }

    @Override
    public void treeNodeDragged(TreeNodeDragEvent evt) {
        TreeView source = (TreeView) evt.getSource();
        // Only drags raised by the right tree are handled; the dragged id is looked up in the left
        // tree, so the move copies a left-tree organization and its subtree into the view.
        if (!BIZVIEWTREE.equalsIgnoreCase(source.getKey())) {
            return;
        }
        String sourceNodeId = (String) evt.getNodeId();
        if ("".equals(sourceNodeId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未选中源数据，请重新选择。", "AccountingSysAddViewEdit_1", "fi-bd-formplugin"));
            return;
        }
        // The drop position is given as the new parent id in the right tree.
        String targetNodeId = (String) evt.getToParentId();
        // 左右树最近一次的缓存
        TreeNode unitRoot = this.getCachedRoot(CACHEKEY_UNIT_ROOT);
        TreeNode viewRoot = this.getCachedRoot(CACHEKEY_VIEW_ROOT);
        // 获取源数据和目标数据
        TreeNode sourceNode = AccountingSysUtil.getTreeNodeById(sourceNodeId, unitRoot);
        // Both roots are fresh copies from the cache, so the changes below reach the page only
        // through the final cache put.
        TreeNode targetNode = AccountingSysUtil.getTreeNodeById(targetNodeId, viewRoot);

        // 要移动的源数据及其所有子节点（不包含当前视图）
        List<TreeNode> allAppendNodes = getAllChildrenAndSelf(sourceNode);

        List<String> allAppendNodeIds = allAppendNodes.stream().map(TreeNode::getId).collect(Collectors.toList());

        // 当前视图树
        List<TreeNode> allViewNodes = getAllChildrenAndSelf(viewRoot);

        List<String> allViewNodeIds = allViewNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
        // 移动后需要在当前树中被删除的数据
        List<String> dumpIds = allAppendNodeIds.stream().filter(allViewNodeIds::contains).collect(Collectors.toList());

        // 将要追加源数据的目标数据
        TreeNode finalAppendNode = getParentExcludeIds(viewRoot, targetNode, dumpIds);
        String finalAppendNodeId = finalAppendNode.getId();

        // 需要更新的节点：所有需要被删除的节点父节点 + 目标数据本身, 因为子节点不能有效update
        List<TreeNode> needUpdateNodes = getNeedUpdateNodes(viewRoot, dumpIds);
        needUpdateNodes.add(targetNode);

        // 移除当前树中的一些节点
        removeNodes(viewRoot, dumpIds);

        // 追加到视图中
        if ("".equals(sourceNode.getParentid())) {
            // 源数据是根节点时，将根节点的子节点全部追加到目标数据下
            List<TreeNode> children = sourceNode.getChildren();
            for (TreeNode child : children) {
                child.setParentid(finalAppendNodeId);
                finalAppendNode.addChild(child);
            }
        } else {
            sourceNode.setParentid(finalAppendNodeId);
            finalAppendNode.addChild(sourceNode);
        }

        // 更新节点
        bizviewtree.updateNodes(needUpdateNodes);
        // 继续追溯父节点，展开到最新
        expandUp(bizviewtree, viewRoot, finalAppendNode);

        // 重新将对象放入缓存
        this.getPageCache().put(CACHEKEY_VIEW_ROOT, SerializationUtils.toJsonString(viewRoot));

    }

    private void addNode() {
        List<String> rightNodes = bizviewtree.getTreeState().getCheckedNodeIds();
        // Exactly one right-tree node must be checked; it becomes the parent of the added
        // organizations.
        if (rightNodes.size() != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请从右树选择一个组织作为上级，当前已选数量：%s", "AccountingSysAddViewEdit_4", "fi-bd-formplugin",
                            rightNodes.size()));
            return;
        }
        // Left-tree selection falls back from checked nodes to the focused node, and to an empty
        // list when neither exists.
        Map<String, Object> leftFocusNode = bizunittree.getTreeState().getFocusNode();
        // 获取树中选中的节点，如果节点获取不到，则取焦点节点，
        List<Map<String, Object>> leftNodes =
                bizunittree.getTreeState().getCheckedNodes().size() == 0 ? (null == leftFocusNode ? Collections.EMPTY_LIST : Collections.singletonList(
                        leftFocusNode)) : bizunittree.getTreeState().getCheckedNodes();

        if (leftNodes.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要添加的组织。", "AccountingSysAddViewEdit_5", "fi-bd-formplugin"));
            return;
        }
        String viewCheckedId = rightNodes.get(0);
        TreeNode viewRoot = this.getCachedRoot(CACHEKEY_VIEW_ROOT);
        // 右树所有节点
        List<TreeNode> viewNodeAll = getAllChildrenAndSelf(viewRoot);
        // 右树所有节点id
        List<String> viewIdAll = viewNodeAll.stream().map(TreeNode::getId).collect(Collectors.toList());
        // 选中的节点
        TreeNode viewCheckedNode = AccountingSysUtil.getTreeNodeById(viewCheckedId, viewRoot);
        // 构建树，用于获取所有需要被删除的节点以及被选中节点应该有的子节点
        List<TreeNode> unitCheckedNodes = AccountingSysUtil.buildTreeNodeByList(viewCheckedNode, leftNodes);
        unitCheckedNodes.removeIf(node -> node.getId().equals(viewRoot.getId()));
        // Selected organizations already in the view are detached first; removeNodes re-attaches
        // their children to their parents.
        List<String> dumpIds = unitCheckedNodes.stream().map(TreeNode::getId).filter(viewIdAll::contains).collect(Collectors.toList());

        // Builds the selected organizations into a tree of their own; its root is not appended,
        // only its children.
        TreeNode finalAppendNode = getAllNode();
        // 需要更新的节点：所有需要被删除的节点父节点 + 目标数据本身, 因为子节点不能有效update
        List<TreeNode> needUpdateNodes = getNeedUpdateNodes(viewRoot, dumpIds);
        needUpdateNodes.add(viewCheckedNode);
        removeNodes(viewRoot, dumpIds);
        bizviewtree.updateNodes(needUpdateNodes);
        // 追加到视图中
        if (finalAppendNode.getChildren() != null) {
            for (TreeNode tre : finalAppendNode.getChildren()) {
                // The top-level added nodes are unchecked in the left tree after being added.
                clearSelectNode(tre);
                tre.setParentid(viewCheckedNode.getId());
                // A node without children gets its first child through addChild; otherwise the
                // node goes straight into the existing list.
                if (viewCheckedNode.getChildren() == null) {
                    viewCheckedNode.addChild(tre);
                } else {
                    viewCheckedNode.getChildren().add(tre);
                }
            }
        }
        // Children of the parent are re-sorted after the append, so new and existing nodes appear
        // in one order.
        AccountingSysUtil.sortTreeNode(viewCheckedNode.getChildren());
        bizviewtree.checkNode(viewCheckedNode);
        // 重新将对象放入缓存
        this.getPageCache().put(CACHEKEY_VIEW_ROOT, SerializationUtils.toJsonString(viewRoot));
    }

    private void clearSelectNode(TreeNode viewCheckedNode) {
        bizunittree.uncheckNode(viewCheckedNode.getId());
    }

    /**
     * Builds a tree of the currently selected left-tree organizations, using the same selection
     * fallback as addNode. It uses the same re-linking and re-rooting fallback as filterProperty
     * when the selection has no root of its own.
     */
    private TreeNode getAllNode() {
        Map<String, Object> leftFocusNode =
                bizunittree.getTreeState().getFocusNode();
        // 获取树中选中的节点，如果节点获取不到，则取焦点节点，
        List<Map<String, Object>> leftNodes =
                bizunittree.getTreeState().getCheckedNodes().size() == 0 ? (null == leftFocusNode ? Collections.EMPTY_LIST : Collections.singletonList(leftFocusNode)
                ) : bizunittree.getTreeState().getCheckedNodes();
        // The source view id comes from the page cache, so showTreeView must have run first.
        Long mainViewId = Long.parseLong(this.getPageCache().get("mainViewId"));
        // 装组织序号Map <id, <组织id，上级组织id>>
        Map<String, Map<String, String>> unitTreeMap = getSelectInfo(AccountingSysUtil.getAllOrgByViewId(mainViewId), leftNodes);
        // 剔除重复元素
        removeRepetion(unitTreeMap);
        // 左树查所有体系下的组织
        Map<String, Map<String, String>> allTreeMap = AccountingSysUtil.getAllOrgByViewId(mainViewId);
        Map<String, List<Map<String, String>>> flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(unitTreeMap);
        TreeNode unitRoot = AccountingSysUtil.createTreeNode(unitTreeMap);
        // 树根不存在时
        if (unitRoot == null) {
            // 防止某个组织符合过滤条件但是影响到了平台组织体系的树
            getInfo(unitTreeMap, allTreeMap);
            // 获取展示的树——防组织上级不符合过滤条件导致树的展示异常
            TreeNode tree = SerializationUtils.fromJsonString(this.getPageCache().get(CACHEKEY_UNIT_ROOT), TreeNode.class);
            if (unitTreeMap.get(tree.getId()) == null) {
                // 所展示树的根节点不在过滤条件内时
                unitTreeMap.put(tree.getId(), allTreeMap.get(tree.getId()));
            }
            unitRoot = AccountingSysUtil.createTreeNode(unitTreeMap);
            flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(unitTreeMap);
        }
        AccountingSysUtil.createChildNodes(flatOrgTreeMap, unitRoot.getId(), unitRoot);
        return unitRoot;

    }

    /**
     * Walks a fresh copy of the right tree. For each node whose id is among the selected
     * organizations, it drops the node from the local list and points its children's parentid at
     * the node's own parent.
     */
    private void removeRepetion(Map<String, Map<String, String>> unitTreeMap) {
        TreeNode viewRoot = this.getCachedRoot(CACHEKEY_VIEW_ROOT);
        List<TreeNode> allViewNodes = getAllChildrenAndSelf(viewRoot);
        Set<String> nodeIds = unitTreeMap.keySet();
        for (Iterator<TreeNode> iterator = allViewNodes.iterator(); iterator.hasNext(); ) {
            TreeNode node = iterator.next();
            if (nodeIds.contains(node.getId())) {
                iterator.remove();
                if (node.getChildren()!=null && node.getChildren().size()>0) {
                    for (TreeNode n: node.getChildren()){
                        n.setParentid(node.getParentid());
                    }
                }
            }
        }
    }

    /**
     * Narrows the passed map, in place, to the selected ids and returns that same map.
     */
    private Map<String, Map<String, String >> getSelectInfo(Map<String, Map<String, String>> unitTreeMap, List<Map<String, Object>> leftNodes){
        List<Object> list = new ArrayList<>(leftNodes.size());
        Map<String, String> idParentidMap = new HashMap<>(leftNodes.size());
        for (Map<String, Object> leftNode:leftNodes) {
            list.add(leftNode.get("id"));
            idParentidMap.put((String) leftNode.get("id"), (String) leftNode.get("parentid"));
        }
        // retainAll on the keySet removes the map entries of organizations that are not selected.
        unitTreeMap.keySet().retainAll(list);
        unitTreeMap.keySet().forEach(x -> {
            // Entries whose parentid is "0" keep it as top-level; the others take the parentid
            // reported by the tree state. Example: selected C reported under B gets parentid B
            // even when B is not selected, and the caller then falls back to re-linking.
            if (!"0".equals(unitTreeMap.get(x).get("parentid"))) {
                unitTreeMap.get(x).put("parentid",idParentidMap.get(x));

            }
        });
        return unitTreeMap;
    }
        /**
         * Each call deserializes a new copy, so edits must be written back with a cache put to
         * persist.
         */
        private TreeNode getCachedRoot (String key){
        return (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(key), TreeNode.class);
        }

        /**
         * Returns 0 when the accsysid custom parameter is absent; any value type is parsed through
         * toString.
         */
        private Long getParamAccsysId () {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            Object accSysId = map.get("accsysid");
            return Objects.isNull(accSysId) ? 0L : Long.parseLong(accSysId.toString());
        }

        /**
         * Returns 0 when the id parameter is absent, which afterCreateNewData treats as creating a
         * new view.
         */
        private Long getParamSelfId () {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            Object accountingSysId = map.get("id");
            return Objects.isNull(accountingSysId) ? 0L : Long.parseLong(accountingSysId.toString());
        }

        private String getViewSchemaNumber () {
            // Example: accounting system 100 and number "V01" give "100:V01"; used as the view
            // schema number and as each OrgParam duty.
            return getParamAccsysId() + ":" + getModel().getValue("number").toString();
        }

        @Override
        public void afterCreateNewData (EventObject e){
            // Sets up a new or existing view: fills the header from the stored record when
            // editing, decides the main-view default when creating, then builds both trees.
            IDataModel model = this.getModel();
            Long id = getParamSelfId();
            Long accsysid = getParamAccsysId();
            model.setValue("accountingsys_id", accsysid);

            boolean isEdit = !id.equals(0L);
            // The left-tree source is the accounting system's main view, unless that main view is
            // the one being edited, in which case it is the default schema.
            Long orgDefaultViewSchemaId = getSchemaId(accsysid, AccountingSysUtil.getDefaultViewSchemaInfoId(), id);

            Long orgViewSchemaId;
            //编辑
            if (isEdit) {
                // Editing shows the stored view itself in the right tree and copies its header
                // fields into the model.
                orgViewSchemaId = id;
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(orgViewSchemaId, "bd_accountingsysviewsch");
                model.setValue("name", obj.getLocaleString("name"));
                model.setValue("number", obj.getString("number"));
                model.setValue("id", orgViewSchemaId);
                model.setValue("ismainview", obj.getBoolean("ismainview"));
                model.setValue("multilanguagetext", obj.get("multilanguagetext"));
            } else {
                //如果新增时，如果体系下不存在主视图，则默认为主视图
                orgViewSchemaId = orgDefaultViewSchemaId;
                QFilter mainQF = new QFilter("ismainview", "=", "1");
                QFilter accSysQF = new QFilter("accountingsys", "=", accsysid);
                // The first view created in an accounting system defaults to main.
                if (!QueryServiceHelper.exists("bd_accountingsysviewsch", new QFilter[]{mainQF, accSysQF})) {
                    model.setValue("ismainview", true);
                }

                if (ProductSettingServiceHelper.hasBlackFeature("fibd", "accountingsys")) {
                    // The blacklist feature overrides the default above and always forces
                    // non-main.
                    this.getModel().setValue("ismainview", false);
                }
            }
            showTreeView(orgViewSchemaId, orgDefaultViewSchemaId, isEdit);
        }

        /**
         * Builds both trees and seeds the page cache. The left tree is the full hierarchy of the
         * source view. The right tree is the stored view's hierarchy when editing, otherwise just
         * a root.
         */
        private void showTreeView (Long orgViewSchemaId, Long orgDefaultViewSchemaId,boolean isEdit){
            // "mainViewId" is read by filterProperty, getAllNode, search and beforeItemClick, so
            // it is written first.
            this.getPageCache().put("mainViewId", orgDefaultViewSchemaId + "");
            // 左树：组织树
            Map<String, Map<String, String>> unitTreeMap = AccountingSysUtil.getAllOrgByViewId(orgDefaultViewSchemaId);
            // Map<组织id, list<组织id，父组织id>>
            Map<String, List<Map<String, String>>> flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(unitTreeMap);
            TreeNode unitRoot = AccountingSysUtil.createTreeNode(unitTreeMap);
            // With no left root, it returns before the right tree and the cached roots are
            // written.
            if (unitRoot == null) {
                return;
            }
            AccountingSysUtil.createChildNodes(flatOrgTreeMap, unitRoot.getId(), unitRoot);
            bizunittree.addNode(unitRoot);
            // This key keeps the unfiltered left tree; the "clear" button and selectNode read it
            // after filters have changed CACHEKEY_UNIT_ROOT.
            this.getPageCache().put(BIZUNITTREE, SerializationUtils.toJsonString(unitRoot));

            // 右树：组织架构树
            Map<String, Map<String, String>> viewTreeMap = AccountingSysUtil.getAllOrgByViewId(orgViewSchemaId);
            Map<String, List<Map<String, String>>> flatOrgTreeMap2 = AccountingSysUtil.getOrgTreeMap(viewTreeMap);
            TreeNode viewRoot = AccountingSysUtil.createTreeNode(viewTreeMap);
            // When not editing, viewRoot stays a bare root: its children are never attached.
            if (isEdit) {
                if (viewRoot == null) {
                    //视图下没有数据时，以左树为基础
                    viewRoot = AccountingSysUtil.createTreeNode(unitTreeMap);
                } else {
                    AccountingSysUtil.createChildNodes(flatOrgTreeMap2, viewRoot.getId(), viewRoot);
                }
            }
            bizviewtree.addNode(viewRoot);
            cacheTreeNode(unitRoot, viewRoot);
        }

        /**
         * @Description 缓存左右树数据
         * @Param [unitTreeNode, viewTreeNode] 组织树根节点、组织架构树根节点
         **/
        private void cacheTreeNode (TreeNode unitTreeNode, TreeNode viewTreeNode){
            // Both roots are written together, so the add, drag and delete handlers always find
            // both keys.
            IPageCache cache = this.getPageCache();
            cache.put(CACHEKEY_UNIT_ROOT, SerializationUtils.toJsonString(unitTreeNode));
            cache.put(CACHEKEY_VIEW_ROOT, SerializationUtils.toJsonString(viewTreeNode));
        }

        @Override
        public void treeNodeCheck (TreeNodeCheckEvent e){
            Control treeView = (Control) e.getSource();
            boolean isCheckChild = (boolean) getModel().getValue(ISCHECKUNITCHILD);
            boolean isCheckOrgChild = (boolean) getModel().getValue(ISCHECKORGCHILD);
            if (treeView.getKey().equals(BIZUNITTREE) && isCheckChild) {
                String nodeId = (String) e.getNodeId();
                TreeNode unitTreeNode = this.getCachedRoot(CACHEKEY_UNIT_ROOT);
                TreeNode checkNodeInfo = AccountingSysUtil.getTreeNodeById(nodeId, unitTreeNode);

                List<String> checkedNodeIds = bizunittree.getTreeState().getCheckedNodeIds();
                boolean empty = bizviewtree.getTreeState().getSelectedNodeId().isEmpty();
                // containsAll is true only when the right tree has a selection and every selected
                // id is among the left tree's checked ids.
                boolean containsAll = empty ? false : checkedNodeIds.containsAll(bizviewtree.getTreeState().getSelectedNodeId());
                //判断当前组织树勾选是否包含右树选中项
                if (containsAll && StringUtils.isNotBlank(e.getParentNodeId())) {
                    // The buttons are disabled only when that holds and the checked node has a
                    // parent; otherwise they are re-enabled.
                    this.getView().setEnable(false, BTN_ADDNODE, BTN_DELETENODE);
                } else {
                    this.getView().setEnable(true, BTN_ADDNODE, BTN_DELETENODE);
                }
                List<TreeNode> allChildren = getAllChildren(checkNodeInfo);
                // Whether the node is now checked is read from the tree state after the event, and
                // that decides between checking and unchecking its descendants.
                if (checkedNodeIds.contains(nodeId)) {
                    bizunittree.checkNodes(allChildren);
                } else {
                    List<String> allChildrenIds = allChildren.stream().map(TreeNode::getId).collect(Collectors.toList());
                    bizunittree.unCheckNodesWithoutChild(allChildrenIds);
                }
            } else if (treeView.getKey().equals(BIZVIEWTREE)) {
                TreeNode viewTreeNode = this.getCachedRoot(CACHEKEY_VIEW_ROOT);
                String nodeId = (String) e.getNodeId();
                TreeNode checkNodeInfo = AccountingSysUtil.getTreeNodeById(nodeId, viewTreeNode);
                List<String> checkedNodeIds = bizviewtree.getTreeState().getCheckedNodeIds();
                List<TreeNode> allChildren = getAllChildren(checkNodeInfo);
                // The right-tree node lookup always runs, but the cascade happens only when
                // ISCHECKORGCHILD is set.
                if (isCheckOrgChild) {
                    if (checkedNodeIds.contains(nodeId)) {
                        bizviewtree.checkNodes(allChildren);
                    } else {
                        List<String> allChildrenIds = allChildren.stream().map(TreeNode::getId).collect(Collectors.toList());
                        bizviewtree.unCheckNodesWithoutChild(allChildrenIds);
                    }
                }
            }
        }

        /**
         * Reports whether an account book exists for the organization in the model's accounting
         * system whose isbizunit flag is "1" when isBizUnit is true and "0" otherwise.
         */
        private boolean isHasBook (String nodeId,boolean isBizUnit){
            QFilter[] qf = {new QFilter("org", "=", Long.valueOf(nodeId)), new QFilter("accountingsys", "=", this.getModel().getValue("accountingsys_id"))};
            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(new QFilter("org", "=", Long.valueOf(nodeId)));
            qFilterList.add(new QFilter("accountingsys", "=", this.getModel().getValue("accountingsys_id")));
            if (isBizUnit) {
                qFilterList.add(new QFilter("isbizunit", "=", "1"));
            } else {
                qFilterList.add(new QFilter("isbizunit", "=", "0"));
            }
            return QueryServiceHelper.exists("gl_accountbook", qFilterList.toArray(new QFilter[0]));
        }

        /**
         * @Description 获取父节点的所有子节点 不包含自己
         **/
        private List<TreeNode> getAllChildren (TreeNode parentNode){
            // Collects direct children first, then each child's descendants in turn. Example: A
            // with children [B, C] and B with child D gives [B, C, D].
            List<TreeNode> children = parentNode.getChildren();
            if (children == null || children.size() == 0) {
                return new ArrayList<>();
            }
            List<TreeNode> result = new ArrayList<>(children);
            for (TreeNode child : children) {
                result.addAll(getAllChildren(child));
            }
            return result;
        }

        /**
         * @Description 获取父节点的所有子节点 包含自己
         **/
        private List<TreeNode> getAllChildrenAndSelf (TreeNode parentNode){
            // The node itself comes last in the list, after all its descendants.
            List<TreeNode> allChildren = getAllChildren(parentNode);
            allChildren.add(parentNode);
            return allChildren;
        }

        /**
         * For each id to be removed, finds the nearest ancestor that stays; the list may repeat a
         * parent shared by several removed nodes.
         */
        private List<TreeNode> getNeedUpdateNodes (TreeNode viewRoot, List<String> dumpIds){
            List<TreeNode> needUpdateNodes = new ArrayList<>(dumpIds.size());
            for (String dumpId : dumpIds) {
                needUpdateNodes.add(getParentExcludeIds(viewRoot, AccountingSysUtil.getTreeNodeById(dumpId, viewRoot), dumpIds));
            }
            return needUpdateNodes;
        }

        private void expandUp (TreeView treeView, TreeNode treeRoot, TreeNode treeNode){
            // Expands from the root down to treeNode, so a node deep in the tree becomes visible.
            List<TreeNode> parentNodes = getParentNodesAndSelf(treeRoot, treeNode);
            parentNodes.forEach(x -> treeView.expand(x.getId()));
        }

        private List<TreeNode> getParentNodesAndSelf (TreeNode treeRoot, TreeNode treeNode){
            List<TreeNode> parentNodes = getParentNodes(treeRoot, treeNode);
            parentNodes.add(treeNode);
            return parentNodes;
        }

        /**
         * Recursive climb by parentid through the tree. Example: for R→A→B, getParentNodes(B)
         * returns [A, R, R, A]; expandUp expands each entry, so repeated ids are expanded again.
         */
        private List<TreeNode> getParentNodes (TreeNode treeRoot, TreeNode treeNode){
            String parentId = treeNode.getParentid();
            if ("".equals(parentId)) {
                return new ArrayList<>();
            }
            List<TreeNode> result = new ArrayList<>();
            TreeNode parentNode = AccountingSysUtil.getTreeNodeById(parentId, treeRoot);
            result.add(parentNode);
            result.addAll(getParentNodesAndSelf(treeRoot, parentNode));
            return result;
        }

        /**
         * @Description 寻找父节点
         * @Param [viewRoot, targetNode, dumpIds]
         * @return kd.bos.entity.tree.TreeNode
         **/
        private TreeNode getParentExcludeIds (TreeNode viewRoot, TreeNode targetNode, List < String > dumpIds){
            // Climbs parentid links until it reaches a node whose id is not in dumpIds. The root
            // is returned even when it is in the list, so the caller always gets a node to attach
            // to.
            if (!dumpIds.contains(targetNode.getId())) {
                return targetNode;
            }
            String parentId = targetNode.getParentid();
            if ("".equals(parentId)) {
                return targetNode;
            }
            TreeNode parentNode = AccountingSysUtil.getTreeNodeById(parentId, viewRoot);
            return getParentExcludeIds(viewRoot, parentNode, dumpIds);
        }

        /**
         * @Description 删除节点，被删除节点的子节点挂到其父节点下
         **/
        private void removeNodes (TreeNode root, List < String > nodeIds){
            // Ids are handled in list order. A node re-attached by an earlier iteration is found
            // again under its new parent, so removing it later still works.
            for (String nodeId : nodeIds) {
                TreeNode node = AccountingSysUtil.getTreeNodeById(nodeId, root);
                // Ids absent from the tree are skipped, including ones already removed.
                if (Objects.isNull(node)) {
                    continue;
                }
                String parentId = node.getParentid();
                // The root is never removed, so the tree always keeps a top node.
                if ("".equals(parentId)) {
                    continue;
                }
                List<TreeNode> childNodes = node.getChildren();

                TreeNode parentNode = AccountingSysUtil.getTreeNodeById(parentId, root);
                // 删除要移动的源数据树中被删除节点的父节点中的关系
                List<TreeNode> parentChilds = parentNode.getChildren();
                parentChilds.removeIf(x -> x.getId().equals(nodeId));
                if (parentChilds.isEmpty()) {
                    // An emptied child list is set to null, so the parent reads as a leaf.
                    parentNode.setChildren(null);
                }
                // 如果被删除的节点是叶子节点
                if (childNodes == null) {
                    continue;
                }
                // 继续将被删除的节点的子节点与其父节点进行关联
                for (TreeNode childNode : childNodes) {
                    // Children of the removed node are appended to the grandparent after its
                    // existing children, and their parentid is updated to match.
                    parentNode.addChild(childNode);
                    childNode.setParentid(parentId);
                }
            }
        }

        @Override
        public void search (SearchEnterEvent e){
            String searchText = e.getText();
            Search search = (Search) e.getSource();
            QFilter orgFilter = null;
            TreeView treeView;
            String viewId;
            String rootNodeCacheKey;
            // The left search uses the source view and re-applies the stored filter; the right
            // search uses the view's own id from the model, which is 0 for a view not yet saved.
            if ("orgsearchap".equals(search.getKey())) {
                treeView = (TreeView) this.getControl(BIZUNITTREE);
                viewId = this.getPageCache().get("mainViewId");
                rootNodeCacheKey = CACHEKEY_UNIT_ROOT;
                String filterValue = this.getPageCache().get(CACHEKEY_FILTER_VALUE);
                boolean islegal = getIslegal();
                if (StringUtils.isNotBlank(filterValue)) {
                    // Legal systems filter on pattern type and others on pattern name, matching
                    // the two filters set up in propertyChanged.
                    if (islegal) {
                        orgFilter = new QFilter("org.orgpattern.patterntype", "=", filterValue);
                    } else {
                        orgFilter = new QFilter("org.orgpattern.name", "=", filterValue);
                    }
                }
            } else {
                treeView = (TreeView) this.getControl(BIZVIEWTREE);
                viewId = this.getModel().getValue("id").toString();
                rootNodeCacheKey = CACHEKEY_VIEW_ROOT;
            }
            OrgTreeSearchParam searchParam =
                    new OrgTreeSearchParam(searchText, this.getView(), treeView, rootNodeCacheKey, Long.parseLong(viewId), orgFilter);
            // The tree, cache key and view id are handed to the shared lazy-tree search, which
            // finds and reveals matching nodes in the given control.
            AccountingSysOrgTreeUtil.searchFromLazyOrgTree(searchParam);
        }

        /**
         * In view status, islegal is loaded from the stored accounting system. Otherwise it is
         * read from the form two levels up, when that form's model has an islegal property. It is
         * false in every other case.
         */
        private boolean getIslegal () {
            boolean islegal = false;
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                Long accountingsysid = this.getModel().getDataEntity().getLong("accountingsys_id");
                DynamicObject accountingsysObj = BusinessDataServiceHelper.loadSingle(accountingsysid, "bd_accountingsys");
                islegal = accountingsysObj.getBoolean("islegal");
            } else {
                IFormView parentView = this.getView().getParentView().getParentView();
                if (!Objects.isNull(parentView) && !Objects.isNull(parentView.getModel().getProperty("islegal"))) {
                    islegal = (boolean) parentView.getModel().getValue("islegal");
                }
            }
            return islegal;
        }

        /**
         * @Description 取消该节点的选择
         **/
        private void unCheckNode (TreeView orgTree){
            // Unchecks the nodes currently selected in the given tree.
            List<String> selectedNodeId = orgTree.getTreeState().getSelectedNodeId();
            orgTree.uncheckNodes(selectedNodeId);
        }

        /**
         * @param org     -需要选中的组织
         * @param containLeaf -是否选中子节点
         * @Description 选中该节点
         **/
        private void selectNode (TreeView orgTree, DynamicObject org,boolean containLeaf, long rootOrgId){
            // Looks in the unfiltered left tree along the nodes getChildPathNodes returns for the
            // organization id. It picks the first node whose text matches the organization name
            // ignoring case and that is not the root organization, then shows, focuses and checks
            // it.
            TreeNode bizTree = (TreeNode) SerializationUtils
                    .fromJsonString(this.getPageCache().get(BIZUNITTREE),
                            TreeNode.class);
            List<TreeNode> childPathNodes = bizTree.getChildPathNodes(org.getString("id"));
            for (TreeNode child : childPathNodes) {
                if (child.getText().equalsIgnoreCase(org.getString("name")) && !String.valueOf(rootOrgId).equals(child.getId())) {
                    orgTree.showNode(child.getId());
                    orgTree.focusNode(child);
                    orgTree.checkNode(child);
                    if (containLeaf) {
                        // A synthetic check event runs treeNodeCheck, so the descendant cascade
                        // applies just as for a user check, still subject to the checkbox flags.
                        TreeNodeCheckEvent tnc = new TreeNodeCheckEvent(orgTree, child.getParentid(), child.getId(), containLeaf);
                        treeNodeCheck(tnc);
                    }
                    break;
                }
            }
        }

        /**
         * @Description 获取主视图主键
         **/
        public Long getSchemaId (Object accsysid, Long orgDefaultViewSchemaId, Long id){
            // Queries the accounting system's main view. Its id is returned unless it equals the
            // given id. Example: with main view 500, editing 500 returns the default schema id,
            // while editing 600 returns 500.
            QFilter[] qf = {new QFilter("accountingsys", "=", accsysid), new QFilter("ismainview", "=", "1")};
            DynamicObject mainView = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id", qf);
            if (mainView != null && mainView.getLong("id") != id) {
                return mainView.getLong("id");
            }
            return orgDefaultViewSchemaId;
        }
    }
