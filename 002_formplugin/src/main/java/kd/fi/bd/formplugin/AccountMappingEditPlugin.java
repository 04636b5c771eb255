/*
 * Edit-form plugin for an account mapping bill that pairs leaf accounts of one source account
 * table with accounts of one or more goal account tables. The grid entry mappingshowentry has no
 * fixed account columns: its fields (src_act, goal_act0, goal_act1, …) are added to a cloned
 * entity type from the rows of acttbfieldmappingentry, which records the account table behind each
 * field key. Choosing tables rewrites that entry, caches a serialised copy of the data, rebuilds
 * metadata and grid, and afterCreateNewData reads the copy back. On save each grid row is
 * flattened into mappinginfoentry rows saved through the operation service, and loadData folds
 * them back into grid rows by rowindex. Validation, auto-mapping by equal account number and the
 * ismapping column all read the same field-key entry.
 */
package kd.fi.bd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.metadata.edit.AccountEdit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.consts.MappingTypeEnum;
import kd.fi.bd.formplugin.info.AccountFieldInfo;
import kd.fi.bd.formplugin.info.AssgrepCompareInfo;
import kd.fi.bd.formplugin.info.FieldInfo;
import kd.fi.bd.formplugin.utils.DynamicModifyViewAndModelUtil;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DynamicObjectSerializeUtil;
import kd.fi.bd.util.FibdApp;

/**
 * 科目对照表_编辑插件
 */

public class AccountMappingEditPlugin extends AbstractBillPlugIn
        implements BeforeF7SelectListener, ClickListener {

    /**
     * logger
     */
    private static final Log logger = LogFactory.getLog(AccountMappingEditPlugin.class);

    /**
     * Resource project passed to ResManager.loadKDString for every message here except the two
     * save-confirmation texts, which use the module name from FibdApp.
     */
    private static final String FI_BD_FORMPLUGIN = "fi-bd-formplugin";

    /**
     * 缓存名
     */
    private static final String CACHE_ORIGINAL_ENTITY = "cache_original_entity";
    /**
     * Page-cache flag set on the first getEntityType call; before it the column layout comes from
     * the stored record, after it from the model's acttbfieldmappingentry rows.
     */
    private static final String CACHE_INIT = "cache_init";
    /**
     * Holds the answer to the auto-mapping question: "true" lets actAutoMapping overwrite goal
     * cells already filled, "false" makes it fill only empty goal cells.
     */
    private static final String CACHE_AUTO_MAPPING_ALL = "cache_auto_mapping_all";

    /**
     * Callback id that routes the auto-mapping Yes/No answer to the first branch of
     * confirmCallBack.
     */
    private static final String CALL_BACK_AUTO_MAPPING = "call_back_auto_mapping";

    /**
     * Toolbar of the mapping grid; its item clicks reach itemClick, where only the auto-mapping
     * and assistance-comparison keys are handled.
     */
    private static final String CTRL_MAPPING_ENTRY_OPTIONS = "mappingentryoptions";
    private static final String BTN_AUTO_MAPPING = "automapping";
    private static final String BTN_ASSGREP_COMPARE = "assgrepcompare";

    private static final String FLAG_TRUE = "true";
    private static final String FLAG_FALSE = "false";

    /**
     * Save confirmation round trip: beforeDoOperation cancels the save of a stored record and
     * asks; on Yes confirmCallBack re-invokes save with OPTION_IS_MODIFY_CONFIRM set, which makes
     * beforeDoOperation skip the question the second time.
     */
    private static final String CALLBACK_MODIFY = "callback_modify";
    private static final String OPTION_IS_MODIFY_CONFIRM = "is_modify_confirm";

    /**
     * Account type codes used by getAccountTypeId: in budget mode goal accounts are limited to
     * types with one of these codes, source accounts to types without them.
     */
    private static final String[] BUDGET_ARRAY = {"A", "B", "C"};

    /**
     * Toolbar items disabled together with the view-only status set by
     * onlyViewWhileNotCreateOrgOrPersonalized.
     */
    private static final String[] ENTRY_OPTIONS = {"newentry", "deleteentry", BTN_ASSGREP_COMPARE, BTN_AUTO_MAPPING};

    @Override
    public void initialize() {
        // Runs before any data is loaded, so the number field's editability depends only on the
        // show parameter's status, not on the record.
        super.initialize();
        // 只有新增状态编码可以编辑
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            getView().setEnable(Boolean.TRUE, "number");
        } else {
            getView().setEnable(Boolean.FALSE, "number");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two table pickers are designed controls and always get the F7 listener; the account
        // cells only exist as dynamic fields, so their keys come from the field-key entry below.
        this.addItemClickListeners(CTRL_MAPPING_ENTRY_OPTIONS);
        BasedataEdit srcAccountTable = this.getView().getControl("srcacttable");
        srcAccountTable.addBeforeF7SelectListener(this);
        BasedataEdit goalAccountTable = this.getView().getControl("goalacttable");
        goalAccountTable.addBeforeF7SelectListener(this);
        Set<String> actFieldKeySet = new HashSet<>();
        // Any exception while reading the field-key entry is swallowed and the key set stays
        // empty, so in that case only the two table pickers are registered.
        try {
            actFieldKeySet = this.getActTableFieldKeyFromModel();
            this.getModel().updateCache();
        } catch (Exception ignored) {
        }
        for (String actFieldKey : actFieldKeySet) {
            BasedataEdit account = this.getView().getControl(actFieldKey);
            // 为动态科目字段注册F7选择监听
            if (account != null) {
                account.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        Set<String> actFieldKeySet = new HashSet<>();
        // A failure to read the field-key entry is logged and treated as having no dynamic account
        // fields.
        try {
            actFieldKeySet = this.getActTableFieldKeyFromModel();
        } catch (Exception ex) {
            logger.warn("exception caught", ex);
        }
        // Supplies runtime controls for keys absent from the designed form: every key in the
        // field-key entry gets an AccountEdit bound to mappingshowentry showing number and name,
        // ismapping gets a TextEdit, and any other key keeps what the superclass set.
        if (actFieldKeySet.contains(key)) {
            AccountEdit fieldEdit = new AccountEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.setView(this.getView());
            fieldEdit.setEntryKey("mappingshowentry");
            fieldEdit.setDisplayProp("number,name");
            e.setControl(fieldEdit);
        } else if ("ismapping".equals(key)) {
            TextEdit fieldEdit = new TextEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.setView(this.getView());
            fieldEdit.setEntryKey("mappingshowentry");
            e.setControl(fieldEdit);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // 克隆元数据用于动态修改
        MainEntityType entityType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // The original type is cloned so that adding the dynamic account fields changes only
            // this form's copy.
            newMainType = (MainEntityType) entityType.clone();
        } catch (CloneNotSupportedException ex) {
            logger.error(ex.getMessage(), ex);
            throw new KDBizException(ex, BosErrorCode.systemError);
        }
        // First call: the layout must come from the stored record because the form has no data
        // yet; the flag is set even for a new bill, whose original type is then left unchanged.
        if (this.getPageCache().get(CACHE_INIT) == null) {
            BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
            Object pkId = param.getPkId();
            // Only an opened record has a pkId and stored field mappings; a new bill starts with
            // no dynamic columns until tables are chosen.
            if (pkId != null) {
                // The record is loaded under the cloned type's name so its mappingtype and
                // acttbfieldmappingentry rows can define the columns before the model is filled.
                DynamicObject editData = BusinessDataServiceHelper.loadSingle(pkId, newMainType.getName());
                String mappingType = editData.getString("mappingtype");
                DynamicObjectCollection actTbFieldMapping = editData.getDynamicObjectCollection("acttbfieldmappingentry");
                List<AccountFieldInfo> actFieldList = new ArrayList<>();
                // 初始化加载，先搞出动态字段info
                for (DynamicObject dyn : actTbFieldMapping) {
                    AccountFieldInfo field = new AccountFieldInfo();
                    DynamicObject accountTable = dyn.getDynamicObject("acttb");
                    String fieldKey = dyn.getString("fieldkey");
                    field.setActTableId(accountTable.getLong("id"));
                    field.setActTableName(new LocaleString(accountTable.getString("name")));
                    // In budget mode the column caption is a fixed text chosen by getFieldName for
                    // source or goal; otherwise it is the account table's name.
                    field.setFieldName(getFieldName(new LocaleString(accountTable.getString("name")), mappingType, fieldKey));
                    field.setFieldKey(fieldKey);
                    actFieldList.add(field);
                }
                // 元数据重建
                rebuildModelAndGrid(actFieldList, newMainType, true, mappingType);
                // Passing true to rebuildModelAndGrid above also sends the new column definitions
                // to the client grid.
                e.setNewEntityType(newMainType);
            }
            this.getPageCache().put(CACHE_INIT, FLAG_TRUE);
        } else {
            // Later calls rebuild from the model's own field-key entry; captions here are plain
            // table names from getActFieldFromModel, and rebuildGrid false updates server-side
            // controls without resending columns.
            List<AccountFieldInfo> actFieldList = this.getActFieldFromModel();
            String mappingType = this.getModel().getValue("mappingtype").toString();
            rebuildModelAndGrid(actFieldList, newMainType, false, mappingType);
            e.setNewEntityType(newMainType);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 这里需要通过缓存取回数据，否则数据获取是空的
        String dataStr = this.getPageCache().get(CACHE_ORIGINAL_ENTITY);
        // Does nothing until rebuildDataEntity has stored a serialised copy in the page cache, so
        // a fresh new bill keeps its empty data.
        if (dataStr != null) {
            // Deserialised against the model's current, already rebuilt entity type, so the cached
            // row values can be read through the new dynamic field keys.
            DynamicObject editData = DynamicObjectSerializeUtil.deserialize(dataStr, this.getModel().getDataEntityType());
            DynamicObjectCollection actMapData = editData.getDynamicObjectCollection("acttbfieldmappingentry");
            List<AccountFieldInfo> actList = new ArrayList<>();
            for (DynamicObject map : actMapData) {
                AccountFieldInfo field = new AccountFieldInfo();
                DynamicObject actTb = map.getDynamicObject("acttb");
                field.setActTableId(actTb.getLong("id"));
                field.setActTableName(new LocaleString(actTb.getString("name")));
                field.setFieldKey(map.getString("fieldkey"));
                actList.add(field);
            }
            // 根据动态水平表，科目字段存入模型
            this.saveActTableMapToModel(actList);
            DynamicObjectCollection showEntry = editData.getDynamicObjectCollection("mappingshowentry");
            // 动态属性复制
            this.copyDynamicObjectData(editData, this.getModel().getDataEntity(true));
            // 动态子单据体复制
            if (showEntry != null && !showEntry.isEmpty()) {
                // index[i] is the model row created for the i-th cached grid row; i advances once
                // per cached row.
                int[] index = this.getModel().batchCreateNewEntryRow("mappingshowentry", showEntry.size());
                int i = 0;
                // Table-id to field-key map of the new layout, used to place goal values by the
                // account table they belong to.
                Map<Long, String> actTableFieldMap = this.getActTableFieldMapFromModel();
                for (DynamicObject row : showEntry) {
                    // Each cached row is read through every field key of the new layout; a value
                    // that is empty under a key is skipped.
                    for (AccountFieldInfo field : actList) {
                        String fieldKey = field.getFieldKey();
                        DynamicObject fieldData = row.getDynamicObject(fieldKey);
                        if (fieldData != null) {
                            // Source values are copied by id into the same key without looking up
                            // their table.
                            if ("src_act".equals(fieldKey)) {
                                this.getModel().setValue(fieldKey, fieldData.getLong("id"), index[i]);
                                continue;
                            }
                            // A goal value is moved to whichever key now holds its account table;
                            // e.g. goal tables changed from [T1,T2] to [T2,T1]: the cached
                            // goal_act0 holds a T1 account, the map gives goal_act1, so it lands
                            // there.
                            long actTableId = fieldData.getLong("accounttable_id");
                            fieldKey = actTableFieldMap.get(actTableId);
                            // A goal account whose table maps to src_act or to no key at all is
                            // dropped, so it can never overwrite the source column.
                            if (fieldKey != null && !"src_act".equals(fieldKey)) {
                                this.getModel().setValue(fieldKey, fieldData.getLong("id"), index[i]);
                            }
                        }
                    }
                    i++;
                }
            }
            // Cache and view are refreshed once after all rows are written rather than per value.
            this.getModel().updateCache();
            this.getView().updateView();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Runs before loadData so the view-only status is decided from the header fields alone.
        onlyViewWhileNotCreateOrgOrPersonalized();
        // 加载核算行数据
        loadData();
        String mappingType = this.getModel().getValue("mappingtype").toString();
        // Budget mode has no ismapping column, so only non-budget bills recompute it; budget bills
        // lock the goal table, which follows the source table, and hide auto-mapping.
        if (!MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType)) {
            this.updateIsMappingAfterLoadData();
        } else {
            IFormView view = this.getView();
            view.setEnable(Boolean.FALSE, "goalacttable");
            view.setVisible(false, BTN_AUTO_MAPPING);
        }

    }

    /**
     * 当前组织不是创建组织且非个性化修改时，单据只读
     */
    private void onlyViewWhileNotCreateOrgOrPersonalized() {
        Long createOrgID = (Long) this.getModel().getValue("createorg_id");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean isPersonalizedModify = (Boolean) customParams.getOrDefault("isPersonalizedModify", Boolean.FALSE);
        // createorg_id is compared as a number with the org id from the parent page; when the
        // parent cache has none, getUseOrgId gives 0, so the bill turns view-only unless the
        // isPersonalizedModify custom parameter is true.
        if ((createOrgID != getUseOrgId()) && !isPersonalizedModify) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setEnable(Boolean.FALSE, ENTRY_OPTIONS);
        }
    }

    /**
     * 父页面获取选中组织值
     *
     * @return 组织ID，取不到时为0
     */
    private long getUseOrgId() {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        if (StringUtils.isNotBlank(parentPageId)) {
            // The parent view is fetched without plugins only to read its page cache; a missing
            // parent id, view or cache value all end in the 0 fallback.
            IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
            if (!Objects.isNull(parentView)) {
                IPageCache parentPageCache = parentView.getPageCache();
                String orgValue = parentPageCache.get("createOrg");
                if (StringUtils.isNotBlank(orgValue)) {
                    // A non-numeric cache value makes Long.parseLong throw a NumberFormatException
                    // here.
                    return Long.parseLong(orgValue);
                }
            }
        }
        logger.info("can not catch selected org at page cache for createOrg key.");
        // Callers use this value both for the read-only check and for org filters in
        // beforeF7Select, so 0 also reaches those filters.
        return 0L;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BTN_AUTO_MAPPING.equals(key)) {
            // Both toolbar actions first need checkMappingData to pass: a source table, at least
            // one goal table and a distinct source account on every grid row.
            if (this.checkMappingData()) {
                this.getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u91cd\u65b0\u5bf9\u7167\u5df2\u586b\u79d1\u76ee\uff1f",
                        "AccountMappingEditPlugin_0", FI_BD_FORMPLUGIN), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CALL_BACK_AUTO_MAPPING));
            }
        } else if (BTN_ASSGREP_COMPARE.equals(key)) {
            // The comparison dialog reads the source table's id, which checkMappingData has just
            // confirmed is set.
            if (this.checkMappingData()) {
                this.showAssgrepCompare();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();
        Control sourceCtl = (Control) source;
        String key = sourceCtl.getKey();
        if (key == null) {
            return;
        }
        // Filters added to this list narrow the records offered in the selection list that is
        // about to open.
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParam = showParam.getListFilterParameter();
        List<QFilter> qFilters = filterParam.getQFilters();
        // 选择自身创建组织及上级组织的科目表
        if (key.equals("srcacttable") || key.equals("goalacttable")) {
            // The table pickers use the parent page's org, not createorg_id, so an unresolved org
            // (0) is passed on to BDUtil.
            Long useOrgId = this.getUseOrgId();
            List<Long> superiorOrgIds = BDUtil.getAllSuperiorOrgIds(useOrgId, true);
            qFilters.add(new QFilter("org", "in", superiorOrgIds));
        }
        if (key.equals("src_act") || key.startsWith("goal_act")) {
            // 求对应水平表字段的水平科目表ID
            List<AccountFieldInfo> actFieldList = this.getActFieldFromModel();
            // The cell's key is mapped to its account table through the field-key entry; a key
            // with no entry cancels the selection and asks the user to bind a table first.
            Long actTableId = getActTableIdByFieldKey(actFieldList, key);
            if (actTableId == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u7ed1\u5b9a\u79d1\u76ee\u8868\u3002",
                        "AccountMappingEditPlugin_1", FI_BD_FORMPLUGIN));
                return;
            }
            // sql过滤
            String mappingType = this.getModel().getValue("mappingtype").toString();
            qFilters.add(new QFilter("accounttable", "=", actTableId));
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("isleaf", "=", "1"));
            // In budget mode goal cells offer only accounts whose type is in BUDGET_ARRAY and
            // source cells only the other types, matching the rows loadSrcAct creates.
            if (MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType)) {
                boolean flag = false;
                if (key.startsWith("goal_act")) {
                    flag = true;
                }
                List accountTypeIds = this.getAccountTypeId(flag);
                qFilters.add(new QFilter("accounttype", "in", accountTypeIds));
            }
            // sql过滤
            Long useOrgId = this.getUseOrgId();
            // Ids of accounts of this table visible to the org; kept only for source cells, which
            // need an explicit id list.
            Set<Long> ids = AccountUtils.queryAccountIds(useOrgId, actTableId, null);
            QFilter acountDataFilter = AccountUtils.getAccountDataFilter(useOrgId, actTableId);
            // For source cells the generic data filter is replaced by an id list minus accounts
            // already used on any row, including the current row; e.g. table ids {1,2,3} with rows
            // holding 1 and 2 leaves only 3.
            if (key.equals("src_act")) {
                DynamicObjectCollection showEntry = this.getModel().getEntryEntity("mappingshowentry");
                Set<Object> accountIds = new HashSet<>(showEntry.size());
                for (DynamicObject dyn : showEntry) {
                    DynamicObject srcAct = dyn.getDynamicObject("src_act");
                    if (srcAct == null) {
                        continue;
                    }
                    accountIds.add(srcAct.getPkValue());
                }
                ids.removeAll(accountIds);
                acountDataFilter = new QFilter("id", "in", ids);
            }
            qFilters.add(acountDataFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read; its row index matters only for the
        // per-row ismapping update.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        String mappingType = model.getValue("mappingtype").toString();
        if ("srcacttable".equals(propName)) {
            // 将目标科目表与源科目表值一样
            if (MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType)) {
                // In budget mode the goal table is forced to the source table, wrapped as the
                // single entry of the multi-select value.
                DynamicObject srcActTable = (DynamicObject) this.getModel().getValue("srcacttable");
                if (srcActTable != null) {
                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    dynamicObjectCollection.add(srcActTable);
                    model.setValue("goalacttable", dynamicObjectCollection);
                }
            }
            // Columns are rebuilt first so the src_act field for the new table exists before
            // loadSrcAct fills one row per source account, replacing all existing rows.
            buildMappingEntry(mappingType);
            // 加载源科目信息
            loadSrcAct(mappingType);
        } else if ("goalacttable".equals(propName)) {
            // After the columns change, values are restored through afterCreateNewData and the
            // ismapping text is recomputed on every row.
            buildMappingEntry(mappingType);
            // 对照则刷新
            if (!MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType)) {
                this.updateIsMappingAfterLoadData();
            }
        } else if ("src_act".equals(propName) || propName.startsWith("goal_act")) {
            // Changing one account cell can change only that row's ismapping value.
            if (!MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType)) {
                this.updateIsMapping(rowIndex);
            }
        } else if ("mappingtype".equals(propName)) {
            // 置空源和目标科目信息
            model.setValue("goalacttable", null);
            // Clearing both tables drops the chosen tables; the field-key entry and grid are
            // rebuilt when those fields change.
            model.setValue("srcacttable", null);
            // 预算会计对照方式下，目标科目表不可编辑且隐藏自动对照
            IFormView view = this.getView();
            // The new value is taken from the change set to decide whether the goal table is
            // editable and auto-mapping shown.
            if (MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(e.getChangeSet()[0].getNewValue())) {
                view.setEnable(Boolean.FALSE, "goalacttable");
                view.setVisible(false, BTN_AUTO_MAPPING);
            } else {
                view.setEnable(Boolean.TRUE, "goalacttable");
                view.setVisible(true, BTN_AUTO_MAPPING);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only the Save operation is intercepted; other operations pass through unchanged.
        if (source instanceof Save) {
            Save save = (Save) source;
            // The option variable is present only on the save re-invoked by confirmCallBack after
            // the user agreed.
            boolean isConfirm = save.getOption().containsVariable(OPTION_IS_MODIFY_CONFIRM);
            // 判断实体数据状态，如果是修改状态，给予提示；提示用户确认后方可保存
            if (!isConfirm) {
                // A record loaded from the database gets a confirmation first; the save is
                // cancelled and restarted from confirmCallBack on Yes, with a budget-mode variant
                // of the message.
                boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                if (fromDatabase) {
                    String mappingType = this.getModel().getValue("mappingtype").toString();
                    String message = ResManager.loadKDString("\u5f53\u524d\u79d1\u76ee\u5bf9\u7167\u5173\u7cfb\u53ef\u80fd\u5df2\u7ecf\u8fdb\u884c\u8fc7\u51ed\u8bc1\u534f\u540c\uff0c\u4fee\u6539\u4e4b\u540e\uff0c\u8bf7\u6ce8\u610f\u662f\u5426\u9700\u8981\u91cd\u65b0\u534f\u540c\u51ed\u8bc1\u3002", "AccountMappingEditPlugin_20",
                            FibdApp.instance.formpluginModule());
                    if (MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType)) {
                        message = ResManager.loadKDString("\u5f53\u524d\u79d1\u76ee\u5bf9\u7167\u5173\u7cfb\u5df2\u8fdb\u884c\u9884\u7b97\u5206\u5f55\u751f\u6210\uff0c\u4fee\u6539\u540e\u8bf7\u6ce8\u610f\u662f\u5426\u9700\u91cd\u65b0\u751f\u6210\u3002", "AccountMappingEditPlugin_23",
                                FibdApp.instance.formpluginModule());
                    }
                    this.getView().showConfirm(message,
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_MODIFY, this));
                    args.setCancel(true);
                    return;
                }
            }
            // The platform save is always cancelled; when all four checks pass,
            // handleSaveAccountMapping saves a rebuilt object itself, and the && chain stops at
            // the first failed check so only one tip is shown.
            args.setCancel(true);
            // 检查是否有未填写或重复填写的情况
            if (this.checkOrgAndNumber() && this.checkMappingData() && this.checkDuplicationData() &&
                    this.checkDataValidity()) {
                this.handleSaveAccountMapping(args);
                // The changed flag is cleared once the save has been run, before any close prompt
                // can ask about unsaved edits.
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The parent view's refresh operation runs whenever this form closes, so the form must
        // have a parent view.
        this.getView().getParentView().invokeOperation("refresh");
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        // The copied-from record is loaded by the show parameter's pkId under bd_accountmapping,
        // giving its mappinginfoentry rows to loadData.
        DynamicObject copyFrom = BusinessDataServiceHelper.loadSingle(param.getPkId(), "bd_accountmapping");
        // Everything but the grid is copied, including acttbfieldmappingentry, which loadData
        // needs to place accounts into columns.
        this.copyDynamicObjectData(copyFrom, this.getModel().getDataEntity(true));
        // 加载复制来源数据的对照行
        this.loadData();
        String mappingType = this.getModel().getValue("mappingtype").toString();
        if (!MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType)) {
            this.updateIsMappingAfterLoadData();
        }
        // Number and name are cleared so the copy must get its own, since checkOrgAndNumber
        // rejects a blank or duplicate number.
        this.getModel().setValue("number", null);
        this.getModel().setValue("name", null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // The answer is cached before actAutoMapping runs, because that method reads it from the
        // page cache rather than from a parameter.
        if (CALL_BACK_AUTO_MAPPING.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.getPageCache().put(CACHE_AUTO_MAPPING_ALL, FLAG_TRUE);
            } else {
                this.getPageCache().put(CACHE_AUTO_MAPPING_ALL, FLAG_FALSE);
            }
            this.actAutoMapping();
            // 确认修改单据
        } else if (CALLBACK_MODIFY.equals(callBackId)) {
            // Answering No leaves the save cancelled; Yes repeats it with the marker variable so
            // the question is not asked again.
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(OPTION_IS_MODIFY_CONFIRM, FLAG_TRUE);
                this.getView().invokeOperation("save", operateOption);
            }
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Imported rows name source accounts by number; they are turned into ids here, resolved
        // within the imported source table and the current createorg_id.
        Map<String, Object> sourceData = e.getSourceData();
        Map<String, Object> srcActTable = (Map<String, Object>) sourceData.get("srcacttable");
        String srcActTableNumber = (String) srcActTable.get("number");
        Long createOrgId = (Long) this.getModel().getValue("createorg_id");
        List<Map<String, Object>> mappingInfoEntry = (List<Map<String, Object>>) sourceData.get("mappinginfoentry");
        for (Map<String, Object> mappingInfo : mappingInfoEntry) {
            Map<String, Object> srcAccount = (Map<String, Object>) mappingInfo.get("srcact");
            // The number key is removed so only the resolved id remains in the import data.
            String srcActNumber = (String) srcAccount.remove("number");
            Long accountId = this.getAccountId(srcActTableNumber, createOrgId, srcActNumber);
            srcAccount.put("id", accountId);
        }
    }

    private Long getAccountId(String actTableNumber, Long orgId, String accountNumber) {
        // The account table is looked up by number alone; its id then scopes the org-visible
        // account query.
        DynamicObject accountTableDyn = BusinessDataServiceHelper.loadSingle("bd_accounttable", "id",
                new QFilter[]{new QFilter("number", "=", actTableNumber)});
        long accountTableId = accountTableDyn.getLong("id");
        Map<String, Long> acct = new HashMap<>();
        // All accounts of the table visible to the org are read into a number-to-id map; rows with
        // equal numbers overwrite one another, the last one read winning.
        try (DataSet ds = AccountUtils.queryAccountDataSet(orgId, accountTableId, "id, number", null)) {
            for (Row row : ds) {
                acct.put(row.getString("number"), row.getLong("id"));
            }
        }
        Long acctId = acct.get(accountNumber);
        // An unknown number stops the import with a business exception that carries the number.
        if (acctId == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u4e0b\u627e\u4e0d\u5230\u7f16\u7801\u4e3a\uff1a%s\u7684\u79d1\u76ee\u6570\u636e\u3002",
                    "AccountMappingEditPlugin_2", FI_BD_FORMPLUGIN), accountNumber));
        }
        return acctId;
    }

    // region 核心方法

    /**
     * 构建明细行
     */
    private void buildMappingEntry(String mappingType) {
        // Builds the field list from the header: src_act for the source table, then goal_act0,
        // goal_act1, … in goalacttable order; e.g. source T0 and goals [T1,T2] give src_act→T0,
        // goal_act0→T1, goal_act1→T2.
        DynamicObject srcActTable = (DynamicObject) this.getModel().getValue("srcacttable");
        DynamicObjectCollection goalActTables = (DynamicObjectCollection) this.getModel().getValue("goalacttable");
        List<AccountFieldInfo> accountFields = new ArrayList<>();
        if (srcActTable != null) {
            AccountFieldInfo srcActField = new AccountFieldInfo();
            srcActField.setFieldKey("src_act");
            srcActField.setActTableId(srcActTable.getLong("id"));
            srcActField.setActTableName(new LocaleString(srcActTable.getString("name")));
            srcActField.setFieldName(getFieldName(new LocaleString(srcActTable.getString("name")), mappingType, "src_act"));
            accountFields.add(srcActField);
        }
        // The entry is written before rebuildDataEntity so the serialised copy and later
        // getEntityType calls already carry the new keys.
        int cnt = 0;
        for (DynamicObject goalActTable : goalActTables) {
            AccountFieldInfo goalActField = new AccountFieldInfo();
            String fieldKey = "goal_act" + cnt++;
            goalActField.setFieldKey(fieldKey);
            // Each multi-select row holds the chosen table under fbasedataid.
            DynamicObject accountTable = goalActTable.getDynamicObject("fbasedataid");
            goalActField.setActTableId(accountTable.getLong("id"));
            goalActField.setActTableName(new LocaleString(accountTable.getString("name")));
            goalActField.setFieldName(getFieldName(new LocaleString(accountTable.getString("name")), mappingType, "goal_act"));
            accountFields.add(goalActField);
        }
        // 根据动态水平表，科目字段存入模型
        saveActTableMapToModel(accountFields);
        // 元数据重建
        rebuildDataEntity(accountFields, mappingType);
    }

    /**
     * 根据动态水平表，科目字段存入模型
     *
     * @param actList 封装字段info列表
     */
    private void saveActTableMapToModel(List<AccountFieldInfo> actList) {
        IDataModel model = this.getModel();
        // The entry is replaced entirely and rows follow the list order, so for a shared table id
        // getActTableFieldMapFromModel keeps the last key.
        model.deleteEntryData("acttbfieldmappingentry");
        for (AccountFieldInfo actField : actList) {
            int rowIndex = model.createNewEntryRow("acttbfieldmappingentry");
            model.setValue("acttb", actField.getActTableId(), rowIndex);
            model.setValue("fieldkey", actField.getFieldKey(), rowIndex);
        }
    }

    /**
     * 元数据重建
     *
     * @param actList        动态科目表字段信息
     * @param mainEntityType 主实体对象
     * @param rebuildGrid    是否重建Grid
     */
    private void rebuildModelAndGrid(List<AccountFieldInfo> actList, MainEntityType mainEntityType,
            boolean rebuildGrid, String mappingType) {
        // 插入动态科目字段、是否完全对照字段
        DynamicModifyViewAndModelUtil.rebuildEntityType(mainEntityType, "mappingshowentry", actList,
                this.getIsMappingField(mappingType));
        // 初始化grid
        drawGrid(actList, rebuildGrid, mappingType);
        // 更新元数据属性索引
        mainEntityType.createPropIndexsNoCache();
        // 更新缓存
        this.getModel().updateCache();
    }

    /**
     * 绘制动态水平年Grid表
     *
     * @param actFieldList 动态科目字段列表
     */
    private void drawGrid(List<AccountFieldInfo> actFieldList, boolean rebuildGrid, String mappingType) {
        // Column order sent to the client: sequence number, then the account columns in field-list
        // order, then the ismapping column outside budget mode.
        List<Map<String, Object>> cols = new ArrayList<>();
        // 序号列
        cols.add(createSeqColumn());
        // 科目字段Grids
        EntryAp entryAp4Act = DynamicModifyViewAndModelUtil.createDynamicEntryAp4Act("mappingshowentry", actFieldList);
        // 是否完全对照Grids
        EntryAp entryAp4Text = DynamicModifyViewAndModelUtil.createDynamicEntryAp4Text("mappingshowentry",
                this.getIsMappingField(mappingType));
        // Text items are merged into the account layout so one createControl call yields every
        // column definition.
        entryAp4Act.getItems().addAll(entryAp4Text.getItems());
        List<Map<String, Object>> newColumns = (List<Map<String, Object>>) entryAp4Act.createControl().get("columns");
        cols.addAll(newColumns);
        // update grid columns & cell editor
        EntryGrid entryGrid = this.getView().getControl("mappingshowentry");
        // The server-side grid items are replaced with runtime controls built from the same
        // layout, each bound to this view; updateIsMapping reads these items to find goal columns.
        List<Control> items = entryGrid.getItems();
        items.clear();
        List<Control> fieldEdits = ((Container) entryAp4Act.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            items.add(fieldEdit);
        }
        // 通知前端重建表格列
        if (rebuildGrid) {
            // Client metadata for createGridColumns: row key, the fseq sequence field and the
            // column list.
            Map<String, Object> meta = new HashMap<>(8);
            meta.put("rk", "rk");
            meta.put("seq", "fseq");
            meta.put("columns", cols);
            // The column change is queued through the client proxy; without it the browser grid
            // would keep its old columns.
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod("mappingshowentry", "createGridColumns",
                    new Object[]{meta});
        }
    }

    // endregion

    // region 共用方法

    private void rebuildDataEntity(List<AccountFieldInfo> actFieldList, String mappingType) {
        // 回写数据至缓存
        IDataModel model = this.getModel();
        // The current data, including the new field-key entry, is serialised before the type
        // changes; this copy is what afterCreateNewData reads back.
        DynamicObject oriEntity = model.getDataEntity(true);
        String dataStr = DynamicObjectSerializeUtil.serialize(oriEntity, model.getDataEntityType());
        this.getPageCache().put(CACHE_ORIGINAL_ENTITY, dataStr);
        // 元数据重建
        this.rebuildModelAndGrid(actFieldList, this.getModel().getDataEntityType(), true, mappingType);
        model.beginInit();
        // New data of the rebuilt type replaces the old object between beginInit and endInit,
        // emptying every field until the cached copy is restored.
        model.createNewData(new DynamicObject(model.getDataEntityType()));
        model.endInit();
    }

    /**
     * 创建序号字段
     *
     * @return 序号字段
     */
    private Map<String, Object> createSeqColumn() {
        // Column definition for the client grid: bound to seq, 60 wide, numeric and not fixed when
        // columns page.
        Map<String, Object> col = new HashMap<>(8);
        col.put("dataIndex", "seq");
        col.put("width", 60);
        col.put("header", new LocaleString(ResManager.loadKDString("\u5e8f\u53f7", "AccountMappingEditPlugin_3",
                FI_BD_FORMPLUGIN)));
        col.put("type", "numberfield");
        col.put("isColPageFixed", false);
        return col;
    }

    private List<FieldInfo> getIsMappingField(String mappingType) {
        List<FieldInfo> fieldInfoList = new ArrayList<>();
        // Budget mode gets no ismapping field at all, so every caller of updateIsMapping checks
        // the mapping type first.
        if (MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType)) {
            return fieldInfoList;
        }
        FieldInfo field = new FieldInfo();
        field.setFieldKey("ismapping");
        field.setFieldName(new LocaleString(ResManager.loadKDString("\u5b8c\u5168\u5bf9\u7167", "AccountMappingEditPlugin_4",
                FI_BD_FORMPLUGIN)));
        fieldInfoList.add(field);
        return fieldInfoList;
    }

    private void copyDynamicObjectData(DynamicObject from, DynamicObject to) {
        // Properties are taken from the target's type, so only fields the target defines are
        // copied, whatever extra fields the source has.
        DataEntityPropertyCollection propColl = to.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : propColl) {
            String propName = prop.getName();
            // 跳过动态展示分录
            if (!"mappingshowentry".equals(propName)) {
                // Entry collections are cleared and rebuilt row by row with the same recursive
                // copy, so target rows end up matching the source rows in number and order.
                if (prop instanceof DynamicCollectionProperty) {
                    DynamicObjectCollection fromColl = from.getDynamicObjectCollection(propName);
                    DynamicObjectCollection toColl = to.getDynamicObjectCollection(propName);
                    toColl.clear();
                    for (DynamicObject fromRow : fromColl) {
                        DynamicObject toRow = toColl.addNew();
                        this.copyDynamicObjectData(fromRow, toRow);
                    }
                } else {
                    // Plain and reference values are assigned as returned by get, without a deep
                    // copy.
                    to.set(propName, from.get(propName));
                }
            }
        }
    }

    /**
     * 查询已设置的动态字段
     *
     * @return 查询已设置的动态字段
     */
    private List<AccountFieldInfo> getActFieldFromModel() {
        List<AccountFieldInfo> actFieldList = new ArrayList<>();
        // Captions are set to plain table names, even in budget mode, unlike the getFieldName
        // captions used by buildMappingEntry.
        DynamicObjectCollection actTbFieldMapping = this.getModel().getEntryEntity("acttbfieldmappingentry");
        for (DynamicObject dyn : actTbFieldMapping) {
            AccountFieldInfo accountField = new AccountFieldInfo();
            DynamicObject accountTable = dyn.getDynamicObject("acttb");
            // A row without a table keeps only its field key, and getActTableIdByFieldKey then
            // returns whatever table id that info object holds by default.
            if (accountTable != null) {
                long accountTableId = accountTable.getLong("id");
                String accountTableName = accountTable.getString("name");
                accountField.setActTableId(accountTableId);
                accountField.setActTableName(new LocaleString(accountTableName));
                accountField.setFieldName(new LocaleString(accountTableName));
            }
            accountField.setFieldKey(dyn.getString("fieldkey"));
            actFieldList.add(accountField);
        }
        return actFieldList;
    }

    /**
     * 获取Model层级的ActTableField
     *
     * @return actTableField
     */
    private Set<String> getActTableFieldKeyFromModel() {
        // A set, so callers iterate keys in hash order rather than src_act first; loadData and
        // handleSaveAccountMapping work by key, not position.
        Set<String> fieldKeySet = new HashSet<>();
        DynamicObjectCollection actMapData = this.getModel().getEntryEntity("acttbfieldmappingentry");
        for (DynamicObject map : actMapData) {
            fieldKeySet.add(map.getString("fieldkey"));
        }
        return fieldKeySet;
    }

    /**
     * 获取Model层级的字段和水平科目表，这里使用actTable作为key
     *
     * @return 水平科目表和字段名存map
     */
    private Map<Long, String> getActTableFieldMapFromModel() {
        // Maps table id to field key; in budget mode the goal table equals the source table, so
        // the later goal row wins, e.g. {T0: goal_act0}.
        DynamicObjectCollection actMapData = this.getModel().getEntryEntity("acttbfieldmappingentry");
        Map<Long, String> actFieldMap = new HashMap<>(8);
        for (DynamicObject map : actMapData) {
            DynamicObject actTb = map.getDynamicObject("acttb");
            if (actTb != null) {
                actFieldMap.put(actTb.getLong("id"), map.getString("fieldkey"));
            }
        }
        return actFieldMap;
    }

    /**
     * 通过水平科目表fieldKey获取ActTableId
     *
     * @param actFieldList 字段列表
     * @param fieldKey     fieldKey
     * @return AcctTableId
     */
    private Long getActTableIdByFieldKey(List<AccountFieldInfo> actFieldList, String fieldKey) {
        // Linear search through the field list; returns null when no entry carries the key.
        for (AccountFieldInfo field : actFieldList) {
            String key = field.getFieldKey();
            if (key != null && key.equals(fieldKey)) {
                return field.getActTableId();
            }
        }
        return null;
    }

    /**
     * 检查组织是否为空以及同一个组织下对照科目表版本化编码是否重复
     *
     * @return 检验结果
     */
    private boolean checkOrgAndNumber() {
        // createorg_id is read from the model, unlike the org used for read-only checks and F7
        // filters.
        Long createOrgId = (Long) this.getModel().getValue("createorg_id");
        if (createOrgId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u521b\u5efa\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "AccountMappingEditPlugin_5", FI_BD_FORMPLUGIN));
            return false;
        }
        String number = (String) this.getModel().getValue("number");
        if (kd.bos.util.StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "AccountMappingEditPlugin_6", FI_BD_FORMPLUGIN));
            return false;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        QFilter createOrgFilter = new QFilter("createorg", "=", createOrgId);
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter idFilter = new QFilter("id", "!=", pkValue);
        // Another bill with the same createorg and number exists when any record with a different
        // id matches both.
        boolean exists = QueryServiceHelper.exists("bd_accountmapping", new QFilter[]{createOrgFilter, numberFilter, idFilter});
        if (exists) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s\uff1a\u201c\u79d1\u76ee\u8868\u7248\u672c\u5316\u7f16\u7801\u201d\u548c\u201c\u521b\u5efa\u7ec4\u7ec7\u201d\u91cd\u590d\uff0c\u8bf7\u68c0\u67e5\u3002",
                    "AccountMappingEditPlugin_7", FI_BD_FORMPLUGIN), number));
        }
        return !exists;
    }

    /**
     * 检查源科目表和目标科目表是否为空
     *
     * @return 检验结果
     */
    private boolean checkMappingData() {
        // Requires a source table, at least one goal table and, on every grid row, a source
        // account not used on another row.
        DynamicObject srcActTable = (DynamicObject) this.getModel().getValue("srcacttable");
        if (srcActTable == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6e90\u79d1\u76ee\u8868\u3002",
                    "AccountMappingEditPlugin_8", FI_BD_FORMPLUGIN));
            return false;
        }
        DynamicObjectCollection goalActTables = (DynamicObjectCollection) this.getModel().getValue("goalacttable");
        if (goalActTables.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u76ee\u6807\u79d1\u76ee\u8868\u3002",
                    "AccountMappingEditPlugin_9", FI_BD_FORMPLUGIN));
            return false;
        }
        // 对照信息表
        DynamicObject saveData = this.getModel().getDataEntity(true);
        // The grid is read from the full data entity, with seq used as the row number in messages.
        DynamicObjectCollection showEntry = saveData.getDynamicObjectCollection("mappingshowentry");
        // 检查重复的源科目
        Map<Long, Integer> srcActMap = new HashMap<>(8);
        for (DynamicObject showRow : showEntry) {
            int rowIndex = showRow.getInt("seq");
            DynamicObject showSrcAct = showRow.getDynamicObject("src_act");
            // A row without a source account stops at once, naming the source table and the row's
            // seq in the message.
            if (showSrcAct == null) {
                String actTbName = saveData.getDynamicObject("srcacttable").getLocaleString("name").getLocaleValue();
                this.getView().showTipNotification(String.format(ResManager.loadKDString("\u5bf9\u7167\u4fe1\u606f\u4e2d\u6e90\u79d1\u76ee\u8868\u3010%1$s\u3011\u7b2c\u3010%2$d\u3011\u884c\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                        "AccountMappingEditPlugin_10", FI_BD_FORMPLUGIN), actTbName, rowIndex), 5000);
                return false;
            }
            // 判断是否重复
            boolean exist = srcActMap.containsKey(showSrcAct.getLong("id"));
            if (exist) {
                String srcActName = showSrcAct.getString("name");
                String srcActNumber = showSrcAct.getString("number");
                // The map stores the first seq seen for each account id; e.g. account 10 on rows 1
                // and 3 reports rows 1 and 3.
                int preRowIndex = srcActMap.get(showSrcAct.getLong("id"));

                this.getView().showTipNotification(String.format(ResManager.loadKDString("\u5bf9\u7167\u4fe1\u606f\u4e2d\u6e90\u79d1\u76ee\u3010%1$s\u3011\u7b2c\u3010%2$d\u3011\u884c\u548c\u7b2c\u3010%3$d\u3011\u884c\u91cd\u590d\u3002",
                        "AccountMappingEditPlugin_11", FI_BD_FORMPLUGIN), String.join(",", srcActNumber, srcActName), preRowIndex,
                        rowIndex), 5000);
                return false;
            }
            srcActMap.put(showSrcAct.getLong("id"), rowIndex);
        }
        return true;
    }

    /**
     * 检查相同的源科目表与目标科目表组合是否重复
     *
     * @return 检验结果
     */
    private boolean checkDuplicationData() {
        // Rejects a bill when another bill of the same mapping type, source table and createorg
        // base-data scope shares at least one goal table.
        DynamicObject saveData = this.getModel().getDataEntity(true);
        DynamicObject srcActTable = saveData.getDynamicObject("srcacttable");
        DynamicObjectCollection goalActTables = saveData.getDynamicObjectCollection("goalacttable");
        Object id = saveData.getPkValue();
        // 同组织
        long createOrgId = saveData.getLong("createorg_id");
        // Base-data filter for bd_accountmapping under the create org, so bills reachable from
        // that org count as duplicates.
        QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountmapping", createOrgId);
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter srcActTableFilter = new QFilter("srcacttable", "=", srcActTable.getPkValue());
        String mappingType = saveData.getString("mappingtype");
        QFilter mappingTypeFilter = new QFilter("mappingtype", "=", mappingType);
        // 查询相同的科目表信息
        DynamicObject[] sameSrcActTableData = BusinessDataServiceHelper.load("bd_accountmapping", "goalacttable",
                new QFilter[]{idFilter, baseFilter, srcActTableFilter, mappingTypeFilter});
        if (sameSrcActTableData.length > 0) {
            List<Long> goalActTableIdList = new ArrayList<>(goalActTables.size());
            // 目标科目表
            for (DynamicObject dyn : goalActTables) {
                // Goal table ids come from fbasedataid_id on each multi-select row.
                goalActTableIdList.add(dyn.getLong("fbasedataid_id"));
            }
            for (DynamicObject data : sameSrcActTableData) {
                DynamicObjectCollection actTableList = data.getDynamicObjectCollection("goalacttable");
                List<Long> actTableIdList = new ArrayList<>(actTableList.size());
                // 目标科目表
                for (DynamicObject dyn : actTableList) {
                    actTableIdList.add(dyn.getLong("fbasedataid_id"));
                }
                // 目标科目表交集
                List<Long> tempList = new ArrayList<>(goalActTableIdList.size());
                tempList.addAll(goalActTableIdList);
                tempList.retainAll(actTableIdList);
                // The intersection decides; e.g. existing goals [T1,T2] against current [T2,T3]
                // share T2 and the save is refused.
                if (!tempList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u672c\u7ec4\u7ec7\u4e0b\u5df2\u5b58\u5728\u76f8\u540c\u7684\u5bf9\u7167\u5173\u7cfb\uff0c\u4e0d\u80fd\u91cd\u590d\u521b\u5efa\u3002",
                            "AccountMappingEditPlugin_12", FI_BD_FORMPLUGIN));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 检验数据有效性
     *
     * @return 检验结果
     */
    private boolean checkDataValidity() {
        // 对照信息表
        DynamicObject saveData = this.getModel().getDataEntity(true);
        // 对照方式
        String mappingType = saveData.getString("mappingtype");
        DynamicObjectCollection entryShow = saveData.getDynamicObjectCollection("mappingshowentry");
        // Runs after checkMappingData in the save chain, so src_act is set on every row here.
        for (DynamicObject row : entryShow) {
            int seq = row.getInt("seq");
            // 源科目
            DynamicObject showSrcAct = row.getDynamicObject("src_act");
            String showSrcActName = showSrcAct.getString("name");
            String showSrcActNumber = showSrcAct.getString("number");
            DynamicObject srcActTypeDyn = showSrcAct.getDynamicObject("accounttype");
            srcActTypeDyn.getString("accounttype");
            // A source counts as cash-like when any of iscash, isbank or iscashequivalent is set;
            // the same rule is applied to each goal account.
            boolean srcIsCashType = showSrcAct.getBoolean("iscash") || showSrcAct.getBoolean("isbank") || showSrcAct.getBoolean("iscashequivalent");
            boolean srcIsBw = showSrcAct.getBoolean("bw");
            boolean srcPLAccount = "0".equals(showSrcAct.getString("pltype"));
            // 校验源科目是否明细科目
            boolean srcActIsLeaf = showSrcAct.getBoolean("isleaf");
            // Both sides must be leaf accounts in every mapping type; the other three comparisons
            // are skipped in budget mode.
            if (!srcActIsLeaf) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("\u7b2c%1$d\u884c\uff1a\u6e90\u79d1\u76ee\u3010%2$s\u3011\u4e3a\u975e\u660e\u7ec6\u79d1\u76ee\u3002", "AccountMappingEditPlugin_13", FI_BD_FORMPLUGIN), seq,
                        String.join(",", showSrcActNumber, showSrcActName)));
                return false;
            }
            // 校验现金类、损益类、表外科目在源科目和目标科目之间一致
            // 目标科目
            Set<String> fieldKeySet = this.getActTableFieldKeyFromModel();
            // Field keys are read again for each row; src_act and empty goal cells are skipped.
            for (String fieldKey : fieldKeySet) {
                if ("src_act".equals(fieldKey)) {
                    continue;
                }
                // 进一步判断目标科目是和源科目现金类型保持一致
                DynamicObject showGoalAct = row.getDynamicObject(fieldKey);
                if (showGoalAct == null) {
                    continue;
                }
                // 预算会计只要明细科目一致就可以
                boolean goalIsCashType = showGoalAct.getBoolean("iscash") || showGoalAct.getBoolean("isbank")
                        || showGoalAct.getBoolean("iscashequivalent");
                // Outside budget mode the goal must match the source's cash flag, then the pltype
                // "0" test, then bw, each failure stopping with its own message.
                if (!MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType) && srcIsCashType != goalIsCashType) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7b2c%d\u884c\uff1a\u975e\u73b0\u91d1\u7c7b\u79d1\u76ee\u4e0d\u80fd\u5bf9\u5e94\u73b0\u91d1\u7c7b\u79d1\u76ee\u3002",
                            "AccountMappingEditPlugin_15", FI_BD_FORMPLUGIN), seq));
                    return false;
                }
                boolean goalPLAccount = "0".equals(showGoalAct.getString("pltype"));
                if (!MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType) && srcPLAccount != goalPLAccount) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7b2c%d\u884c\uff1a\u635f\u76ca\u7c7b\u79d1\u76ee\u4e0d\u80fd\u5bf9\u5e94\u975e\u635f\u76ca\u7c7b\u79d1\u76ee\u3002",
                            "AccountMappingEditPlugin_24", FI_BD_FORMPLUGIN), seq));
                    return false;
                }
                // 科目【表外科目】字段不允许交叉对照
                boolean goalIsBw = showGoalAct.getBoolean("bw");
                if (!MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType) && srcIsBw != goalIsBw) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7b2c%d\u884c\uff1a\u8868\u5185\u79d1\u76ee\u4e0d\u80fd\u5bf9\u5e94\u8868\u5916\u79d1\u76ee\u3002",
                            "AccountMappingEditPlugin_14", FI_BD_FORMPLUGIN), seq, String.join(",", showSrcActNumber)));
                    return false;
                }
                // 校验目标科目是否明细科目
                boolean goalActIsLeaf = showGoalAct.getBoolean("isleaf");
                // A non-leaf goal stops validation with the goal account's number and name in the
                // message.
                if (!goalActIsLeaf) {
                    String goalActName = showGoalAct.getString("name");
                    String goalActNumber = showGoalAct.getString("number");
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("\u7b2c%1$d\u884c\uff1a\u76ee\u6807\u79d1\u76ee\u3010%2$s\u3011\u4e3a\u975e\u660e\u7ec6\u79d1\u76ee\u3002", "AccountMappingEditPlugin_16", FI_BD_FORMPLUGIN), seq,
                            String.join(",", goalActNumber, goalActName)));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 保存操作
     */
    private void handleSaveAccountMapping(BeforeDoOperationEventArgs args) {
        // The form id names the entity that the rebuilt object is loaded and saved as.
        BaseShowParameter baseParam = (BaseShowParameter) this.getView().getFormShowParameter();
        String formId = baseParam.getFormId();
        DynamicObject saveData = this.getModel().getDataEntity(true);
        // 对照信息表
        DynamicObjectCollection showEntry = saveData.getDynamicObjectCollection("mappingshowentry");
        // 删除对照信息表
        DynamicObjectCollection saveEntry = saveData.getDynamicObjectCollection("mappinginfoentry");
        // mappinginfoentry is rebuilt from the grid on every save, so rows removed from the grid
        // disappear from the stored record.
        saveEntry.clear();
        // 动态字段
        Set<String> actTableField = this.getActTableFieldKeyFromModel();
        // seq numbers the flattened rows from 0 across the whole bill, while rowindex keeps the
        // grid row's seq for loadData.
        int seq = 0;
        for (DynamicObject showRow : showEntry) {
            // 源科目
            DynamicObject showSrcAct = showRow.getDynamicObject("src_act");
            int rowIndex = showRow.getInt("seq");
            // 是否存在对照信息
            boolean existMapping = false;
            // One stored row per filled goal cell; e.g. grid row 2 with source S and goals G1 and
            // G2 gives two rows with rowindex 2, ordered by the key set's iteration.
            for (String fieldKey : actTableField) {
                if ("src_act".equals(fieldKey)) {
                    continue;
                }
                DynamicObject showGoalAct = showRow.getDynamicObject(fieldKey);
                // 目标科目为空，跳过此循环
                if (showGoalAct == null) continue;
                // 构造对照信息表
                DynamicObject saveRow = saveEntry.addNew();
                saveRow.set("seq", seq++); // 唯一的标识
                saveRow.set("srcact", showSrcAct);
                saveRow.set("srcact_id", showSrcAct.getLong("id"));
                saveRow.set("goalact", showGoalAct);
                saveRow.set("goalact_id", showGoalAct.getLong("id"));
                saveRow.set("rowindex", rowIndex);
                existMapping = true;
            }
            // 如果只有源科目
            if (!existMapping) {
                // 构造对照信息表
                DynamicObject saveRow = saveEntry.addNew();
                // A row with no goal at all still stores its source account so loadData can
                // rebuild the grid row.
                saveRow.set("seq", seq++); // 唯一的标识
                saveRow.set("srcact", showSrcAct);
                saveRow.set("srcact_id", showSrcAct.getLong("id"));
                saveRow.set("rowindex", rowIndex);
            }
        }

        // An id of 0 means the bill has never been saved, so a new object is created instead of
        // loading the stored one.
        long pkId = saveData.getLong("id");
        DynamicObject originData;
        if (pkId == 0L) {
            originData = BusinessDataServiceHelper.newDynamicObject(formId);
        } else {
            originData = BusinessDataServiceHelper.loadSingle(pkId, formId);
        }
        // Header and entries are copied onto an object of the stored type, leaving out the dynamic
        // grid that only exists on this form's type.
        copyDynamicObjectData(saveData, originData);

        // 调用保存操作
        Save save = (Save) args.getSource();
        OperateOption option = save.getOption();
        // The original save option is reused, so the confirmation marker is passed along to the
        // save operation.
        option = option == null ? OperateOption.create() : option;
        OperationResult result = OperationServiceHelper.executeOperate("save", formId, new DynamicObject[]{originData},
                option);
        // On failure the result is shown only when it asks for that; on success the first saved pk
        // becomes the model id so the next save loads the stored record.
        if (!result.isSuccess()) {
            if (result.isShowMessage()) {
                this.getView().showOperationResult(result);
            }
        } else {
            // 保存成功后，给id赋值
            this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "AccountMappingEditPlugin_17",
                    FI_BD_FORMPLUGIN));
            List<Object> pkIdList = result.getSuccessPkIds();
            this.getModel().setValue("id", pkIdList.get(0));
            this.getView().setEnable(Boolean.FALSE, "number");
            this.getView().updateView("mappinginfoentry");
        }
    }
    // endregion

    // region 业务方法

    /**
     * 加载数据
     */
    private void loadData() {
        // The concrete model type is needed for batch row creation from a TableValueSetter.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Set<String> actFieldKeySet = this.getActTableFieldKeyFromModel();
        // 字段名（账表字段和实体字段映射）
        Map<Long, String> actFieldMap = this.getActTableFieldMapFromModel();
        // 属于同一行（核算行）的
        int maxIndex = -1;
        DynamicObjectCollection saveEntity = model.getEntryEntity("mappinginfoentry");
        for (DynamicObject saveRow : saveEntity) {
            int rowIndex = saveRow.getInt("rowindex");
            if (rowIndex > maxIndex) {
                maxIndex = rowIndex;
            }
        }
        // Rows are built between beginInit and endInit, the same pattern loadSrcAct and
        // rebuildDataEntity use for bulk changes.
        model.beginInit();
        // 追加核算行分录数据
        TableValueSetter vs = new TableValueSetter();
        // One setter column per field key; fieldKeyMap gives each key's column position in the row
        // arrays.
        int fieldColIndex = 0;
        Map<String, Integer> fieldKeyMap = new HashMap<>(16);
        for (String actFieldKey : actFieldKeySet) {
            vs.addField(actFieldKey);
            fieldKeyMap.put(actFieldKey, fieldColIndex++);
        }
        Set<Integer> indexSet = new HashSet<>();
        // The first stored row of each rowindex opens a new grid row; later ones with a goal write
        // into setter row rowIndex - 1, which holds when rowindex runs 1, 2, 3… in order as
        // handleSaveAccountMapping writes it.
        for (DynamicObject saveRow : saveEntity) {
            int rowIndex = saveRow.getInt("rowindex");
            Object[] rowVal = new Object[actFieldKeySet.size()];
            DynamicObject srcAct = saveRow.getDynamicObject("srcact");
            if (srcAct != null) {
                long srcActId = srcAct.getLong("id");
                // The source always goes to src_act, so the field-key entry must contain that key.
                rowVal[fieldKeyMap.get("src_act")] = srcActId;
            }
            DynamicObject goalAct = saveRow.getDynamicObject("goalact");
            if (goalAct != null) {
                // The goal column is found from the account's table; e.g. rows (1,S1,G1a) and
                // (1,S1,G1b) from tables T1 and T2 fill goal_act0 and goal_act1 of grid row 1.
                String goalActKey = actFieldMap.get(goalAct.getLong("accounttable_id"));
                long goalActId = goalAct.getLong("id");
                rowVal[fieldKeyMap.get(goalActKey)] = goalActId;
            }
            // 属于同一行（核算行）的，做合并显示
            if (indexSet.contains(rowIndex) && goalAct != null) {
                String goalActKey = actFieldMap.get(goalAct.getLong("accounttable_id"));
                vs.set(goalActKey, goalAct.getLong("id"), rowIndex - 1);
            } else {
                vs.addRow(rowVal);
                indexSet.add(rowIndex);
            }
        }
        // All rebuilt rows are added in one batch after the existing grid rows.
        model.batchCreateNewEntryRow("mappingshowentry", vs);
        model.endInit();
    }

    /**
     * 自动对照
     */
    private void actAutoMapping() {
        // Rows without a source account are skipped; each goal cell of the others may get the goal
        // table's account with the same number.
        DynamicObjectCollection showEntry = this.getModel().getEntryEntity("mappingshowentry");
        List<AccountFieldInfo> actFieldList = this.getActFieldFromModel();
        // 自动带出所有科目
        String isMappingAll = this.getPageCache().get(CACHE_AUTO_MAPPING_ALL);
        for (DynamicObject showRow : showEntry) {
            DynamicObject showSrcAct = showRow.getDynamicObject("src_act");
            if (showSrcAct == null) {
                continue;
            }
            String srcActNumber = showSrcAct.getString("number");
            Long createOrgId = (Long) this.getModel().getValue("createorg_id");
            // 动态字段
            for (AccountFieldInfo actField : actFieldList) {
                String fieldKey = actField.getFieldKey();
                if ("src_act".equals(fieldKey)) {
                    continue;
                }
                DynamicObject goalAct = showRow.getDynamicObject(fieldKey);
                // With the "false" answer cells already filled are kept; with "true" every goal
                // cell is looked up again and replaced when a match exists.
                if (FLAG_FALSE.equals(isMappingAll) && goalAct != null) {
                    continue;
                }
                // 获得目标科目表Id
                Long goalActTableId = getActTableIdByFieldKey(actFieldList, fieldKey);
                QFilter actTableFilter = new QFilter("accounttable", "=", goalActTableId);
                QFilter actNumberFilter = new QFilter("number", "=", srcActNumber);
                QFilter enableFilter = new QFilter("enable", "=", "1");
                QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
                // Only the account version whose enddate equals AccountVersionUtil.getEndDate is
                // matched, the same filter loadSrcAct uses for source accounts.
                QFilter enddateFilter = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
                QFilter baseDataFilter = AccountUtils.getAccountDataFilter(createOrgId, goalActTableId);
                // 目标科目表中是否存在同编码科目
                boolean exists = QueryServiceHelper.exists("bd_accountview",
                        new QFilter[]{actTableFilter, actNumberFilter, enableFilter, isLeafFilter, enddateFilter,
                                baseDataFilter});
                // A matching enabled leaf account visible to the create org is queried a second
                // time for its id; e.g. source 1001 and a leaf 1001 in goal_act0's table fills
                // that cell.
                if (exists) {
                    // 获得目标科目Id
                    goalAct = QueryServiceHelper.queryOne("bd_accountview", "id",
                            new QFilter[]{actTableFilter, actNumberFilter, enableFilter, isLeafFilter, enddateFilter,
                                    baseDataFilter});
                    long goalActId = goalAct.getLong("id");
                    int seq = showRow.getInt("seq");
                    // seq is 1-based while setValue takes a 0-based row index, hence seq - 1.
                    this.getModel().setValue(fieldKey, goalActId, seq - 1);
                }
            }
        }
    }

    /**
     * 加载数据之后刷新是否对照功能
     */
    private void updateIsMappingAfterLoadData() {
        DynamicObjectCollection showEntry = this.getModel().getEntryEntity("mappingshowentry");
        // Recomputes ismapping row by row using 0-based indices.
        for (int i = 0; i < showEntry.size(); i++) {
            this.updateIsMapping(i);
        }
    }

    /**
     * 更新是否完全对照字段的值
     */
    private void updateIsMapping(int rowIndex) {
        // 源科目表为空，则此字段为否
        Object srcActTable = getModel().getValue("srcacttable");
        // The _18 text is written whenever the row cannot be fully mapped; only the _19 text marks
        // a full mapping.
        if (srcActTable == null) {
            this.getModel().setValue("ismapping", ResManager.loadKDString("\u5426",
                    "AccountMappingEditPlugin_18", FI_BD_FORMPLUGIN), rowIndex);
            return;
        }
        // 源科目为空，则此字段为否
        DynamicObject srcAct = (DynamicObject) this.getModel().getValue("src_act", rowIndex);
        if (srcAct == null) {
            this.getModel().setValue("ismapping", ResManager.loadKDString("\u5426",
                    "AccountMappingEditPlugin_18", FI_BD_FORMPLUGIN), rowIndex);
            return;
        }
        String srcActNumber = srcAct.getString("number");
        // Goal columns are found from the grid's runtime controls that drawGrid installed, not
        // from the field-key entry.
        EntryGrid showEntry = this.getView().getControl("mappingshowentry");
        List<Control> items = showEntry.getItems();
        // 是否存在目标科目列
        boolean hasGoalAct = false;
        for (Control item : items) {
            String fieldKey = item.getKey();
            // Every goal column must hold an account whose number equals the source's; e.g. source
            // 1001 with goals 1001 and 1002 gets the _18 text.
            if (fieldKey != null && fieldKey.startsWith("goal_act")) {
                hasGoalAct = true;
                DynamicObject goalAct = (DynamicObject) this.getModel().getValue(fieldKey, rowIndex);
                // 如果当前目标科目列为空，表示此块记录部分对照
                if (goalAct == null) {
                    this.getModel().setValue("ismapping",
                            ResManager.loadKDString("\u5426", "AccountMappingEditPlugin_18", FI_BD_FORMPLUGIN), rowIndex);
                    return;
                }
                String goalActNumber = goalAct.getString("number");
                // 如果有一个目标科目的编码和源科目不一样，表示此块记录部分对照
                if (!goalActNumber.equals(srcActNumber)) {
                    this.getModel().setValue("ismapping",
                            ResManager.loadKDString("\u5426", "AccountMappingEditPlugin_18", FI_BD_FORMPLUGIN), rowIndex);
                    return;
                }
            }
        }
        // 此块记录完全对照
        if (hasGoalAct) {
            // The _19 text needs at least one goal column; a grid with only the source column gets
            // _18.
            this.getModel().setValue("ismapping",
                    ResManager.loadKDString("\u662f", "AccountMappingEditPlugin_19", FI_BD_FORMPLUGIN), rowIndex);
        } else {
            this.getModel().setValue("ismapping", ResManager.loadKDString("\u5426",
                    "AccountMappingEditPlugin_18", FI_BD_FORMPLUGIN), rowIndex);
        }
    }

    /**
     * 加载源科目
     */
    private void loadSrcAct(String mappingType) {
        // 删除所有行
        this.getModel().deleteEntryData("mappingshowentry");
        // The grid is already emptied above, so a cleared source table leaves no rows.
        DynamicObject srcActTable = (DynamicObject) this.getModel().getValue("srcacttable");
        if (srcActTable == null) {
            return;
        }
        // Source accounts must be enabled, of the current version and leaf; budget mode also
        // excludes the BUDGET_ARRAY account types.
        List<QFilter> otherFilters = new ArrayList<>(10);
        // 有效性，生效日期，明细等
        otherFilters.add(new QFilter("enable", "=", "1"));
        otherFilters.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        // 预算会计对照时，源科目排除A、B、C类科目
        if (MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType)) {
            List accountTypeIds = this.getAccountTypeId(false);
            otherFilters.add(new QFilter("accounttype", "in", accountTypeIds));
        }
        otherFilters.add(new QFilter("isleaf", "=", "1"));
        // 查询源科目
        DataSet dataSet = AccountUtils
                .queryAccountDataSet((Long) this.getModel().getValue("createorg_id"), (Long) srcActTable.getPkValue(),
                        "id,number", otherFilters, "number");
        // Accounts come back ordered by number, so grid rows follow account number order.
        List<Long> accountIds = new ArrayList<>(10);
        for (Row row : dataSet) {
            accountIds.add(row.getLong("id"));
        }
        // No matching account leaves the grid empty without touching the view.
        if (Objects.isNull(accountIds) || accountIds.isEmpty()) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("mappingshowentry");
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("src_act");
        for (Long accountId : accountIds) {
            vs.addRow(new Object[]{accountId});
        }
        // One grid row per source account with only src_act filled; goal cells stay empty for the
        // user or auto-mapping.
        model.batchCreateNewEntryRow("mappingshowentry", vs);
        model.endInit();
        this.getView().updateView();
    }

    /**
     * 显示辅助项对比界面
     */
    private void showAssgrepCompare() {
        // Opens the comparison form as a modal dialog, passing tables, org, mapping type and the
        // rows to compare as custom parameters.
        String formId = "bd_assgrepcompare";
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject srcActTable = (DynamicObject) this.getModel().getValue("srcacttable");
        param.setCustomParam("srcActTableId", srcActTable.getLong("id"));
        param.setCustomParam("goalActTableId", this.getGoalActTableIdList());
        // createorg_id is converted with toString, so it must be set when this dialog opens.
        param.setCustomParam("orgId", this.getModel().getValue("createorg_id").toString());
        param.setCustomParam("assgrepCompareInfo", this.buildAssgrepCompareInfo());
        param.setCustomParam("mappingType", this.getModel().getValue("mappingtype").toString());
        this.getView().showForm(param);
    }

    /**
     * 构建辅助项对比所需信息
     */
    private List<AssgrepCompareInfo> buildAssgrepCompareInfo() {
        List<AssgrepCompareInfo> compareInfoList = new ArrayList<>();
        DynamicObjectCollection showEntry = this.getModel().getEntryEntity("mappingshowentry");
        Set<String> fieldKeySet = this.getActTableFieldKeyFromModel();
        // Only rows whose assistance items disagree produce entries; compareAssgrep gets the
        // 0-based index seq - 1.
        for (DynamicObject showRow : showEntry) {
            int seq = showRow.getInt("seq");
            // 辅助项一致，不显示
            if (compareAssgrep(seq - 1)) {
                continue;
            }
            DynamicObject srcAct = showRow.getDynamicObject("src_act");
            long srcActTableId = srcAct.getLong("accounttable_id");
            long srcActId = srcAct.getLong("id");
            List<Long> srcAssgrepIdList = this.getAssgrepIdList(srcAct);
            // 源科目对应目标科目为空的行数
            int emptyGoalAct = 0;
            // One entry per filled goal cell, each pairing the source's item ids with that goal's.
            for (String fieldKey : fieldKeySet) {
                if ("src_act".equals(fieldKey)) {
                    continue;
                }
                DynamicObject goalAct = showRow.getDynamicObject(fieldKey);
                if (goalAct == null) {
                    emptyGoalAct++;
                    continue;
                }
                long goalActTableId = goalAct.getLong("accounttable_id");
                long goalActId = goalAct.getLong("id");
                List<Long> goalAssgrepIdList = this.getAssgrepIdList(goalAct);
                AssgrepCompareInfo compareInfo = new AssgrepCompareInfo(srcActTableId, srcActId, srcAssgrepIdList,
                        goalActTableId, goalActId, goalAssgrepIdList, seq);
                compareInfoList.add(compareInfo);
            }
            // 如果源科目对应目标科目均为空，构建只有源科目的辅助项对比信息
            if (this.getGoalActTableIdList().size() == emptyGoalAct) {
                // When the empty goal cells equal the number of goal tables, one source-only entry
                // is added; e.g. two goal tables with both cells empty.
                AssgrepCompareInfo compareInfo = new AssgrepCompareInfo(srcActTableId, srcActId, srcAssgrepIdList, null,
                        null, null, seq);
                compareInfoList.add(compareInfo);
            }
        }
        return compareInfoList;
    }

    /**
     * 比较对照行源科目和目标科目辅助项
     */
    private boolean compareAssgrep(int rowIndex) {
        // True only when every goal cell is filled and each goal's assistance items are among the
        // source's; e.g. source {A,B} with goal {A} passes, goal {C} fails.
        DynamicObject srcAct = (DynamicObject) this.getModel().getValue("src_act", rowIndex);
        // 校验之前已经确保分录行源科目不可为空
        DynamicObjectCollection srcCheckItemEntry = srcAct.getDynamicObjectCollection("checkitementry");
        Set<Long> srcAssgrepIdSet = new HashSet<>();
        for (DynamicObject item : srcCheckItemEntry) {
            DynamicObject assgrep = item.getDynamicObject("asstactitem");
            if (assgrep != null) {
                srcAssgrepIdSet.add(assgrep.getLong("id"));
            }
        }
        Set<String> fieldKeySet = this.getActTableFieldKeyFromModel();
        for (String fieldKey : fieldKeySet) {
            // 目标科目表
            if ("src_act".equals(fieldKey) || "ismapping".equals(fieldKey)) {
                // skip source account table
                continue;
            }
            DynamicObject goalAct = (DynamicObject) this.getModel().getValue(fieldKey, rowIndex);
            if (goalAct == null) {
                return false;
            }
            DynamicObjectCollection goalCheckItemEntry = goalAct.getDynamicObjectCollection("checkitementry");
            // A goal with no items fails when the source has items, while both empty passes.
            if (goalCheckItemEntry.isEmpty() && !srcAssgrepIdSet.isEmpty()) {
                return false;
            }
            for (DynamicObject item : goalCheckItemEntry) {
                DynamicObject assgrep = item.getDynamicObject("asstactitem");
                long assgrepId = assgrep.getLong("id");
                if (!srcAssgrepIdSet.contains(assgrepId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取对照科目中的辅助项ID列表
     *
     * @param account 对照科目
     * @return 辅助项ID列表
     */
    private List<Long> getAssgrepIdList(DynamicObject account) {
        // Item ids keep the entry order, and rows without an item are left out.
        DynamicObjectCollection checkItemEntry = account.getDynamicObjectCollection("checkitementry");
        List<Long> assgrepIdList = new ArrayList<>();
        for (DynamicObject item : checkItemEntry) {
            DynamicObject assgrep = item.getDynamicObject("asstactitem");
            if (assgrep != null) {
                long assgrepId = assgrep.getLong("id");
                assgrepIdList.add(assgrepId);
            }
        }
        return assgrepIdList;
    }

    /**
     * 获取目标科目表ID序列
     *
     * @return 目标科目表ID序列
     */
    private List<Long> getGoalActTableIdList() {
        List<Long> idList = new ArrayList<>();
        // Ids follow the multi-select order, so their count equals the number of goal tables.
        DynamicObjectCollection goalActTables = (DynamicObjectCollection) this.getModel().getValue("goalacttable");
        for (DynamicObject goalActTable : goalActTables) {
            DynamicObject accountTable = goalActTable.getDynamicObject("fbasedataid");
            long id = accountTable.getLong("id");
            idList.add(id);
        }
        return idList;
    }

    private List<Long> getAccountTypeId(boolean flag) {
        List<Long> idList = new ArrayList<>(16);
        QFilter qFilter;
        // true selects account types whose accounttype code is in BUDGET_ARRAY, false all others;
        // goal cells use true, source cells false.
        if (flag) {
            qFilter = new QFilter("accounttype", "in", AccountMappingEditPlugin.BUDGET_ARRAY);
        } else {
            qFilter = new QFilter("accounttype", "not in", AccountMappingEditPlugin.BUDGET_ARRAY);
        }
        // The DataSet is closed by try-with-resources once the ids are collected.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttype",
                "id", qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                idList.add(row.getLong("id"));
            }
        }
        return idList;
    }

    private LocaleString getFieldName(LocaleString name, String mappingType, String acctType) {
        // In budget mode the caption ignores the table name: src_act gets the _21 text and any
        // other key the _22 text.
        if (MappingTypeEnum.BUDGET_ACCOUNTING.getValue().equals(mappingType)) {
            if ("src_act".equals(acctType)) {
                return new LocaleString(
                        ResManager.loadKDString("\u8d22\u52a1\u4f1a\u8ba1\u79d1\u76ee", "AccountMappingEditPlugin_21", FI_BD_FORMPLUGIN));
            } else {
                return new LocaleString(
                        ResManager.loadKDString("\u9884\u7b97\u4f1a\u8ba1\u79d1\u76ee", "AccountMappingEditPlugin_22", FI_BD_FORMPLUGIN));
            }
        }
        return name;
    }

    // endregion

}
