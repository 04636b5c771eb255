/*
 * Drives the account edit form: it wires lookup filters and click handlers when listeners are
 * registered, fills values from the parent account on new data, and locks or unlocks fields after
 * binding and on each field change. A toolbar save runs its checks and then takes one of two
 * routes: a direct save through executeSaveop, or, when an existing versioned account gains assist
 * dimensions, a validation across child organizations followed by an asynchronous adding-assist
 * task. That task reports back through page-cache flags and a distributed counter, which
 * onProgress polls. Import events share instance maps that initImportData fills and that
 * beforeImportData and afterImportData read, so those handlers depend on that call order.
 * Confirmation dialogs re-enter the save route through confirmCallBack, keyed by callback id.
 */
package kd.fi.bd.formplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.accversion.AddingAssistService;
import kd.fi.bd.accversion.AddingAssistServiceImpl;
import kd.fi.bd.accversion.AssistAddingContext;
import kd.fi.bd.assign.AssignCtx;
import kd.fi.bd.assign.AssignHandle;
import kd.fi.bd.assign.AssignResult;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.AccountService;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.consts.Account;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.AccountType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.enhance.treetask.AccountContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.formplugin.account.autoversion.check.HasBizOrAlreadyVersionedBySubOrgCheck;
import kd.fi.bd.formplugin.account.autoversion.check.VersionBizCheckRst;
import kd.fi.bd.formplugin.consts.FormpluginResource;
import kd.fi.bd.formplugin.ext.AccountVersionSaveExtension;
import kd.fi.bd.interfaces.service.IAccountAssignService;
import kd.fi.bd.interfaces.service.IAccountNormalCheckService;
import kd.fi.bd.lock.AssisstAddingLockHelper;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionPersonalizeUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.ContextUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.POIUtils;
import kd.fi.bd.util.PermissonType;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AssistEntryVO;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Listens to clicks on the default-value field and the toolbars, and to the progress bar control.
 * The progress bar calls onProgress repeatedly while the background adding-assist task runs.
 */
public class AccountviewEdit extends AbstractBillPlugIn implements ClickListener, ProgresssListener {
    private static final Log LOGGER = LogFactory.getLog(AccountviewEdit.class);

    /**
     * Every page-cache key used by the batch adding-assist run begins with this prefix.
     * executeAddingAssist and its worker thread write the keys, onProgress reads them, and
     * cleanPageCache removes most of them once the run finishes.
     */
    public static final String BATCHADDINGASSIST = "batchAddingAssist";
    public static final String IS_FINISH = BATCHADDINGASSIST + "isFinish";
    public static final String IS_SUCCESS = BATCHADDINGASSIST + "isSuccess";
    public static final String TOTAL_COUNT = BATCHADDINGASSIST + "totalCount";
    public static final String ACCOUNTNUMBER = BATCHADDINGASSIST + "accountNumber";
    public static final String TASKEXECUTIONRESULTS = BATCHADDINGASSIST + "taskExecutionResults";
    public static final String ERROR_INFO = BATCHADDINGASSIST + "errorInfo";
    /**
     * Key of the progress bar control. It is started in executeAddingAssist, stopped in
     * onProgress, and registered as a listener source in registerListener.
     */
    public static final String PROGRESSBARAP = "progressbarap";
    /**
     * Holds the same text as the default-value control key that registerListener and click use.
     */
    protected static final String ACDEF = "defaultval";

    /**
     * Sets the lookup list's filter list to the given list. The asstactitem listener adds more
     * filters afterwards through getQFilters, while the currency listener builds its whole list
     * before calling this.
     */
    private void setFilterParam(BeforeF7SelectEvent e, List<QFilter> f) {
        ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter filterParam = showParam.getListFilterParameter();
        filterParam.setQFilters(f);
    }

    /**
     * Creates the edit-view wrapper only on first use and reuses it afterwards, so it captures the
     * view, model and page cache of this plugin instance.
     */
    private AccountEditView getAccountEditView() {
        if (null == accountEditView) {
            accountEditView = new AccountEditView(getView(), getModel(), getPageCache());
        }
        return accountEditView;
    }

    /**
     * Creates the attribute manager only on first use. afterBindData and the number change handler
     * pass it the shared edit-view wrapper.
     */
    private AccountEditAttributeManager getAttributeManager() {
        if (null == attributeManager) {
            attributeManager = new AccountEditAttributeManager();
        }
        return attributeManager;
    }

    /**
     * Registers every listener the form needs. Toolbar items go to itemClick, clicks on the
     * default-value field and the check-item entry go to click, and four lookup fields get filters
     * before their selection lists open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tbmain"});
        this.addItemClickListeners(new String[]{"checkitemtoolbarap"});
        this.addItemClickListeners(new String[]{"currencytoolbarap"});
        this.addClickListeners(new String[]{"defaultval"});
        this.addClickListeners(new String[]{"checkitementry"});
        // The parent lookup lists only accounts of the same account table and leaves out the
        // record being edited, so an account cannot pick itself as its own parent.
        BasedataEdit base = (BasedataEdit) this.getView().getControl("parent");
        base.addBeforeF7SelectListener((select) -> {
            DynamicObject m = this.getModel().getDataEntity();
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            List<QFilter> list = new ArrayList<>();
            list.add(new QFilter("accounttable", "=", m.getDynamicObject("accounttable").getPkValue()));
            list.add(new QFilter("id", "!=", m.getPkValue()));
            showParam.getListFilterParameter().getQFilters().addAll(list);
        });
        // Collects the flexfield of every assist dimension already on the check-item entry and
        // excludes those flexfields. As a result, a dimension cannot be added twice to the same
        // account.
        BasedataEdit asstactitem = (BasedataEdit) this.getView().getControl("asstactitem");
        asstactitem.addBeforeF7SelectListener((select) -> {
            ArrayList<Object> ffList = new ArrayList<>();
            DynamicObjectCollection dync = this.getModel().getEntryEntity("checkitementry");
            for (DynamicObject item : dync) {
                DynamicObject filterParam = item.getDynamicObject("asstactitem");
                if (filterParam != null) {
                    ffList.add(filterParam.getString("flexfield"));
                }
            }
            QFilter f = new QFilter("flexfield", "not in", ffList);
            List<QFilter> filters = new ArrayList<>();
            filters.add(f);
            setFilterParam(select, filters);
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            // Besides the exclusion, the lookup accepts only enabled dimensions created by the
            // account's use organization, and BDUtil.assgrpFilter then adjusts the same filter
            // list.
            QFilter qenable = new QFilter("enable", "=", '1');
            List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
            qFilters.add(qenable);
            QFilter orgFilter = new QFilter("createorg.id", "=", this.getModel().getValue("useorg_id"));
            qFilters.add(orgFilter);
            BDUtil.assgrpFilter(qFilters);
            showParam.setCustomParam("isCustom", Boolean.TRUE);
        });
        // The currency lookup hides every currency already listed in currencyentry, which keeps
        // the currency entry free of duplicates.
        BasedataEdit currency = this.getControl("currency");
        currency.addBeforeF7SelectListener(evt -> {
            IDataModel model = this.getModel();
            ArrayList<Object> idList = new ArrayList<>();
            DynamicObjectCollection dyos = model.getEntryEntity("currencyentry");
            for (DynamicObject item : dyos) {
                DynamicObject currencyEntity = item.getDynamicObject("currency");
                if (currencyEntity != null) {
                    idList.add(currencyEntity.get("id"));
                }
            }

            QFilter f = new QFilter("id", "not in", idList);
            List<QFilter> filters = new ArrayList<>();
            filters.add(f);

            // 上级科目为指定币别核算时，只能选择上级科目的币别。
            DynamicObject parent = (DynamicObject) model.getValue("parent");
            if (parent != null) {
                // Loads the parent's full record to read its currency mode and its currency
                // entries, because the model's parent reference may not carry the entry rows.
                DynamicObject d = BusinessDataServiceHelper.loadSingle(parent.get("id"), "bd_accountview");
                String acctcurrency = d.getString("acctcurrency");
                if ("descurrency".equals(acctcurrency)) {
                    DynamicObjectCollection currencyentry = d.getDynamicObjectCollection("currencyentry");
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject cur : currencyentry) {
                        ids.add(cur.getDynamicObject("currency").get("id"));
                    }
                    // When the parent is in "descurrency" mode, the child may only pick from the
                    // parent's currencies, and the exclusion filter still applies. For example, if
                    // the parent lists CNY and USD and the child already has CNY, only USD can be
                    // chosen.
                    QFilter qparentcurrency = new QFilter("id", "in", ids);
                    filters.add(qparentcurrency);
                }
            }

            setFilterParam(evt, filters);
        });

        BasedataEdit measureunit = this.getControl("measureunit");
        // The unit lookup is limited to the chosen measurement unit group. With no group selected,
        // the lookup is left unfiltered.
        measureunit.addBeforeF7SelectListener((evt) -> {
            DynamicObject mg = (DynamicObject) this.getModel().getValue("measureunitgroup");
            if (mg != null) {
                ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter filterParam = showParam.getListFilterParameter();
                QFilter groupf = new QFilter("group.id", "=", mg.getPkValue());
                filterParam.setFilter(groupf);
            }
        });
        // Makes the progress bar call onProgress, which is how the UI learns the state of the
        // asynchronous adding-assist task started in executeAddingAssist.
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.addProgressListener(this);
    }

    /**
     * Called on each progress tick. It reads the total from the page cache and the finished count
     * from the distributed cache, then either shows a percentage or, once the finish flag is set,
     * reports success or failure and clears the run's keys.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        /* 获取计数信息 */
        int totalCount = StringUtils.isEmpty(this.getPageCache().get(TOTAL_COUNT)) ? 0 :
                Integer.parseInt(this.getPageCache().get(TOTAL_COUNT));
        // The finished counter is kept in the distributed cache under the page id plus
        // "finishedCount". executeAddingAssist sets it to "0" before the worker starts.
        String finishedCountCacheKey = getView().getPageId() + "finishedCount";
        int finishedCount = StringUtils.isEmpty(cache.get(finishedCountCacheKey)) ? 0 :
                Integer.parseInt(cache.get(finishedCountCacheKey));

        // Boolean.parseBoolean returns false for null, so missing flags read as "not finished" and
        // "not successful" until the worker writes them.
        boolean isFinish = Boolean.parseBoolean(this.getPageCache().get(IS_FINISH));
        boolean isSuccess = Boolean.parseBoolean(this.getPageCache().get(IS_SUCCESS));

        ProgressBar bar = this.getControl(PROGRESSBARAP);
        // On finish the bar is stopped. On success the parent list is notified and refreshed, the
        // dirty flag is cleared so closing does not prompt, and this form closes.
        if (isFinish) {
            bar.stop();
            if (isSuccess) {
                this.getView().getParentView()
                        .showSuccessNotification(ResManager.loadKDString("保存成功。", "AccountviewEdit_15", "fi-bd-formplugin"));
                this.getView().getParentView().invokeOperation("refresh");
                this.getModel().setDataChanged(false);
                this.getView().hideLoading();
                this.getView().close();
            } else {
                /* 方法调用的时候/异步任务执行的时候的异常处理 */
                String errorInfo = this.getPageCache().get(ERROR_INFO);
                // ERROR_INFO is written only by the worker's catch block. When it is absent, the
                // failure came from the task results, which are deserialized and shown in a
                // summary dialog.
                if (StringUtils.isNotEmpty(errorInfo)) {
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("系统异常:%s", "AccountviewEdit_28",
                                    "fi-bd-formplugin"), errorInfo));
                } else {
                    String accountNumber = this.getPageCache().get(ACCOUNTNUMBER);
                    if (StringUtils.isNotBlank(this.getPageCache().get(TASKEXECUTIONRESULTS))) {
                        // The list is deserialized with the raw TaskExecutionResult class, so each
                        // result's data comes back as a map. dealAssistAddingResult rebuilds it
                        // into AccountOrgPairVO.
                        List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults =
                                SerializationUtils.fromJsonStringToList(
                                        this.getPageCache().get(TASKEXECUTIONRESULTS), TaskExecutionResult.class);
                        dealAssistAddingResult(accountNumber, taskExecutionResults);
                    }
                }
                this.getView().hideLoading();
            }
            // Clearing the keys after finishing means a later run on the same page starts with no
            // stale finish or success flag.
            cleanPageCache(finishedCountCacheKey);
        } else {
            if (totalCount != 0) {
                // Integer percentage. For example, 37 finished out of 120 gives 3700 / 120 = 30.
                int progress = (int) ((finishedCount * 100) / totalCount);
                LOGGER.info("预计版本化科目数量 309 :" + isShare);
                // At 100 percent no new loading text is shown. The last message stays until the
                // finish flag arrives and hideLoading or close runs.
                if (progress < 100) {
                    this.getView().showLoading(
                            new LocaleString(String.format(
                                    ResManager.loadKDString(
                                            "预计版本化科目数量:%1$s,已完成:%2$s,进度:%3$s%%",
                                            "AccountviewEdit_27",
                                            "fi-bd-formplugin"),
                                    totalCount, finishedCount, progress)));
                }
            }
        }
    }

    /**
     * Removes the distributed finished counter and the flag, total, result and error keys, so
     * onProgress does not act on a finished run twice.
     */
    private void cleanPageCache(String finishedCountCacheKey) {
        cache.remove(finishedCountCacheKey);

        this.getPageCache().remove(IS_FINISH);
        this.getPageCache().remove(IS_SUCCESS);
        this.getPageCache().remove(TOTAL_COUNT);
        this.getPageCache().remove(TASKEXECUTIONRESULTS);
        this.getPageCache().remove(ERROR_INFO);
    }

    /**
     * Receives values from the pickers that click opens. The "defaultval" action comes from list
     * lookups, and "setdefaultval" comes from the free-text modal. Both write into the current
     * check-item row.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        if (returnData != null && "defaultval".equals(actionId)) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) returnData;
            if (!coll.isEmpty()) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex("checkitementry");
                StringBuilder nameSb = new StringBuilder();
                StringBuilder valueSb = new StringBuilder();
                // Joins the display names and primary keys of the selected rows with commas. The
                // key string is then parsed as a single long, so this path expects the lookup to
                // return exactly one row.
                for (ListSelectedRow row : coll) {
                    if (nameSb.length() != 0) {
                        nameSb.append(',');
                        valueSb.append(',');
                    }
                    nameSb.append(row.getName());
                    valueSb.append(row.getPrimaryKeyValue());
                }
                this.getModel().setValue(actionId, nameSb.toString(), rowIndex);
                // bd_entityname is cached by click only when the dimension takes its values from a
                // base-data entity. In that case the master id is read from that entity, otherwise
                // from the assistant data detail used by the value type "2" path.
                String entityName = this.getPageCache().get("bd_entityname");
                if (entityName != null) {
                    DynamicObject baseData = BusinessDataServiceHelper
                            .loadSingleFromCache(Long.valueOf(Long.parseLong(valueSb.toString())), entityName,
                                    "masterid");
                    this.getModel().setValue("defaulid", baseData.get("masterid").toString(), rowIndex);
                    // The key is removed after use, so a later assistant-data selection does not
                    // load from the previous entity.
                    this.getPageCache().remove("bd_entityname");
                } else {
                    DynamicObject baseData = BusinessDataServiceHelper.
                            loadSingleFromCache(Long.valueOf(Long.parseLong(valueSb.toString())),
                                    "bos_assistantdata_detail", "masterid");
                    this.getModel().setValue("defaulid", baseData.get("masterid").toString(), rowIndex);
                }
            }
        } else if (returnData != null && "setdefaultval".equals(actionId)) {
            // Free-text defaults store the same text in both the display field and the defaulid
            // field, because there is no record to reference.
            this.getModel().setValue("defaultval", returnData.toString(),
                    this.getModel().getEntryCurrentRowIndex("checkitementry"));
            this.getModel().setValue("defaulid", returnData.toString(),
                    this.getModel().getEntryCurrentRowIndex("checkitementry"));
        }
    }


    /**
     * Handles only the default-value field. The dimension's value type decides which picker opens,
     * and closedCallBack receives the choice.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("defaultval".equals(key)) {
            int index = this.getModel().getEntryCurrentRowIndex("checkitementry");
            DynamicObject row = ((DynamicObject) this.getModel().getEntryEntity("checkitementry").get(index));
            if (row == null) {
                return;
            }
            DynamicObject asstacttype = row.getDynamicObject("asstactitem");
            String valuetype = asstacttype.getString("valuetype");
            // Value type "3" opens the text-value modal with the current default text as its
            // parameter. Its callback id "setdefaultval" routes the result to the free-text branch
            // of closedCallBack.
            if ("3".equals(valuetype)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("gl_assgrp_txtval_edit");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "setdefaultval"));
                List<String> params = new ArrayList<>(1);
                params.add(getModel().getValue("defaultval", getModel().getEntryCurrentRowIndex("checkitementry")).toString());
                parameter.setCustomParam("params", params);
                this.getView().showForm(parameter);
                return;
            }
            // Value type "2" lists assistant data filtered to the group of the dimension's
            // assistant type. No entity name is cached, so closedCallBack takes the assistant-data
            // branch.
            if ("2".equals(valuetype)) {
                ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_assistantdata_detail", false);
                long groupId = BusinessDataServiceHelper.loadSingle(asstacttype.get("id"),
                        "bd_asstacttype").getDynamicObject("assistanttype").getLong("id");
                lsp.getListFilterParameter().setFilter(new QFilter("group", "=", groupId));
                CloseCallBack closeCallBack = new CloseCallBack(this, key);
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
                return;
            }
            // For any other value type, the dimension's value source names the base-data entity.
            // That name is cached for closedCallBack before the list opens.
            DynamicObject valuesource = asstacttype.getDynamicObject("valuesource");
            String entityName = valuesource.getString("id");
            this.getPageCache().put("bd_entityname", entityName);
            ListShowParameter lsp = ShowFormHelper.createShowListForm(entityName, false);
            ListFilterParameter filterParam = lsp.getListFilterParameter();
            List<QFilter> qFilters = filterParam.getQFilters();

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            DynamicProperty statusProp = entityType.getProperty("status");
            // The status "C" filter is added only when the entity actually has a status property,
            // so entities without that field can still be listed.
            if (statusProp != null) {
                qFilters.add(new QFilter("status", "=", "C"));
            }
            // Adds the entity's organization visibility filter for the form's org. When the helper
            // returns null, no filter is added.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName,
                    Long.valueOf(String.valueOf(this.getModel().getValue("org_id"))));
            if (orgFilter != null) {
                qFilters.add(orgFilter);
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    /**
     * Routes toolbar clicks. "bar_save" carries the full save decision tree, and every failure is
     * reported in the view instead of being thrown.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IDataModel model = this.getModel();
        String itemkey = evt.getItemKey();
        switch (itemkey) {
            case "deleteitementry":
                // When a check-item row is deleted, isassist is cleared only if no remaining row
                // has a dimension. Returning early leaves isassist true whenever any dimension
                // remains.
                DynamicObjectCollection checkitementry = model.getEntryEntity("checkitementry");
                for (DynamicObject checkitem : checkitementry) {
                    if (checkitem.get("asstactitem") != null) {
                        return;
                    }
                }
                model.setValue("isassist", Boolean.FALSE);
                break;
            case "fixassgrp":
                BDUtil.fixAccountAssgrp();
                break;
            case "fixlnumber":
                BDUtil.fixAcctLongNumber();
                break;
            case "bar_save":
                // When the form was opened with the ismodifydate parameter, this handler skips the
                // save entirely.
                if (this.getView().getFormShowParameter().getCustomParam("ismodifydate") != null) {
                    return;
                }
                try {
                    DynamicObject account = (DynamicObject) model.getDataEntity(true);
                    // Versioning mode is signalled only by the presence of the isversion custom
                    // parameter. Its value is never read.
                    boolean isVersioning = (this.getView().getFormShowParameter().getCustomParam("isversion") != null);
                    // A new account (id 0) saved in versioning mode needs the "new" permission on
                    // its use organization. A checkPermission result of 0 is treated as not
                    // permitted.
                    if (isVersioning && account.getLong("id") == 0
                            && PermissionServiceHelper.checkPermission(ContextUtil.getUserId(),
                            account.getLong("useorg_id"), "10", "fibd", "bd_accountview", PermissonType.NEW.getPermId()) == 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“会计科目”的“新增”权限，请先给用户分配权限后再保存科目。",
                                "AccountviewEdit_39", "fi-bd-formplugin"));
                        return;
                    }
                    DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
                    // Rows with an empty dimension or an empty currency block the save. This runs
                    // before any log or lock work, so nothing is recorded for such attempts.
                    boolean anyMatch = assistEntry.stream().anyMatch(x -> x.get("asstactitem") == null);
                    if (anyMatch) {
                        this.getView().showTipNotification(ResManager.loadKDString("\"核算维度\"存在空值，请填写\"核算维度\"。",
                                "AccountviewEdit_31", "fi-bd-formplugin"));
                        return;
                    }

                    DynamicObjectCollection currencyEntry = account.getDynamicObjectCollection("currencyentry");
                    anyMatch = currencyEntry.stream().anyMatch(x -> x.get("currency") == null);
                    if (anyMatch) {
                        this.getView().showTipNotification(ResManager.loadKDString("\"币种核算\"存在空值，请填写\"币种\"。",
                                "AccountviewEdit_32", "fi-bd-formplugin"));
                        return;
                    }

                    // A new account has id 0, so it starts the operation log with no account ids.
                    // executeSaveop adds the id after a successful save when the set is still
                    // empty.
                    Set<Long> accountIdSet = new HashSet<>();
                    if (account.getLong("id") != 0) {
                        accountIdSet.add(account.getLong("id"));
                    }
                    AccountOperationLogUtil.initRawOperationLog(account.getLong("useorg_id"), AccountOperationType.VERSION,
                            account.getLong("accounttable_id"), accountIdSet);
                    // Records the account being saved and its stored version in the pending
                    // operation log, so both states are available when the log is persisted.
                    AccountOperationLogUtil.setOperationLog(operationLog -> {
                        operationLog.addNewAccount(account);
                        DynamicObject oldAccount = BusinessDataServiceHelper.
                                loadSingleFromCache(account.getLong("id"), "bd_accountview");
                        operationLog.addOldAccount(oldAccount);
                    });

                    OperationStatus status = this.getView().getFormShowParameter().getStatus();
                    // Applies when the account sits below level 1 and its parent is still a leaf,
                    // meaning this is the parent's first child. The parent is switched to the
                    // current org's copy, and the flags cached here steer assignment and
                    // confirmation in executeSaveop.
                    if (account.getInt("level") > 1 && account.getDynamicObject("parent").getBoolean("isleaf")) {
                        checkAndResetParent(account);
                        this.getPageCache().put("isaddleaf", "true");
                        // The business-data and sub-organization check can stop the save. It can
                        // also require the account to be assigned to sub organizations
                        // ("need_assign") or mark the save as a versioned first child
                        // ("isversionaddleaf").
                        final VersionBizCheckRst checkResult = new HasBizOrAlreadyVersionedBySubOrgCheck(account).check();
                        if (!checkResult.isSuccess()) {
                            this.getView().showTipNotification(checkResult.getMsg());
                            return;
                        }
                        if (checkResult.isNeedAssign()) {
                            this.getPageCache().put("need_assign", "true");
                        }
                        if (checkResult.isVersionAddLeaf()) {
                            this.getPageCache().put("isversionaddleaf", "1");
                        }
                    }
                    // A form not in edit status, or a record with primary key 0, counts as a new
                    // account. New accounts are saved directly, apart from the versioned
                    // first-child case, which first asks for confirmation.
                    if (!OperationStatus.EDIT.equals(status) ||
                            Long.parseLong(String.valueOf(this.getModel().getDataEntity().getPkValue())) == 0) {
                        String isversionaddleaf = this.getPageCache().get("isversionaddleaf");
                        // Saving a versioned first child cannot be undone, so the user confirms
                        // first. The "version_add_leaf_save_confirmsdf" branch of confirmCallBack
                        // then runs the same locked save.
                        if ("1".equals(isversionaddleaf)) {
                            ConfirmCallBackListener confirm = new ConfirmCallBackListener
                                    ("version_add_leaf_save_confirmsdf", this);
                            this.getView().showConfirm(ResManager.loadKDString("已做账科目新增的第一个下级科目会自动分配给下级组织，且该操作不可逆（即保存成功后不可以删除），" +
                                            "请确认是否保存？", "AccountviewEdit_30",
                                    "fi-bd-formplugin"), MessageBoxOptions.OKCancel, confirm);
                            return;
                        }
                        // A distributed lock on the table id plus the number stops two users
                        // saving the same number in one table at once. If tryLock fails, a tip is
                        // shown instead, and the try-with-resources block releases the lock either
                        // way.
                        String key = "fi/bd/saveacct/" + getLockKey();
                        try (DLock lock = DLock.create(key).fastMode();) {
                            if (lock.tryLock()) {
                                executeSaveop(false, false);
                            } else {
                                this.getView().showTipNotification(ResManager.loadKDString("该科目表正在保存相同编码的科目，请稍后再试。",
                                        "AccountviewEdit_36", "fi-bd-formplugin"));
                            }
                        }
                        return;
                    }

                    // The rest handles editing an existing account. It decides between a plain
                    // save and the adding-assist flow, which spreads new dimensions to the same
                    // account in subordinate organizations.
                    boolean isLeafOrg = BDUtil.isLeafOrg(account.getLong("useorg_id"));
                    boolean isLeafAccount = account.getBoolean("isleaf");
                    DynamicObject dbAccount = BusinessDataServiceHelper.loadSingle(
                            account.getLong("id"), "bd_accountview");
                    // The dimensions present on the form but missing from the stored record are
                    // the ones being added. An empty list means this save adds no dimension.
                    List<AssistEntryVO> addingAssistList = AccountVersionUtil.getAddingAssistList(account, dbAccount);
                    boolean isAddAssistGrp = !CollectionUtils.isEmpty(addingAssistList);
                    // The shared control strategy result is kept in a field, because
                    // executeAddingAssist later uses it to size the progress total.
                    isShare = AccountVersionUtil.isShareCtrlStrategy(account);
                    // 叶子科目（叶子组织或未个性化）、非版本化或未新增核算维度时直接保存
                    if ((isLeafAccount && (isLeafOrg || !AccountService.isPersonalized(account.getLong("id"))))
                            || !isVersioning || !isAddAssistGrp) {
                        // A direct save still compares the form with the stored record. If any
                        // dimension is new, isAddAllAssgrps is passed to the save operation.
                        DynamicObject dbDyo = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(),
                                "bd_accountview");
                        DynamicObject dyn = (DynamicObject) model.getDataEntity(true);
                        boolean isAddAssgrp = this.isAddAssgrp(dyn, dbDyo);
                        if (isAddAssgrp) {
                            executeSaveop(isAddAssgrp, false);
                        } else {
                            executeSaveop(false, false);
                        }
                        return;
                    }
                    // These variables run the save operation to collect validation messages for
                    // the adding-assist case. An empty message from buildOperationResultFailedMsg
                    // counts as passed.
                    OperateOption option = OperateOption.create();
                    AccountVersionOpVars.setVersioning(option, Boolean.TRUE);
                    AccountVersionOpVars.setAddingAssist(option, Boolean.TRUE);
                    AccountVersionOpVars.setIsBatchAddingAssist(option, true);
                    AccountVersionOpVars.setIsOnlyValidatorWork(option, true);
                    OperationResult operationResult =
                            OperationServiceHelper.executeOperate("save", "bd_accountview", new DynamicObject[]{account}, option);

                    String validateMsg = BDUtil.buildOperationResultFailedMsg(operationResult, true);
                    if (!StringUtils.isNotEmpty(validateMsg)) {
                        // 校验通过后，再校验下级组织的科目能否新增核算维度
                        boolean isValidateSuccess = dealChildOrgAndAccAddingAssistValidate(account, AccountVersionUtil.getAllAssistList(account));
                        if (isValidateSuccess) {
                            executeSaveop(true, true);
                        }
                    } else {
                        // A failed validation is written to the operation log as a failed
                        // VERSION_ADD_ASSIST entry and persisted, and the message is shown as a
                        // tip.
                        this.getView().showTipNotification(validateMsg);
                        OperationLogEntry entry = new OperationLogEntry(account.getLong("useorg_id"),
                                account.getLong("id"), AccountOperationType.VERSION_ADD_ASSIST, Boolean.FALSE);
                        entry.setLog(validateMsg);
                        AccountOperationLogUtil.addLogEntryRow(entry);
                        AccountOperationLogUtil.persistLog(ResManager.loadKDString("失败", "AccountviewEdit_29", "fi-bd-formplugin"));
                    }
                } catch (Exception e) {
                    // Any exception in the save path is logged, its stack trace is persisted into
                    // the pending operation log, and the message is shown, so the click never
                    // propagates an error.
                    LOGGER.error("failed to save account on : " + e.getMessage(), e);
                    AccountOperationLogUtil.persistLog(ExceptionUtils.getExceptionStackTraceMessage(e));
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("系统异常:%s", "AccountviewEdit_28",
                                    "fi-bd-formplugin"), e.getMessage()));
                }
        }
    }


    /**
     * If the parent was created by another organization, it is replaced with the same-numbered
     * parent from the current org's accounts in the same table, latest version (enddate equal to
     * the open-ended end date). If no such parent exists, the original one stays.
     */
    private void checkAndResetParent(DynamicObject account) {
        DynamicObject parentDy = account.getDynamicObject("parent");
        Long currOrgId = account.getLong("useorg_id");
        Long accountTableId = account.getLong("accounttable_id");
        //上级科目组织与当前科目组织是否一致
        if (parentDy.getLong("createorg_id") != currOrgId) {
            String pNumber = parentDy.getString("number");
            QFilter parentFilter = AccountUtils.getAccountDataFilter(currOrgId, accountTableId);
            parentFilter.and("number", "=", pNumber);
            parentFilter.and("accounttable_id", "=", accountTableId);
            parentFilter.and("createorg_id", "=", currOrgId);
            parentFilter.and("enddate", "=", AccountVersionUtil.getEndDate());
            DynamicObject DBParentDy = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
                    parentFilter.toArray());
            if (Objects.nonNull(DBParentDy)) {
                account.set("parent", DBParentDy);
            }
        }
    }

    /**
     * 处理下级组织做科目版本化加核算维度的校验
     */
    private boolean dealChildOrgAndAccAddingAssistValidate(DynamicObject account, List<AssistEntryVO> addingAssistList) {
        boolean hasFailedResult = false;
        long accountTableId = account.getLong("accounttable_id");
        long useorgId = account.getLong("useorg_id");
        Date versionDate = account.getDate("startdate");
        long accountId = account.getLong("id");
        String accountNumber = account.getString("number");
        List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults = new ArrayList<>(8);
        try {
            AddingAssistService addingAssistService = new AddingAssistServiceImpl();
            AssistAddingContext assistAddingContext = new AssistAddingContext(accountId, useorgId, accountTableId,
                    versionDate, addingAssistList, addingAssistService);
            taskExecutionResults = AccountVersionSaveExtension.executeValidateAssistOp(assistAddingContext);

            // 全部校验通过时直接保存
            hasFailedResult = taskExecutionResults.stream().anyMatch(x -> TaskExecutionResult.Status.failed == x.getStatus());
            if (!hasFailedResult) {
                return true;
            }

            // 设置组织名称
            Set<AccountOrgPairVO> resultSet = taskExecutionResults.stream().map(x -> x.getData()).collect(Collectors.toSet());
            List<Long> orgIdList = resultSet.stream().map(x -> x.getOrgId()).collect(Collectors.toList());
            Map<Long, String> orgIdNameMap = AccountVersionUtil.getOrgNameByIds(orgIdList);
            for (TaskExecutionResult<AccountOrgPairVO> result : taskExecutionResults) {
                AccountOrgPairVO data = result.getData();
                data.setOrgName(orgIdNameMap.get(data.getOrgId()));
            }
            // 过滤掉消息码为 S001 的结果
            taskExecutionResults = taskExecutionResults.stream()
                    .filter(x -> !"S001".equals(x.getMsgCode()))
                    .collect(Collectors.toList());

            String url = POIUtils.getDownloadUrl(
                    POIUtils.fillAssistOperateResultWorkbook(taskExecutionResults),
                    POIUtils.generateFileName(String.format(FormpluginResource.getExportValidateFileName(), accountNumber)));

            // The download URL is cached, because the Yes branch of before_save_confirm runs in a
            // later request and reads it back.
            this.getPageCache().put("beforeDownloadUrl", url);
            StringBuilder resultDetail = new StringBuilder();
            int failedCount = 0;
            // The counts and the detail lines are taken after the "S001" filter, so filtered
            // results are absent from both the workbook and the dialog.
            List<TaskExecutionResult<AccountOrgPairVO>> failedResultList = taskExecutionResults.stream()
                    .filter(x -> TaskExecutionResult.Status.failed == x.getStatus() || TaskExecutionResult.Status.fast_failed == x.getStatus())
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(failedResultList)) {
                failedCount = failedResultList.size();
                failedResultList.forEach(x -> resultDetail.append(String.format(FormpluginResource.getAccountNameOrgName(), x.getData().getOrgName(),
                        x.getData().getAccountNumber())).append(x.getFailedMsg()).append("\r\n"));
            }
            int successCount = 0;
            List<TaskExecutionResult<AccountOrgPairVO>> successResultList = taskExecutionResults.stream()
                    .filter(x -> TaskExecutionResult.Status.success == x.getStatus())
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(successResultList)) {
                successCount = successResultList.size();
            }
            // The title shows the total, success and failure counts, where the total is successes
            // plus failures. For example, 5 successes and 2 failures give 7, 5, 2. Results with
            // other statuses are not counted.
            StringBuilder resultSummary = new StringBuilder(String.format(FormpluginResource.getExportValidateTitle(),
                    successCount + failedCount, successCount, failedCount));
            MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
            ConfirmTypes confirmTypes = ConfirmTypes.Save;
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(
                    "before_save_confirm", this);
            // The buttons are relabelled as download, cancel and continue-save. confirmCallBack,
            // under before_save_confirm, downloads on Yes and runs the supervised save on No.
            Map<Integer, String> btnNameMaps = new HashMap<>(8);
            btnNameMaps.put(6, FormpluginResource.getDownloadText());
            btnNameMaps.put(2, FormpluginResource.getCancelText());
            btnNameMaps.put(7, FormpluginResource.getContinueSaveText());
            this.getView().showConfirm(resultSummary.toString(), resultDetail.toString(), options, confirmTypes, callBackListener, btnNameMaps);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            // Any exception is rethrown as a business exception carrying the original message,
            // which the itemClick catch then shows and logs.
            throw new KDBizException(ex.getMessage());
        }
        return false;
    }

    /**
     * @param root 树节点
     * @param acctsMap 补充核算维度的科目集 科目id 科目
     * @param account 新增核算维度的科目
     * @param addNewEntryItem 核算维度集
     * @return 补充失败的长编码
     */
    private Set<String> excuteAddItems(OrgTreeNode root, Map<Long, DynamicObject> acctsMap,
                                       DynamicObject account, List<DynamicObject> addNewEntryItem, boolean isUpadateName, DynamicObject dyoDb) {
        Set<String> faileNums = new HashSet<>();
        for (OrgTreeNode subNode : root.children) {
            faileNums.addAll(excuteAddItems(subNode, acctsMap, account, addNewEntryItem, isUpadateName, dyoDb));
        }
        // acctIds is read through a raw-type cast. The entries are treated as Long account ids
        // that key acctsMap.
        for (Long l : (List<Long>) (List) root.acctIds) {
            long acctId = l;
            DynamicObject subacct = acctsMap.get(acctId);
            // Reaching the edited account itself, or any account whose long number was marked
            // failed, ends the loop with break. Accounts that come after it in this node's list
            // are then not processed either.
            if (acctId == account.getLong("id")) {
                break;
            }
            //上级有补充失败的那么自己也补充失败
            if (faileNums.contains(subacct.getString("longnumber"))) {
                break;
            }
            // 这个取startdate不是versionDate
            if (this.getView().getFormShowParameter().getCustomParam("isversion") != null) {
                subacct.set("startdate", account.get("startdate"));
            }
            subacct.set("useorg", root.getId());
            DynamicObjectCollection subEntry = subacct.getDynamicObjectCollection("checkitementry");
            List<Long> subEntryIds = BDUtil.getKeyFieldIdsInEntry(subEntry, "asstactitem");
            boolean needUpdate = false;
            // Appends each added dimension that the sub account does not already have, numbering
            // the row one past the current size. For example, with 3 rows the new one gets seq 4.
            // A row with enaccheck set also switches the account's accheck on.
            for (DynamicObject addnewRow : addNewEntryItem) {
                DynamicObject addnewRowitem = addnewRow.getDynamicObject("asstactitem");
                if (!subEntryIds.contains(addnewRowitem.getLong("id"))) {
                    needUpdate = true;
                    DynamicObject newItemRow = new DynamicObject(subEntry.getDynamicObjectType());
                    newItemRow.set("asstactitem", addnewRow.get("asstactitem"));
                    newItemRow.set("isrequire", addnewRow.get("isrequire"));
                    newItemRow.set("isdetail", addnewRow.get("isdetail"));
                    newItemRow.set("enaccheck", addnewRow.get("enaccheck"));
                    newItemRow.set("seq", subEntry.size() + 1);
                    if (addnewRow.getBoolean("enaccheck")) {
                        subacct.set("accheck", true);
                    }
                    subEntry.add(newItemRow);
                }
            }
            subacct.set("isassist", true);
            if (isUpadateName) {
                subUpdateName(account, subacct, dyoDb);
            }
            // A sub account that gained no dimension and needs no name update is not saved at all.
            if (!needUpdate && !isUpadateName) {
                continue;
            }
            OperateOption subop = OperateOption.create();
            if (this.getView().getFormShowParameter().getCustomParam("isversion") != null) {
                subop.setVariableValue("isversion", "1");
            }
            subop.setVariableValue("viewsave", "1");
            if (needUpdate) {
                subop.setVariableValue("isAddAllAssgrps", "1");
            }
            OperationResult subrs = OperationServiceHelper.executeOperate("save", "bd_accountview",
                    new DynamicObject[]{subacct}, subop);
            // On failure, addAllFaillNum marks the account and every ancestor prefix of its long
            // number as failed, and the collected validation messages are shown as a tip.
            if (!subrs.isSuccess()) {
                addAllFaillNum(subacct.getString("longnumber"), faileNums);
                StringBuilder mes = new StringBuilder();
                for (ValidateResult vr : subrs.getValidateResult().getValidateErrors()) {
                    for (OperateErrorInfo orinfo : vr.getAllErrorInfo()) {
                        mes.append(orinfo.getMessage()).append("\n");
                    }
                }
                this.getView().showTipNotification(mes.toString());
            }
        }
        return faileNums;
    }

    /**
     * Carries a renamed account's name onto a copy. A copy at the same level takes the name and
     * full name outright. A deeper copy has the old full-name prefix replaced language by
     * language. For example, stored "Cash", current "Cash on hand" and sub "Cash_Petty" give "Cash
     * on hand_Petty".
     */
    private void subUpdateName(DynamicObject account, DynamicObject subacct, DynamicObject dyoDb) {
        int curLevel = account.getInt("level");
        int subLevel = subacct.getInt("level");
        ILocaleString dbFullName = dyoDb.getLocaleString("fullname");
        ILocaleString currentFullName = account.getLocaleString("fullname");
        ILocaleString subFullName = subacct.getLocaleString("fullname");
        if (curLevel == subLevel) {
            subacct.set("name", account.getLocaleString("name"));
            subacct.set("fullname", currentFullName);
        } else {
            for (Map.Entry<String, String> nameEntry : subFullName.entrySet()) {
                String key = nameEntry.getKey();
                String value = nameEntry.getValue();
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                String dbFullNameStr = dbFullName.get(key);
                String curFullNameStr = currentFullName.get(key);
                // The cut assumes the sub account's full name in this language starts with the
                // stored full name of the edited account.
                value = value.substring(dbFullNameStr.length());
                value = curFullNameStr + value;
                subFullName.put(key, value);
            }
        }
    }

    /**
     * Adds every underscore-delimited prefix of the long number. For example, "1001_01_02" adds
     * "1001", "1001_01" and "1001_01_02", which is how excuteAddItems skips the ancestors of a
     * failed account.
     */
    private void addAllFaillNum(String longnum, Set<String> faileNums) {
        StringBuilder s = new StringBuilder();
        for (String str : longnum.split("_")) {
            if (s.length() != 0) {
                s.append("_");
            }
            s.append(str);
            faileNums.add(s.toString());
        }
    }

    /**
     * Performs the actual save. It first applies the organization check and the option variables,
     * removes empty dimension rows and sets the operation log type. When both flags are true it
     * starts the locked async adding-assist task. Otherwise it saves synchronously and handles
     * assignment to sub organizations, notifications and the log.
     */
    private void executeSaveop(boolean isAddAllAssgrps, boolean isSupervisor) {
        boolean isVersioning = this.getView().getFormShowParameter().getCustomParam("isversion") != null;
        OperateOption op = OperateOption.create();
        // setPersonalOp may refuse, when the data belongs to another organization and is not
        // personalized. Nothing is saved or logged in that case.
        if (!setPersonalOp(op)) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject account = (DynamicObject) model.getDataEntity(true);
        // The log type starts as EDIT and becomes VERSION in versioning mode. A new record in
        // ADDNEW status with primary key 0 is always logged as ADD, even in versioning mode.
        AccountOperationType operationType = AccountOperationType.EDIT;
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存",
                "AccountviewEdit_38", "fi-bd-formplugin");
        if (isVersioning) {
            op.setVariableValue("isversion", "1");
            opNameBridge = new MultiLangEnumBridge("科目版本化",
                    "AccountviewEdit_13", "fi-bd-formplugin");
            operationType = AccountOperationType.VERSION;
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status) &&
                Long.parseLong(String.valueOf(this.getModel().getDataEntity().getPkValue())) == 0) {
            op.setVariableValue("isaddnew", "1");
            operationType = AccountOperationType.ADD;
        }
        op.setVariableValue("viewsave", "1");
        if ("1".equals(this.getPageCache().get("isversionaddleaf"))) {
            AccountVersionOpVars.setVersionAddLeaf(op, true);
        }
        // Rows without a dimension are dropped from the entity before saving, and isassist is
        // recomputed from the rows that remain. An empty entry therefore saves with isassist
        // false.
        DynamicObjectCollection entry = account.getDynamicObjectCollection("checkitementry");
        Iterator<DynamicObject> it = entry.iterator();
        boolean isAssist = false;
        while (it.hasNext()) {
            DynamicObject dyo = it.next();
            if (dyo.get("asstactitem") == null) {
                it.remove();
            } else {
                isAssist = true;
            }
        }
        account.set("isassist", isAssist);
        if (isAddAllAssgrps) {
            op.setVariableValue("isAddAllAssgrps", "1");
        }
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("保存成功，科目编码：%1$s，科目名称：%2$s。",
                "AccountviewEdit_41", "fi-bd-formplugin");
        String[] params = {getModel().getValue("number").toString(), getModel().getValue("name").toString()};
        // Final copy of the type so the lambda can capture it, since operationType may have been
        // reassigned above.
        AccountOperationType finalOperationType = operationType;
        AccountOperationLogUtil.setOperationLog(operationLog -> {
            operationLog.setOperationType(finalOperationType);
        });
        if (isAddAllAssgrps && isSupervisor) {
            long accountTableId = account.getLong("accounttable_id");
            long useOrgId = account.getLong("useorg_id");
            Date versionDate = account.getDate("startdate");
            long accountId = account.getLong("id");
            List<AssistEntryVO> addingAssistList = AccountVersionUtil.getAllAssistList(account);

            AddingAssistService addingAssistService = new AddingAssistServiceImpl();
            AssistAddingContext opContext = new AssistAddingContext(accountId, useOrgId, accountTableId,
                    versionDate, addingAssistList, addingAssistService);

            // The lock scope is the account table plus the first segment of the long number. For
            // example, "1002_01_03" uses "1002", so a second run anywhere under the same top-level
            // account shows the holder's description instead of starting.
            String accLongNum = account.getString("longnumber");
            String firstAccNum = accLongNum.split("_")[0];
            Optional<DLockInfo> workingLockInfo = AssisstAddingLockHelper.getWorkingLockInfo(accountTableId, firstAccNum);

            if (workingLockInfo.isPresent()) {
                this.getView().showTipNotification(workingLockInfo.get().getDesc());
            } else {
                executeAddingAssist(opContext, firstAccNum, useOrgId, account, op);
            }
        } else {
            OperationResult rs = OperationServiceHelper.executeOperate("save",
                    "bd_accountview", new DynamicObject[]{(DynamicObject) account}, op);
            // A null result skips both the success and failure handling but still persists the log
            // below.
            if (rs != null) {
                if (rs.isSuccess()) {
                    OperationLogEntry operationLogEntry = new OperationLogEntry(account.getLong("useorg_id"),
                            account.getLong("id"), operationType, Boolean.TRUE);
                    AccountOperationLogUtil.setOperationLog(operationLog -> {
                        operationLog.getEntryEntity().add(operationLogEntry);
                        // The account id is added when the log type is ADD, or when a VERSION log
                        // has no ids yet. This covers a new account whose id was 0 when the log
                        // was initialized in itemClick.
                        if (AccountOperationType.ADD == operationLog.getOperationType() ||
                                (operationLog.getAccountIds().size() == 0 && AccountOperationType.VERSION == operationLog.getOperationType())) {
                            operationLog.getAccountIds().add(account.getLong("id"));
                        }
                    });
                    String needAssign = this.getPageCache().get("need_assign");
                    String ctrlstrategy = account.getString("ctrlstrategy");
                    // Assignment runs only when the first-child check asked for it and the control
                    // strategy is "1". The created account then has to reach the suborganizations
                    // that already use its parent.
                    if (StringUtils.isNotEmpty(needAssign) && needAssign.equals("true") && ctrlstrategy.equals("1")) {
                        Long createorgid = account.getLong("createorg_id");
                        List<Long> allChildrenOrgIds = BDUtil.getAllSubordinateOrgs(createorgid, true);
                        Set<Long> useOrgs = new HashSet<>(10);
                        String pNumber = account.getDynamicObject("parent").getString("number");
                        long accountTableId = account.getLong("accounttable_id");
                        // Queries, in batches, which subordinate organizations of the creating org
                        // are registered as users of the account with the parent's number in this
                        // table. Those organizations become the assignment targets.
                        DataSet dataSet = BatchProcessUtil.batchQueryDataSet(allChildrenOrgIds, batchOrgs -> {
                            SqlBuilder useSql = new SqlBuilder();
                            useSql.append(" select reg.fuseorgid from t_bd_accountusereg as reg inner join t_bd_account as a on a.fid=reg.fdataid ");
                            useSql.append(" where a.fnumber=? ", pNumber);
                            useSql.append(" and a.faccounttableid = ? ", accountTableId);
                            useSql.appendIn(" and reg.fuseorgid ", batchOrgs.toArray());
                            return DB.queryDataSet("AccountviewEdit", DBRoute.of("fi"), useSql);
                        });
                        try (DataSet closing = dataSet) {
                            for (Row row : dataSet) {
                                useOrgs.add(row.getLong("fuseorgid"));
                            }
                        }
                        if (useOrgs.size() > 0) {
                            // 当系统参数：useNewAssignMethod  这个参数为true时，补充上级缺少的使用组织
                            if (AccountVersionUtil.isUseNewAssignMethodSystemProperty() && useOrgs.size() > 0) {
                                QFilter viewFilter = new QFilter("view", "=", 10);
                                Set<Long> tempParentOrgs = new HashSet<>(useOrgs);
                                while (tempParentOrgs.size() > 0) {
                                    // 查询当前list集合的结果集parentorg
                                    DataSet dt = BatchProcessUtil.batchQueryDataSet(tempParentOrgs, batchOrgs -> QueryServiceHelper.queryDataSet("getUseregParams",
                                            "bos_org_structure", "org,parent,enable,isfreeze", new QFilter[]{viewFilter,
                                                    new QFilter("org", "in", batchOrgs)}, null));
                                    try (DataSet closingDt = dt) {
                                        tempParentOrgs.clear();
                                        // 利用并集不重复的特性
                                        for (Row row : dt) {
                                            Long orgId = row.getLong("org");
                                            Long parentId = row.getLong("parent");
                                            if (orgId.longValue() != createorgid.longValue()
                                                    && parentId.longValue() != createorgid.longValue() && useOrgs.add(parentId)) {
                                                tempParentOrgs.add(parentId);
                                            }
                                        }
                                    }
                                }
                            }
                            String isversionaddleaf = this.getPageCache().get("isversionaddleaf");
                            String isaddleaf = this.getPageCache().get("isaddleaf");
                            AssignCtx ctx = null;
                            // A versioned first child is assigned to the collected organizations,
                            // through the account assign service or through AssignHandle depending
                            // on the system property. Any unsuccessful result shows its messages
                            // as an operation result and returns, leaving the form open.
                            if ("1".equals(isversionaddleaf)) {
                                ctx = new AssignCtx(account.getLong("useorg_id"), new ArrayList<>(useOrgs),
                                        Collections.singletonList(account.getLong("id")), ctrlstrategy);
                                AssignResult assignResult;
                                if (AccountVersionUtil.isUseNewAssignMethodSystemProperty()) {
                                    IAccountAssignService accountAssignService = (IAccountAssignService) BDGLServiceFactory.getService("IAccountAssignService");
                                    assignResult = accountAssignService.doAssign(account.getLong("useorg_id"), new ArrayList<>(useOrgs),
                                            Collections.singletonList(account.getLong("id")));
                                } else {
                                    assignResult = new AssignHandle(ctx, null).handle();
                                }
                                if (AssignResult.ResultType.success != assignResult.getResultType()) {
                                    OperationResult r = new OperationResult();
                                    r.setSuccess(false);
                                    List<OperateErrorInfo> errInfos = assignResult.getMsgs().stream().map(m -> {
                                        OperateErrorInfo e = new OperateErrorInfo("common", ErrorLevel.Error, "test");
                                        e.setMessage(m);
                                        return e;
                                    }).collect(Collectors.toList());
                                    r.setAllErrorInfo(errInfos);
                                    this.getView().showOperationResult(r);
                                    return;
                                }
                            } else if ("true".equals(isaddleaf)) {
                                List<QFilter> qFilters = new ArrayList<>(10);
                                // 排除创建组织自身，只更新下级组织的上级科目
                                Set<Long> createOrgIds = new HashSet<>(allChildrenOrgIds);
                                createOrgIds.remove(account.getLong("createorg_id"));
                                qFilters.add(new QFilter("createorg_id", "in", createOrgIds));
                                qFilters.add(new QFilter("accounttable_id", "=", account.getLong("accounttable_id")));
                                qFilters.add(new QFilter("number", "=", account.getDynamicObject("parent").getString("number")));
                                DynamicObject[] parentAccts = BusinessDataServiceHelper.load("bd_accountview",
                                        "isleaf,level,orgcontrollevel", qFilters.toArray(new QFilter[qFilters.size()]));
                                for (DynamicObject pacct : parentAccts) {
                                    pacct.set("isleaf", Boolean.FALSE);
                                    pacct.set("orgcontrollevel", account.getString("level"));
                                }
                                SaveServiceHelper.save(parentAccts);
                            }
                        }
                    }
                    // After a successful save the parent list shows a notice and refreshes, the
                    // dirty flag is cleared so closing does not prompt, and this form closes.
                    this.getView().getParentView()
                            .showSuccessNotification(ResManager.loadKDString("保存成功。", "AccountviewEdit_15", "fi-bd-formplugin"));
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getModel().setDataChanged(false);
                    this.getView().close();
                } else {
                    // Collects validation messages and then any other error messages. The failure
                    // is recorded in the operation log with number and name, the tip is shown, and
                    // the check-item grid is refreshed to drop any removed empty rows.
                    StringBuilder mes = new StringBuilder();
                    for (ValidateResult vr : rs.getValidateResult().getValidateErrors()) {
                        for (OperateErrorInfo orinfo : vr.getAllErrorInfo()) {
                            mes.append(orinfo.getMessage()).append("\n");
                        }
                    }
                    // 追加其他错误信息
                    if (!CollectionUtils.isEmpty(rs.getAllErrorInfo())) {
                        mes.append(rs.getAllErrorInfo().stream().map(x -> x.getMessage()).collect(Collectors.joining("\n")));
                    }
                    opDescBridge = new MultiLangEnumBridge("操作失败。（科目编码：%1$s，科目名称：%2$s）",
                            "AccountviewEdit_42", "fi-bd-formplugin");
                    params = new String[]{getModel().getValue("number").toString(), getModel().getValue("name").toString()};

                    OperationLogEntry operationLogEntry = new OperationLogEntry(account.getLong("useorg_id"),
                            account.getLong("id"), operationType, Boolean.FALSE);
                    operationLogEntry.setLog(mes.toString());
                    operationLogEntry.setNumber(account.getString("number"));
                    operationLogEntry.setAccountName(account.getString("name"));
                    AccountOperationLogUtil.setOperationLog(operationLog -> {
                        operationLog.getEntryEntity().add(operationLogEntry);
                        if (AccountOperationType.ADD == operationLog.getOperationType() ||
                                (operationLog.getAccountIds().size() == 0 && AccountOperationType.VERSION == operationLog.getOperationType())) {
                            operationLog.getAccountIds().add(account.getLong("id"));
                        }
                        operationLog.setLog(ResManager.loadKDString("失败", "AccountviewEdit_29", "fi-bd-formplugin"));
                    });
                    this.getView().showTipNotification(mes.toString());
                    this.getView().updateView("checkitementry");
                }
            }
            // The log is persisted here only on the synchronous route. On the async route the
            // worker thread persists it.
            AccountOperationLogUtil.persistLog();
        }
        // The business operation log entry uses the use organization and the operation name chosen
        // above (save or versioning).
        long useorgId = Long.parseLong(String.valueOf(this.getModel().getValue("useorg_id")));
        new OpLogHelper().addOperateLog(this.getView(), useorgId, "", "accountviewEdit",
                opNameBridge, opDescBridge, params);
    }

    /**
     * Runs while holding the assist-adding lock for the table and top-level number. It first
     * personalizes the outer-org accounts and stops on an error message. It then rebuilds the task
     * context, sizes and starts the progress display, and hands the work to a background thread.
     * That thread releases the lock in its finally block.
     */
    private void executeAddingAssist(AssistAddingContext opContext, String firstAccNum, long useOrgId, DynamicObject account, OperateOption op) {
        AssisstAddingLockHelper.assistAddingWithLock(opContext.getAccountTableId(), firstAccNum,
                String.format(FormpluginResource.getAssistAddingMsg(), RequestContext.get().getUserName()),
                lock -> {
                    // 先自动个性化外部组织的科目，失败时提示并终止
                    Optional<String> errorMsg = AccountVersionPersonalizeUtil.autoPersonalizedAccountOnOuterOrg(
                            opContext.getAllCreateOrgAccountIdSet());
                    if (errorMsg.isPresent()) {
                        this.getView().showMessage(FormpluginResource.getFailedMsg(), errorMsg.get(), MessageTypes.Default);
                    } else {
                        long reInitTick = System.currentTimeMillis();
                        // The context is initialized again here, under the lock, so the task tree
                        // reflects the accounts as they are after personalization rather than as
                        // they were at validation time.
                        opContext.initContext();
                        opContext.initRootTask();
                        LOGGER.info(String.format("assist_adding_context re_initialization cost: %s",
                                System.currentTimeMillis() - reInitTick));

                        DependBiTreeNode<AccountContext> rootTaskNode = opContext.getRootTask();
                        // The progress total is the number of nodes in the task tree. Under the
                        // shared control strategy it is the number of create-org accounts instead,
                        // and onProgress divides by this value.
                        int totalCount = rootTaskNode.collect(BiTreeNode::getId).size();
                        if (isShare) {
                            totalCount = opContext.getAllCreateOrgAccountIdSet().size();
                        }
                        String pageId = this.getView().getPageId();
                        String finishedCountCacheKey = pageId + "finishedCount";
                        // The counter and the flags are reset before the worker starts, so
                        // onProgress never sees a finish flag left from an earlier run.
                        cache.put(finishedCountCacheKey, "0");
                        this.getPageCache().put(IS_FINISH, "false");
                        this.getPageCache().put(TOTAL_COUNT, String.valueOf(totalCount));
                        ((ProgressBar) this.getControl(PROGRESSBARAP)).start();
                        LOGGER.info("预计版本化科目数量 1074 :" + isShare);
                        this.getView().showLoading(
                                new LocaleString(String.format(
                                        ResManager.loadKDString(
                                                "预计版本化科目数量:%1$s,已完成:%2$s,进度:%3$s%%",
                                                "AccountviewEdit_27",
                                                "fi-bd-formplugin"),
                                        totalCount, 0, 0)));
                        // The request id is captured on the calling thread and set again inside
                        // the worker, and the page id goes into the thread cache for code that
                        // runs on that thread.
                        String requestId = RequestContext.get().getRequestId();
                        ThreadService.execute(() -> {
                            try {
                                RequestContext.getOrCreate().setRequestId(requestId);
                                ThreadCache.put("viewPageId", pageId);

                                DependBiTreeNode<AccountContext> taskRootNode =
                                        AccountVersionSaveExtension.executeAddAssistOp(opContext);
                                String accountNumber = account.getString("number");
                                this.getPageCache().put(ACCOUNTNUMBER, accountNumber);
                                TaskExecutionResult<AccountOrgPairVO> rootTaskResult = taskRootNode.getData().getExecutionResult();

                                // Status skip on the root result means the task tree did not save
                                // the edited account itself, so it is saved here. The batch flag
                                // is set unless both the org and the account are leaves.
                                if (TaskExecutionResult.Status.skip == rootTaskResult.getStatus()) {
                                    boolean isLeafOrg = BDUtil.isLeafOrg(useOrgId);
                                    boolean isLeafAccount = account.getBoolean("isleaf");
                                    // 非叶子组织或非叶子科目时按批量新增核算维度保存
                                    AccountVersionOpVars.setIsBatchAddingAssist(op, !isLeafOrg || !isLeafAccount);
                                    OperationResult rs = OperationServiceHelper.executeOperate("save", "bd_accountview",
                                            new DynamicObject[]{(DynamicObject) account}, op);
                                    if (!rs.isSuccess()) {
                                        String failedMsg = BDUtil.buildOperationResultFailedMsg(rs, false);

                                        // A failed root save is written into the root result, so
                                        // the collected results and the summary dialog include it
                                        // with its message.
                                        rootTaskResult.setStatus(TaskExecutionResult.Status.failed);
                                        rootTaskResult.setFailedMsg(failedMsg);

                                        OperationLogEntry entry = new OperationLogEntry(account.getLong("useorg_id"),
                                                account.getLong("id"), AccountOperationType.VERSION_ADD_ASSIST, Boolean.FALSE);
                                        entry.setLog(failedMsg);
                                        AccountOperationLogUtil.addLogEntryRow(entry);
                                        AccountOperationLogUtil.persistLog(ResManager.loadKDString("失败", "AccountviewEdit_29", "fi-bd-formplugin"));

                                        List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults =
                                                AccountVersionSaveExtension.collectResults(taskRootNode, false);
                                        this.getPageCache().put(TASKEXECUTIONRESULTS, SerializationUtils.toJsonString(taskExecutionResults));

                                        this.getPageCache().put(IS_SUCCESS, "false");
                                        this.getPageCache().put(IS_FINISH, "true");
                                    } else {
                                        OperationLogEntry entry = new OperationLogEntry(account.getLong("useorg_id"),
                                                account.getLong("id"), AccountOperationType.VERSION_ADD_ASSIST, Boolean.TRUE);
                                        AccountOperationLogUtil.addLogEntryRow(entry);
                                        AccountOperationLogUtil.persistLog();

                                        this.getPageCache().put(IS_SUCCESS, "true");
                                        this.getPageCache().put(IS_FINISH, "true");

                                        rootTaskResult.setStatus(TaskExecutionResult.Status.success);
                                        rootTaskResult.setFailedMsg(FormpluginResource.getExecuteSuccessText());
                                        this.getView().getParentView()
                                                .showSuccessNotification(ResManager.loadKDString("保存成功。", "AccountviewEdit_15", "fi-bd-formplugin"));
                                        this.getView().getParentView().invokeOperation("refresh");
                                        this.getModel().setDataChanged(false);
                                        this.getView().close();
                                    }
                                } else {
                                    // Any root status other than skip is treated as failure here.
                                    // The collected results are stored for onProgress and the
                                    // finish flag is raised.
                                    List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults =
                                            AccountVersionSaveExtension.collectResults(taskRootNode, false);
                                    this.getPageCache().put(TASKEXECUTIONRESULTS, SerializationUtils.toJsonString(taskExecutionResults));

                                    this.getPageCache().put(IS_SUCCESS, "false");
                                    this.getPageCache().put(IS_FINISH, "true");
                                    AccountOperationLogUtil.persistLog(ResManager.loadKDString("失败", "AccountviewEdit_29", "fi-bd-formplugin"));
                                }
                            } catch (Exception e) {
                                // An exception sets ERROR_INFO, which makes onProgress show the
                                // error text instead of the result dialog.
                                this.getPageCache().put(ERROR_INFO, e.getMessage());
                                this.getPageCache().put(IS_SUCCESS, "false");
                                this.getPageCache().put(IS_FINISH, "true");
                                LOGGER.error(e.getMessage(), e);
                                AccountOperationLogUtil.persistLog(ExceptionUtils.getExceptionStackTraceMessage(e));
                            } finally {
                                lock.unlock();
                            }
                        }, TaskType.FIBD_ACCOUNT_BATCH_ADDING_ASSIST_ASYNC_TASK);
                        LOGGER.info("async thread for adding assist done");
                    }
                });
    }

    /**
     * Turns the stored task results into a summary dialog with a download link. It rebuilds each
     * result's data from the map form produced by JSON deserialization, fills in organization
     * names, counts and lists the failures, and writes the workbook.
     */
    private void dealAssistAddingResult(String accountNumber, List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults) {
        taskExecutionResults.stream().forEach(x -> {
            Map<String, Object> dataMap = (Map<String, Object>) x.getData();
            // The map is expected to carry "accountNumber" and "orgId" keys. orgId goes through
            // String.valueOf so that both numeric and text forms parse.
            AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO((String) dataMap.get("accountNumber"), Long.parseLong(String.valueOf(dataMap.get("orgId"))));
            x.setData(accountOrgPairVO);
        });
        Set<AccountOrgPairVO> resultSet = taskExecutionResults.stream().map(x -> x.getData()).collect(Collectors.toSet());
        List<Long> orgIdList = resultSet.stream().map(x -> x.getOrgId()).collect(Collectors.toList());
        Map<Long, String> orgIdNameMap = AccountVersionUtil.getOrgNameByIds(orgIdList);
        for (TaskExecutionResult<AccountOrgPairVO> result : taskExecutionResults) {
            AccountOrgPairVO data = result.getData();
            data.setOrgName(orgIdNameMap.get(data.getOrgId()));
        }
        StringBuilder resultDetail = new StringBuilder();
        int successCount = 0;
        // Here the counts and the detail text are taken before the "S001" filter, so filtered
        // results still count in the dialog but are left out of the workbook.
        List<TaskExecutionResult<AccountOrgPairVO>> successResultList = taskExecutionResults.stream()
                .filter(x -> TaskExecutionResult.Status.success == x.getStatus())
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(successResultList)) {
            successCount = successResultList.size();
        }
        int failedCount = 0;
        List<TaskExecutionResult<AccountOrgPairVO>> failedResultList = taskExecutionResults.stream()
                .filter(x -> TaskExecutionResult.Status.failed == x.getStatus() || TaskExecutionResult.Status.fast_failed == x.getStatus())
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(failedResultList)) {
            failedCount = failedResultList.size();
            failedResultList.forEach(x -> resultDetail.append(String.format(FormpluginResource.getAccountNameOrgName(), x.getData().getOrgName(),
                            x.getData().getAccountNumber()))
                    .append(x.getFailedMsg()).append("\r\n"));
        }
        taskExecutionResults = taskExecutionResults.stream()
                .filter(x -> !"S001".equals(x.getMsgCode()))
                .collect(Collectors.toList());

        String url = POIUtils.getDownloadUrl(
                POIUtils.fillAssistOperateResultWorkbook(taskExecutionResults),
                POIUtils.generateFileName(String.format(FormpluginResource.getExportAddFileName(), accountNumber)));

        // Cached for the after_save_confirm Yes branch, which starts the download in a later
        // request.
        this.getPageCache().put("afterDownloadUrl", url);
        StringBuilder resultSummary = new StringBuilder(String.format(FormpluginResource.getExportAddTitle(),
                successCount + failedCount, successCount, failedCount));
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        ConfirmTypes confirmTypes = ConfirmTypes.Default;
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(
                "after_save_confirm", this);
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        btnNameMaps.put(6, FormpluginResource.getDownloadText());
        btnNameMaps.put(7, FormpluginResource.getCancelText());
        this.getView().showConfirm(resultSummary.toString(), resultDetail.toString(), options, confirmTypes, callBackListener, btnNameMaps);
    }

    /**
     * Resumes saves that waited on a dialog, keyed by callback id. The two booleans given to
     * executeSaveop select whether all dimensions are added and whether the async supervised route
     * is used.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        switch (e.getCallBackId()) {
            case ("addassgrpssave+updatename"):
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    executeSaveop(true, true);
                }
                break;
            case ("addassgrpssave"):
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    executeSaveop(true, false);
                }
                break;
            case ("updatename"):
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    executeSaveop(false, true);
                }
                break;
            case ("before_save_confirm"):
                // In the validation dialog, Yes only downloads the report and leaves the form as
                // it is. No continues with the async adding-assist save, and any other result does
                // nothing.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    ((IClientViewProxy) this.getView().getService(IClientViewProxy.class))
                            .addAction("download", this.getPageCache().get("beforeDownloadUrl"));
                } else if (MessageBoxResult.No.equals(e.getResult())) {
                    executeSaveop(true, true);
                }
                break;
            case ("after_save_confirm"):
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    ((IClientViewProxy) this.getView().getService(IClientViewProxy.class))
                            .addAction("download", this.getPageCache().get("afterDownloadUrl"));
                }
                break;
            case ("version_add_leaf_save_confirmsdf"):
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // Repeats the locked new-account save from itemClick once the user accepts the
                    // irreversible first-child save.
                    String key = "fi/bd/saveacct/" + getLockKey();
                    try (DLock lock = DLock.create(key).fastMode();) {
                        if (lock.tryLock()) {
                            executeSaveop(false, false);
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("该科目表正在保存相同编码的科目，请稍后再试。",
                                    "AccountviewEdit_36", "fi-bd-formplugin"));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks that the data may be edited from the current use organization and writes the
     * organization and personalization flags into the save options. It returns false, after a tip,
     * when the creating org differs from the use org and the data is not marked as personalized.
     * For example, creator 100 with use org 200 and no flag is refused.
     */
    private boolean setPersonalOp(OperateOption op) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object isPersonalizeData = view.getFormShowParameter().getCustomParam("isPersonalizeData");
        String useOrgID = (String) view.getFormShowParameter().getCustomParam("useorgId");
        // A useorgId parameter passed to the form overrides the model's use organization before
        // the comparison.
        if (useOrgID != null) {
            model.setValue("useorg", useOrgID);
        }
        // 不允许修改除自建以外的所有数据
        DynamicObject createorg = (DynamicObject) model.getValue("createorg");
        if (null == useOrgID && null != model.getValue("useOrg")) {
            useOrgID = ((DynamicObject) model.getValue("useOrg")).getPkValue().toString();
        }
        if (null != createorg) {
            String createorgId = String.valueOf(createorg.getPkValue());
            // Ids are compared as strings. A missing use org id never equals the creator id, so
            // without the personalize flag the save is refused.
            if (!createorgId.equals(useOrgID) && (null == isPersonalizeData || !(Boolean) isPersonalizeData)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能修改非本组织创建的数据。",
                        "AccountviewEdit_16", "fi-bd-formplugin"));
                return false;
            }
        }
        op.setVariableValue("useOrgID", useOrgID);
        if (null != isPersonalizeData && (Boolean) isPersonalizeData) {
            op.setVariableValue("isPersonalizeData", "1");
        } else {
            op.setVariableValue("isPersonalizeData", "0");
        }
        return true;
    }

    /**
     * Builds the organization tree under the given org breadth first over org structure view 10.
     * Each round queries the children of the previous round's orgs, and the loop ends when a round
     * finds none.
     */
    private Map<Long, OrgTreeNode> getTreeNodeMap(long useorgId) {
        Map<Long, OrgTreeNode> nodeMap = new HashMap<>();
        nodeMap.put(useorgId, new OrgTreeNode(useorgId));
        Set<Long> subOrgIdSet = new HashSet<>();
        subOrgIdSet.add(useorgId);
        while (!subOrgIdSet.isEmpty()) {
            QFilter f2 = new QFilter("view", "=", 10);
            QFilter f3 = new QFilter("parent", "in", subOrgIdSet);
            DataSet dataSet = QueryServiceHelper.queryDataSet(BDUtil.class.getName(), "bos_org_structure",
                    "org,parent", new QFilter[]{f2, f3}, "level");
            try (DataSet closingDataSet = dataSet) {
                subOrgIdSet.clear();
                for (Row row : dataSet) {
                    OrgTreeNode cur = new OrgTreeNode(row.getLong("org"));
                    nodeMap.put(row.getLong("org"), cur);
                    // The parent node always exists at this point, because the parents queried in
                    // this round are the orgs added in the previous round.
                    nodeMap.get(row.getLong("parent")).add(cur);
                    subOrgIdSet.add(row.getLong("org"));
                }
            }
        }
        return nodeMap;
    }

    /**
     * Finds every copy of the account in the child organizations and attaches each id to the tree
     * node of its creating org. Ids whose creating org is not in the tree go to the root node. It
     * then loads all the copies in one call, keyed by id.
     */
    private Map<Long, DynamicObject> getAllSubAccts(DynamicObject account, long useorgId, Map<Long, OrgTreeNode> orgTreeNodes) {
        List<Object> ids = new ArrayList<>(1000);
        Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(useorgId, true);
        DataSet dataSet = BDUtil.getAllSubAccts(account, childOrgIds);
        try (DataSet closingDataSet = dataSet) {
            for (Row row : dataSet) {
                ids.add(row.get("id"));
                long createOrgId = row.getLong("createorg");
                OrgTreeNode tnode = orgTreeNodes.get(createOrgId);
                if (tnode != null) {
                    tnode.addAcctId(row.getLong("id"));
                } else {
                    orgTreeNodes.get(useorgId).addAcctId(row.getLong("id"));
                }
            }
        }
        Map<Long, DynamicObject> map = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return map;
        }
        for (DynamicObject object : BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("bd_accountview"))) {
            map.put(object.getLong("id"), object);
        }
        return map;
    }

    /**
     * Returns true as soon as any dimension on the form is missing from the stored record's
     * dimensions. Rows with no dimension are ignored.
     */
    private boolean isAddAssgrp(DynamicObject dyo, DynamicObject dyoDb) {
        DynamicObjectCollection entry = dyo.getDynamicObjectCollection("checkitementry");
        DynamicObjectCollection entryDb = dyoDb.getDynamicObjectCollection("checkitementry");
        List<Long> entryDbItemIds = BDUtil.getKeyFieldIdsInEntry(entryDb, "asstactitem");
        for (DynamicObject erow : entry) {
            DynamicObject item = erow.getDynamicObject("asstactitem");
            if (item != null) {
                if (!entryDbItemIds.contains(item.getLong("id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean updateName(DynamicObject dyn, DynamicObject dbDyo) {
        boolean isUpdateName = !dyn.getString("name").equals(dbDyo.getString("name"));
        return isUpdateName;
    }

    /**
     * Same comparison as isAddAssgrp, but it returns every form row whose dimension is new, in
     * entry order.
     */
    private List<DynamicObject> getAddNewEntryRow(DynamicObject dyo, DynamicObject dyoDb) {
        List<DynamicObject> dyos = new ArrayList<>(5);
        DynamicObjectCollection entry = dyo.getDynamicObjectCollection("checkitementry");
        DynamicObjectCollection entryDb = dyoDb.getDynamicObjectCollection("checkitementry");
        List<Long> entryDbItemIds = BDUtil.getKeyFieldIdsInEntry(entryDb, "asstactitem");
        for (DynamicObject erow : entry) {
            DynamicObject item = erow.getDynamicObject("asstactitem");
            if (item != null) {
                if (!entryDbItemIds.contains(item.getLong("id"))) {
                    dyos.add(erow);
                }
            }
        }
        return dyos;
    }

    /**
     * Account type "5" turns bw on. Other types leave bw unchanged, so it is never switched off
     * here.
     */
    private void setBw(IDataModel datamodel, DynamicObject accounttype) {
        if (accounttype != null) {
            if ("5".equals(accounttype.getString("accounttype"))) {
                datamodel.setValue("bw", Boolean.TRUE);
            }
        }
    }

    /**
     * Sets the default debit/credit direction from the account type code. Codes "1", "2", "A" and
     * "C" give "-1" and "B" gives "1". Code "4" follows pltype: "1" gives "-1", anything else
     * gives "1".
     */
    private void setPltypeDefValue(IDataModel model) {
        if (model.getValue("accounttype") != null && model.getValue("accounttype") instanceof DynamicObject) {
            DynamicObject accounttype = (DynamicObject) model.getValue("accounttype");
            String accounttypevalue = accounttype.getString("accounttype");
            switch (accounttypevalue) {
                case "1":
                case "2":
                    model.setValue("dc", "-1");
                    break;
                case "4":
                    String pltype = (String) model.getValue("pltype");
                    if ("1".equals(pltype)) {
                        model.setValue("dc", "-1");
                    } else {
                        model.setValue("dc", "1");
                    }
                    break;
                case "A":
                    model.setValue("dc", "-1");
                    break;
                case "B":
                    model.setValue("dc", "1");
                    break;
                case "C":
                    model.setValue("dc", "-1");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For account type "4" only, reloads the pltype dropdown with six items whose values are "1"
     * to "6" and whose captions come from the Account constants in the same order.
     */
    private void resetPltypeChooseValues() {
        IDataModel model = this.getModel();
        DynamicObject accounttype = (DynamicObject) model.getValue("accounttype");
        if (accounttype == null) {
            return;
        }
        String pltype = accounttype.getString("accounttype");
        if ("4".equals(pltype)) {
            String[] pltypeValues = new String[]{Account.getPLTYPE_1(), Account.getPLTYPE_2(),
                    Account.getPLTYPE_3(), Account.getPLTYPE_4(), Account.getPLTYPE_5(), Account.getPLTYPE_6()};
            List<ComboItem> list = new ArrayList<ComboItem>(6);
            ComboEdit com = (ComboEdit) this.getControl("pltype");
            for (int i = 1; i <= 6; i++) {
                ComboItem citem = new ComboItem();
                LocaleString caption = new LocaleString(pltypeValues[i - 1]);
                citem.setValue(String.valueOf(i));
                citem.setCaption(caption);
                list.add(citem);
            }
            com.setComboItems(list);
        }
    }

    /**
     * Fills a new record from the form's custom parameters: parent attributes, account type,
     * account table, control levels and the version start date. Without parameters the new record
     * is left as the platform created it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        // 获取表单初始化传参
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        if (!customParams.isEmpty()) {
            dataModel.beginInit();
            if (customParams.get("parent") != null) {
                Long parentId = Long.valueOf(customParams.get("parent").toString());
                DynamicObject parent = QueryServiceHelper.queryOne("bd_accountview", "level,pltype,accounttype",
                        new QFilter("id", "=", parentId).toArray());
                // A nonzero parent id that no longer exists only shows an error. The fields taken
                // from the parent are then left unset and the rest of the setup continues.
                if (parentId != 0 && parent == null) {
                    getView().showErrorNotification(ResManager.loadKDString("上级科目已不存在，已被删除。", "AccountviewEdit_0",
                            "fi-bd-formplugin"));
                }
                if (parentId != null && parent != null) {
                    // 处理上级科目id
                    dataModel.setValue("parent", parentId);
                    // 处理科目类型
                    dataModel.setValue("accounttype", parent.get("accounttype"));
                    // 处理要素
                    dataModel.setValue("pltype", parent.get("pltype"));
                    // 处理科目级次
                    dataModel.setValue("level", parent.getInt("level") + 1);
                }
            }
            Object orgId = customParams.get("org");
            // 处理所属科目表
            DynamicObject accounttable = (DynamicObject) dataModel.getValue("accounttable");
            if (accounttable == null && customParams.get("accTableId") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请添加科目表。", "AccountviewEdit_1",
                        "fi-bd-formplugin"));
                return;
            }
            // 科目类型默认值
            DynamicObject accounttype = (DynamicObject) dataModel.getValue("accounttype");
            // A type passed as a parameter is applied, and its code is loaded on its own so setBw
            // and setPltypeDefValue can read it.
            if (accounttype == null && customParams.get("accounttype") != null) {
                dataModel.setValue("accounttype", customParams.get("accounttype"));
                Long accountTypeId = Long.valueOf(customParams.get("accounttype").toString());
                accounttype = QueryServiceHelper.queryOne("bd_accounttype", "accounttype",
                        new QFilter("id", "=", accountTypeId).toArray());
            }
            setBw(dataModel, accounttype);
            setPltypeDefValue(dataModel);
            // The table from the model wins. The accTableId parameter is used only when the model
            // has none, which the earlier guard ensures is present.
            dataModel.setValue("accounttable", accounttable == null ? Long.parseLong(
                    String.valueOf(customParams.get("accTableId"))) : accounttable.getLong("id"));
            // 初始化科目控制级别等值
            setOrgcontrollevel(dataModel, orgId);
            // 设置需要与父保持一致的属性
            this.setPValConsistent();

            // 版本化模式下设置版本开始日期
            FormShowParameter par = this.getView().getFormShowParameter();
            if (par.getCustomParam("isversion") != null) {
                dataModel.setValue("startdate", AccountVersionUtil.getStartDate());
            }

            dataModel.endInit();
        }
    }

    /**
     * Computes the lowest allowed organization control level and fills the dropdown from that
     * level up to the table's maximum level. With no parent the range starts at 1. For example,
     * maxlevel 6, parent level 2 and own level 3 on a new record give items 3 to 6.
     */
    private void setOrgcontrollevel(IDataModel dataModel, Object orgId) {
        String status = this.getView().getFormShowParameter().getStatus().name();
        DynamicObject parent = (DynamicObject) dataModel.getValue("parent");
        DynamicObject accttable = (DynamicObject) dataModel.getValue("accounttable");
        int maxlevel = accttable.getInt("maxlevel");
        int startLevel = 1;
        if ("ADDNEW".equals(status)) {
            if (parent != null) {
                int orgcontrollevel = parent.getInt("orgcontrollevel");
                String isallowca = parent.getString("isallowca");
                // The parent's "isallowca" is compared as the string "false". When it matches, the
                // new record's isallowca is set to 0.
                if ("false".equals(isallowca)) {
                    dataModel.setValue("isallowca", 0);
                }
                startLevel = orgcontrollevel >= (int) dataModel.getValue("level") ? orgcontrollevel
                        : (int) dataModel.getValue("level");
                dataModel.setValue("orgcontrollevel", startLevel);
            }
        } else {
            if (parent != null) {
                long pmasterid = parent.getLong("masterid");
                long porgId = parent.getLong("createorg_id");
                DynamicObject curorgParent = null;
                // When the parent was created by another org, the control level is taken from the
                // parent copy with the same master id in the given org, if one exists.
                if (orgId != null && porgId != Long.parseLong(String.valueOf(orgId))) {
                    QFilter qmasterid = new QFilter("masterid", "=", pmasterid);
                    QFilter qorg = new QFilter("org", "=", Long.parseLong(String.valueOf(orgId)));
                    curorgParent = QueryServiceHelper.queryOne("bd_accountview",
                            "orgcontrollevel", new QFilter[]{qmasterid, qorg});
                }
                startLevel = curorgParent == null ? parent.getInt("orgcontrollevel")
                        : curorgParent.getInt("orgcontrollevel");
            }
        }
        List<ComboItem> list = new ArrayList<ComboItem>();
        ComboEdit com = (ComboEdit) this.getControl("orgcontrollevel");
        for (long i = startLevel; i <= maxlevel; i++) {
            ComboItem citem = new ComboItem();
            LocaleString caption = new LocaleString(String.valueOf(i));
            citem.setCaption(caption);
            citem.setValue(String.valueOf(i));
            list.add(citem);
        }
        com.setComboItems(list);
    }

    /**
     * Runs after a stored record loads: parent-derived values, cached original values for later
     * comparison, and versioning defaults, in that order.
     */
    @Override
    public void afterLoadData(EventObject e) {
        this.setPValConsistent();
        this.setEditPageCache((BaseView) e.getSource());
        this.setVersionParam();
    }

    private void setEditPageCache(BaseView v) {
        IBillModel model = (IBillModel) this.getModel();
        // The originals are cached only in edit status. The number change handler and
        // afterDoOperation treat a missing cached value as "nothing to compare".
        if (v.getStatus().equals(OperationStatus.EDIT)) {
            IPageCache pageCache = this.getPageCache();
            pageCache.put("oldNumber", String.valueOf(model.getValue("number")));
            pageCache.put("oldId", model.getPKValue().toString());
            pageCache.put("oldIsallowca", String.valueOf(model.getValue("isallowca")));
            pageCache.put("oldControllevel", String.valueOf(model.getValue("orgcontrollevel")));
        }
    }

    /**
     * 版本化入口处理，开始日期默认当前日期
     */
    private void setVersionParam() {
        FormShowParameter par = this.getView().getFormShowParameter();
        // In versioning mode the new version starts today and is credited to the current user as
        // both creator and modifier.
        if (par.getCustomParam("isversion") != null) {
            this.getModel().setValue("startdate", new Date());
            this.getModel().setValue("creator", RequestContext.get().getUserId());
            this.getModel().setValue("modifier", RequestContext.get().getUserId());
            // 缓存未启用组织核算的核算维度。
            DynamicObjectCollection entry = this.getModel().getEntryEntity("checkitementry");
            Set<Object> unacItemIds = new HashSet<>(100);
            for (DynamicObject dyo : entry) {
                DynamicObject item = dyo.getDynamicObject("asstactitem");
                if (item == null) {
                    continue;
                }
                boolean isAccheck = dyo.getBoolean("enaccheck");
                if (isAccheck) {
                    continue;
                }
                // Collects the ids of dimensions whose organization check is off, and caches them
                // as JSON only when there is at least one.
                unacItemIds.add(item.get("id"));
            }
            try {
                if (!unacItemIds.isEmpty()) {
                    this.getPageCache().put("unacItemIds", JSONUtils.toString(unacItemIds));
                }
            } catch (IOException e1) {
                throw new KDBizException(e1.getMessage());
            }
        }
    }

    /**
     * Field locking runs after binding, in a set order: copy defaults, control levels, pltype
     * choices, parent-derived locks, sub-org management, version locks, then the currency button.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormView v = (FormView) e.getSource();
        this.setCopyVal(v);
        this.setEditOrgcontrollevel(v);
        this.resetPltypeChooseValues();
        this.setLockConsistent();
        getAttributeManager().enableManageBySubOrgOrSubAccount(getAccountEditView());
        this.setVersionLock(v);
        this.setAccountCurrencyLock();
    }

    private void setAccountCurrencyLock() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String value = (String) model.getValue("acctcurrency");
        // The add-currency button is enabled only in "descurrency" mode. Any other value leaves
        // its state unchanged.
        if ("nocurrency".equals(value) || "allcurrency".equals(value)) {
            view.setEnable(Boolean.valueOf(false), new String[]{"addcurrencyitem"});
        } else if ("descurrency".equals(value)) {
            view.setEnable(Boolean.valueOf(true), new String[]{"addcurrencyitem"});
        }
    }

    private void setCopyVal(FormView v) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        Object isCopy = customParams.get("iscopy");
        // A copied account starts as a leaf, so its control-level range is rebuilt for the org
        // passed to the form.
        if (isCopy != null && "true".equals(String.valueOf(isCopy))) {
            // 复制的科目默认为末级科目
            model.setValue("isleaf", Boolean.TRUE);
            Object orgId = customParams.get("org");
            this.setOrgcontrollevel(model, orgId);
        }
    }

    private void setEditOrgcontrollevel(FormView v) {
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean isEdit = v.getStatus().equals(OperationStatus.EDIT);
        if (isEdit) {
            Object orgId = customParams.get("org");
            // Without an org parameter, the creating org is taken from the parent page's cache
            // under "createOrg", when that page is still present.
            if (orgId == null) {
                // 从父页面缓存中取创建组织
                IFormView parentView = this.getView().getViewNoPlugin(this.getView()
                        .getFormShowParameter().getParentPageId());
                if (parentView != null) {
                    IPageCache pageCache = (IPageCache) parentView.getService(IPageCache.class);
                    orgId = pageCache.get("createOrg");
                }
            }
            setOrgcontrollevel(model, orgId);
        }
    }

    private void setVersionLock(FormView v) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FormShowParameter par = this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        boolean isEdit = v.getStatus().equals(OperationStatus.EDIT);
        if (isEdit) {
            // 非版本化模式下 版本开始日期隐藏
            if (par.getCustomParam("isversion") == null) {
                // Outside versioning mode an existing account hides its start date. If it already
                // has business data in its use organization and was not opened from the version
                // list, its name and dimensions are locked as well.
                this.getView().setVisible(false, new String[]{"startdate"});
                //是否使用过，是否禁用科目名称 核算维度
                if (customParams.get("versionlist") == null && BizHappenUtils.exist((Long) model.getValue("id"),
                        Collections.singleton((Long) model.getValue("useorg_id")))) {
                    this.getView().setEnable(Boolean.valueOf(false), "name", "btnflex", "checkitementry");
                }
            }
        } else {
            // 非版本化模式下 版本开始日期隐藏
            if (customParams.get("isversion") == null) {
                this.getView().setVisible(false, new String[]{"startdate"});
            }
        }

        // 隐藏默认值
        this.getView().setVisible(false, new String[]{"defaultval"});
        // 从版本列表打开时，编码、名称和核算维度不可编辑
        if (customParams.get("versionlist") != null) {
            this.getView().setEnable(Boolean.valueOf(false), "number", "name",
                    "addcheckitem", "delcheckitem");
            this.getView().setEnable(Boolean.valueOf(false), -1, "asstactitem");
        }
        // 非最新版本不可编辑
        if (0 != AccountVersionUtil.compareDate((Date) this.getModel().getValue("enddate"),
                AccountVersionUtil.getEndDate())) {
            this.getView().setEnable(Boolean.valueOf(false), "conentpanel");
        }
    }


    /**
     * Cash-type flags that a child inherits from its parent and that are locked when the parent
     * has them set.
     */
    private static String[] cashs = {"iscash", "isbank", "iscashequivalent"};
    /**
     * Boolean flags copied from the parent on new records and locked when the parent has them on.
     * acnotice and accheck also stay locked for budget account types.
     */
    private static String[] fieldKeys = {"acnotice", "ischangecurrency", "bw", "isqty", "accheck"};
    private AccountEditView accountEditView;
    private AccountEditAttributeManager attributeManager;
    /**
     * Import cache: creating-org number to org id, filled by prepareTableDataCache.
     */
    private Map<String, Long> orgMap = new HashMap<>();
    /**
     * Per-import cache of each org's account visibility filter, so getDataIdByNumber builds it
     * once per org.
     */
    private Map<Long, QFilter> acctOrgFilterMap = new HashMap<>();
    /**
     * Import cache: existing account id to the id of its creating org. afterImportData uses it to
     * restore the creator on updated rows.
     */
    private Map<Long, Long> createorgMap = new HashMap<>();
    private Map<String, Long> tableMap = new HashMap<>();
    /**
     * Import cache: table number to its separator, international flag and level pattern, used to
     * derive parent numbers.
     */
    private Map<String, Map<String, Object>> tableInfoMap = new HashMap<>();
    /**
     * Import cache: table number to account type number to type id. The inner maps are created
     * before querying, so filling never meets a missing table.
     */
    private Map<String, Map<String, Long>> typeMap = new HashMap<>();
    /**
     * Import cache: org number to table number to account number to id, holding both the rows' own
     * numbers and their parents' numbers.
     */
    private Map<String, Map<String, Map<String, Long>>> parentMap = new HashMap<>();
    /**
     * Level of each account imported so far, keyed by id. setRealLevel reads it for later rows
     * whose parent was imported earlier in the same run.
     */
    private Map<Long, Integer> levelMap = new HashMap<>();
    /**
     * How often each org, table and number combination occurs in the import. beforeImportData
     * cancels a row whose count exceeds one.
     */
    private Map<String, Integer> numberCountMap = new HashMap<>();
    /**
     * Distributed cache holding the adding-assist finished counter, which is visible across
     * threads.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.addingassit);
    /**
     * Set on the adding-assist route of the save in itemClick. When true, executeAddingAssist
     * counts create-org accounts instead of task nodes.
     */
    private Boolean isShare = false;
    /**
     * Per-thread caches for import lookups of table ids and account type ids. Being static, they
     * outlive a single plugin instance on the same thread.
     */
    private static ThreadLocal<Map<String, Long>> accTableMap = ThreadLocals.create();
    private static ThreadLocal<Map<AccountTypeVO, Long>> accTypeMap = ThreadLocals.create();

    /**
     * On new records, copies currency mode, journal and cash flags, the other parent-derived
     * flags, dimensions, currencies, direction and type from the parent. In other statuses it only
     * loads the parent and changes nothing.
     */
    private void setPValConsistent() {
        IDataModel model = this.getModel();
        if (model.getValue("parent") != null) {
            IFormView view = this.getView();
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(
                    model.getDataEntity().getDynamicObject("parent").getPkValue(), "bd_accountview");
            DynamicObjectCollection check = parent.getDynamicObjectCollection("checkitementry");
            String pcurrtype = parent.getString("acctcurrency");
            boolean pismanual = parent.getBoolean("ismanual");
            boolean pIsJournal = parent.getBoolean("isjournal");
            OperationStatus status = view.getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW.equals(status)) {
                model.setValue("acctcurrency", pcurrtype);
                model.setValue("ismanual", pismanual);
                model.setValue("isjournal", pIsJournal);
            }
            for (String cash : cashs) {
                boolean c = parent.getBoolean(cash);
                if (OperationStatus.ADDNEW.equals(status)) {
                    model.setValue(cash, c);
                }
            }
            for (String fieldKey : fieldKeys) {
                boolean f = parent.getBoolean(fieldKey);
                if (OperationStatus.ADDNEW.equals(status)) {
                    model.setValue(fieldKey, f);
                }
            }
            // Child dimensions are copied as new rows carrying the parent's required, detail and
            // org-check settings, and currency rows repeat the parent's currencies.
            if (OperationStatus.ADDNEW.equals(status)) {
                this.setDimensionVal(check, model);
                model.setValue("acctcurrency", parent.get("acctcurrency"));
                DynamicObjectCollection pcurrencyEntry = parent.getDynamicObjectCollection("currencyentry");
                setCurrency(pcurrencyEntry, model);
                model.setValue("dc", parent.getString("dc"));
                model.setValue("accrualdirection", parent.getString("accrualdirection"));
                model.setValue("accounttype", parent.getDynamicObject("accounttype").getPkValue());
            }
        }
    }

    /**
     * Locks options the child may not change relative to its parent. Currency modes broader than
     * the parent's are disabled, as are flags the parent already has. Top-level accounts instead
     * lock the cash flags when the normal-check service reports a cash property. Personalized
     * records in edit status take their cash and journal lock state from the master record.
     */
    private void setLockConsistent() {
        IDataModel model = this.getModel();
        DynamicObject parent = null;
        if (model.getValue("parent") != null) {
            IFormView view = this.getView();
            DynamicObject parentObj = model.getDataEntity().getDynamicObject("parent");
            parent = BusinessDataServiceHelper.loadSingleFromCache(
                    parentObj.getPkValue(), "bd_accountview");
            String pcurrtype = parent.getString("acctcurrency");// 科目币别
            // When the parent is not "allcurrency" the child cannot choose all currencies. When
            // the parent is "nocurrency", only the no-currency option stays available.
            if (!"allcurrency".equals(pcurrtype)) {// 上级不是核算所有币别
                view.setEnable(Boolean.FALSE, new String[]{"allcurrencyradio"});
            }
            if ("nocurrency".equals(pcurrtype)) {// 上级不核算外币
                view.setEnable(Boolean.FALSE, new String[]{"nocurrencyradio"});
                view.setEnable(Boolean.FALSE, new String[]{"descurrencyradio"});
            }
            if (parent.getBoolean("isjournal") && (boolean) model.getValue("isjournal")) {
                view.setEnable(Boolean.FALSE, new String[]{"isjournal"});// 日记账
            }
            for (String fieldKey : fieldKeys) {
                boolean f = parent.getBoolean(fieldKey);
                if (f) {
                    view.setEnable(Boolean.FALSE, new String[]{fieldKey});
                }
            }
        }

        if (parent != null) {
            // 上级为现金类科目时锁定对应属性
            for (String cashFiled : cashs) {
                FieldEdit cashequivalentEdit = (FieldEdit) getControl(cashFiled);
                if (parent.getBoolean(cashFiled)) {
                    // 锁住上级的现金科目
                    cashequivalentEdit.setEnable("", Boolean.FALSE, 0);
                }
            }
        } else {
            // 根据现金类属性的存在判断来是否锁住改类属性
            IAccountNormalCheckService accountNormalCheckService = (IAccountNormalCheckService) BDGLServiceFactory.getService(IAccountNormalCheckService.class);
            boolean casheRes = accountNormalCheckService.checkCashProp(model.getDataEntity());
            for (String cashFiled : cashs) {
                FieldEdit cashequivalentEdit = (FieldEdit) getControl(cashFiled);
                if (casheRes) {
                    // 锁定现金类属性
                    cashequivalentEdit.setEnable("", Boolean.FALSE, 0);
                }
            }
        }

        // A record counts as personalized when its creating org differs from its use org.
        boolean isPersonalization = !this.getModel().getValue("createorg_id").equals(this.getModel().getValue("useorg_id"));
        Long masterid = Long.parseLong(this.getModel().getValue("masterid").toString());
        DynamicObject masterDyn = null;
        if (masterid > 0) {
            masterDyn = BusinessDataServiceHelper.loadSingle(masterid, "bd_accountview");
            isPersonalization = isPersonalization || !masterDyn.get("id").equals(masterid);
        }
        // For a personalized record in edit status, each cash flag is enabled exactly when the
        // master record has it set, and the journal flag is enabled only when the master is not a
        // journal account.
        if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus() && isPersonalization) {
            for (String cash : cashs
            ) {
                boolean isCashTure = (masterDyn != null && masterDyn.getBoolean(cash));
                this.getView().setEnable(Boolean.valueOf(isCashTure), new String[]{cash});
            }

            boolean isjournalTure = (masterDyn != null && masterDyn.getBoolean("isjournal"));
            this.getView().setEnable(Boolean.valueOf(!isjournalTure), new String[]{"isjournal"});
        }
        DynamicObject accountType = (DynamicObject) model.getValue("accounttype");
        String accountTypeValue = accountType.getString("accounttype");
        // For budget account types, acnotice and accheck are always disabled.
        if (AccountType.isBudGetType(accountTypeValue)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"acnotice"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"accheck"});
        }
    }

    /**
     * Reacts to single field changes: number changes may re-derive the parent or turn the record
     * into a new one, and other fields update dependent values and lock states.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String keyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (keyName) {
            case "number":
                DynamicObject accounttable = (DynamicObject) model.getValue("accounttable");
                if (accounttable == null) {
                    return;
                }
                String seperator = accounttable.getString("seperator");
                boolean isInternation = accounttable.getBoolean("isinternational");
                boolean isextendpnum = accounttable.getBoolean("isextendpnum");
                // 启用编码扩展才进行数据解析 or 启用多级分级使用
                if (isextendpnum && (!isInternation || isInternation && !seperator.isEmpty())) {
                    // 当科目处于编辑状态的时候
                    if (OperationStatus.EDIT.equals(view.getFormShowParameter().getStatus())) {
                        // In edit status, typing a number different from the cached original turns
                        // the form into a new record built from the current one, through
                        // resetAcctAndModel. The old record is left unchanged.
                        String number = String.valueOf(e.getChangeSet()[0].getNewValue());
                        String oldNumber = this.getPageCache().get("oldNumber");
                        if (!StringUtils.isEmpty(oldNumber) && !number.equals(oldNumber)) {
                            resetAcctAndModel(model, view);
                        }
                    }
                    // Without a separator, a dot in the number is refused, and the account becomes
                    // top level.
                    if (seperator.isEmpty() && ((String) model.getValue("number")).contains(".")) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前科目表未设置分隔符，科目不允许包含分隔符。",
                                "AccountviewEdit_37", "fi-bd-formplugin"));
                        model.setValue("parent", null);
                        model.setValue("parent_id", null);
                        model.setValue("level", 1);
                    } else {
                        resetParent(model, String.valueOf(model.getValue("number")), Optional.empty());
                        resetConsistent();
                        setOrgcontrollevel(view.getModel(),
                                view.getFormShowParameter().getCustomParams().get("org"));
                    }
                }
                // International tables without a separator have no way to derive a parent from the
                // number. A lengthened number keeps the old number as its parent. For example,
                // changing "1001" to "100101" makes "1001" the parent.
                if ((isInternation && StringUtils.isBlank(seperator)) && OperationStatus.EDIT.equals(view.getFormShowParameter().getStatus())) {
                    String number = String.valueOf(e.getChangeSet()[0].getNewValue());
                    String oldNumber = this.getPageCache().get("oldNumber");
                    if (StringUtils.isNotBlank(oldNumber) && !oldNumber.equals(number)) {
                        resetAcctAndModel(model, view);
                        if (number.length() > oldNumber.length()) {
                            resetParent(model, String.valueOf(model.getValue("number")), Optional.of(oldNumber));
                        }
                    }
                    resetConsistent();
                    setOrgcontrollevel(view.getModel(),
                            view.getFormShowParameter().getCustomParams().get("org"));
                }
                getAttributeManager().enableManageBySubOrgOrSubAccount(getAccountEditView());
                String status = this.getView().getFormShowParameter().getStatus().name();
                // A new top-level account unlocks all inherited flags, except acnotice and accheck
                // for budget types, and rebuilds the control-level range.
                if (status.equals("ADDNEW") && Objects.isNull(model.getValue("parent"))) {
                    // 顶级
                    resetConsistent();
                    DynamicObject accountType = (DynamicObject) model.getValue("accounttype");
                    String accountTypeValue = accountType.getString("accounttype");
                    for (String fieldKey : fieldKeys) {
                        if (!AccountType.isBudGetType(accountTypeValue) || (!"acnotice".equals(fieldKey) && !"accheck".equals(fieldKey))) {
                            view.setEnable(Boolean.TRUE, new String[]{fieldKey});
                        }
                    }
                    setOrgcontrollevel(view.getModel(),
                            view.getFormShowParameter().getCustomParams().get("org"));
                }
                break;
            case "name":
                this.updateFullName();
                break;
            case "parent":
                break;
            case "acctcurrency":
                String value = (String) model.getValue("acctcurrency");
                if ("nocurrency".equals(value) || "allcurrency".equals(value)) {
                    // Switching to no-currency or all-currency mode clears every currency row and
                    // disables adding new ones.
                    model.deleteEntryData("currencyentry");
                    view.setEnable(Boolean.valueOf(false), new String[]{"addcurrencyitem"});
                } else if ("descurrency".equals(value)) {
                    view.setEnable(Boolean.valueOf(true), new String[]{"addcurrencyitem"});
                }
                break;
            case "isallowca":
                if (!(boolean) e.getChangeSet()[0].getNewValue()) {
                    view.setVisible(Boolean.FALSE, new String[]{"orgcontrollevel"});
                } else {
                    view.setVisible(Boolean.TRUE, new String[]{"orgcontrollevel"});
                }
                break;
            case "orgcontrollevel":
                break;
            case "isqty":
                // 是否数量和计量单位组是联动清空效果。
                boolean isqty = (boolean) e.getChangeSet()[0].getNewValue();
                // Turning quantity accounting off clears both the unit group and the unit, and
                // changing the group always clears the unit.
                if (!isqty) {
                    this.getModel().setValue("measureunitgroup", null);
                    this.getModel().setValue("measureunit", null);
                }
                break;
            case "measureunitgroup":
                model.setValue("measureunit", null);
                break;
            case "asstactitem":
                Object obj = e.getChangeSet()[0].getNewValue();
                // Setting a dimension turns isassist on. Clearing one turns it off only when no
                // other row still has a dimension.
                if (obj != null) {
                    //isassist
                    boolean isassist = (boolean) model.getValue("isassist");
                    if (!isassist) {
                        model.setValue("isassist", Boolean.TRUE);
                    }
                } else {
                    //删除核算维度数据
                    DynamicObjectCollection checkitementry = model.getEntryEntity("checkitementry");
                    for (DynamicObject checkitem : checkitementry) {
                        if (checkitem.get("asstactitem") != null) {
                            return;
                        }
                    }
                    //若没有状态是已填核算维度要全部删除状态变为false
                    model.setValue("isassist", Boolean.FALSE);
                }
                break;
            case "pltype":
                String pltype = (String) model.getValue("pltype");
                if ("1".equals(pltype)) {
                    model.setValue("dc", "-1");
                } else {
                    model.setValue("dc", "1");
                }
                break;
            case "isrequire":
                break;
            case "enaccheck":
                // The changes happen between beginInit and endInit. Turning org check on sets
                // accheck; turning it off recomputes accheck from all rows through
                // setHiddenProperty, so accheck stays on while another dimension row has the
                // check.
                boolean newEnaccheck = (boolean) e.getChangeSet()[0].getNewValue();
                int index = model.getEntryCurrentRowIndex("checkitementry");
                model.beginInit();
                if (model.getValue("asstactitem", index) != null) {
                    if (newEnaccheck) {
                        model.setValue("accheck", Boolean.valueOf(newEnaccheck));
                    } else {
                        this.setHiddenProperty(model);
                    }
                }
                model.endInit();
                this.getView().updateView("checkitementry");
                break;
            case "iscashequivalent":
                isJournalCheck();
                break;
            case "iscash":
                // Setting the cash or bank flag forces isjournal on. Clearing either flag falls
                // back to the parent's isjournal value, or false when there is no parent.
                boolean isCash = (boolean) this.getModel().getValue("iscash");
                if (isCash) {
                    this.getModel().setValue("isjournal", Boolean.TRUE);
                } else {
                    DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
                    boolean isJournal = parent != null && parent.getBoolean("isjournal");
                    this.getModel().setValue("isjournal", Boolean.valueOf(isJournal));
                }
                break;
            case "isbank":
                boolean isBank = (boolean) this.getModel().getValue("isbank");
                if (isBank) {
                    this.getModel().setValue("isjournal", Boolean.TRUE);
                } else {
                    DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
                    boolean isJournal = parent != null && parent.getBoolean("isjournal");
                    this.getModel().setValue("isjournal", Boolean.valueOf(isJournal));
                }
                break;
            case "defaultval":
                Object newValue = e.getChangeSet()[0].getNewValue();
                // Clearing the default text stores a single space as the default id, rather than
                // an empty value.
                if ("".equals(newValue)) {
                    model.setValue("defaulid", " ", this.getModel().getEntryCurrentRowIndex("checkitementry"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the form's data with a deep clone that is a new leaf account with no parent and no
     * master id, stamped with the current user and time, in ADDNEW status. The number is held in a
     * context variable while the new data is created. oldNumber is refreshed so the next change
     * compares against the new number.
     */
    private void resetAcctAndModel(IDataModel model, IFormView view) {
        DynamicObject acct = (DynamicObject) model.getDataEntity();
        CloneUtils c = new CloneUtils(true, true);
        DynamicObject newAcct = (DynamicObject) c.clone(acct);
        newAcct.set("masterid", null);
        newAcct.set("isleaf", Boolean.TRUE);
        newAcct.set("createtime", new Date());
        newAcct.set("modifytime", new Date());
        newAcct.set("modifier_id", RequestContext.getOrCreate().getUserId());
        newAcct.set("creator_id", RequestContext.getOrCreate().getUserId());
        newAcct.set("parent", null);
        model.putContextVariable("number", String.valueOf(model.getValue("number")));
        view.getFormShowParameter().setCustomParam("parent", null);
        view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
        model.beginInit();
        model.createNewData(newAcct);
        model.endInit();
        view.updateView();
        model.removeContextVariable("number");
        this.getPageCache().put("oldNumber", String.valueOf(model.getValue("number")));
    }

    /**
     * Rebuilds the full name for each language already present in it: parent full name, "_", own
     * name. For example, parent "Cash" and name "Petty" give "Cash_Petty". Languages with an empty
     * full name are skipped. Without a parent, the full name equals the name.
     */
    private void updateFullName() {
        IDataModel model = this.getModel();
        ILocaleString name = (ILocaleString) model.getDataEntity().get("name");
        ILocaleString fullname = (ILocaleString) model.getDataEntity().get("fullname");
        if (name != null) {
            DynamicObject parent = (DynamicObject) model.getValue("parent");
            if (parent != null) {
                ILocaleString pcurrentFullName = parent.getLocaleString("fullname");
                for (Map.Entry<String, String> nameEntry : fullname.entrySet()) {
                    String key = nameEntry.getKey();
                    String value = nameEntry.getValue();
                    if (StringUtils.isEmpty(value)) {
                        continue;
                    }
                    fullname.put(key, StringUtils.join(new Object[]{pcurrentFullName.get(key), name.get(key)}, "_"));
                }
            } else {
                for (Map.Entry<String, String> nameEntry : fullname.entrySet()) {
                    String key = nameEntry.getKey();
                    fullname.put(key, name.get(key));
                }
            }
        }
        model.setValue("fullname", fullname);
    }


    /**
     * Sets the cash-equivalent and journal lock state. Existing records follow the master record
     * when personalized, or the parent otherwise. New records copy the parent's journal flag and
     * lock the flags the parent has.
     */
    private void isJournalCheck() {
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        boolean isJournal = parent != null && parent.getBoolean("isjournal");
        boolean isCashequivalent = parent != null && parent.getBoolean("iscashequivalent");

        boolean isPersonalization = !this.getModel().getValue("createorg_id").equals(this.getModel().getValue("useorg_id"));
        Long masterid = Long.parseLong(this.getModel().getValue("masterid").toString());
        DynamicObject masterDyn = null;
        if (masterid > 0) {
            masterDyn = BusinessDataServiceHelper.loadSingle(masterid, "bd_accountview");
            isPersonalization = isPersonalization || !masterDyn.get("id").equals(masterid);
        }

        // A primary key of 0 is treated like a new record, even when the form status is not
        // ADDNEW.
        boolean isAddLeaf = this.getModel().getDataEntity().getPkValue().equals(0L);
        if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus() && !isAddLeaf) {
            if (isPersonalization) {  //个性化的看原数据状态
                boolean isCashequivalentPer = (masterDyn != null && masterDyn.getBoolean("iscashequivalent"));
                this.getView().setEnable(Boolean.valueOf(!isCashequivalentPer), new String[]{"iscashequivalent"});
                boolean isJournalPer = (masterDyn != null && masterDyn.getBoolean("isjournal"));
                this.getView().setEnable(Boolean.valueOf(!isJournalPer), new String[]{"isjournal"});
            } else {
                this.getView().setEnable(Boolean.valueOf(!isCashequivalent), new String[]{"iscashequivalent"});
                this.getView().setEnable(Boolean.valueOf(!isJournal), new String[]{"isjournal"});
            }
        } else if (Objects.nonNull(parent)) {
            this.getModel().setValue("isjournal", Boolean.valueOf(isJournal));
            if (isCashequivalent) {
                this.getView().setEnable(Boolean.valueOf(!isCashequivalent), new String[]{"iscashequivalent"});
            }
            if (isJournal) {
                this.getView().setEnable(Boolean.valueOf(!isJournal), new String[]{"isjournal"});
            }
        }
    }


    /**
     * Finds the parent for a given number and applies it. If the parent is found, its id goes into
     * the "parent" custom parameter, which afterCreateNewData reads to fill parent, type, pltype
     * and level, and new data is created from the current entity. If no parent number exists, or
     * the parent is missing, the account becomes level 1.
     */
    private void resetParent(IDataModel model, String number, Optional<String> oldNumber) {
        DynamicObject accounttable = (DynamicObject) model.getValue("accounttable");
        long accounttableid = accounttable.getLong("id");
        String seperator = accounttable.getString("seperator");
        boolean isInternation = accounttable.getBoolean("isinternational");
        long pid = 0L;
        String accountlevel = accounttable.getString("accountlevel");
        String pnumber = null;
        if (isInternation && StringUtils.isBlank(seperator)) {
            // For international tables without a separator, the caller has to pass the old number.
            // Optional.get would otherwise throw on the empty value.
            pnumber = oldNumber.get();
        } else {
            pnumber = getParentNumberByCurNumber(seperator, number, isInternation, accountlevel);
        }
        IFormView view = this.getView();
        if (!pnumber.isEmpty()) { // 是否设置了上级科目编码
            pid = Long.parseLong(String.valueOf(getParentIdByNumber(Long.parseLong(String.valueOf(model.getValue("useorg_id"))), accounttableid, pnumber)));
            if (pid != 0L) {
                view.getFormShowParameter().setCustomParam("parent", pid);
                model.createNewData(model.getDataEntity());
                view.updateView();
            } else {
                // 上级科目不存在
                view.showTipNotification(String.format(ResManager.loadKDString("上级科目%s不存在，请先添加上级科目。",
                        "AccountviewEdit_2", "fi-bd-formplugin"), pnumber));
                model.setValue("parent", null);
                model.setValue("parent_id", null);
                model.setValue("level", 1);
            }
        } else {// 是顶级科目
            model.setValue("parent", null);
            model.setValue("parent_id", null);
            // 重置自身的科目级次
            model.setValue("level", 1);
        }
    }

    private void resetConsistent() {
        IDataModel model = this.getModel();
        boolean fromDatabase = model.getDataEntity().getDataEntityState().getFromDatabase();
        IFormView view = this.getView();
        if (model.getValue("parent") == null || !fromDatabase) {
            // 重置科目币别
            view.setEnable(Boolean.TRUE, new String[]{"allcurrencyradio"});
            view.setEnable(Boolean.TRUE, new String[]{"nocurrencyradio"});
            view.setEnable(Boolean.TRUE, new String[]{"descurrencyradio"});
            //是否现金和上级一样
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            if (parent != null) {
                Optional<String> parentIsCash = Arrays.stream(cashs).filter(x -> parent.getBoolean(x)).findFirst();
                if (parentIsCash.isPresent()) {
                    view.setEnable(Boolean.FALSE, cashs);
                }
            } else {
                for (String cash : cashs) {
                    FieldEdit cashEdit = (FieldEdit) getControl(cash);
                    cashEdit.setEnable("", Boolean.TRUE, 0);
                }
            }

            //处理现金类属性
            boolean isJournal = parent != null && parent.getBoolean("isjournal");
            view.setEnable(Boolean.valueOf(!isJournal), new String[]{"isjournal"});
        }
    }

    /**
     * Derives the parent number. With a separator it is everything before the last separator, e.g.
     * "1001.01.02" gives "1001.01". Domestic tables without a separator sum the level pattern,
     * e.g. "4-2-2" and "100101" give "1001". International tables without a separator, and
     * top-level numbers, give "".
     */
    private String getParentNumberByCurNumber(String seperator, String number, boolean isInternation, String accountlevel) {
        String pnumber = "";
        if (!seperator.isEmpty()) {
            if (number.contains(seperator)) {
                pnumber = number.substring(0, number.lastIndexOf(seperator));
            }
        } else if (!isInternation) {
            int lenOfAll = 0;
            int index = 0;
            String[] arrs = accountlevel.split("-");
            for (String perlevel : arrs) {
                lenOfAll += Integer.parseInt(perlevel);
                // The prefix grows by one level's length only while the number is longer than the
                // running total. "1001" with "4-2-2" stops at once and yields "", and an over-long
                // "1001010203" yields "10010102".
                if (number.length() > lenOfAll) {
                    index += Integer.parseInt(perlevel);
                } else {
                    break;
                }
            }
            if (index > 0) {
                pnumber = number.substring(0, index);
            }
        }
        return pnumber;
    }

    /**
     * Returns the first id, in query order, of a latest-version account with that number in the
     * table that is visible to the org, or 0 when there is none.
     */
    private Object getParentIdByNumber(long orgid, long tableid, String pnumber) {
        QFilter qids = AccountUtils.getBaseDataFilter(orgid);
        QFilter qdate = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        List<Object> pids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qids,
                new QFilter("accounttable", "=", tableid),
                new QFilter("number", "=", pnumber), qdate}, null, 1);
        return pids.isEmpty() ? 0 : pids.get(0);
    }

    /**
     * 多货币分录带出
     */
    private void setCurrency(DynamicObjectCollection currencyEntry, IDataModel model) {
        // Appends one currency row per parent row. Existing rows are kept, so callers run it on
        // fresh data.
        for (DynamicObject entry : currencyEntry) {
            int n = model.createNewEntryRow("currencyentry");
            model.setValue("currency", entry.get("currency"), n);
        }
    }

    /**
     * Fields copied for each parent dimension row when a new child inherits its parent's
     * dimensions.
     */
    private static String[] ENTRY_KEYS = {"asstactitem", "isrequire", "isdetail", "enaccheck"};

    private void setDimensionVal(DynamicObjectCollection collection, IDataModel model) {
        for (DynamicObject dyo : collection) {
            int n = model.createNewEntryRow("checkitementry");
            for (int i = 0; i < ENTRY_KEYS.length; i++) {
                model.setValue(ENTRY_KEYS[i], dyo.get(ENTRY_KEYS[i]), n);
            }
        }
    }

    /**
     * Save operations started by the form's own buttons get the same isversion and viewsave
     * variables that executeSaveop sets for saves it starts itself.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (args.getSource() instanceof Save) {
            FormShowParameter par = this.getView().getFormShowParameter();
            if (par != null) {
                if (par.getCustomParam("isversion") != null) {
                    operate.getOption().setVariableValue("isversion", "1");
                }
            }
            // 标记为页面保存
            operate.getOption().setVariableValue("viewsave", "1");
        }
    }

    /**
     * The table id and the number are concatenated with no delimiter. For example, table 123 and
     * number "1001" give "1231001".
     */
    private String getLockKey() {
        IDataModel m = this.getModel();
        String acctTabId = String.valueOf(m.getValue("accounttable_id"));
        String number = (String) m.getValue("number");
        String key = acctTabId + "" + number;
        return key;
    }

    /**
     * After a successful save, a change in isallowca or orgcontrollevel against the values cached
     * at load time is pushed to all sub accounts. New records have nothing cached, so they skip
     * this step.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(key)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                IBillModel billModel = (IBillModel) this.getView().getModel();
                String oldIsallowca = this.getPageCache().get("oldIsallowca");
                String isallowca = String.valueOf(billModel.getValue("isallowca"));
                String oldcontrollevel = this.getPageCache().get("oldControllevel");
                String orgcontrollevel = (String) billModel.getValue("orgcontrollevel");
                if ((oldIsallowca != null && !isallowca.equals(oldIsallowca))
                        || (oldcontrollevel != null && Integer.parseInt(oldcontrollevel) != Integer.parseInt(orgcontrollevel))) {
                    updateSubAcctsOrgcontrollevel(billModel, orgcontrollevel, isallowca);
                }
            }
        }
    }

    /**
     * Loads every account whose long number starts with this account's long number in the same
     * table, including the account itself, and saves them with the new control level and
     * isallowca. If the use org has a parent in structure view 10, only that org and its
     * subordinates are updated.
     */
    private void updateSubAcctsOrgcontrollevel(IBillModel billModel, String orgcontrollevel, String isallowca) {
        QFilter qnumber = new QFilter("longnumber", "like", billModel.getValue("longnumber") + "%");
        QFilter qaccttable = new QFilter("accounttable", "=", Long.parseLong(String.valueOf(billModel.getValue("accounttable_id"))));
        QFilter[] filters = {qnumber, qaccttable};
        long curorgid = (long) billModel.getValue("useorg_id");
        QFilter q1 = new QFilter("org", "=", curorgid);
        QFilter q2 = new QFilter("view", "=", 10);
        DynamicObject curorg = QueryServiceHelper.queryOne("bos_org_structure", "id,parent,isleaf", new QFilter[]{q1, q2});
        if (!(curorg.get("parent") == null || curorg.getLong("parent") == 0)) {
            List<Long> orgs = new ArrayList<>();
            orgs.add(curorgid);
            List<Long> orglist = OrgServiceHelper.getAllSubordinateOrgs("10", orgs, true);
            QFilter qorg = new QFilter("org", "in", orglist);
            filters = new QFilter[]{qnumber, qaccttable, qorg};
        }
        DynamicObject[] db = BusinessDataServiceHelper
                .load("bd_accountview", "id,orgcontrollevel,isallowca", filters);
        for (DynamicObject d : db) {
            d.set("orgcontrollevel", orgcontrollevel);
            d.set("isallowca", isallowca);
        }
        SaveServiceHelper.save(db);
    }

    /**
     * New-row imports prepare the caches in a fixed order: org, table and type ids first, then
     * existing and parent account ids, then ids written into each row. Imports flagged as updates,
     * judged by the first row, skip all of it.
     */
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> dataList = e.getSourceDataList();
        if (isUpdateImport(dataList.get(0))) {
            return;
        }
        this.prepareTableDataCache(dataList);
        this.getDataIdByNumber(dataList);
        this.resetImportDataCache(dataList);
    }

    /**
     * Narrows the platform's candidate matches to the id resolved for this row. A parent lookup
     * keeps only the parent found in the row's org and table. An account type lookup keeps only
     * the type found in the row's account table.
     */
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        Object source = e.getSource();
        Map<String, Object> sourceObj = ((RowMapper) source).getSourceObj();
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        // 上级科目
        Map<String, Object> parentInfo = (Map<String, Object>) sourceObj.get("parent");
        boolean isParent = searchResult.keySet().stream().anyMatch(x -> "parent".equals(x.getFieldKey()));
        if (!CollectionUtils.isEmpty(parentInfo)) {
            long parentId = getParentId(sourceObj);
            if (isParent) {
                checkCurrBaseData(searchResult, parentId);
                return;
            }
        }
        // 科目类型，当前科目表下的科目类型
        Map<String, Object> accountTypeInfo = (Map<String, Object>) sourceObj.get("accounttype");
        boolean isAccType = searchResult.keySet().stream().anyMatch(x -> "accounttype".equals(x.getFieldKey()));
        if (!CollectionUtils.isEmpty(accountTypeInfo)) {
            Map<String, String> accTableInfo = (Map<String, String>) sourceObj.get("accounttable");
            String accTableNumber = accTableInfo.get("number");
            long accTableId = queryAccTableInfo(accTableNumber);
            String accTypeNumber = (String) accountTypeInfo.get("number");
            long accountTypeId = getAccountTypeId(accTableId, accTypeNumber);
            if (isAccType) {
                checkCurrBaseData(searchResult, accountTypeId);
            }
        }
    }

    /**
     * Resolves a type number within a table through a per-thread cache keyed by both values.
     * Missing types and non-leaf types throw and are not cached.
     */
    private long getAccountTypeId(long accTableId, String accTypeNumber) {
        AccountTypeVO accountTypeVO = new AccountTypeVO(accTypeNumber, accTableId);
        if (null == accTypeMap.get()) {
            Map<AccountTypeVO, Long> currAccTypeInfo = new HashMap<>(8);
            accTypeMap.set(currAccTypeInfo);
        }
        if (!accTypeMap.get().containsKey(accountTypeVO)) {
            DynamicObject accountTypeInfo = getAccountTypeInfo(accTableId, accTypeNumber);
            if (!ObjectUtils.isEmpty(accountTypeInfo) && accountTypeInfo.getBoolean("isleaf")) {
                long accountTypeId = accountTypeInfo.getLong("id");
                accTypeMap.get().put(accountTypeVO, accountTypeId);
                return accountTypeId;
            }
            throw new KDBizException(ResManager.loadKDString("科目类型编码“%s”不存在或为非明细科目类型，请检查编码是否填写正确。",
                    "AccountviewEdit_33", "fi-bd-formplugin", accTypeNumber));
        } else {
            return accTypeMap.get().get(accountTypeVO);
        }
    }

    private DynamicObject getAccountTypeInfo(long accTableId, String accTypeNumber) {
        QFilter qFilter = new QFilter("accounttableid", "=", accTableId);
        qFilter.and("number", "=", accTypeNumber);
        DynamicObject accountType = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttype",
                "id,isleaf", qFilter.toArray());
        return accountType;
    }

    /**
     * Cache key made of account type number and table id. equals and hashCode use both, so the
     * same type number in two tables caches separately.
     */
    static class AccountTypeVO {
        private String accountType;
        private long accTableId;

        public AccountTypeVO(String accountType, long accTableId) {
            this.accountType = accountType;
            this.accTableId = accTableId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            AccountTypeVO that = (AccountTypeVO) o;
            return accTableId == that.accTableId && Objects.equals(accountType, that.accountType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(accountType, accTableId);
        }
    }

    /**
     * Removes from every entry of the search result each candidate that is not the given id. The
     * entries for all fields are narrowed, not only the one being resolved.
     */
    private void checkCurrBaseData(Map<BasedataItem, List<Object>> searchResult, long checkValueId) {
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            List<Object> basedata = entry.getValue();
            if (!basedata.isEmpty()) {
                Iterator<Object> iterator = basedata.iterator();
                while (iterator.hasNext()) {
                    if (!iterator.next().equals(checkValueId)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Looks up the parent number among latest-version accounts of the row's table visible to the
     * row's creating org. It throws when none is found and takes the first id when several are
     * found. The creating org map must hold its id as a long.
     */
    private long getParentId(Map<String, Object> sourceObj) {
        Map<String, String> accTableInfo = (Map<String, String>) sourceObj.get("accounttable");
        String accTableNumber = accTableInfo.get("number");
        long accTableId = queryAccTableInfo(accTableNumber);
        Map<String, Object> createOrgInfo = (Map<String, Object>) sourceObj.get("createorg");
        long useOrgId = (long) createOrgInfo.get("id");
        Map<String, Object> parent = (Map<String, Object>) sourceObj.get("parent");
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("number", "=", parent.get("number")));
        filters.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        Set<Long> parentIds = AccountUtils.queryAccountIds(useOrgId, accTableId, filters);
        if (parentIds.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到上级科目编码“%s”，" +
                    "检查编码是否填写错误。", "AccountviewEdit_35", "fi-bd-formplugin"), parent.get("number")));
        }
        long parentId = parentIds.iterator().next();
        if (DebugTrace.enable()) {
            LOGGER.info("current acount parentId :", parentId);
        }
        return parentId;
    }

    /**
     * Resolves a table number through the per-thread cache. An unknown number throws, and the
     * failure is not cached.
     */
    private Long queryAccTableInfo(String accTableNumber) {
        if (null == accTableMap.get()) {
            Map<String, Long> currAccTableMap = new HashMap<>(8);
            accTableMap.set(currAccTableMap);
        }
        if (!accTableMap.get().containsKey(accTableNumber)) {
            // 查询科目表信息
            DynamicObject accTableDy = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttable",
                    "id", new QFilter("number", "=", accTableNumber).toArray());
            if (ObjectUtils.isEmpty(accTableDy)) {
                throw new KDBizException(ResManager.loadKDString("找不到科目表编码“%s”，" +
                        "检查编码填写错误。", "AccountviewEdit_34", "fi-bd-formplugin", accTableNumber));
            }
            accTableMap.get().put(accTableNumber, accTableDy.getLong("id"));
            return accTableDy.getLong("id");
        } else {
            return accTableMap.get().get(accTableNumber);
        }
    }

    /**
     * Checks that each row names a creating org, table and type by number, and throws a template
     * error otherwise. It then loads the ids of the numbers not yet cached, using one query for
     * orgs, one for tables (with their numbering settings) and one per table for types.
     */
    private void prepareTableDataCache(List<Map<String, Object>> dataList) {
        Set<String> orgNumberSet = new HashSet<>(1);
        Set<String> atableNumberSet = new HashSet<>(1);
        Map<String, Set<String>> atypeNumberMap = new HashMap<>(1);
        for (Map<String, Object> data : dataList) {
            Map<String, String> createorg = (Map<String, String>) data.get("createorg");
            Map<String, String> accounttable = (Map<String, String>) data.get("accounttable");
            Map<String, String> accounttype = (Map<String, String>) data.get("accounttype");

            if (createorg != null && accounttable != null && accounttype != null) {
                if (accounttype.containsKey("number") && accounttable.containsKey("number") && createorg.containsKey("number")) {
                    String orgNumber = createorg.get("number");
                    orgNumberSet.add(orgNumber);
                    if (!orgMap.containsKey(orgNumber)) {
                        orgNumberSet.add(orgNumber);
                    }
                    String atNumber = accounttable.get("number");
                    if (!tableMap.containsKey(atNumber)) {
                        atableNumberSet.add(atNumber);
                    }
                    String atypeNumber = accounttype.get("number");
                    // The inner type map is created before querying, so filling it later through
                    // typeMap.get(tableNumber) always finds a map for that table.
                    Map<String, Long> typeNumIds = typeMap.computeIfAbsent(atNumber, key -> new HashMap<>(5));
                    if (!typeNumIds.containsKey(atypeNumber)) {
                        Set<String> atypeNumberSet = atypeNumberMap.computeIfAbsent(atNumber, key -> new HashSet<>(5));
                        atypeNumberSet.add(atypeNumber);
                    }
                } else {
                    throw new KDBizException(ResManager.loadKDString("模板格式错误，请使用正确的模板导入。", "AccountviewEdit_5",
                            "fi-bd-formplugin"));
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("模板中必须包含创建组织、科目表和科目类型。", "AccountviewEdit_4",
                        "fi-bd-formplugin"));
            }
        }
        if (!orgNumberSet.isEmpty()) {
            DataSet orgDataSet = QueryServiceHelper.queryDataSet("bd_accountimport_getorgid", "bos_org", "id,number",
                    new QFilter[]{new QFilter("number", "in", orgNumberSet)}, null);
            try (DataSet closingOrgDataSet = orgDataSet) {
                for (Row row : orgDataSet) {
                    orgMap.put(row.getString("number"), row.getLong("id"));
                }
            }
        }
        if (!atableNumberSet.isEmpty()) {
            DataSet tableDataSet = QueryServiceHelper.queryDataSet("bd_accountimport_getaccounttableid", "bd_accounttable",
                    "id,number,seperator,isinternational,accountlevel", new QFilter("number", "in", atableNumberSet).toArray(), null);
            try (DataSet closingTableDataSet = tableDataSet) {
                while (tableDataSet.hasNext()) {
                    Row row = tableDataSet.next();
                    String tableNumber = row.getString("number");
                    long tableId = row.getLong("id");
                    tableMap.put(tableNumber, tableId);
                    Map<String, Object> map = new HashMap<>();
                    map.put("seperator", row.get("seperator"));
                    map.put("isinternational", row.get("isinternational"));
                    map.put("accountlevel", row.get("accountlevel"));
                    tableInfoMap.put(tableNumber, map);
                }
            }
        }

        if (!atypeNumberMap.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : atypeNumberMap.entrySet()) {
                DataSet typeDataSet = QueryServiceHelper.queryDataSet("bd_accountimport_getaccountypeid", "bd_accounttype",
                        "id,number,accounttableid.number", new QFilter[]{new QFilter("number", "in", entry.getValue()),
                                new QFilter("accounttableid.number", "=", entry.getKey())}, null);
                try (DataSet closingTypeDataSet = typeDataSet) {
                    while (typeDataSet.hasNext()) {
                        Row row = typeDataSet.next();
                        String tableNumber = row.getString("accounttableid.number");
                        String typeNumber = row.getString("number");
                        long typeId = row.getLong("id");
                        typeMap.get(tableNumber).put(typeNumber, typeId);
                    }
                }
            }
        }
    }

    /**
     * Groups the rows' own numbers and their parent numbers by org and table. For each group it
     * queries the accounts visible to that org with those numbers, recording each id and creating
     * org. If either the org cache or the table cache is empty, nothing is queried and
     * resetImportDataCache returns early.
     */
    private void getDataIdByNumber(List<Map<String, Object>> dataList) {
        Map<String, Map<String, Set<String>>> parentNumMap = new HashMap<>();
        this.prepareOtherDataCache(dataList, parentNumMap);
        if (orgMap.isEmpty() || tableMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Map<String, Set<String>>> numEntry : parentNumMap.entrySet()) {
            for (Map.Entry<String, Set<String>> en : numEntry.getValue().entrySet()) {
                // Inner maps are created even when the org or table id is unknown.
                // resetImportDataCache can then walk the nested maps for every row and simply
                // finds no id.
                Map<String, Map<String, Long>> atMap = parentMap.computeIfAbsent(numEntry.getKey(), key -> new HashMap<>(1));
                Map<String, Long> accMap = atMap.computeIfAbsent(en.getKey(), key -> new HashMap<>(10));
                Long orgId = orgMap.get(numEntry.getKey());
                Long atId = tableMap.get(en.getKey());
                if (orgId == null || atId == null) {
                    continue;
                }
                QFilter qorg = acctOrgFilterMap.computeIfAbsent(orgId, k -> AccountUtils.getBaseDataFilter(orgId));
                DataSet parentDataSet = QueryServiceHelper.queryDataSet("bd_accountimport_getparentid", "bd_accountview",
                        "id,number,accounttable.number,createorg", new QFilter[]{qorg,
                                new QFilter("accounttable", "=", atId), new QFilter("number", "in", en.getValue())}, null);
                try (DataSet closingParentDataSet = parentDataSet) {
                    while (parentDataSet.hasNext()) {
                        Row row1 = parentDataSet.next();
                        String parentNumber = row1.getString("number");
                        long parentId = row1.getLong("id");
                        long createOrgId = row1.getLong("createorg");
                        accMap.put(parentNumber, parentId);
                        createorgMap.put(parentId, createOrgId);
                    }
                }
            }

        }
    }

    /**
     * Fills parentNumMap with each row's number and parent number, derives a missing parent number
     * from the table's numbering and writes it into the row, and counts repeats. For example,
     * "1001.01" appearing twice for one org and table counts 2.
     */
    private void prepareOtherDataCache(List<Map<String, Object>> dataList, Map<String, Map<String, Set<String>>> parentNumMap) {
        for (Map<String, Object> data : dataList) {
            Map<String, String> createorg = (Map<String, String>) data.get("createorg");
            Map<String, String> accounttable = (Map<String, String>) data.get("accounttable");
            String orgNumber = createorg.get("number");
            String tablenumber = accounttable.get("number");
            Map<String, String> parent = (Map<String, String>) data.get("parent");
            Map<String, Set<String>> accNumMap = parentNumMap.computeIfAbsent(orgNumber, key1 -> new HashMap<>(1));
            Set<String> accNumSet = accNumMap.computeIfAbsent(tablenumber, key1 -> new HashSet<>(10));
            String number = (String) data.get("number");
            accNumSet.add(number);
            String pnumber = "";
            Map<String, Object> tableInfo = tableInfoMap.get(tablenumber);
            if (tableInfo != null) {
                pnumber = getParentNumberByCurNumber(String.valueOf(tableInfo.get("seperator")), number,
                        (boolean) tableInfo.get("isinternational"), String.valueOf(tableInfo.get("accountlevel")));
            }
            if (!pnumber.isEmpty() && parent == null) {
                parent = new HashMap<>();
                parent.put("number", pnumber);
                data.put("parent", parent);
            }
            if (parent != null) {
                String str = parent.get("number");
                pnumber = (str == null ? "" : str);
                if (!StringUtils.isEmpty(pnumber)) {
                    accNumSet.add(pnumber);
                }
            }
            // The key concatenates org number, table number and account number with no delimiter,
            // and beforeImportData builds the same key.
            String key = orgNumber + tablenumber + number;
            int count = numberCountMap.get(key) == null ? 1 : numberCountMap.get(key) + 1;
            numberCountMap.put(key, count);
        }
    }

    /**
     * Writes resolved ids into each import row: the type id, the account's own id when it already
     * exists (which turns the row into an update), and the parent id. Ids of 0 or missing are not
     * written.
     */
    private void resetImportDataCache(List<Map<String, Object>> dataList) {
        if (parentMap.isEmpty()) {
            return;
        }
        for (Map<String, Object> data : dataList) {
            Map<String, Object> createorg = (Map<String, Object>) data.get("createorg");
            Map<String, Object> accounttable = (Map<String, Object>) data.get("accounttable");
            Map<String, Object> accounttype = (Map<String, Object>) data.get("accounttype");
            String orgNumber = (String) createorg.get("number");
            String accounttableNumber = (String) accounttable.get("number");
            String accounttypeNumber = (String) accounttype.get("number");
            Map<String, Long> tableTypeMap = typeMap.get(accounttableNumber);
            if (tableTypeMap != null) {
                Long accounttypeId = tableTypeMap.get(accounttypeNumber);
                if (accounttypeId != null && accounttypeId != 0) {
                    accounttype.put("id", accounttypeId);
                }
            }
            String number = String.valueOf(data.get("number"));
            Long id = parentMap.get(orgNumber).get(accounttableNumber).get(number);
            if (data.get("id") == null && id != null && id != 0) {
                data.put("id", id);
            }
            Map<String, Object> parent = (Map<String, Object>) data.get("parent");
            if (parent != null) {
                String parentNumber = (String) parent.get("number");
                if (!StringUtils.isEmpty(parentNumber)) {
                    Long parentId = parentMap.get(orgNumber).get(accounttableNumber).get(parentNumber);
                    if (parentId != null && parentId != 0) {
                        parent.put("id", parentId);
                    }
                }
            }
        }
    }

    /**
     * Cancels a row whose number appears more than once for the same org and table. For rows
     * matched to a stored account, it also cancels any change of table or type. The count lookup
     * unboxes, so initImportData must have counted this row.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        if (isUpdateImport(data)) {
            return;
        }
        Map<String, String> createorg = (Map<String, String>) data.get("createorg");
        Map<String, String> accounttable = (Map<String, String>) data.get("accounttable");
        Map<String, String> accounttype = (Map<String, String>) data.get("accounttype");
        String orgNumber = createorg.get("number");
        String tablenumber = accounttable.get("number");
        String accounttypeNumber = accounttype.get("number");
        String number = (String) data.get("number");
        String key = orgNumber + tablenumber + number;
        int count = numberCountMap.get(key);
        if (count > 1) {
            e.setCancel(true);
            e.setCancelMessage(String.format(ResManager.loadKDString("导入列表中存在%1$d个编码为%2$s的科目。", "AccountviewEdit_6",
                    "fi-bd-formplugin"), count, number));
        }
        IDataModel model = this.getModel();
        if (model.getDataEntity().getDataEntityState().getFromDatabase()) {
            DynamicObject org = (DynamicObject) model.getValue("createorg");
            if (org != null) {
                String DBorgNumber = org.getString("number");
                if (!DBorgNumber.equals(orgNumber)) {
                }
            }
            DynamicObject table = (DynamicObject) model.getValue("accounttable");
            if (table != null) {
                String DBtableNumber = (String) table.getString("number");
                if (!DBtableNumber.equals(tablenumber)) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("更新导入不支持修改科目表。", "AccountviewEdit_7",
                            "fi-bd-formplugin"));
                }
            }
            DynamicObject type = (DynamicObject) model.getValue("accounttype");
            if (type != null) {
                String DBtypeNumber = (String) type.getString("number");
                if (!DBtypeNumber.equals(accounttypeNumber)) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("更新导入不支持修改科目类型。", "AccountviewEdit_8",
                            "fi-bd-formplugin"));
                }
            }
        }
    }

    /**
     * Completes each imported new row: parent id, dimension and currency rows, level, then the
     * isassist and accheck flags. Existing accounts keep their original creating org.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel dataModel = this.getModel();
        Map<String, Object> data = e.getSourceData();
        if (isUpdateImport(data)) {
            return;
        }
        this.setRealParent(dataModel, data);
        this.fixEntry(dataModel, data);
        this.setRealLevel(dataModel);
        this.setHiddenProperty(dataModel);
        long id = (long) dataModel.getValue("id");
        // 更新导入触发名称修改事件
        if (dataModel.getDataEntity().getDataEntityState().getFromDatabase()) {
            dataModel.setValue("name", dataModel.getValue("name"));
        }
        // A matched existing account keeps its creating org as both createorg and org, written
        // between beginInit and endInit.
        if (createorgMap.get(id) != null) {
            long createOrgId = createorgMap.get(id);
            dataModel.beginInit();
            dataModel.setValue("createorg", createOrgId);
            dataModel.setValue("org", createOrgId);
            dataModel.endInit();
        }
        updateAddLeaf(data);
    }

    /**
     * Rows carrying update_import = "1" skip all custom import handling in this plugin.
     */
    private boolean isUpdateImport(Map<String, Object> data) {
        return data.containsKey("update_import") && "1".equals(data.get("update_import"));
    }

    /**
     * After a dimension row is deleted, isassist and accheck are recomputed from the remaining
     * rows.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp prop = e.getEntryProp();
        if ("checkitementry".equals(prop.getName())) {
            this.setHiddenProperty(this.getModel());
        }
    }

    /**
     * Resolves the parent id from the import caches for the row's org and table. If this row's own
     * number is cached with id 0, the row's id is recorded in its place.
     */
    private void setRealParent(IDataModel dataModel, Map<String, Object> data) {
        String number = (String) dataModel.getValue("number");
        Map<String, String> createorg = (Map<String, String>) data.get("createorg");
        Map<String, String> accounttable = (Map<String, String>) data.get("accounttable");
        String orgNumber = createorg.get("number");
        String accounttableNumber = accounttable.get("number");
        Map<String, Map<String, Long>> parentMapOfCurOrg = parentMap.get(orgNumber);
        if (parentMapOfCurOrg == null) {
            return;
        }
        Map<String, Long> parentMapOfCurTable = parentMapOfCurOrg.get(accounttableNumber);
        if (parentMapOfCurTable == null) {
            return;
        }
        if (parentMapOfCurTable.get(number) != null && parentMapOfCurTable.get(number) == 0) {
            parentMapOfCurTable.put(number, (long) dataModel.getValue("id"));
        }
        Map<String, String> parent = (Map<String, String>) data.get("parent");
        if (parent == null) {
            return;
        }
        String parentNumber = parent.get("number");
        if (StringUtils.isNotEmpty(parentNumber)) {
            Long parentId = parentMapOfCurTable.get(parentNumber);
            if (parentId != null) {
                parent.put("id", String.valueOf(parentId));
                dataModel.beginInit();
                dataModel.setValue("parent_id", parentId);
                dataModel.endInit();
            }
        }
    }

    private void updateAddLeaf(Map<String, Object> data) {
    }

    /**
     * When the import lists dimensions or currencies, rows whose item is not listed by number are
     * deleted, iterating backwards so deletions do not shift rows still to be visited. Rows
     * repeating the same item are then removed.
     */
    private void fixEntry(IDataModel dataModel, Map<String, Object> data) {
        DynamicObjectCollection checkitems = dataModel.getEntryEntity("checkitementry");
        Set<String> assistItemEntryNumbers = new HashSet<>(8);
        List<Object> checkitementry = (List<Object>) data.get("checkitementry");
        if (!CollectionUtils.isEmpty(checkitementry)) {
            for (Object entry : checkitementry) {
                Map<String, Object> jsonpObject = (Map<String, Object>)entry;
                Map<String, Object> asstactItemMap = (Map<String, Object>) jsonpObject.get("asstactitem");
                assistItemEntryNumbers.add((String) asstactItemMap.get("number"));
            }

            for (int i = checkitems.size() - 1; i >= 0; i--) {
                DynamicObject item = ((DynamicObject) checkitems.get(i)).getDynamicObject("asstactitem");
                if (item == null || assistItemEntryNumbers.isEmpty() || !assistItemEntryNumbers.contains(item.getString("number"))) {
                    dataModel.deleteEntryRow("checkitementry", i);
                }
            }
        }
        DynamicObjectCollection currencys = dataModel.getEntryEntity("currencyentry");
        Set<String> currAccountCurrencys = new HashSet<>(8);
        List<Object> currencyEntry = (List<Object>) data.get("currencyentry");

        if (!CollectionUtils.isEmpty(currencyEntry)) {
            for (Object currency : currencyEntry) {
                Map<String, Object> jsonObject = (Map<String, Object>)currency;
                Map<String, Object> currencyMap = (Map<String, Object>) jsonObject.get("currency");
                currAccountCurrencys.add((String) currencyMap.get("number"));
            }

            for (int i = currencys.size() - 1; i >= 0; i--) {
                DynamicObject currency = ((DynamicObject) currencys.get(i)).getDynamicObject("currency");
                if (currency == null || currAccountCurrencys.isEmpty() || !currAccountCurrencys.contains(currency.getString("number"))) {
                    dataModel.deleteEntryRow("currencyentry", i);
                }
            }
        }
        removeDupEntryRow(checkitems, "asstactitem");
        removeDupEntryRow(dataModel.getEntryEntity("currencyentry"), "currency");
    }

    /**
     * Keeps the first row for each item key and removes later repeats from the highest index down.
     * For example, keys [5, 7, 5, 7] remove index 3, then index 2.
     */
    private void removeDupEntryRow(DynamicObjectCollection entry, String keyField) {
        List<Object> ids = new ArrayList<>();
        List<Integer> indexs = new ArrayList<>();
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject dyo = ((DynamicObject) entry.get(i)).getDynamicObject(keyField);
            if (dyo != null) {
                Object pkValue = dyo.getPkValue();
                if (ids.contains(pkValue)) {
                    indexs.add(i);
                } else {
                    ids.add(pkValue);
                }
            }
        }
        for (int i = indexs.size(); i > 0; i--) {
            int index = indexs.get(i - 1);
            entry.remove(index);
        }
    }

    /**
     * Sets the level from the parent, as parent level plus one, also setting the control level and
     * copying enable. A parent known only by id uses the level recorded earlier in this import, or
     * 0 if unknown, giving level 1. Each row records its own level, so parents must import before
     * children.
     */
    private void setRealLevel(IDataModel dataModel) {
        DynamicObject parent = (DynamicObject) dataModel.getValue("parent");
        dataModel.beginInit();
        if (parent == null) {
            long parentId = (long) dataModel.getValue("parent_id");
            if (parentId != 0) {
                int plevel = levelMap.get(parentId) == null ? 0 : levelMap.get(parentId);
                dataModel.setValue("level", plevel + 1);
                dataModel.setValue("orgcontrollevel", plevel + 1);
            } else {
                dataModel.setValue("level", 1);
            }
        } else {
            dataModel.setValue("level", parent.getInt("level") + 1);
            dataModel.setValue("orgcontrollevel", parent.getInt("level") + 1);
            dataModel.setValue("enable", parent.get("enable"));
        }
        dataModel.endInit();
        levelMap.put(dataModel.getDataEntity().getLong("id"), dataModel.getDataEntity().getInt("level"));
    }

    /**
     * isassist becomes true when any row has a dimension, and accheck when any such row has org
     * check on. Both are written even when false.
     */
    private void setHiddenProperty(IDataModel dataModel) {
        DynamicObjectCollection checkitems = dataModel.getEntryEntity("checkitementry");
        boolean isAssist = false;
        boolean isAccheck = false;
        for (DynamicObject entry : checkitems) {
            DynamicObject item = entry.getDynamicObject("asstactitem");
            if (item != null) {
                isAssist = true;
                if (entry.getBoolean("enaccheck")) {
                    isAccheck = true;
                }
            }
        }
        dataModel.setValue("isassist", isAssist);
        dataModel.setValue("accheck", isAccheck);
    }

}
