/*
 * Drives an edit form that maps accounts of a source account table to accounts of a target account
 * table from an enable date on. Each row of the "mappingentry" grid pairs a source account with a
 * target account, and its "assgrpentry" sub-entry holds the assist-dimension values. Most data
 * work is handed to a lazily created AccountTableRefEditManager that every handler shares. The
 * plugin itself wires listeners, filters the F7 pickers, routes field changes and button clicks to
 * manager calls, and rolls a value back when a change is refused. Import runs in two steps:
 * beforeImportData turns organization, table and account numbers in the raw source map into ids,
 * and afterImportData turns assist-dimension value numbers into ids with batch queries.
 */
package kd.fi.bd.formplugin.accounttableref;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.format.UserFormatter;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.QFBuilder;

/**
 * @Description 科目表转化编辑插件
 */
public class AccountTableRefEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, ClickListener {
    /**
     * Operation key matched in afterDoOperation to run the post-save steps.
     */
    private static final String SAVE = "save";
    private static final String ORG = "org";
    /**
     * Ties the auto-mapping confirm dialog opened in itemClick to its handling in confirmCallBack;
     * both places must use this same id.
     */
    private static final String CALL_BACK_AUTO_MAPPING = "call_back_auto_mapping";
    /**
     * Toolbar control registered in registerListener; the item keys checked in itemClick arrive
     * through its item-click listener.
     */
    private static final String CTRL_MAPPING_ENTRY_OPTIONS = "mappingentryoptions";
    private static final String BTN_AUTO_MAPPING = "automapping";
    private static final String UPDATE_ENTRY_ACC = "updateentry";
    private static final String DELETE_ENTRY = "deleteentry";

    /**
     * Entity for assistant-data details; transAssDetailNumToIAssd uses it both for the query and
     * for the org-based base-data filter.
     */
    private static final String ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

    @Override
    public void initialize() {
        super.initialize();
        // Runs before any data is loaded, so it reads the status from the show parameter;
        // afterLoadData may still switch the whole view to VIEW later.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 新增状态下代码项可改
        if(OperationStatus.ADDNEW.equals(status)){
            this.getView().setEnable(true, "number");
        }else{
            this.getView().setEnable(false, "number");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the toolbar go to itemClick, while a click on the "assgrpdesc" text field
        // goes to click, which opens the assist-value dialog.
        addItemClickListeners(CTRL_MAPPING_ENTRY_OPTIONS);
        addClickListeners("assgrpdesc");
        // 旧科目表
        BasedataEdit oldAccountTable = this.getView().getControl("oldacttable");
        // The four base-data fields share this plugin as their F7 listener, and
        // beforeF7SelectManage picks the filter by control key; "oldaccount" falls through to the
        // default branch and gets no extra filter.
        oldAccountTable.addBeforeF7SelectListener(this);
        // 新科目表
        BasedataEdit newAccountTable = this.getView().getControl("newacttable");
        newAccountTable.addBeforeF7SelectListener(this);
        // 源科目
        BasedataEdit oldAccount = this.getView().getControl("oldaccount");
        oldAccount.addBeforeF7SelectListener(this);
        // 目标科目
        BasedataEdit newAccount = this.getView().getControl("newaccount");
        newAccount.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 权限管控
        // 表单创建组织与使用组织不一致,设置为查看状态
        long createOrgId = this.getManager().getCreateOrgId();
        // Either check on its own puts the view in VIEW status: a use org that differs from the
        // create org, or an already enabled bill.
        if (createOrgId != this.getManager().getUseOrgId()) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
        // 已启用的数据设置为查看状态
        if (this.getManager().isEnable()) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
        // 初始化数据
        this.getManager().loadAllOldAssgrpInfo();
        this.getManager().loadAllNewAssgrpInfo();
        // 根据核算项组设置核算项内容
        this.getManager().loadAllAssgrpDesc();
        // 存在使用记录 源科目表 启用日期不允许修改
        long masterId = this.getManager().getMasterId();
        // Any bd_accttabref_record row whose accountref.masterid equals this bill's master id
        // counts as a use of the mapping, and then the source table and enable date are locked;
        // dateChanged enforces the same rule when the date is edited.
        QFilter masterIdFilter = new QFilter("accountref.masterid", "=", masterId);
        if (QueryServiceHelper.exists("bd_accttabref_record", masterIdFilter.toArray())) {
            this.getView().setEnable(false, "oldacttable");
            this.getView().setEnable(false, "enabledate");
        }
    }

    /**
     * Runs for the "updateentry" button. On an enabled bill the source accounts are not reloaded
     * and the view turns read-only, but the later steps still run on the rows already present:
     * sorting, reloading source assist info, target accounts, target assist info and the
     * descriptions.
     */
    private void loadEntryInfo() {
        // 已启用状态下不重新加载源科目
        if(this.getManager().isEnable()){
            this.getView().setStatus(OperationStatus.VIEW);
        }else{
            // 加载源科目表科目
            this.getManager().loadOldAccounts();
        }
        // 排序
        this.getManager().sortOldAccounts();
        // 初始化源科目核算项信息
        this.getManager().loadAllOldAssgrpInfo();
        // 加载目标科目
        this.getManager().loadNewAcccounts();
        // 初始化目标科目核算项信息
        this.getManager().loadAllNewAssgrpInfo();

        // 固定内容
        this.getManager().loadAllAssgrpDesc();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getOperateKey().equals(SAVE)) {

            // The assist info of both sides is reloaded after a save only when the manager reports
            // a personalized modification.
            if (this.getManager().isPersonalizedModify()) {
                this.getManager().loadAllOldAssgrpInfo();
                this.getManager().loadAllNewAssgrpInfo();
            }

            Save save = (Save) e.getSource();
            // The save option variable "op_report" carries a report primary key as text, and its
            // default of "" means no report. A non-blank value is parsed with Long.parseLong, so
            // non-numeric text throws NumberFormatException; a valid key opens bd_refop_report in
            // a new main tab.
            String reportPk = save.getOption().getVariableValue("op_report", "");
            if (StringUtils.isNotBlank(reportPk)) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId("bd_refop_report");
                bill.setPkId(Long.parseLong(reportPk));
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(bill);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // 自动匹配
        if (BTN_AUTO_MAPPING.equals(key)) {
            // Auto mapping checks its preconditions in order: source table, then target table,
            // then enable date. The first one missing shows a tip and stops. A table id of 0
            // counts as not selected.
            long oldActTableId = this.getManager().getOldAccountTableId();
            if (oldActTableId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择源科目表。", "AccountTableRefEdit_0", "fi-bd-formplugin", new Object[0]));
                return;
            }
            long newActTableId = this.getManager().getNewAccountTableId();
            if (newActTableId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择目标科目表。", "AccountTableRefEdit_1", "fi-bd-formplugin", new Object[0]));
                return;
            }
            Date date = this.getManager().getDate();
            if (Objects.isNull(date)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择启用日期。", "AccountTableRefEdit_2", "fi-bd-formplugin", new Object[0]));
                return;
            }
            // Nothing is mapped here; the user's answer reaches confirmCallBack under
            // CALL_BACK_AUTO_MAPPING, and that method runs the mapping.
            this.getView().showConfirm(ResManager.loadKDString("是否重新对照已填科目？",
                    "AccountTableRefEdit_3", "fi-bd-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALL_BACK_AUTO_MAPPING));
        }
        // 引入科目
        if (UPDATE_ENTRY_ACC.equals(key)) {
            this.loadEntryInfo();
        }
        // 删除分录
        if (DELETE_ENTRY.equals(key)) {
            IDataModel model = getModel();
            EntryGrid entryGrid = this.getControl("mappingentry");
            // getSelectRows gives the indexes of the selected grid rows. All of them are removed
            // in one deleteEntryRows call, and an empty selection only shows a tip.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请“选择”需要删除的“分录数据”。", "AccountTableRefEdit_14", "fi-bd-formplugin", new Object[0]));
                return;
            }
            model.deleteEntryRows("mappingentry", selectRows);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only the "assgrpdesc" text field opens the dialog; clicks from any other source are
        // ignored.
        if (source instanceof TextEdit) {
            if ("assgrpdesc".equals(((TextEdit) source).getKey())) {
                this.showAssgrpSetting();
            }
        }
    }

    /**
     * 显示核算项值选择框
     */
    private void showAssgrpSetting() {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("mappingentry");
        // A negative index means the grid has no current row, so there is nothing to edit.
        if (entryCurrentRowIndex < 0) {
            return;
        }
        // Called before the row is read, so the dialog is built from the sub-entry in the state
        // the manager leaves it.
        this.getManager().updateAssgrpSubEntry(entryCurrentRowIndex);
        DynamicObject refEntryRowDO = this.getModel().getEntryRowEntity("mappingentry", entryCurrentRowIndex);
        if (null == refEntryRowDO) {
            return;
        }
        DynamicObjectCollection assgrpEntries = refEntryRowDO.getDynamicObjectCollection("assgrpentry");
        if (assgrpEntries.isEmpty()) {
            return;
        }
        // Each sub-entry row becomes a triple of assist type id, mustinput flag and current value.
        // For example, two dimensions give a two-element array of triples, which is serialized to
        // JSON as the "params" custom parameter of bd_assgrprefsetting.
        List<Object[]> params = assgrpEntries.stream().map(
                x -> new Object[]{x.getLong("assisttype_id"), x.getBoolean("mustinput"), x.getString("value")}
        ).collect(Collectors.toList());


        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bd_assgrprefsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("params", SerializationUtils.toJsonString(params));
        // The close callback's action id is the form id itself, and closedCallBack matches on that
        // same string.
        parameter.setCloseCallBack(new CloseCallBack(this, "bd_assgrprefsetting"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("bd_assgrprefsetting".equals(actionId)) {
            Object returnData = e.getReturnData();
            // 长整型的id-字符串的值
            if (returnData instanceof Map) {
                Map<Long, Object> values = (Map) returnData;
                if (!values.isEmpty()) {
                    // 更新子分录的值
                    int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("mappingentry");
                    DynamicObject entryRowDO = this.getModel().getEntryRowEntity("mappingentry", entryCurrentRowIndex);
                    if (null != entryRowDO) {
                        DynamicObjectCollection assgrpEntries = entryRowDO.getDynamicObjectCollection("assgrpentry");
                        for (DynamicObject assgrpEntryRowDO : assgrpEntries) {
                            // Each sub-entry value is replaced by the map entry for its
                            // assisttype_id, so a type missing from the returned map gets null.
                            assgrpEntryRowDO.set("value", values.get(assgrpEntryRowDO.getLong("assisttype_id")));
                        }
                        // The collection is set back on the row so the model sees the change.
                        entryRowDO.set("assgrpentry", assgrpEntries);
                    }
                    // “固定”字段重新赋值
                    this.getManager().updateAssgrpDesc(entryCurrentRowIndex);
                }
            }
        }
    }

    /**
     * @description(beforeF7Select) 过滤规则
     * @param evt BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        this.beforeF7SelectManage(evt);
    }

    private void beforeF7SelectManage(BeforeF7SelectEvent evt) {
        // With a null source or a blank control key the event passes through without any added
        // filter.
        Control control = (Control) evt.getSource();
        if (Objects.isNull(control)) {
            return;
        }
        String key = control.getKey();
        if (StringUtils.isBlank(key)) {
            return;
        }
        // The cast assumes the picker opens as a list, which is where the list filter parameter
        // comes from.
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFBuilder qfBuilder = null;
        // Both table keys get the same org filter, and "newaccount" also becomes single-select. A
        // null builder, from the default branch or from a cancelled picker, leaves the list
        // filters unchanged.
        switch (key) {
            case "oldacttable":
                qfBuilder = this.oldAccountTableF7FilterBuilder();
                break;
            case "newacttable":
                qfBuilder = this.newAccountTableF7FilterBuilder();
                break;
            case "newaccount":
                // 目标科目单选
                listShowParameter.setMultiSelect(false);
                qfBuilder = this.newAccountF7FilterBuilder(evt);
                break;
            default:
                break;
        }
        if (null != qfBuilder) {
            ListFilterParameter filterParam = listShowParameter.getListFilterParameter();
            // setQFilters installs the builder's conditions as the list's filters.
            filterParam.setQFilters(qfBuilder.toList());
        }
    }

    private QFBuilder newAccountF7FilterBuilder(BeforeF7SelectEvent evt) {
        long accountTableId = this.getManager().getNewAccountTableId();
        // With no target table chosen (id 0 or less), the picker is cancelled and null is
        // returned, so the caller adds no filter.
        if (accountTableId <= 0) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标科目表。", "AccountTableRefEdit_4", "fi-bd-formplugin", new Object[0]));
            return null;
        }
        // 源科目为明细科目时只显示明细科目
        boolean isOnlyLeaf = false;
        // evt.getRow gives the grid row whose field opened the picker. When that row's source
        // account is a leaf, only leaf target accounts are offered; when it has no source account,
        // accounts of every level are allowed.
        DynamicObject oldAccount = this.getManager().getOldAccount(evt.getRow());
        if (!Objects.isNull(oldAccount)) {
            isOnlyLeaf = oldAccount.getBoolean("isleaf");
        }
        // Filters by the use org, the target table and the enable date; the added accounttable
        // condition also pins the result to the chosen target table.
        QFBuilder accountFilter = AccountUtils.getAccountFilter(
                this.getManager().getUseOrgId(), accountTableId, this.getManager().getDate(), isOnlyLeaf, null);
        // 限定为目标科目表的科目
        accountFilter.add(new QFilter("accounttable", "=", accountTableId));
        return accountFilter;
    }

    private QFBuilder newAccountTableF7FilterBuilder() {
        return this.accountTableF7FilterBuilder();
    }


    private QFBuilder oldAccountTableF7FilterBuilder() {
        return this.accountTableF7FilterBuilder();
    }

    private QFBuilder accountTableF7FilterBuilder() {
        // The use org id is taken here even though the local variable says create org. Since both
        // table pickers call this method, source and target tables come from the same set of
        // organizations.
        Long createOrgId = this.getManager().getUseOrgId();
        List<Long> superiorOrgIds = BDUtil.getAllSuperiorOrgIds(createOrgId, true);
        // 只允许使用上级和当前组织的科目表
        return new QFBuilder("org", "in", superiorOrgIds);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 管理器关闭值变更联动时不处理
        if (!this.getManager().getPropertyChanged()) {
            return;
        }
        // Only the first element of the change set is used, so a change that touches several rows
        // at once is handled as that one row.
        ChangeData changeData = e.getChangeSet()[0];
        String propertyName = e.getProperty().getName();
        this.propertyChangedManage(changeData, propertyName);
    }

    /**
     * @param changeData   ChangedData
     * @param propertyName String
     * @Description(propertyChange) 字段值修改规则
     */
    private void propertyChangedManage(ChangeData changeData, String propertyName) {
        // Each handler receives the change data except the source-table handler, which reloads
        // from the current model state.
        switch (propertyName) {
            case "enabledate":
                this.dateChanged(changeData);
                break;
            case "oldacttable":
                this.oldAccountTableChanged();
                break;
            case "newacttable":
                this.newAccountTableChanged(changeData);
                break;
            case "oldaccount":
                this.oldAccountChanged(changeData);
                break;
            case "newaccount":
                this.newAccountChanged(changeData);
                break;
            case "assgrpdesc":
                this.newAssgrpdescChanged(changeData);
                break;
            default:
                break;
        }
    }

    /**
     * 固定内容变化
     *
     * @param changeData ChangeData
     */
    private void newAssgrpdescChanged(ChangeData changeData) {
        // Acts only when the text goes from non-empty to empty, that is, when the user clears it.
        // Typed non-empty text and empty-to-empty changes leave the sub-entry as it is. Both
        // values are cast to String, which assumes a text field.
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        if (StringUtils.isEmpty((String) newValue)) {
            if (StringUtils.isEmpty((String) oldValue)) {
                return;
            }
            // 手动删除内容时清空子分录
            int entryCurrentRowIndex = changeData.getRowIndex();
            DynamicObject entryRowDO = this.getModel().getEntryRowEntity("mappingentry", entryCurrentRowIndex);
            if (null != entryRowDO) {
                DynamicObjectCollection assgrpEntries = entryRowDO.getDynamicObjectCollection("assgrpentry");
                for (DynamicObject assgrpEntryRowDO : assgrpEntries) {
                    assgrpEntryRowDO.set("value", null);
                }
                entryRowDO.set("assgrpentry", assgrpEntries);
            }
            this.getManager().updateAssgrpDesc(entryCurrentRowIndex);
        }
    }

    /**
     * 源科目变化
     *
     * @param changeData ChangeData
     */
    private void oldAccountChanged(ChangeData changeData) {
        // Steps for the row: refresh the sub-entry, load the source-side assist info, rebuild the
        // description, then update the mapping flag.
        int rowIndex = changeData.getRowIndex();
        this.getManager().updateAssgrpSubEntry(rowIndex);
        // 核算项子分录
        this.getManager().loadOldAssgrpInfo(rowIndex);
        this.getManager().updateAssgrpDesc(rowIndex);
        this.getManager().updateIsMapping(rowIndex);

    }

    /**
     * 目标科目变化
     *
     * @param changeData ChangeData
     */
    private void newAccountChanged(ChangeData changeData) {
        // The old value is the row's previous target account. When voucher checking is on and the
        // manager forbids changing that account, a tip is shown and the previous account is put
        // back on this row. Otherwise the row goes through the same four steps as for a source
        // account, but with the target-side assist info.
        Object oldValue = changeData.getOldValue();
        DynamicObject originalNewAccount = (DynamicObject) oldValue;
        int rowIndex = changeData.getRowIndex();
        if (this.getManager().getCheckVoucher()
                && !this.getManager().getNewAccountModifyEnable(originalNewAccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("该目标科目启用日期后，凭证无法修改。",
                    "AccountTableRefEdit_5", "fi-bd-formplugin", new Object[0]));
            this.getManager().rollBackValue("newaccount", originalNewAccount, rowIndex);
        } else {
            this.getManager().updateAssgrpSubEntry(rowIndex);
            // 核算项子分录
            this.getManager().loadNewAssgrpInfo(rowIndex);
            this.getManager().updateAssgrpDesc(rowIndex);
            this.getManager().updateIsMapping(rowIndex);
        }
    }

    /**
     * 源科目表变化
     */
    private void oldAccountTableChanged() {
        // 重新加载源科目表科目并排序
        this.getManager().loadOldAccounts();
        this.getManager().sortOldAccounts();
        // 初始化源科目核算项信息
        this.getManager().loadAllOldAssgrpInfo();
    }

    /**
     * 目标科目表变化-联动目标科目
     *
     * @param changeData ChangeData
     */
    private void newAccountTableChanged(ChangeData changeData) {
        // Same guard as for the target account, but on the header field: a forbidden change is
        // rolled back without a row index, and an allowed one reloads the target accounts.
        Object oldValue = changeData.getOldValue();
        DynamicObject originalNewTab = (DynamicObject) oldValue;
        if (this.getManager().getCheckVoucher()
                && !this.getManager().getNewTabModifyEnable(originalNewTab)) {
            this.getView().showTipNotification(ResManager.loadKDString("该目标科目表启用日期后，凭证无法修改。",
                    "AccountTableRefEdit_6", "fi-bd-formplugin", new Object[0]));
            this.getManager().rollBackValue("newacttable", originalNewTab);
        } else {
            // 重新加载目标科目
            this.getManager().loadNewAcccounts();
        }
    }

    /**
     * 启用日期变化
     *
     * @param changeData ChangeData
     */
    private void dateChanged(ChangeData changeData) {
        // With no usage record the source accounts are reloaded, sorted, given their assist info,
        // and the target accounts are reloaded. With a record the date is restored to its previous
        // value, which keeps it consistent with the lock set in afterLoadData.
        Object oldValue = changeData.getOldValue();
        Date originalDate = (Date) oldValue;
        if (!this.getManager().existsRecord()) {
            // 重新加载源科目表科目
            this.getManager().loadOldAccounts();
            // 排序
            this.getManager().sortOldAccounts();
            // 初始化源科目核算项信息
            this.getManager().loadAllOldAssgrpInfo();
            // 加载目标科目
            this.getManager().loadNewAcccounts();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该对照关系存在启用记录，不能修改启用日期。",
                    "AccountTableRefEdit_7", "fi-bd-formplugin", new Object[0]));
            this.getManager().rollBackValue("enabledate", originalDate);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill starts with no name or number and an empty manager cache, so it does not
        // carry these over from the bill it was copied from.
        super.afterCopyData(e);
        // 清空名称
        this.getManager().setName(null);
        // 清空编码
        this.getManager().setNumber(null);
        this.getManager().getCacheManager().clear();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (CALL_BACK_AUTO_MAPPING.equals(callBackId)) {
            // 是否清空
            MessageBoxResult result = evt.getResult();
            // autoMapping receives true only for a Yes answer; No or any other result passes
            // false.
            this.getManager().autoMapping(MessageBoxResult.Yes.equals(result));
        }
    }

    /**
     * Parses the enable date text read from import source data in beforeImportData.
     */
    private final UserFormatter userFormatter = new UserFormatter();


    /**
     * Created on first use by getManager and bound to this view and model, so anything it caches
     * lasts as long as this plugin instance.
     */
    private AccountTableRefEditManager manager;

    /**
     * 获取管理器，得到所有自定义函数
     *
     * @return AccountTableRefEditManager
     */
    protected AccountTableRefEditManager getManager() {
        if (Objects.isNull(manager)) {
            this.manager = new AccountTableRefEditManager(this.getView(), this.getModel());
        }
        return this.manager;
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 根据编码查询组织、科目表和科目
        Map<String, Object> sourceData = e.getSourceData();
        // The raw import map holds referenced fields as nested maps keyed by property. The create
        // organization is resolved by its number in bos_org, and if it is not found the import of
        // this bill stops with the number in the message.
        Map<String, Object> createOrgInfoMap = (Map<String, Object>) sourceData.get("createorg");
        String createOrgNumber = (String) createOrgInfoMap.getOrDefault("number", "");
        DynamicObject createOrgDynObj = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_org", "id", new QFBuilder("number", "=", createOrgNumber).toArray());
        // 如果找不到组织-抛错
        if (null == createOrgDynObj) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString(
                            "编码为%s的组织不存在，请检查创建组织。", "AccountTableRefEdit_9",
                            "fi-bd-formplugin", new Object[0]),
                    createOrgNumber
            ));
        }
        long createOrgId = createOrgDynObj.getLong("id");

        // 科目表
        Map<String, Object> srcActTable = (Map<String, Object>) sourceData.get("oldacttable");
        Map<String, Object> tagActTable = (Map<String, Object>) sourceData.get("newacttable");
        String srcActTableNumber = (String) srcActTable.getOrDefault("number", "");
        String tagActTableNumber = (String) tagActTable.getOrDefault("number", "");
        // Both table numbers are looked up in one query and turned into a number-to-id map; a
        // duplicate number keeps the last id. If source and target share a number, both resolve to
        // the same id.
        Map<Object, DynamicObject> accountTableDynObjMap = BusinessDataServiceHelper.loadFromCache(
                "bd_accounttable", "id,number",
                new QFBuilder("number", "in",
                        new String[]{srcActTableNumber, tagActTableNumber}).toArray());
        Map<String, Long> accountTableNumIdMap = accountTableDynObjMap.values().stream()
                .collect(Collectors.toMap(x -> x.getString("number"), x -> x.getLong("id"), (oldVal, newVal) -> newVal));
        Long srcAccountTableId = accountTableNumIdMap.get(srcActTableNumber);
        if (null == srcAccountTableId) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString(
                            "编码为%s的科目表不存在，请检查源科目表。", "AccountTableRefEdit_10",
                            "fi-bd-formplugin", new Object[0]),
                    srcActTableNumber
            ));
        }
        Long tagAccountTableId = accountTableNumIdMap.get(tagActTableNumber);
        if (null == tagAccountTableId) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString(
                            "编码为%s的科目表不存在，请检查目标科目表。", "AccountTableRefEdit_11",
                            "fi-bd-formplugin", new Object[0]),
                    tagActTableNumber
            ));
        }
        // 根据科目表、组织和启用日期按编码获取科目id
        String enableDateStr = (String) sourceData.get("enabledate");
        // The enable date must be present as text; it is parsed with UserFormatter and used for
        // every account lookup below.
        if (StringUtils.isBlank(enableDateStr)) {
            throw new KDBizException(ResManager.loadKDString("请检查启用日期是否填写。", "AccountTableRefEdit_12",
                    "fi-bd-formplugin", new Object[0]));
        }
        Date enableDate = this.userFormatter.parseDate(enableDateStr);
        List<Map<String, Object>> mappingInfoEntry = (List<Map<String, Object>>) sourceData.get("mappingentry");
        // In each mapping row the "number" key is removed from the nested account map and replaced
        // by "id", resolved against the table, the create org and the enable date. A row without
        // "newaccount" converts only its source account. Any unresolved number throws, which stops
        // the import of this bill.
        for (Map<String, Object> mappingInfo : mappingInfoEntry) {
            // 源科目
            Map<String, Object> srcAccount = (Map<String, Object>) mappingInfo.get("oldaccount");
            String srcActNumber = (String) srcAccount.remove("number");
            Long srcAccountId = this.getAccountId(srcAccountTableId, createOrgId, enableDate, srcActNumber);
            srcAccount.put("id", srcAccountId);
            // 目标科目可能为空
            Map<String, Object> tagAccount = (Map<String, Object>) mappingInfo.get("newaccount");
            if (Objects.isNull(tagAccount)) {
                continue;
            }
            String tagActNumber = (String) tagAccount.remove("number");
            Long tagAccountId = this.getAccountId(tagAccountTableId, createOrgId, enableDate, tagActNumber);
            tagAccount.put("id", tagAccountId);
        }
    }

    private Long getAccountId(long accountTableId, long orgId, Date enableDate, String accountNumber) {
        // Runs one query per account number, filtered on that number, and collects the rows into a
        // number-to-id map. The id is then read back by exact number, and an absent entry raises
        // the not-found error.
        Map<String, Long> accountIdNumMap = new HashMap<String, Long>(1);
        DataSet ds = AccountUtils.getAccountDataSet(orgId, accountTableId,
                enableDate, false, new QFilter("number", "=", accountNumber), new String[]{"number", "id"});
        try {
            for (Row row : ds) {
                accountIdNumMap.put(row.getString("number"), row.getLong("id"));
            }
        } finally {
            // The DataSet is closed in finally, so it is released even when iteration throws.
            ds.close();
        }
        Long accountId = accountIdNumMap.get(accountNumber);
        if (accountId == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("该组织下找不到编码为“%s”的科目数据。",
                    "AccountTableRefEdit_8", "fi-bd-formplugin", new Object[0]), accountNumber));
        }
        return accountId;
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // First pass: gathers value numbers to resolve, split into assistant-data values with
        // their group ids, and other values grouped by source entity number.
        DynamicObjectCollection entries = this.getManager().getEntries();
        Map<String, Set<String>> entityNumbers = new HashMap<>(entries.size());
        Set<Long> groupIds = new HashSet<>(8);
        Set<String> assistantTypeVals = new HashSet<>(8);
        List<String> entryErrorMsgList = new ArrayList<>(8);
        for (DynamicObject entry : entries) {
            DynamicObjectCollection assgrpEntries = entry.getDynamicObjectCollection("assgrpentry");
            for (DynamicObject assgrpEntry : assgrpEntries) {
                // 明细的核算项值 - 对应用途类型字段
                DynamicObject assistItem = assgrpEntry.getDynamicObject("assisttype");
                // A sub-entry with no assist type adds a message giving the row seq and sub-row
                // seq. All such messages are collected first, so a single exception reports every
                // bad row.
                if (assistItem == null) {
                    // 核算项配置找不到值
                    entryErrorMsgList.add(String.format(
                            ResManager.loadKDString(
                                    "第%1$d行核算维度配置第%2$d行根据核算维度类型编码找到多个或未找到具体的值。", "AccountTableRefEdit_13",
                                    "fi-bd-formplugin", new Object[0]),
                            entry.getInt("seq"), assgrpEntry.getInt("seq")
                    ));
                    continue;
                }
                String value = assgrpEntry.getString("value");
                String valueType = assistItem.getString("valuetype");
                // 未录入值或值类型为3时不处理
                if (StringUtils.isBlank(value)
                        || "3".equals(valueType)) {
                    continue;
                }
                // 值类型为2：辅助资料
                if (valueType.equals("2")) {
                    long groupId = assistItem.getDynamicObject("assistanttype").getLong("id");
                    assistantTypeVals.add(value);
                    groupIds.add(groupId);
                    continue;
                }
                // Other values are keyed by their value-source entity number. For example, two
                // rows with numbers D01 and D02 for the same entity give one set {D01, D02}, which
                // is queried once.
                String entityId = assistItem.getString("valuesource.number");
                entityNumbers.compute(entityId, (k, v) -> {
                    if (null == v) {
                        v = new HashSet<>(1);
                    }
                    v.add(value);
                    return v;
                });
            }
        }
        if (!entryErrorMsgList.isEmpty()) {
            // The messages are joined with the two characters backslash and n, because the Java
            // literal "\\n" is an escaped backslash.
            throw new KDBizException(String.join("\\n", entryErrorMsgList.toArray(new String[0])));
        }
        // 按实体批量查询编码对应的id
        Map<String, Map<String, Long>> entityValues = new HashMap<>(entityNumbers.size());
        // One builder is reused for every entity and cleared at the start of each loop, so
        // conditions from the previous entity do not carry over.
        QFBuilder qfBuilder = new QFBuilder();
        for (Map.Entry<String, Set<String>> entityNumber : entityNumbers.entrySet()) {
            qfBuilder.clear();
            // 基础的number过滤
            qfBuilder.add("number", "in", entityNumber.getValue());
            // 加上基础资料的组织过滤
            QFilter baseDataFilter = BaseDataServiceHelper
                    .getBaseDataFilter(entityNumber.getKey(), this.getManager().getCreateOrgId());
            // The org-based base-data filter is added only when getBaseDataFilter returns one for
            // this entity and create org.
            if (!Objects.isNull(baseDataFilter)) {
                qfBuilder.add(baseDataFilter);
            }
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.
                    loadFromCache(entityNumber.getKey(),
                            "number", qfBuilder.toArray());
            // Builds a number-to-primary-key map for the entity. Collectors.toMap has no merge
            // function here, so two loaded records with the same number throw
            // IllegalStateException.
            Map<String, Long> pkNumbers = loadFromCache.entrySet().stream().collect(
                    Collectors.toMap(x -> x.getValue().getString("number"),
                            x -> Long.valueOf(x.getKey().toString())));
            entityValues.put(entityNumber.getKey(), pkNumbers);
        }
        // 辅助资料编码转id
        Map<Long, Map<String, Long>> groupToValues = this.transAssDetailNumToIAssd(groupIds, assistantTypeVals);
        // Second pass: writes the resolved ids back. Rows without an assist type were already
        // rejected by the exception above, so assistItem is non-null here.
        for (DynamicObject entry : entries) {
            DynamicObjectCollection assgrpEntries = entry.getDynamicObjectCollection("assgrpentry");
            for (DynamicObject assgrpEntry : assgrpEntries) {
                // 明细的核算项值 - 对应用途类型字段
                DynamicObject assistItem = assgrpEntry.getDynamicObject("assisttype");
                String value = assgrpEntry.getString("value");
                String valueType = assistItem.getString("valuetype");
                // 未录入值或值类型为3时不处理
                if (StringUtils.isBlank(value)
                        || "3".equals(valueType)) {
                    continue;
                }
                // 值类型为2：辅助资料
                if (valueType.equals("2")) {
                    long groupId = assistItem.getDynamicObject("assistanttype").getLong("id");
                    Map<String, Long> valNumToIds = groupToValues.get(groupId);
                    // An assistant-data number that has no match in its own group leaves the value
                    // as an empty string.
                    if (CollectionUtils.isEmpty(valNumToIds) || !valNumToIds.containsKey(value)) {
                        assgrpEntry.set("value", "");
                        continue;
                    }
                    // A matched number is replaced by the detail's id in the same "value" field.
                    long valueId = valNumToIds.get(value);
                    assgrpEntry.set("value", valueId);
                    continue;
                }
                String entityId = assistItem.getString("valuesource.number");
                Map<String, Long> singleEntityValues = entityValues.get(entityId);
                // 值不存在 清空
                if (Objects.isNull(singleEntityValues)) {
                    assgrpEntry.set("value", "");
                    continue;
                }
                // map里面拿不到时为空
                Long id = singleEntityValues.get(value);
                assgrpEntry.set("value", id);
            }
        }
    }

    /**
     * 指定分组下的辅助资料number转id
     *
     * @param grouIds           辅助资料分组id
     * @param assistantTypeVals 辅助资料编码
     */
    protected Map<Long, Map<String, Long>> transAssDetailNumToIAssd(Set<Long> grouIds, Set<String> assistantTypeVals) {
        // Empty group or value sets return an empty map without any query.
        Map<Long, Map<String, Long>> groupToValues = new HashMap<>(8);
        if (CollectionUtils.isEmpty(grouIds)
                || CollectionUtils.isEmpty(assistantTypeVals)) {
            return groupToValues;
        }
        QFBuilder qfBuilder = new QFBuilder();
        // 加上基础资料的组织过滤
        QFilter baseDataFilter = BaseDataServiceHelper
                .getBaseDataFilter(ASSISTANTDATA_DETAIL,
                        this.getManager().getCreateOrgId());

        // The number and group conditions are applied separately, so the query can return a number
        // from one group that was wanted for another. Results are keyed by group, and
        // afterImportData looks each value up under its own group, so such extra rows are never
        // read.
        qfBuilder.add("number", "in", assistantTypeVals);
        Optional.ofNullable(baseDataFilter).ifPresent(qfBuilder::add);
        qfBuilder.add(new QFilter("group", "in", grouIds));
        // The query name is built from the runtime class, so a subclass gets its own name.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass() + "_transAssDetailNumToIAssd", ASSISTANTDATA_DETAIL,
                "id,group,number", qfBuilder.toArray(), null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // 辅助资料编码
                String valNum = row.getString("number");
                // 分组
                long groupId = row.getLong("group");
                // 主键
                long valueId = row.getLong("id");
                Map<String, Long> map = groupToValues.computeIfAbsent(groupId, x -> new HashMap<>(8));
                // Within a group, the first id returned for a number is kept and later duplicates
                // are ignored.
                if (!map.containsKey(valNum)) {
                    map.put(valNum, valueId);
                }
            }
        } finally {
            // The DataSet is closed in finally even if reading a row throws.
            dataSet.close();
        }
        return groupToValues;
    }
}
