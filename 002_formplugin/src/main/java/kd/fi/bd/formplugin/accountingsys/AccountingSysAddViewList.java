/*
 * List plugin for the views of an accounting system. Creating a view, or clicking a row's
 * hyperlink in the F7 form, opens a modal edit form that receives the record id and the accsysid
 * taken from this page's parameters; when that form closes, the list refreshes. Deletion removes
 * the selected view schemes together with the org view schema and org structure rows tied to the
 * same ids. A main view is kept when an account book in this accounting system uses one of its
 * orgs. In the preview form (bos_list), operations and hyperlinks are refused.
 */
package kd.fi.bd.formplugin.accountingsys;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.bd.accsyscache.AccSysModelCacheService;

public class AccountingSysAddViewList extends AbstractListPlugin {

    /**
     * Toolbar item keys handled in itemClick; only return and refresh do any work there.
     */
    private static final String BTNRETURNDATA = "btnreturndata";

    private static final String BTNNEW = "btnnew";

    private static final String BTNDEL = "btndel";

    private static final String BTNREFRESH = "btnrefresh";

    private static final String BD_ACCOUNTINGSYSVIEWSCH = "bd_accountingsysviewsch";

    private static final String BOS_ORG_VIEWSCHEMA="bos_org_viewschema";

    private static final String BOS_ORG_STRUCTURE="bos_org_structure";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two label keys are not toolbar items, so they must be registered here to reach
        // click().
        this.addClickListeners(BTNRETURNDATA,BTNDEL,BTNREFRESH,"clicknew","clickdelete");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When the fibd/accountingsys feature is blacklisted, these two panels are hidden after
        // binding.
        if (ProductSettingServiceHelper.hasBlackFeature("fibd", "accountingsys"))
            this.getView().setVisible(false, new String[] { "flexpanelap31", "flexpanelap3" });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The form id tells the preview list apart from the real list. Cancelling here stops any
        // operation before it reaches the data.
        String formId = getView().getFormShowParameter().getFormId();
        // 预览不能操作数据
        if ("bos_list".equals(formId)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("“预览界面”不支持操作数据。", "AccountingSysAddViewList_2", "fi-bd-formplugin"));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        switch (key) {
            case BTNRETURNDATA:
                returnData();
                break;
            case BTNNEW:
                break;
            case BTNDEL:
                break;
            case BTNREFRESH:
                refreshData();
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        evt.getSource();
        // Only Label sources are routed, so clicks from other controls fall through without
        // action.
        if (evt.getSource() instanceof Label) {
            Label lable = (Label) evt.getSource();
            String key = lable.getKey();
            switch (key) {
                case "clicknew":
                    newData();
                    break;
                case "clickdelete":
                    delData();
                    break;
            }
        }
    }

    /**
     * 新增
     */
    private void newData() {
        this.showEditView();
    }

    /**
     * 显示编辑单据界面
     */
    private void showEditView() {
        // Id 0 asks the edit form for a new record. It is sent as the string "0".
        this.showEditView(0L);
    }

    /**
     * 显示编辑单据界面
     *
     * @param id
     *            单据内码
     */
    private void showEditView(long id) {

        // 从页面参数中获取核算体系
        Long accsysid = getAccsysId();
        FormShowParameter parameter = new FormShowParameter();
        // 数据传参
        Map<String, Object> dataMap = new HashMap<>(16);
        // Both values are passed as strings. accsysid becomes "0" when this page was opened
        // without one.
        dataMap.put("id", String.valueOf(id));
        dataMap.put("accsysid", String.valueOf(accsysid));
        parameter.setCustomParams(dataMap);
        parameter.setFormId(BD_ACCOUNTINGSYSVIEWSCH);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Whatever the action id, closedCallBack refreshes the list once the modal closes.
        parameter.setCloseCallBack(new CloseCallBack(this, "closeform"));
        this.getView().showForm(parameter);
    }

    private Long getAccsysId() {
        Object accSysId = this.getView().getFormShowParameter().getCustomParam("accsysid");
        // A missing parameter yields 0. A value that is not numeric makes parseLong throw
        // NumberFormatException.
        return Objects.isNull(accSysId) ? 0L : Long.parseLong(accSysId.toString());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshes on any child close, saved or cancelled, so edits made in the modal appear in
        // the list.
        refreshData();
    }

    /**
     * 删除
     */
    private void delData() {

        IListView listView = (IListView) this.getView();
        BillList list = (BillList) this.getControl("billlistap");
        // 当前至少选择一条数据
        ListSelectedRowCollection collection = listView.getSelectedRows();
        // The exception is raised before any query or delete runs, so nothing is removed when the
        // selection is empty.
        if (collection.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择要删除的数据。", "AccountingSysAddViewList_0", "fi-bd-formplugin"));
        }

        Set<Object> removeIds = new HashSet<>();
        StringBuilder builder = new StringBuilder();

        // 循环收集要删除的数据行，被账簿引用的主视图不删除
        for (ListSelectedRow viewRow : collection) {
            Long viewId = (Long) viewRow.getPrimaryKeyValue();
            DynamicObject viewDyn = QueryServiceHelper.queryOne(BD_ACCOUNTINGSYSVIEWSCH, "ismainview",
                    new QFilter("id", "=", viewId).toArray());
            // Views that are not main views, and ids the query no longer finds, are always
            // deleted. Only main views go through the account book check.
            if (viewDyn == null || !viewDyn.getBoolean("ismainview")) {
                removeIds.add(viewId);
                continue;
            }
            if (this.hasAccountBookRef(viewId, getAccsysId())) {
                // Blocked names are joined with a trailing comma, which the message strips. For
                // example, views A and B produce "A,B," and then "A,B".
                builder.append(viewRow.getName()).append(",");
                continue;
            }
            removeIds.add(viewId);
        }

        // The same id set drives all three deletes: view schemes and org view schemas by id, and
        // org structure rows by their view field.
        DeleteServiceHelper.delete(BD_ACCOUNTINGSYSVIEWSCH, new QFilter("id", "in", removeIds).toArray());
        DeleteServiceHelper.delete(BOS_ORG_VIEWSCHEMA, new QFilter("id", "in", removeIds).toArray());
        DeleteServiceHelper.delete(BOS_ORG_STRUCTURE, new QFilter("view", "in", removeIds).toArray());

        listView.refresh();
        list.clearSelection();
        String errorInfo = builder.toString();
        if (!errorInfo.isEmpty()) {
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("视图“%s”存在核算体系的引用，不可删除。",
                            "AccountingSysAddViewList_1", "fi-bd-formplugin"), errorInfo.substring(0, errorInfo.length() - 1)));
        }
        // 核算体系修改后，清除缓存
        AccSysModelCacheService accSysModelCacheService = new AccSysModelCacheService();
        // The cached accounting-system model is cleared after deletion so later reads do not see
        // the removed views.
        accSysModelCacheService.clear();
    }

    private boolean hasAccountBookRef(Long viewId, Long accsysId) {
        // Collects every org placed in the view's structure. The two filters together ask whether
        // any gl_accountbook has one of those orgs and this accounting system.
        DynamicObjectCollection orgDyn = QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter("view", "=", viewId).toArray());
        Set<Long> orgs = orgDyn.stream().mapToLong(x -> x.getLong("org")).boxed().collect(Collectors.toSet());
        QFilter orgFilter = new QFilter("org", "in", orgs);
        QFilter accsysFilter = new QFilter("accountingsys", "=", accsysId);
        return QueryServiceHelper.exists("gl_accountbook", new QFilter[] { orgFilter, accsysFilter });
    }

    /**
     * 刷新
     */
    private void refreshData() {
        IListView listView = (IListView) this.getView();
        BillList list = (BillList) this.getControl("billlistap");
        listView.refresh();
        list.clearSelection();
    }

    /**
     * 返回数据
     */
    private void returnData() {
        // 获取当前列表对象
        IListView listView = (IListView) this.getView();
        Object selectPK = "";
        // Returns "" when the current list is empty. Otherwise it returns the first selected row,
        // or the first listed row when nothing is selected.
        if (!listView.getCurrentListAllRowCollection().isEmpty()) {
            if (listView.getSelectedRows().isEmpty()) {
                selectPK = listView.getCurrentListAllRowCollection().get(0).getPrimaryKeyValue();
            } else {
                selectPK = listView.getSelectedRows().get(0).getPrimaryKeyValue();
            }
        }

        // 返回数据给父页面
        this.getView().returnDataToParent(selectPK);
        // Closing right after returnDataToParent hands the key to the parent's close callback.
        this.getView().close();
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        HyperLinkClickEvent hyperLinkClickEvent=e.getHyperLinkClickEvent();
        BillList list=(BillList) hyperLinkClickEvent.getSource();
        IListView view=(IListView) list.getView();
        String formId=view.getFormShowParameter().getFormId();
        // In the F7 form, the hyperlink is cancelled and the focused row is opened in the modal
        // editor instead.
        if ("bd_accountingaddviewf7".equals(formId)){
            e.setCancel(true);
            long pkid = (long) ((IListView) this.getView()).getFocusRowPkId();
            this.showEditView(pkid);
        }
        // The preview list refuses hyperlink navigation with the same message that
        // beforeDoOperation shows.
        if ("bos_list".equals(formId)) {
            e.setCancel(true);
            getView().showErrorNotification(
                    ResManager.loadKDString("“预览界面”不支持操作数据。", "AccountingSysAddViewList_2", "fi-bd-formplugin"));
            return;
        }
    }

}
