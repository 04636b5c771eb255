/*
 * Edits an accounting-system record: the user picks an accounting view, browses that view's
 * accounting-organization tree, and assigns business organizations, base currency and
 * exchange-rate table to each organization. Per-organization data lives in an
 * AccountingSysViewInfo kept as JSON in the page cache under "info". Almost every handler reloads
 * it through initInfo, changes it, and writes it back. Clicking a tree node first stores the
 * visible rows under the outgoing organization and then loads the new one's. Saving rebuilds the
 * persisted bizorgentry rows from that cache, keeping only organizations of the main view. Tab
 * clicks open the matching business-system book list inside the tab, and the group-local-currency
 * switch controls visibility, must-input and values of the multi-currency fields.
 */
package kd.fi.bd.formplugin.accountingsys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.enums.ConversionMethod;
import kd.fi.bd.util.AccountingSysUtil;
import kd.fi.bd.util.AccountingSysViewInfo;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.ContextUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 核算体系编辑插件
 *
 */
public class AccountingSysEdit extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener,
    SearchEnterListener, TabSelectListener,BeforeF7SelectListener {

    /** 业务核算组织分录标识 */
    private static final String BIZORGENTRY = "bizorgentry";

    /** 引入业务组织按钮标识 */
    private static final String ADD_BIZORG = "addbizorg";
    /** 删除业务组织按钮标识 */
    private static final String DEL_BIZORG = "delbizorg";

    /** 核算视图控件标识 */
    private static final String ACCTVIEWSCHEMA = "acctviewschema";
    /** 公共组织实体标识 */
    private static final String BOS_ORG = "bos_org";
    /** 业务组织分录标识 */
    private static final String V_BIZORGENTRY = "vbizorgentry";
    /** 业务组织标识 */
    private static final String V_BIZORG = "vbizorg";

    /**
     * Used as the close-callback action id of the organization picker opened by showBosOrgForm,
     * and matched in closedCallBack.
     */
    private static final String BIZORG = "bizorg";
    /** 引用的基础信息实体标识 */
    private static final String BD_ACCOUNTINGSYS_BASE = "bd_accountingsys_base";
    /** 核算体系币别控件标识 */
    private static final String BASECURRRENCY = "basecurrrency";
    /** 核算体系汇率表控件标识 */
    private static final String EXRATETABLE = "exratetable";
    /** 核算组织控件标识 */
    private static final String BASEACCTORG = "baseacctorg";
    /** 默认视图控件标识 */
    private static final String ISDEFAULT = "isdefault";
    /** 业务系统账簿设置实体标识 */
    private static final String BD_ACCOUNTINGSYS_DETAIL = "bd_accountingsys_detail";

    /** 是否启用集团本位币 */
    private static final String ENABLE_GROUP_LOCAL_CURRENCY = "enablegrplocalcur";

    /** 折算方式 */
    private static final String CONVERSION_METHOD = "conversionmethod";

    /** 核算组织树形控件 */
    private TreeView orgTree;
    /** 缓存的主要数据信息 */
    private AccountingSysViewInfo info;

    private static final Log LOG = LogFactory.getLog(AccountingSysEdit.class);

    /**
     * 基类初始化，主要用来做插件提供控件初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // Looked up once here because registerListener and every later tree operation use this
        // field without fetching the control again.
        orgTree = (TreeView)getView().getControl("orgtree");
    }

    /**
     * 注册控件监听
     * 
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons land in click, which tells them apart by control key.
        addClickListeners(ADD_BIZORG,DEL_BIZORG);
        orgTree.addTreeNodeClickListener(this);
        Search search = (Search)getView().getControl("searchap");
        search.addEnterListener(this);
        Tab detailTab = (Tab)getView().getControl("detailtabap");
        detailTab.addTabSelectListener(this);
        BasedataEdit view = (BasedataEdit)getView().getControl(ACCTVIEWSCHEMA);
        view.addBeforeF7SelectListener(this);
        // Toolbar item clicks reach beforeItemClick, where the save button is checked for the
        // single-legal-system rule.
        this.addItemClickListeners("tbmain");
    }

    /**
     * 点击事件
     * 
     * @param e
     */
    @Override
    public void click(EventObject e) {
        // Keys other than the two button keys fall through the switch and do nothing.
        String key = ((Control)e.getSource()).getKey();
        switch (key) {
            case ADD_BIZORG:// 点击增加按钮
                this.showBosOrgForm();
                break;
            case DEL_BIZORG:// 点击删除按钮
                this.delBizOrg();
                break;
        }

    }

    /**
     * 删除业务组织
     */
    private void delBizOrg() {
        IDataModel model = this.getModel();
        // The focused row of the visible business-organization entry is the one to delete.
        int rowIndex = model.getEntryCurrentRowIndex(V_BIZORGENTRY);
        DynamicObject entryDb = model.getEntryRowEntity(V_BIZORGENTRY, rowIndex);
        // Returns quietly when there is no focused row or it has no organization, since there is
        // nothing to check or remove.
        if (entryDb == null || entryDb.getDynamicObject(V_BIZORG) == null) {
            return;
        }
        String bizorgId = entryDb.getDynamicObject(V_BIZORG).getString("id");
        // Needed before isRelevance, which reads the current accounting organization id from info.
        this.initInfo();
        // Deletion is refused when any book of this organization is tied to the business
        // organization; only unreferenced organizations may go.
        boolean isRevl = this.isRelevance(bizorgId);
        if (!isRevl) {
            String currentOrgId = info.getCurrentOrgId();
            // The id must also leave the cached list for the current organization; otherwise a
            // node switch or save would bring the row back from info.
            List<String> bizorgIds = info.getBizOrgIds().get(currentOrgId);
            if (bizorgIds != null) {
                bizorgIds.remove(bizorgId);
            }
            model.deleteEntryRow(V_BIZORGENTRY, rowIndex);
            // Later handlers rebuild info from the page cache, so the shortened list only survives
            // if it is written back here.
            this.getPageCache().put("info", SerializationUtils.toJsonString(info));
        } else {
            this.getView().showMessage(ResManager.loadKDString("当前组织“会计账簿”已关联“业务系统账簿设置”，"
                + "请检查“会计账簿”配置。", "AccountingSysEdit_0", "fi-bd-formplugin", new Object[0]));
        }
    }

    /**
     * 判断当前组织是否被关联
     *
     * @param bizorgId
     * @return
     */
    private boolean isRelevance(String bizorgId) {
        // bizQf picks records of the business organization being removed, qf picks accounting
        // books of the organization currently selected in the tree.
        QFilter bizQf = new QFilter("org", "=", Long.valueOf(bizorgId));
        LOG.info("bizQf中的org值= {}", bizorgId);
        QFilter qf = new QFilter("org", "=", Long.valueOf(info.getCurrentOrgId()));
        LOG.info("qf中的org值= {}", info.getCurrentOrgId());

        // 判断是否被固定资产账簿关联 fa_assetbook --> gl_accountbook
        DynamicObjectCollection assetBook = QueryServiceHelper
            .query("fa_assetbook", "id", bizQf.toArray());
        // The three checks below share this id set; each gathers the business-system record ids,
        // then asks whether a general ledger book of the current organization lists one of them in
        // b_entry.b_relatebook. For example, if the business organization owns fixed-asset books 5
        // and 6 and a ledger book lists 6, the method returns true without running the other
        // queries.
        Set<Long> bookId = new HashSet<>();
        for (DynamicObject asset : assetBook) {
            bookId.add(asset.getLong("id"));
        }
        // Only this first check is also narrowed to the accounting system being edited.
        QFilter[] q = {new QFilter("b_entry.b_relatebook.fbasedataid", "in", bookId),
            new QFilter("accountingsys","=",getModel().getValue("id")), qf};
        boolean isRel = QueryServiceHelper.exists("gl_accountbook", q);
        if (isRel) {
            return isRel;
        }
        // 判断该组织是否被应收政策账簿使用
        DynamicObjectCollection policyBook = QueryServiceHelper
            .query("ar_policy", "id", bizQf.toArray());
        // Cleared so ids from the previous check cannot cause a match here.
        bookId.clear();
        for (DynamicObject policy : policyBook) {
            bookId.add(policy.getLong("id"));
        }
        QFilter[] policQF = {new QFilter("b_entry.b_relatebook.fbasedataid", "in", bookId), qf};
        isRel = QueryServiceHelper.exists("gl_accountbook", policQF);
        if (isRel) {
            return isRel;
        }
        // 判断该组织是否被成本核算账簿使用
        DynamicObjectCollection costBook = QueryServiceHelper.query("cal_bd_costaccount", "id",
            new QFilter[] {new QFilter("calorg", "=", Long.valueOf(bizorgId))});
        bookId.clear();
        for (DynamicObject cost : costBook) {
            bookId.add(cost.getLong("id"));
        }
        QFilter[] costQF = {new QFilter("b_entry.b_relatebook.fbasedataid", "in", bookId), qf};
        isRel = QueryServiceHelper.exists("gl_accountbook", costQF);
        return isRel;
    }

    /**
     * 打开业务组织选择列表
     * 
     */
    private void showBosOrgForm() {
        // 列表展示
        ListShowParameter para = new ListShowParameter();
        // Lookup mode makes the list return the chosen rows to closedCallBack instead of opening
        // them.
        para.setLookUp(true);// 设置为选择器
        para.setBillFormId(BOS_ORG);
        para.setFormId("bos_orgtreelistf7");
        StyleCss css = new StyleCss();
        css.setWidth("1068");
        css.setHeight("648");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(true);//设置多选
        para.setShowUsed(true);
        para.setShowTitle(false);
        para.setStatus(OperationStatus.ADDNEW);
        para.setShowQuickFilter(true);
        para.setIsolationOrg(true);
        // The BIZORG action id routes the picked rows to addBizOrgToModel.
        para.setCloseCallBack(new CloseCallBack(this, BIZORG));

        //新增自定义参数，表示业务对象，用来过滤组织范围
        para.setCustomParam("orgFuncId", "10");
        ListFilterParameter filterParam = para.getListFilterParameter();
        Set<Long> idSet = new HashSet<>();
        List<QFilter> qFilters = new ArrayList<>();
        // Candidates start as every organization in the default view's organization structure.
        QFilter qf2 = new QFilter("view", "=", AccountingSysUtil.getDefaultViewSchemaInfoId());
        DynamicObjectCollection coll = QueryServiceHelper
            .query("bos_org_structure", "org", new QFilter[] {qf2});
        coll.forEach(v -> idSet.add(v.getLong("org")));
        // Organizations already in the entry are taken out so they cannot be picked twice.
        idSet.removeAll(this.getSelectOrg());
        //用户权限类型过滤
        Set<Long> permissionOrg = getPermissionOrg();
        // A null permission set means access to all organizations, so only a non-null set narrows
        // the candidates. Example: structure {1,2,3}, already chosen {2}, permitted {1,2} leaves
        // {1}.
        if (permissionOrg != null) {
            idSet.retainAll(permissionOrg);
        }
        QFilter qf = new QFilter("id", "in", idSet);
        qFilters.add(qf);
        filterParam.setQFilters(qFilters);
        this.getView().showForm(para);

    }

    /**
     * 获取已选的组织
     *
     * @return
     */
    private Set<Long> getSelectOrg() {
        // Collects the ids of the organizations already listed in the visible entry; rows with no
        // organization are ignored.
        IDataModel model = this.getModel();
        DynamicObjectCollection orgentrys = model.getEntryEntity(V_BIZORGENTRY);
        Set<Long> selectOrg = new HashSet<>();
        for (DynamicObject orgentry : orgentrys) {
            DynamicObject org = orgentry.getDynamicObject(V_BIZORG);
            if (org != null) {
                selectOrg.add(org.getLong("id"));
            }

        }
        return selectOrg;
    }

    /**
     * 返回数据
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id says which picker closed: the organization list or the accounting-view F7.
        String key = e.getActionId();
        switch (key) {
            case BIZORG:
                addBizOrgToModel(e);
                break;
            case ACCTVIEWSCHEMA:
                // Cancelling the picker yields no data, and the view field is then left as it was.
                if (e.getReturnData() == null || StringUtils.isBlank(e.getReturnData() + "")) {
                    break;
                }
                Long newViewId = 0L;
                // The view picker may return selected list rows or a bare id, so both shapes are
                // turned into a long id; 0 stands for no selection.
                if (e.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection newVals = (ListSelectedRowCollection)e.getReturnData();
                    newViewId = newVals.isEmpty() ? 0L
                        : Long.parseLong(newVals.get(0).getPrimaryKeyValue() + "");
                } else {
                    Object newVals = e.getReturnData();
                    newViewId = newVals == null ? 0L : Long.parseLong(String.valueOf(newVals));
                }

                // An id of 0 clears the field rather than pointing it at a missing record.
                this.getModel().setValue(ACCTVIEWSCHEMA,
                    newViewId.longValue() == 0L ? null : newViewId);

                IPageCache cache = this.getPageCache();
                // The current organization becomes the root of the chosen view's structure,
                // falling back to the global root organization when the view has none.
                info = SerializationUtils.fromJsonString(cache.get("info"),
                    AccountingSysViewInfo.class);
                info.setCurrentOrgId(String.valueOf(this.getRootOrgIdByViewId(newViewId)));
                cache.put("info", SerializationUtils.toJsonString(info));
                // Info is stored before the tree is rebuilt because rebuilding simulates a click
                // on the root node, and that handler reloads info from the cache.
                cache.saveChanges();
                // Rebuilds the tree, the must-input flags and the main-view flag for the new view.
                this.changeTreeNode(newViewId);
                // When a tree was cached, every leaf organization without business organizations
                // is given itself as its default business organization.
                if (this.getPageCache().get("treenode") != null) {
                    TreeNode orgTreeNode = SerializationUtils
                        .fromJsonString(this.getPageCache().get("treenode"), TreeNode.class);
                    // Reloaded because the simulated root click has changed the cached info since
                    // the copy above was written.
                    initInfo();
                    this.addLeafOrgBiz(orgTreeNode);
                    this.getPageCache().put("info", SerializationUtils.toJsonString(info));
                }
                this.getView().updateView(ACCTVIEWSCHEMA);
                break;
        }
    }

    /**
     * 是否必录:币别/汇率表
     * 
     * @param isMust true为必录
     */
    private void setMustInput(boolean isMust) {
        // Currency and exchange-rate table become mandatory only while a view is selected;
        // changeTreeNode switches this.
        BasedataEdit vbasecurrrency = (BasedataEdit)this.getControl("vbasecurrrency");
        vbasecurrrency.setMustInput(isMust);
        BasedataEdit vexratetable = (BasedataEdit)this.getControl("vexratetable");
        vexratetable.setMustInput(isMust);
    }

    /**
     * Adds one visible entry row per organization picked in the list, unless the new total would
     * pass the configured row limit, in which case nothing at all is added.
     */
    private void addBizOrgToModel(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            IDataModel model = this.getModel();
            ListSelectedRowCollection coll = (ListSelectedRowCollection)e.getReturnData();
            if (limitSelectRow(coll)) {
                return;
            }
            for (ListSelectedRow row : coll) {
                int rowIndex = model.createNewEntryRow(V_BIZORGENTRY);
                model.setValue(V_BIZORG, row.getPrimaryKeyValue(), rowIndex);
            }
        }
    }

    /**
     * 限制选择的行
     *
     * @param coll 选中的行
     * @return boolean true：超过限制条数 false：没超过限制条数
     */
    private boolean limitSelectRow(ListSelectedRowCollection coll) {
        // A null selection counts as zero rows.
        int selectedRows = coll == null ? 0 : coll.size();
        int enryRows = this.getModel().getEntryEntity(V_BIZORGENTRY).size();
        // The limit applies to existing plus newly picked rows. Example: 990 rows and 15 picks
        // give 1005, which passes the default limit of 1000, so a tip is shown and true is
        // returned.
        int countSize = enryRows + selectedRows;
        // Read from a bill parameter, with 1000 used as the default.
        int limitSize =
            BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.bd.accountingsys.list.size", 1000);
        if (countSize > limitSize) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("选择的“核算组织”超出系统的限制%1$d，请减少"
                    + "选择的“组织”。", "AccountingSysEdit_2", "fi-gl-formplugin", new Object[0]),
                limitSize));
            return true;
        }
        return false;
    }

    /**
     * 初始化该界面组件值
     * 
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // A new record still has id 0 at this point; that is how the branch below spots it.
        IDataModel model = this.getModel();
        Long priId = (Long)this.getModel().getValue("id");
        this.initInfo();
        // 初始化类级别的基础信息到info中
        String selectFields = BASECURRRENCY + "," + EXRATETABLE + ","
            + BASEACCTORG;
        // All base-information rows are read without a filter and stored in info keyed by their
        // accounting organization.
        DynamicObjectCollection baseColl =
            QueryServiceHelper.query(BD_ACCOUNTINGSYS_BASE, selectFields, null);
        this.putBaseInfo(baseColl);
        // 锁定面板
        this.getView().setEnable(Boolean.FALSE,
            new String[] {"flexpanelap3", "flexpanelap4", "flexpanelap5"});

        // 黑屏旗舰版不支持设置是否法人
        if (ProductSettingServiceHelper.hasBlackFeature("fibd", "accountingsys")) {
            // With this product feature the legal-entity flag cannot be edited and, for new
            // records, is set to true below.
            this.getView().setEnable(Boolean.FALSE, new String[] {"islegal"});
        }

        // 新增
        if (priId.equals(0L)) {
            // 清理核算组织树
            this.initAcctOrgTree();
            // 取核算体系实体的表名
            DynamicObject db = BusinessDataServiceHelper.newDynamicObject("bd_accountingsys");
            // The entity's table alias is needed to allocate an id from the same sequence the
            // record will use.
            String tableName = (db.getDynamicObjectType()).getAlias();
            // 根据表名获取id
            long genLongId = DBServiceHelper.genLongIds(tableName, 1)[0];
            getModel().setValue("id", genLongId);
            // 如果是黑屏包，默认将“法人”设置为是
            if (ProductSettingServiceHelper.hasBlackFeature("fibd", "accountingsys")) {
                getModel().setValue("islegal", true);
            }
        } else {
            // Saved business-organization rows are read before the entry is cleared below, so
            // their data can move into info.
            DynamicObjectCollection bizorgColl = model.getEntryEntity(BIZORGENTRY);
            // 放入核算视图信息到info中
            DynamicObjectCollection viewColl = QueryServiceHelper
                .query("bd_accountingsysviewsch", "id,ismainview",
                    new QFilter("accountingsys", "=", this.getModel().getValue("id")).toArray());
            // All views of this system, plus the subset marked as main view.
            List<Long> viewIds = viewColl.stream().mapToLong(view -> view.getLong("id")).boxed()
                .collect(Collectors.toList());
            List<Long> mainViewIds =
                viewColl.stream().filter(view -> view.getBoolean("ismainview"))
                    .mapToLong(v -> v.getLong("id")).boxed().collect(Collectors.toList());

            // The default view is the first main view, or the first view when none is main.
            // Example: views 11 (not main) and 12 (main) choose 12. No views keeps 0, and the view
            // block is skipped.
            Long defaultViewId = 0L;
            if (!viewIds.isEmpty()) {
                defaultViewId = mainViewIds.isEmpty() ? viewIds.get(0) : mainViewIds.get(0);
            }
            if (defaultViewId.longValue() != 0L) {
                // 缓存核算视图到info中
                this.putViewIds(viewIds);
                // Written before the view field is set, so any handler that reloads info from the
                // cache already sees the view ids.
                this.getPageCache().put("info", SerializationUtils.toJsonString(info));
                model.setValue("acctviewschema", defaultViewId);
                // The current organization is the root of the default view's structure.
                info.setCurrentOrgId(String.valueOf(this.getRootOrgIdByViewId(defaultViewId)));
                // Saved rows are grouped by accounting organization into info.
                this.putBizOrgIds(bizorgColl);
                // 清理业务核算组织分录,以info中的信息为准
                model.deleteEntryData(BIZORGENTRY);
            }
            // Once books of this system have business data, the currency, exchange-rate table,
            // group-currency switch and conversion method can no longer be changed.
            if (AccountingSysUtil.isHaveBizByAccountBook(priId)) {
                List<String> mulCurFieldList = new ArrayList<>(4);
                mulCurFieldList.addAll(this.getMulCurFields(true, true));
                mulCurFieldList.add(ENABLE_GROUP_LOCAL_CURRENCY);
                mulCurFieldList.add(CONVERSION_METHOD);
                // 字段锁定
                this.getView().setEnable(Boolean.FALSE, mulCurFieldList.toArray(new String[0]));
            }
        }
        this.getPageCache().put("info", SerializationUtils.toJsonString(info));
        // 创建业务核算组织信息
        this.createBizEntry(info.getCurrentOrgId());
        // Filling the form is not a user edit, so the changed flag is reset.
        model.setDataChanged(false);

        // 设置是否启用集团本位币默认值
        this.setEnableGroupCurrency();

        // 设置集团本位币控制相关字段是否可见、是否必录
        this.setGroupLocalCurrencyFields((Boolean)model.getValue(ENABLE_GROUP_LOCAL_CURRENCY));
    }

    /**
     * 保存的时候，判断设置的是否为法人，如果为法人，一个数据中心只能存在一个法人核算体系
     * 
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the save button is checked; other toolbar items pass.
        if ("bar_save".equals(itemKey)) {
            boolean islegal = (Boolean)this.getView().getModel().getValue("islegal");
            if (islegal) {
                Long priId = (Long)this.getModel().getValue("id");
                // The record's own id is excluded so re-saving the existing legal system is
                // allowed.
                QFilter filter = new QFilter("id", "!=", priId);
                filter.and(new QFilter("islegal", "=", true));
                if (QueryServiceHelper
                    .exists("bd_accountingsys", filter.toArray())) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("一个数据中心只能存在一个法人核算体系。",
                            "AccountingSysAddViewEdit_9", "fi-bd-formplugin", new Object[0]));
                    // Cancelling the click stops the save when another legal system exists.
                    evt.setCancel(true);
                }
            }
        }
    }

    // 是否已查询过用户权限组织
    private boolean isQueryPermissionOrg = false;
    // 用户有权限的组织，为null表示有所有组织权限
    private Set<Long> permissionOrg = null;

    /**
     * 获取用户有权限的组织
     *
     * @return
     */
    private Set<Long> getPermissionOrg() {
        // Queried once per plugin instance; a separate flag is needed because null is a valid
        // cached result meaning all organizations.
        if (!isQueryPermissionOrg) {
            permissionOrg = getPermissionOrgFunc();
            isQueryPermissionOrg = true;
        }
        return permissionOrg;
    }

    /**
     * 查询用户有权限的组织
     *
     * @return Set<Long> 有全部组织权限时返回null
     */
    private Set<Long> getPermissionOrgFunc() {
        // 获取本应用的APPID
        String appId = AppMetadataCache.getAppInfo("fibd").getId();
        // Asks the permission service which organizations the current user may use for this entity
        // under the fibd app and the given permission item.
        HasPermOrgResult rs = PermissionServiceHelper
            .getAllPermOrgs(Long.valueOf(ContextUtil.getUserId()), appId,
                "bd_accountingsys", "47156aff000000ac");
        // 有全部权限直接返回null
        Set<Long> permissionOrg = null;
        // Returns null for full access, otherwise a copy of the permitted organization ids.
        if (!rs.hasAllOrgPerm()) {
            permissionOrg = new HashSet<>();
            permissionOrg.addAll(rs.getHasPermOrgs());
        }
        return permissionOrg;
    }

    /**
     * 放入核算视图信息到info中
     * 
     * @param viewIds
     */
    private void putViewIds(List<Long> viewIds) {
        // Marks every view id as not default. Example: [11, 12] stores {"11":"0","12":"0"} and
        // overwrites flags already present for those ids.
        viewIds.forEach(v -> {
            Map<String, String> map = new HashMap<>();
            map.put(v.toString(), "0");
            info.getViewIds().putAll(map);
        });
    }

    /**
     * 查询类级别相关的基础信息,并放入info中
     * 
     * @param baseColl
     */
    private void putBaseInfo(DynamicObjectCollection baseColl) {
        // Null ids are stored as "0". Rows are keyed by accounting organization, so a later row
        // for the same organization replaces an earlier one, and rows without an organization go
        // under "0".
        baseColl.forEach(v -> {
            HashMap<String, String> baseInfoMap = new HashMap<>();
            String baseCurrencyId = v.getString(BASECURRRENCY) == null ? "0"
                : v.getString(BASECURRRENCY);
            String exratableId = v.getString(EXRATETABLE) == null ? "0"
                : v.getString(EXRATETABLE);
            String baseacctorg = v.getString(BASEACCTORG) == null ? "0"
                : v.getString(BASEACCTORG);
            baseInfoMap.put("vbasecurrrency", baseCurrencyId);
            baseInfoMap.put("vexratetable", exratableId);
            info.getBaseInfo().put(baseacctorg, baseInfoMap);
        });
    }

    /**
     * 将已保存的业务核算组织信息放入info中
     * 
     * @param bizorgColl
     */
    private void putBizOrgIds(DynamicObjectCollection bizorgColl) {
        // Groups saved rows by accounting organization. Example: rows (bizorg 7, acct 3), (8, 3),
        // (9, 4) become {"3":["7","8"], "4":["9"]}.
        Map<String, List<String>> bizorgIdMap = new HashMap<>();
        for (DynamicObject bizOrg : bizorgColl) {
            // Rows without a business organization are skipped.
            if (bizOrg.getDynamicObject("bizorg") != null) {
                String bizorgId = bizOrg.getDynamicObject("bizorg").getString("id");
                String bizacctorgId =
                    bizOrg.getDynamicObject("bizacctorg").getString("id");
                List<String> bizOrgIds;
                if (bizorgIdMap.get(bizacctorgId) == null) {
                    bizOrgIds = new ArrayList<>();
                } else {
                    bizOrgIds = bizorgIdMap.get(bizacctorgId);
                }
                bizOrgIds.add(bizorgId);
                bizorgIdMap.put(bizacctorgId, bizOrgIds);
            }
        }
        // Replaces the cached list of every accounting organization found in the rows and leaves
        // the others as they are.
        info.getBizOrgIds().putAll(bizorgIdMap);
    }

    /**
     * 操作前处理
     * 
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        IDataModel model = this.getModel();
        // Only the save operation rewrites the entries; other operations pass unchanged.
        if (e.getSource() instanceof Save) {
            this.initInfo();
            // 将当前选中的核算组织的数据缓存到缓存信息
            this.cacheViewInfo();
            this.putViewIdInfo();
            this.getPageCache().put("info", SerializationUtils.toJsonString(info));
            // 清理从前台带来的核算组织信息,以info里面的为准
            model.deleteEntryData(BIZORGENTRY);
            // 左树用info信息重写模型
            this.setBizOrgInfoModelValue();
        }
    }

    /**
     * 左树用info信息重写模型
     */
    private void setBizOrgInfoModelValue() {
        // 仅保存该主视图下的核算组织信息 获取id
        QFilter accountingsysFilter = new QFilter("accountingsys", "=", getModel().getValue("id"));
        // Only the business organizations of organizations inside the main view's structure are
        // persisted.
        QFilter ismainviewFilter = new QFilter("ismainview", "=", "1");
        DynamicObject mainViewSch = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id",
            new QFilter[] {accountingsysFilter, ismainviewFilter});
        Set<Long> idSet = new HashSet<>(10);
        // Without a main view nothing is added back, so the cleared entry is saved empty.
        if (Objects.nonNull(mainViewSch)) {
            long mainViewId = mainViewSch.getLong("id");
            QFilter viewQf = new QFilter("view", "=", mainViewId);
            final DynamicObjectCollection coll = QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] {viewQf});
            coll.forEach(v -> idSet.add(v.getLong("org")));
            IDataModel model = this.getModel();
            Map<String, List<String>> bizOrgIds = info.getBizOrgIds();
            // Each added row pairs a business organization with its accounting organization.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("bizorg");
            vs.addField("bizacctorg");
            bizOrgIds.forEach((k, v) -> {
                // Skips the "0" placeholder key and organizations outside the main view. Example:
                // {"3":["7","8"], "5":["9"]} with only 3 in the structure yields rows (7, "3") and
                // (8, "3").
                if (!"0".equals(k) && idSet.contains(Long.valueOf(k))) {
                    v.forEach(v1 -> vs.addRow(new Object[] {Long.valueOf(v1), k}));
                }

            });
            // The batch insert relies on the concrete model class, which offers beginInit,
            // batchCreateNewEntryRow and endInit.
            AbstractFormDataModel model2 = (AbstractFormDataModel)model;
            model2.beginInit();
            model2.batchCreateNewEntryRow(BIZORGENTRY, vs);
            model2.endInit();
        }
    }

    /**
     * 缓存当前选中核算组织的数据信息
     */
    private void cacheViewInfo() {
        // Stores the visible base fields and business-organization rows under the organization
        // that is current before any switch.
        String currentOrgId = info.getCurrentOrgId();
        this.putBaseInfo(currentOrgId);
        this.putBizOrgIds(currentOrgId);
    }

    /**
     * 存放核算视图相关信息
     */
    private void putViewIdInfo() {
        // With no view selected there is no flag to record.
        if (this.getModel().getValue(ACCTVIEWSCHEMA) == null) {
            return;
        }
        String viewId = ((DynamicObject)this.getModel().getValue(ACCTVIEWSCHEMA)).getString("id");
        // The default flag of the selected view is saved as "1" or "0", matching the strings used
        // by putViewIds.
        String isviewdefault = (Boolean) this.getModel().getValue(ISDEFAULT) ? "1" : "0";
        Map<String, String> map = new HashMap<>();
        map.put(viewId, isviewdefault);
        info.getViewIds().putAll(map);
    }

    /**
     * 从页面缓存加载info，没有则新建
     */
    private void initInfo() {
        // Info is rebuilt from the page cache on each call; with nothing cached a new empty object
        // starts the state.
        IPageCache cache = this.getPageCache();
        if (cache.get("info") != null) {
            info = SerializationUtils.fromJsonString(cache.get("info"),
                AccountingSysViewInfo.class);
        } else {
            info = new AccountingSysViewInfo();
        }
    }

    /**
     * 切换核算组织视图
     *
     * @param newViewId 新核算视图id
     */
    private void changeTreeNode(Long newViewId) {
        // The visible rows belong to the previous view's organization, so they are cleared before
        // anything else.
        this.getModel().deleteEntryData(V_BIZORGENTRY);
        // An id of 0 means the view was cleared: the tree empties, currency fields stop being
        // mandatory and the current organization resets to "0", which tabSelected treats as none.
        if (newViewId.equals(0L)) {
            // 清理核算组织树
            orgTree.deleteAllNodes();
            // 取消币别、汇率表必录
            this.setMustInput(false);
            // 需要把info重新加载,或者把页面数据清空
            this.initInfo();
            info.setCurrentOrgId("0");
            this.initBaseInfo();
            return;
        }
        this.setMustInput(true);

        // Rebuilding the tree also selects its root and loads that node's data through
        // treeNodeClick.
        this.initAcctOrgTree(newViewId);
        DynamicObject schemaDb =
            BusinessDataServiceHelper.loadSingle(newViewId, "bd_accountingsysviewsch");
        // Only the main view lets the user edit the base and business-organization panels.
        boolean isDefault = schemaDb.getBoolean("ismainview");
        this.getModel().setValue(ISDEFAULT, isDefault);
        if (isDefault) {
            this.getView().setEnable(Boolean.TRUE, new String[] {"flexpanelap3", "flexpanelap5"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"flexpanelap3", "flexpanelap5"});
        }
    }

    /**
     * 切换核算视图时的逻辑
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the first entry of the change set is read.
        if (ACCTVIEWSCHEMA.equals(e.getProperty().getName())) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            Long oldViewId =
                oldValue == null ? 0L : ((DynamicObject)oldValue).getLong("id");
            Long newViewId =
                newValue == null ? 0L : ((DynamicObject)newValue).getLong("id");

            this.changeTreeNode(newViewId);
        }

        // 是否启用集团本位币
        if (ENABLE_GROUP_LOCAL_CURRENCY.equals(e.getProperty().getName())) {
            // Hiding the group-currency fields also clears them, so values cannot be saved while
            // the switch is off.
            boolean enableGrpLocalCur = (Boolean)e.getChangeSet()[0].getNewValue();
            setGroupLocalCurrencyFields(enableGrpLocalCur);
            if (!enableGrpLocalCur) {
                cleanGroupLocalCurrencyFieldsValue();
            }
        }

    }

    /**
     * 当前界面关闭之前,如果当前保存操作未生成有效数据,就将生成的核算视图清理掉
     * 
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Long id = (Long)this.getModel().getValue("id");
        // A record that was never saved may still own view schemes created under its pre-generated
        // id; they are deleted when the form closes.
        boolean isExist = QueryServiceHelper.exists("bd_accountingsys", id);
        if (!isExist) {
            AccountingSysUtil.delAccountingsysViewsch(id);
        }
        // Asks the close to skip the no-field check.
        e.setSkipNoField(true);
    }

    /**
     * 切换树节点的逻辑
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Info is reloaded so the outgoing organization's data can be cached before switching.
        this.initInfo();
        // 将当前核算组织的数据缓存到缓存信息
        this.cacheViewInfo();
        String nodeId = (String)e.getNodeId();
        info.setCurrentOrgId(nodeId);
        // Written now so later handlers see the new current organization.
        this.getPageCache().put("info", SerializationUtils.toJsonString(info));
        // Base currency and exchange-rate table are read from the base-data service for the new
        // organization, not from the cached baseInfo.
        this.initBaseInfo();
        this.initBizOrgInfo();
        // The business-organization panel opens only for organizations the user has permission
        // for.
        if (this.isHasPer(nodeId)) {
            this.getView().setEnable(Boolean.TRUE, new String[] {"flexpanelap4"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"flexpanelap4"});
        }
        // For editable leaf nodes this replaces the rows just loaded by initBizOrgInfo, adding a
        // fallback to saved data.
        this.createBizEntry(nodeId);
        Tab detailTab = (Tab)this.getView().getControl("detailtabap");
        // 切换到总账tab
        String defaultKey = "gltab";
        // Selecting the general-ledger tab again fires tabSelected, so that tab's book list
        // follows the new organization.
        detailTab.selectTab(defaultKey);
        detailTab.activeTab(defaultKey);
        // Loading a node is not a user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 判断该节点能否新增核算组织:在主核算视图下且该组织无下级组织时才能新增核算组织
     * 
     * @param nodeId
     * @return
     */
    private boolean isCanAddEntry(String nodeId) {
        // Without a cached tree no node can get rows.
        if (this.getPageCache().get("treenode") != null) {
            TreeNode orgTreeNode = SerializationUtils
                .fromJsonString(this.getPageCache().get("treenode"), TreeNode.class);
            // The node's level is found first and then used to fetch the node; an unknown id
            // returns false.
            int i = orgTreeNode.getNodeLevel(nodeId, 0);
            TreeNode treeNode = orgTreeNode.getTreeNode(nodeId, i);
            if (treeNode == null) {
                return false;
            }
            List<TreeNode> childrenNode = treeNode.getChildren();
            boolean isDefault = (Boolean)this.getModel().getValue(ISDEFAULT);
            // Rows may only be added for leaf organizations in the main view.
            return isDefault && (childrenNode == null || childrenNode.size() == 0);
        }
        return false;
    }

    /**
     * 创建业务核算组织信息
     * 
     * @param nodeId
     */
    private void createBizEntry(String nodeId) {
        // Rebuilds the visible business-organization rows of an editable leaf node, first from
        // info and then from saved data.
        IDataModel model = this.getModel();
        // 仅可新增核算组织的节点才重建分录
        if (this.isCanAddEntry(nodeId)) {
            // 从info里取信息
            Set<String> id = this.getBizOrgFromInfo(nodeId);
            // 从数据库取信息
            if (id.isEmpty()) {
                // An empty cached list falls back to the saved record's rows for this node.
                id = this.getBizOrgFromData(nodeId, model);
            }
            // With nothing found, a record with id 0 gets one default row holding the accounting
            // organization itself; otherwise the entry stays empty.
            if (id.size() == 0) {
                model.deleteEntryData(V_BIZORGENTRY);
                Long priId = (Long)model.getValue("id");
                if (priId.equals(0L)) {
                    int rowIndex = model.createNewEntryRow(V_BIZORGENTRY);
                    model.setValue(V_BIZORG, nodeId, rowIndex);
                }
            } else {
                model.deleteEntryData(V_BIZORGENTRY);
                for (String entry : id) {
                    int rowIndex = model.createNewEntryRow(V_BIZORGENTRY);
                    model.setValue(V_BIZORG, entry, rowIndex);
                }
            }
        }
        // Rebuilding rows is not a user edit, so the changed flag is reset even when no rows were
        // touched.
        model.setDataChanged(false);
    }

    /**
     * 从数据库中获取业务核算组织信息
     * 
     * @param nodeId
     * @param model
     * @return
     */
    private Set<String> getBizOrgFromData(String nodeId, IDataModel model) {
        // Loads the saved record by the form's id; when none exists, the model's own bizorgentry
        // rows are used.
        DynamicObject[] accSys = BusinessDataServiceHelper.load(new Object[] {model.getValue("id")},
            model.getDataEntityType());
        DynamicObjectCollection entrys = null;
        if (accSys == null || accSys.length == 0) {
            entrys = model.getEntryEntity(BIZORGENTRY);
        } else {
            entrys = accSys[0].getDynamicObjectCollection(BIZORGENTRY);
        }

        Set<String> id = new HashSet<>(entrys.size());
        for (DynamicObject entry : entrys) {
            // Keeps business organizations whose accounting organization matches the node,
            // deduplicated by the set.
            if (nodeId.equals(entry.getString("bizacctorg_id"))) {
                id.add(entry.getString("bizorg_id"));
            }
        }
        return id;
    }

    /**
     * 从info对象中获取业务核算组织信息
     * 
     * @param nodeId
     * @return
     */
    private Set<String> getBizOrgFromInfo(String nodeId) {
        // Looks up the list under info's current organization id; every caller sets that to the
        // node id first or passes it as the node id.
        Map<String, List<String>> bizOrgIds = info.getBizOrgIds();
        List<String> bizOrg = bizOrgIds.get(info.getCurrentOrgId());
        if (bizOrg == null) {
            return new HashSet<>();
        }
        // Copying into a set removes duplicate ids.
        Set<String> id = new HashSet<>(bizOrg.size());
        for (String bizOrgId : bizOrg) {
            id.add(bizOrgId);
        }
        return id;
    }

    /**
     * 用于判断是否有权限操作组织
     * 
     * @param nodeId
     * @return
     */
    private boolean isHasPer(String nodeId) {
        // Null means access to every organization; otherwise the node id must be in the permitted
        // set.
        Set<Long> permissionOrg = getPermissionOrg();
        return permissionOrg == null ||
            permissionOrg.contains(Long.parseLong(nodeId));
    }

    /**
     * 操作后处理
     * 
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After any operation, and in particular after save rewrote bizorgentry, the visible rows
        // are rebuilt from the cached info for the current organization.
        this.initInfo();
        this.createBizEntry(info.getCurrentOrgId());
    }

    /**
     * 初始化录入重要信息：核算组织
     */
    private void initBizOrgInfo() {
        // Replaces the visible rows with the cached list of the current organization; with no list
        // the entry is just cleared.
        IDataModel model = this.getModel();
        model.deleteEntryData(V_BIZORGENTRY);
        Map<String, List<String>> bizOrgIds = info.getBizOrgIds();
        List<String> bizOrg = bizOrgIds.get(info.getCurrentOrgId());
        if (bizOrg == null) {
            return;
        }
        for (String bizOrgId : bizOrg) {
            int rowIndex = model.createNewEntryRow(V_BIZORGENTRY);
            model.setValue(V_BIZORG, Long.valueOf(bizOrgId), rowIndex);
        }
    }

    /**
     * 初始化重要信息
     */
    private void initBaseInfo() {
        IDataModel model = this.getModel();
        // Cleared first so a value missing from the service result does not keep the previous
        // organization's value.
        model.setValue("vperiodtype", null);
        model.setValue("vbasecurrrency", null);
        model.setValue("vexratetable", null);
        // 查询基础信息
        String currentOrgId = info.getCurrentOrgId();
        // The service returns ids keyed by name; a missing key sets the field to null.
        Map<String, Long> baseMap =
            BaseDataServiceHelper.getBaseAccountingInfo(Long.parseLong(currentOrgId));
        this.getModel().setValue("vexratetable", baseMap.get("exchangeRateTableID"));
        this.getModel().setValue("vbasecurrrency", baseMap.get("baseCurrencyID"));
    }

    /**
     * 放入核算组织信息到info的业务核算组织信息中
     * 
     * @param currentOrgId
     */
    private void putBizOrgIds(String currentOrgId) {
        // Snapshots the visible rows for one organization, skipping rows without an organization.
        DynamicObjectCollection coll = this.getModel().getEntryEntity(V_BIZORGENTRY);
        List<String> bizOrgIds = new ArrayList<>();
        coll.forEach(v -> {
            DynamicObject dynamicObject = v.getDynamicObject(V_BIZORG);
            if (dynamicObject != null) {
                String bizorgId = v.getDynamicObject(V_BIZORG).getString("id");
                bizOrgIds.add(bizorgId);
            }
        });
        // 去重
        Set<String> setIds = new HashSet<>(bizOrgIds);
        bizOrgIds.clear();
        bizOrgIds.addAll(setIds);
        // Always replaces the cached list, so an organization whose rows were all deleted is
        // stored with an empty list.
        info.getBizOrgIds().put(currentOrgId, bizOrgIds);
    }

    /**
     * 放入重要字段到info中
     * 
     * @param currentOrgId
     */
    private void putBaseInfo(String currentOrgId) {
        // Captures the visible period type, currency and exchange-rate table ids, using "0" for
        // empty fields.
        HashMap<String, String> baseInfoMap = new HashMap<>();
        DynamicObject pertype = (DynamicObject)this.getModel().getValue("vperiodtype");
        DynamicObject baseCurrency =
            (DynamicObject)this.getModel().getValue("vbasecurrrency");
        DynamicObject exratable =
            (DynamicObject)this.getModel().getValue("vexratetable");
        String pertypeId =
            pertype == null ? "0" : pertype.getString("id");
        String baseCurrencyId = baseCurrency == null ? "0"
            : baseCurrency.getString("id");
        String exratableId = exratable == null ? "0" :
            exratable.getString("id");

        // When all three are empty the existing cached entry is kept, so an organization with no
        // values on screen does not wipe what info holds.
        if (pertypeId.equals("0")
            && baseCurrencyId.equals("0")
            && exratableId.equals("0")) {
            return;
        }
        baseInfoMap.put("vperiodtype", pertypeId);
        baseInfoMap.put("vbasecurrrency", baseCurrencyId);
        baseInfoMap.put("vexratetable", exratableId);

        // Stored under the given organization, replacing any earlier entry.
        info.getBaseInfo().put(currentOrgId, baseInfoMap);
    }

    /**
     * 清理核算组织树
     * 
     */
    private void initAcctOrgTree() {
        // Id 0 only empties the tree.
        this.initAcctOrgTree(0L);
    }

    /**
     * 根据方案id初始化核算组织树
     * 
     * @param orgViewSchemaId 核算组织方案id
     */
    private void initAcctOrgTree(Long orgViewSchemaId) {
        // 清理核算组织树
        orgTree.deleteAllNodes();
        // With id 0 the tree stays empty and the cached tree is not touched.
        if (orgViewSchemaId.equals(0L)) {
            return;
        }
        // 获取组织树
        TreeNode orgTreeNode = AccountingSysUtil.getTreeNode(orgViewSchemaId);
        if (orgTreeNode == null) {
            // The tree stays empty, and the cached tree from any earlier view is left unchanged.
            this.getView().showTipNotification(ResManager.loadKDString("视图保存/获取失败，请重新创建核算视图。",
                "AccountingSysEdit_1", "fi-bd-formplugin", new Object[0]));
            return;
        }
        // search, isCanAddEntry and showBizAppBook all read the tree from this cache entry.
        this.getPageCache().put("treenode",
            SerializationUtils.toJsonString(orgTreeNode));
        orgTree.addNode(orgTreeNode);
        // 选中第一个节点
        orgTree.focusNode(orgTreeNode);
        // The control call selects the root on the client; the handler is then called directly so
        // the root's data loads during this request.
        orgTree.treeNodeClick("", orgTreeNode.getId());
        TreeNodeEvent tne =
            new TreeNodeEvent(orgTree, orgTreeNode.getParentid(), orgTreeNode.getId());
        this.treeNodeClick(tne);
    }

    /**
     * 核算组织搜索的逻辑
     * 
     * @param e
     */
    @Override
    public void search(SearchEnterEvent e) {
        // 未选择核算视图
        if (getModel().getValue(ACCTVIEWSCHEMA) == null) {
            // Without a view there is no tree to search.
            return;
        }
        String text = e.getText();
        // Search continues after the focused node, so pressing enter again moves to the next
        // match.
        String focusNodeId = orgTree.getTreeState().getFocusNodeId();
        boolean isFocus = false;
        boolean matched = false;
        // Without a focused node every node is a candidate from the start.
        if (focusNodeId == null) {
            isFocus = true;
        }
        TreeNode orgTreeNode = SerializationUtils
            .fromJsonString(this.getPageCache().get("treenode"), TreeNode.class);
        // Nodes are visited in the order built by getAllChildrenAndSelf.
        List<TreeNode> allTreeNode = this.getAllChildrenAndSelf(orgTreeNode);
        TreeNode treeNode = null;
        // First pass: the first match after the focused node wins; the focused node itself is
        // never chosen.
        for (TreeNode treenode : allTreeNode) {
            if (treenode.getId().equals(focusNodeId)) {
                isFocus = true;
                continue;
            }
            if (this.patten(treenode.getText(), text)) {
                if (isFocus) {
                    treeNode = treenode;
                    treenode.setExpend(true);
                    matched = true;
                    break;
                }
            }
        }
        if (!matched) {
            // Second pass wraps around from the start up to the focused node. Example: order [A,
            // B(focused), C, D] with matches A and D picks D; with only A matching it picks A.
            for (TreeNode treenode : allTreeNode) {
                if (treenode.getId().equals(focusNodeId)) {
                    break;
                }
                if (this.patten(treenode.getText(), text)) {
                    treeNode = treenode;
                    treenode.setExpend(true);
                    break;
                }
            }
        }
        if (treeNode != null) {
            // Selects, reveals and focuses the match; with no match the tree stays as it was.
            orgTree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            orgTree.showNode(treeNode.getId());
            orgTree.focusNode(treeNode);
            orgTree.getTreeState();
        }
    }

    /**
     * 模糊查找判断
     * 
     * @param name 组织名称
     * @param search 搜索词
     * @return
     */
    private boolean patten(String name, String search) {
        // 搜索词按字面匹配
        return Pattern.matches(".*" + Pattern.quote(String.valueOf(search)) + ".*", name);
    }

    /**
     * 获取该节点的子节点与自身
     */
    private List<TreeNode> getAllChildrenAndSelf(TreeNode parentNode) {
        // The node itself is put first, ahead of all its descendants.
        List<TreeNode> allChildren = this.getAllChildren(parentNode);
        allChildren.add(0, parentNode);
        return allChildren;
    }

    /**
     * 递归获取所有子节点
     */
    private List<TreeNode> getAllChildren(TreeNode parentNode) {
        List<TreeNode> children = parentNode.getChildren();
        if (children == null || children.size() == 0) {
            return new ArrayList<>();
        } else {
            // Direct children come first, then each child's descendants in turn. Example: root
            // children c1 (child d1) and c2 (child d2) give [c1, c2, d1, d2].
            List<TreeNode> result = new ArrayList<>(children);
            for (TreeNode child : children) {
                result.addAll(this.getAllChildren(child));
            }
            return result;
        }
    }

    /**
     * 业务系统账簿的页签切换事件
     * 
     * @param e
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        this.initInfo();
        String currentOrgId = info.getCurrentOrgId();
        // No accounting organization is selected, so there is no book list to show.
        if (currentOrgId == null || currentOrgId.isEmpty() || currentOrgId.equals("0")) {
            return;
        }
        String tabKey = e.getTabKey();
        // 去掉tab后缀得到业务系统标识
        String key = tabKey.replace("tab", "");
        String mapKey = key + "-" + currentOrgId;
        // A cached page id means this tab has already shown this organization's list.
        String pageId = this.getCachePage(mapKey);
        this.showBizAppBook(key, pageId, mapKey);
    }

    /**
     * 跳转业务系统账簿事件
     * 
     * @param key 当前业务字缩写
     * @param pageId 当前业务系统缓存的页面ID
     * @param mapKey 业务系统+组织id
     */
    private void showBizAppBook(String key, String pageId, String mapKey) {
        // 查询业务系统对应的账簿单据
        DynamicObject bizDb = QueryServiceHelper.queryOne(BD_ACCOUNTINGSYS_DETAIL, "bizform",
            new QFilter("bizapp", "=", key).toArray());
        if (bizDb == null) {
            return;
        }
        final String appId = AppMetadataCache.getAppInfo("fibd").getId();
        // 设置过滤条件
        String currentOrgId = info.getCurrentOrgId();
        // Permission is checked again here with the same arguments as getPermissionOrgFunc, but
        // not memoized.
        HasPermOrgResult rs = PermissionServiceHelper
            .getAllPermOrgs(Long.valueOf(ContextUtil.getUserId()), appId,
                "bd_accountingsys", "47156aff000000ac");
        // 没有全部组织权限时检查当前组织权限
        if (!rs.hasAllOrgPerm()) {
            // Without permission for the current organization, the list is not opened.
            final boolean contains = rs.getHasPermOrgs().contains(Long.valueOf(currentOrgId));
            // 没有当前组织权限直接返回
            if (!contains) {
                return;
            }
        }

        Object sysId = this.getModel().getValue("id");
        String billForm = bizDb.getString("bizform");
        ListShowParameter para = new ListShowParameter();
        StyleCss css = new StyleCss();
        css.setHeight("250");
        para.setBillFormId(billForm);
        para.setFormId("bd_accountsysshow");
        para.setShowTitle(false);
        para.setMultiSelect(false);
        para.setShowUsed(false);
        para.setShowQuickFilter(false);
        para.setIsolationOrg(false);
        para.setShowFilter(false);
        para.setShowQuickFilter(false);
        para.setShowApproved(false);
        // The list opens inside the tab's container, whose key equals the business-system key.
        para.getOpenStyle().setShowType(ShowType.InContainer);
        // 在对应页签容器中显示
        para.getOpenStyle().setTargetKey(key);
        // The cached tree gives the node, whose children decide the isleaf flag passed to the list
        // as a custom parameter.
        TreeNode orgTreeNode = SerializationUtils
            .fromJsonString(this.getPageCache().get("treenode"), TreeNode.class);
        int i = orgTreeNode.getNodeLevel(currentOrgId, 0);
        TreeNode treeNode = orgTreeNode.getTreeNode(currentOrgId, i);
        List<TreeNode> childrenNode = treeNode.getChildren();
        Map<String, Object> dataMap = new HashMap<>();
        if (childrenNode == null || childrenNode.size() == 0) {
            dataMap.put("isleaf", "1");
        } else {
            dataMap.put("isleaf", "0");
        }
        ListFilterParameter filter = para.getListFilterParameter();
        // The list only shows books linked to this system's ledger books of the current
        // organization.
        filter.setFilter(this.getFilter(key, String.valueOf(sysId), info.getCurrentOrgId()));
        dataMap.put("id", String.valueOf(this.getModel().getValue("id")));
        dataMap.put("org", info.getCurrentOrgId());
        para.setCustomParams(dataMap);
        String selectNodeId = this.getPageCache().get("selectNodeId");
        // The page-id map is only kept while the same node stays selected.
        boolean isSameNode = selectNodeId != null && selectNodeId.equals(currentOrgId);
        // The list is opened only when this system and organization have no cached page; otherwise
        // the tab keeps its earlier page.
        if (pageId == null) {
            String pageId_ = para.getPageId();
            String pageid = this.getPageCache().get("pageid");
            Map<String, String> pageMap;
            // A new node starts a new map. Example: with node 3 and {"gl-3":p1}, opening fa gives
            // {"gl-3":p1,"fa-3":p2}; moving to node 4 and gl gives just {"gl-4":p3}.
            if (pageid == null || !isSameNode) {
                pageMap = new HashMap<>();
            } else {
                pageMap = SerializationUtils.fromJsonString(pageid, HashMap.class);
            }
            // The page id is read before showForm and stored so this pair is not opened again.
            pageMap.put(mapKey, pageId_);
            this.getPageCache().put("pageid", SerializationUtils.toJsonString(pageMap));
            this.getView().showForm(para);
            this.getPageCache().put("selectNodeId", currentOrgId);
        }
    }

    /**
     * 业务系统账簿过滤逻辑：按账簿分录中关联的业务系统账簿过滤
     * 
     * @param key
     * @param sysId
     * @param orgId
     * @return
     */
    private QFilter getFilter(String key, String sysId, String orgId) {
        // Ledger books of this accounting system and organization are the starting set for every
        // business system.
        QFilter qf = new QFilter("accountingsys", "=", Long.valueOf(sysId));
        qf.and(new QFilter("org", "=", Long.valueOf(orgId)));
        DynamicObjectCollection bookIds = QueryServiceHelper.query("gl_accountbook", "id", qf.toArray());
        Set<Long> bookId = new HashSet<>();
        for (DynamicObject book : bookIds) {
            bookId.add(book.getLong("id"));
        }
        // gl shows the ledger books themselves; fa, ar and cal show the records those books link
        // to for that system; any other key gives a null filter.
        switch (key) {
            case "gl":
                return new QFilter("id", "in", bookId);
            case "fa":
                // Full objects are loaded because the linked ids sit in the nested b_entry rows.
                DynamicObject[] load = BusinessDataServiceHelper.load(bookId.toArray(new Object[0]),
                    EntityMetadataCache.getDataEntityType("gl_accountbook"));
                Set<Long> assetbook = this.setBizEntryFilter(load, key);
                return new QFilter("id", "in", assetbook);
            case "ar":
                DynamicObject[] arload = BusinessDataServiceHelper.load(bookId.toArray(new Object[0]),
                    EntityMetadataCache.getDataEntityType("gl_accountbook"));
                Set<Long> policybook = this.setBizEntryFilter(arload, key);
                return new QFilter("id", "in", policybook);
            case "cal":
                DynamicObject[] calload = BusinessDataServiceHelper.load(bookId.toArray(new Object[0]),
                    EntityMetadataCache.getDataEntityType("gl_accountbook"));
                Set<Long> costaccount = this.setBizEntryFilter(calload, key);
                return new QFilter("id", "in", costaccount);
        }
        return null;
    }

    /**
     * 取出业务系统账簿缓存ID存在的业务系统属性相同且核算组织相同的ID
     * 
     * @param key
     * @return
     */
    private String getCachePage(String key) {
        // Returns the page id cached for a system-and-organization key, or null when no map or
        // entry exists.
        String pageIdCache = this.getPageCache().get("pageid");
        if (pageIdCache == null) {
            return null;
        }
        HashMap map = SerializationUtils.fromJsonString(pageIdCache, HashMap.class);
        return map.get(key) == null ? null : (String)map.get(key);
    }

    /**
     * The view picker lists only views of this accounting system, receives the system id, and
     * reports the choice to closedCallBack under the view key.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 核算视图过滤
        Long priId = (Long)getModel().getValue("id");
        ListShowParameter parameter = (ListShowParameter)e.getFormShowParameter();
        ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
        listFilterParameter.setFilter(new QFilter("accountingsys", "=", priId));

        // 传入核算体系id
        parameter.setCustomParam("accsysid", priId);
        parameter.setCloseCallBack(new CloseCallBack(this, "acctviewschema"));
    }

    /**
     * 给最底层组织加上业务核算组织信息
     * 
     * @param orgTreeNode
     */
    private void addLeafOrgBiz(TreeNode orgTreeNode) {
        // Leaves only get default business organizations in the main view or once the system has
        // been saved.
        boolean isDefault = (Boolean) getModel().getValue(ISDEFAULT);
        Object id = getModel().getValue("id");
        // 不是默认且不存在持久化数据中是不行的
        if (!isDefault && !QueryServiceHelper.exists("bd_accountingsys",
            new QFilter("id", "=", id).toArray())) {
            return;
        }
        List<TreeNode> childrenNode = orgTreeNode.getChildren();
        // A leaf without a business-organization list is given itself. Example: leaf "42" with no
        // list gets {"42":["42"]}; a leaf that already has organizations keeps them.
        if (childrenNode == null || childrenNode.isEmpty()) {
            List<String> bizOrgIds = info.getBizOrgIds().get(orgTreeNode.getId());
            if (null == bizOrgIds || bizOrgIds.size() == 0) {
                info.getBizOrgIds().put(orgTreeNode.getId(),
                    Collections.singletonList(orgTreeNode.getId()));
            }
        } else {
            // Inner nodes get nothing themselves; only their descendant leaves are filled.
            for (TreeNode child : childrenNode) {
                addLeafOrgBiz(child);
            }
        }
    }

    /**
     * 设置分录过滤条件
     * 
     * @param calload
     * @param key
     * @return
     */
    private Set<Long> setBizEntryFilter(DynamicObject[] calload, String key) {
        // Collects the linked record ids from those book entry rows whose business application
        // number equals the key.
        Set<Long> accountSet = new HashSet<>();
        for (DynamicObject book : calload) {
            DynamicObjectCollection bEntry = book.getDynamicObjectCollection("b_entry");
            for (DynamicObject row : bEntry) {
                // A row without an application maps to an empty number and so never matches.
                String bizNum = Optional.ofNullable(row.getDynamicObject("b_app"))
                    .map(r -> r.getString("number")).orElse("");
                if (!key.equals(bizNum)) {
                    continue;
                }
                DynamicObjectCollection relateBookCols =
                    row.getDynamicObjectCollection("b_relatebook");
                // The linked record's id is read from the fbasedataid_id column of each
                // multi-base-data row.
                relateBookCols.stream()
                    .forEach(r -> accountSet.add(r.getLong("fbasedataid_id")));
            }
        }
        return accountSet;
    }

    /**
     * 设置是否启用集团本位币默认值
     */
    private void setEnableGroupCurrency() {
        // Turns the switch on when any group currency field already has a value; it never turns it
        // off.
        IDataModel model = this.getModel();
        List<String> currencyFieldList = getMulCurFields(true, false);
        for (String currencyField : currencyFieldList) {
            if (Objects.nonNull(model.getValue(currencyField))) {
                model.setValue(ENABLE_GROUP_LOCAL_CURRENCY, true);
            }
        }
    }

    /**
     * 设置集团本位币控制相关字段是否可见、是否必录
     *
     * @param showGroupLocalCurrencyField 是否显示集团本位币控制字段
     */
    private void setGroupLocalCurrencyFields(boolean showGroupLocalCurrencyField) {
        IFormView view = this.getView();
        List<String> mulCurFieldList = new ArrayList<>(8);
        // Conversion method is shown, hidden and made mandatory together with the currency and
        // exchange-rate fields.
        mulCurFieldList.addAll(getMulCurFields(true, true));
        mulCurFieldList.add(CONVERSION_METHOD);
        List<FieldEdit> fieldEditList = new ArrayList<>(mulCurFieldList.size());
        for (String mulCurField : mulCurFieldList) {
            fieldEditList.add((FieldEdit)view.getControl(mulCurField));
        }
        // One flag drives both visibility and must-input, so hidden fields are never mandatory.
        view.setVisible(showGroupLocalCurrencyField, mulCurFieldList.toArray(new String[0]));
        for (FieldEdit fieldEdit : fieldEditList) {
            fieldEdit.setMustInput(showGroupLocalCurrencyField);
        }
    }

    /**
     * 清空集团本位币控制填充字段值（启用集团本位币未选中时）
     */
    private void cleanGroupLocalCurrencyFieldsValue() {
        IDataModel model = this.getModel();
        // Currencies and exchange-rate tables are cleared, and the conversion method falls back to
        // the original-currency value.
        List<String> curAndExRateTableFields = getMulCurFields(true, true);
        for (String field : curAndExRateTableFields) {
            model.setValue(field, null);
        }
        model.setValue(CONVERSION_METHOD, ConversionMethod.ORIGINAL.getValue());
    }

    /**
     * 获取多币别的字段（币别、汇率表）
     * 
     * @param currency 币别
     * @param exRateTable 汇率表
     * @return List<String> 相关字段
     */
    private List<String> getMulCurFields(boolean currency, boolean exRateTable) {
        // One currency and/or exchange-rate field name per configuration entry for this entity.
        // Example: two entries with both flags give [c1, r1, c2, r2].
        List<String> allMulCurFieldList = new ArrayList<>(8);
        List<LocalCurrencyConfigVO> configVOList =
            LocalCurrencyConfigService.getCurrencyConfigByEntityId("bd_accountingsys");
        for (LocalCurrencyConfigVO configVO : configVOList) {
            if (currency) {
                allMulCurFieldList.add(configVO.getCurrencyField());
            }
            if (exRateTable) {
                allMulCurFieldList.add(configVO.getExRateField());
            }
        }
        return allMulCurFieldList;
    }

    /**
     * 通过核算视图信息获取组织结构的根节点组织信息
     *
     * @param viewId 核算视图id
     * @return Long 组织结构的根节点组织信息id
     */
    private Long getRootOrgIdByViewId(Long viewId) {
        // The root of a view's organization structure is the row whose parent is 0.
        QFilter viewFilter = new QFilter("view", "=", viewId);
        QFilter parentFilter = new QFilter("parent", "=", 0L);
        DynamicObject orgSt = QueryServiceHelper
            .queryOne("bos_org_structure", "org", new QFilter[] {viewFilter, parentFilter});
        // A view without a root row falls back to the global root organization.
        return orgSt == null ? OrgUnitServiceHelper.getRootOrgId() : orgSt.getLong("org");
    }
}
