/*
 * Extends the list page of account table reference schemes: it fills each row's enable status for
 * one org, runs a confirm-then-progress flow for the enable, disable, re-enable, reference delete
 * and balance transfer operations, and rewrites assist values as numbers on export. The org comes
 * from the filter: filterContainerAfterSearchClick and setFilter store it in the page cache under
 * "org", and getData and confirmCallBack read it back through getOrgId. afterDoOperation stores
 * the operation key in the page cache and then asks for confirmation. On Yes, confirmCallBack
 * checks the org and the scheme's status and opens the bd_refop_progress modal. When that modal
 * returns a report id, closedCallBack refreshes the list and opens that report. Deleting schemes
 * also deletes their reports, and the individuation button is blocked for schemes that are already
 * enabled.
 */
package kd.fi.bd.formplugin.accounttableref;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.util.QFBuilder;

/**
 * Holds no instance fields, so the page cache is the only state passed between events: "org" for
 * the filtered org and "op_key" for the operation waiting on confirmation.
 */
public class AccountTableRefList extends AbstractListPlugin {

    /**
     * Operation keys; the five keys besides OP_DELETE lead to the confirmation and progress flow
     * in afterDoOperation.
     */
    private static final String BALTRANS = "baltrans";
    private static final String REFDELETE = "refdelete";
    private static final String REFREENABLE = "refreenable";
    private static final String OP_KEY = "op_key";
    private static final String ACCOUNT_TABLE_REF_ID = "accountTableRefId";
    private static final String ORG = "org";
    /**
     * Used both as the form id of the progress dialog and as the close callback action id that
     * closedCallBack matches.
     */
    private static final String BD_REFOP_PROGRESS = "bd_refop_progress";
    private static final String REFDISABLE = "refdisable";
    private static final String REFENABLE = "refenable";
    private static final String DATE = "date";
    private static final String ENABLESTATUS = "enablestatus";
    private static final String CALL_BACK_REFOP = "call_back_refop";
    public static final String OP_DELETE = "delete";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
        super.beforeCreateListDataProvider(e);
        // Replaces the list data provider so that each page of rows is post-processed after the
        // standard query.
        e.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page needs no lookup, and a list whose row type has no enablestatus
                // property has nowhere to write the result, so both cases return the rows
                // untouched.
                if (rows.isEmpty() || !rows.getDynamicObjectType().getProperties().containsKey(ENABLESTATUS)) {
                    return rows;
                }
                // show each scheme's enable status for the org chosen in the filter
                long orgId = getOrgId();
                // Collecting into a set removes duplicates, so rows that share a master id add
                // only one entry to the "in" filter.
                Set<Long> masterIds = rows.stream().map(row -> row.getLong("masterid")).collect(Collectors.toSet());
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add(ORG, "=", orgId);
                qfBuilder.add("accountref.masterid", "in", masterIds);
                // If several records come back for the same master id, put overwrites, so the last
                // record read wins.
                Map<Long, String> statuses = new HashMap<>(masterIds.size());
                for (DynamicObject record : QueryServiceHelper.query("bd_accttabref_record",
                        "accountref.masterid, enablestatus", qfBuilder.toArray())) {
                    statuses.put(record.getLong("accountref.masterid"), record.getString(ENABLESTATUS));
                }
                for (DynamicObject row : rows) {
                    // Rows with no record for the current org show an empty status. When getOrgId
                    // returns 0, the query filters on org 0.
                    row.set(ENABLESTATUS, statuses.getOrDefault(row.getLong("masterid"), ""));
                }
                return rows;
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Operation reports tied to the schemes that were actually deleted are removed, so none
        // are left pointing at deleted rows.
        if (OP_DELETE.equals(operateKey) && e.getOperationResult() != null
                && !e.getOperationResult().getSuccessPkIds().isEmpty()) {
            // Only the ids that were actually deleted go into the "in" filter, so a partly failed
            // batch keeps the reports of the schemes that survived.
            Object[] primaryKeyValues = e.getOperationResult().getSuccessPkIds().toArray();
            DeleteServiceHelper.delete("bd_refop_report", new QFBuilder("accttabref", "in", primaryKeyValues).toArray());
        }
        // The key is cached before the dialog opens because confirmCallBack receives only the
        // callback id and the result, not the operation key.
        if ((REFENABLE.equals(operateKey) || REFDISABLE.equals(operateKey)
                || REFREENABLE.equals(operateKey) || REFDELETE.equals(operateKey)
                || BALTRANS.equals(operateKey))
                && e.getOperationResult().isSuccess()) {
            setOp(operateKey);
            // The CALL_BACK_REFOP id routes the user's answer back to confirmCallBack.
            getView().showConfirm(ResManager.loadKDString("请确认是否执行该操作？", "AccountTableRefList_2", "fi-bd-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALL_BACK_REFOP));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer to this particular confirmation continues; any other answer closes
        // silently.
        if (CALL_BACK_REFOP.equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            // Uses only the first selected row and returns null when nothing is selected.
            DynamicObject accountTableRefDO = getAccountTableRefDO();
            if (null == accountTableRefDO) {
                getView().showTipNotification(ResManager.loadKDString("请选择执行数据。", "AccountTableRefList_3", "fi-bd-formplugin"));
                return;
            }
            long orgId = getOrgId();
            long createOrgId = accountTableRefDO.getLong("createorg_id");
            String operateKey = getOp();
            // Every operation except balance transfer must run in the scheme's creation org. For
            // example, a scheme created in org 100 while the filter org is 200 stops here with a
            // tip naming org 100.
            if (orgId != createOrgId && !BALTRANS.equals(operateKey)) {
                getView().showTipNotification(
                    String.format(ResManager.loadKDString("请在创建组织\"%s\"进行操作。", "AccountTableRefList_4", "fi-bd-formplugin"),
                        accountTableRefDO.getString("createorg.name")));
                return;
            }
            Date date = accountTableRefDO.getDate("enabledate");
            // The status is read for the scheme's own enable date; an empty string means no record
            // exists for this org and date.
            String status = getEnableStatus(orgId, accountTableRefDO.getLong("masterid"), date);
            if (BALTRANS.equals(operateKey)) {
                // Balance transfer needs status "C" for this org and date.
                if (!Objects.equals("C", status)) {
                    getView().showTipNotification(ResManager.loadKDString("请先启用对照关系，再进行余额结转。", "AccountTableRefList_5", "fi-bd-formplugin"));
                    return;
                }
                // It also needs the org to have an account book flagged isbizunit.
                if (!isBizUnit(orgId)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择实体组织进行余额结转。", "AccountTableRefList_6", "fi-bd-formplugin"));
                    return;
                }
            }
            FormShowParameter form = new FormShowParameter();
            form.setFormId(BD_REFOP_PROGRESS);
            form.getOpenStyle().setShowType(ShowType.Modal);
            form.setCustomParam(ORG, orgId);
            form.setCustomParam(ACCOUNT_TABLE_REF_ID, accountTableRefDO.getLong("masterid"));
            // The date is passed as a Base64 string from SerializationUtils, not as a Date, so the
            // receiving form has to deserialize it the same way.
            form.setCustomParam(DATE, SerializationUtils.serializeToBase64(date));
            form.setCustomParam(OP_KEY, operateKey);
            // Using the form id as the action id ties the close event of this dialog to the branch
            // in closedCallBack.
            form.setCloseCallBack(new CloseCallBack(this, BD_REFOP_PROGRESS));
            getView().showForm(form);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A non-null return value is used as the primary key of a bd_refop_report; a dialog closed
        // without data only ends the flow.
        if (BD_REFOP_PROGRESS.equals(actionId) && !Objects.isNull(returnData)) {
            IListView view = (IListView) getView();
            // Refreshing first lets the list show the changed enable statuses before the report
            // tab opens.
            view.refresh();
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId("bd_refop_report");
            bill.setPkId(returnData);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(bill);
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerAfterSearchClick(e);
        Object filterValue = e.getFilterValue("useorg.id");
        // Only a Long value replaces the cached org; any other value leaves the previous org in
        // place.
        if (filterValue instanceof Long) {
            getPageCache().put(ORG, filterValue.toString());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters();
        // The "customfilter" cache entry is JSON: a list of maps whose "FieldName" and "Value"
        // entries are lists. For an entry whose first field name is useorg.id, its first non-null
        // value becomes the org. If several entries match, the last one wins.
        String customfilterSer = getPageCache().get("customfilter");
        if (!Objects.isNull(customfilterSer)) {
            List<Map<String, List<Object>>> customFilters = (List<Map<String, List<Object>>>) SerializationUtils.fromJsonString(customfilterSer, ArrayList.class);
            for (Map<String, List<Object>> customFilter : customFilters) {
                List<Object> fieldNames = customFilter.get("FieldName");
                if (fieldNames != null && fieldNames.size() != 0 && "useorg.id".equals(fieldNames.get(0))) {
                    List<Object> orgIds = customFilter.get("Value");
                    if (orgIds != null && orgIds.size() != 0 && orgIds.get(0) != null) {
                        getPageCache().put(ORG, orgIds.get(0).toString());
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        // Uses two passes so each entity is loaded once: the first collects the referenced ids per
        // entity, then the numbers are loaded in batches, and the second pass rewrites each value.
        DynamicObject[] queryValues = e.getQueryValues();
        Map<String, Set<Long>> entityValues = new HashMap<>(queryValues.length);
        for (DynamicObject queryValue : queryValues) {
            DynamicObjectCollection entries = queryValue.getDynamicObjectCollection("mappingentry");
            for (DynamicObject entry : entries) {
                DynamicObjectCollection assgrpEntries = entry.getDynamicObjectCollection("assgrpentry");
                for (DynamicObject assgrpEntry : assgrpEntries) {
                    DynamicObject assistItem = assgrpEntry.getDynamicObject("assisttype");
                    String value = assgrpEntry.getString("value");
                    String valueType = assistItem.getString("valuetype");
                    // Blank values and value type "3" are skipped. Type "2" reads from
                    // bos_assistantdata_detail; every other type reads from the entity named by
                    // the assist type's valuesource.number.
                    if (StringUtils.isNotBlank(value) && !"3".equals(valueType)) {
                        String entityId = "2".equals(valueType) ? "bos_assistantdata_detail" : assistItem.getString("valuesource.number");
                        entityValues.compute(entityId, (key, set) -> {
                            if (null == set) {
                                set = new HashSet<>(1);
                            }
                            // Long.valueOf throws NumberFormatException if a stored value is not
                            // numeric, which stops the whole export hook.
                            set.add(Long.valueOf(value));
                            return set;
                        });
                    }
                }
            }
        }
        Map<String, Map<Long, String>> entityNumbers = new HashMap<>(entityValues.size());
        QFBuilder qfBuilder = new QFBuilder();
        for (Map.Entry<String, Set<Long>> entityValue : entityValues.entrySet()) {
            // One builder is reused across entities, so it is cleared before each filter to keep
            // earlier ids out.
            qfBuilder.clear();
            qfBuilder.add("id", "in", entityValue.getValue());
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(entityValue.getKey(), "number", qfBuilder.toArray());
            Map<Long, String> pkNumbers = loadFromCache.entrySet().stream()
                    .collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), x -> x.getValue().getString("number")));
            entityNumbers.put(entityValue.getKey(), pkNumbers);
        }
        for (DynamicObject queryValue : queryValues) {
            DynamicObjectCollection entries = queryValue.getDynamicObjectCollection("mappingentry");
            for (DynamicObject entry : entries) {
                DynamicObjectCollection assgrpEntries = entry.getDynamicObjectCollection("assgrpentry");
                for (DynamicObject assgrpEntry : assgrpEntries) {
                    DynamicObject assistItem = assgrpEntry.getDynamicObject("assisttype");
                    String value = assgrpEntry.getString("value");
                    String valueType = assistItem.getString("valuetype");
                    if (StringUtils.isNotBlank(value) && !"3".equals(valueType)) {
                        String entityId = "2".equals(valueType) ? "bos_assistantdata_detail" : assistItem.getString("valuesource.number");
                        Map<Long, String> singleEntityNumbers = entityNumbers.get(entityId);
                        // An entity with no number map gets its value cleared, not left as an id.
                        if (Objects.isNull(singleEntityNumbers)) {
                            assgrpEntry.set("value", "");
                            continue;
                        }
                        // An id missing from the loaded map gives null. For example, value "1001"
                        // with no row 1001 is written as null.
                        String number = singleEntityNumbers.get(Long.valueOf(value));
                        assgrpEntry.set("value", number);
                    }
                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemkey = evt.getItemKey();
        // Reads the selection from the list control "billlistap", not from the view.
        BillList billList = (BillList)getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if ("bar_individuation".equals(itemkey)) {
            // Individuation needs exactly one selected scheme; both checks only show a tip and
            // return.
            if (rows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请“选择”要执行的数据。", "AccountTableRefList_7", "fi-bd-formplugin"));
                return;
            }
            if (rows.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("暂不支持同时对多个“科目表版本化方案”维护个性化数据。", "AccountTableRefList_8", "fi-bd-formplugin"));
                return;
            }
            Object accountRefId = rows.getPrimaryKeyValues()[0];
            // Only the first of these org ids is used by checkCurrRefEnable.
            List<Long> useOrgIds = getSelectedMainOrgIds();
            boolean isRefEnable = checkCurrRefEnable(accountRefId,useOrgIds);

            // Canceling the click keeps the individuation form from opening for a scheme that has
            // status C or E in the org.
            if (isRefEnable) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("该方案已启用，不允许维护个性数据，请先执行反启用，再进行修改。", "AccountTableRefList_9", "fi-bd-formplugin"));
            }
        }
    }

    /**
     * @Description: 校验当前对照关系是否启用
     * @param accountRefId 对照关系id
     * @param useOrgIds 使用组织id，取第一个
     */
    protected static boolean checkCurrRefEnable(Object accountRefId,List<Long> useOrgIds) {
        // Joins the scheme to its enable records through the master id and looks for any record in
        // the given org with status C or E. "top 1" is enough because only the existence of a row
        // matters.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select top 1 a.fid from t_bd_accounttableref a ");
        sqlBuilder.append("  inner join t_bd_accttabref_record b ");
        sqlBuilder.append(" on a.fmasterid = b.faccountrefid where ");
        sqlBuilder.append(" a.fid = ? ", accountRefId);
        // useOrgIds.get(0) throws if the list is empty, so callers must pass at least one org.
        sqlBuilder.append(" and b.forgid = ? ", useOrgIds.get(0));
        sqlBuilder.appendIn(" and b.fenablestatus ", new String[] { "C", "E" });
        // Runs on the "fi" route; try-with-resources closes the DataSet after hasNext.
        try(DataSet dataSet = DB.queryDataSet(AccountTableRefList.class.getName(), DBRoute.of("fi"), sqlBuilder)) {
            return dataSet.hasNext();
        }
    }

    /**
     * Returns 0 when no org has been cached yet; callers then compare against or filter on org 0.
     */
    private long getOrgId() {
        String orgValue = getPageCache().get(ORG);
        if (StringUtils.isNotBlank(orgValue)) {
            return Long.parseLong(orgValue);
        }
        return 0L;
    }

    private DynamicObject getAccountTableRefDO() {
        IListView listView = (IListView) getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        if (!selectedRows.isEmpty()) {
            Object pk = selectedRows.get(0).getPrimaryKeyValue();
            // Loads only the fields the confirm flow reads; createorg_id and createorg.name both
            // come from the createorg reference.
            return BusinessDataServiceHelper.loadSingle(pk, "bd_accounttableref", String.join(",", "id", "enabledate", "createorg", "masterid"));
        }
        return null;
    }

    private String getEnableStatus(long orgId, long accountTableRefMasterId, Date date) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        // Matches the enable date exactly, so a record for another date of the same scheme and org
        // is not found.
        qfBuilder.add("enabledate", "=", date);
        qfBuilder.add("accountref.masterid", "=", accountTableRefMasterId);
        // Reads through the cache and returns the first matching record's status, or "" if none
        // matches.
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache("bd_accttabref_record", "enablestatus", qfBuilder.toArray());
        if (Objects.isNull(record)) {
            return "";
        }
        return record.getString("enablestatus");
    }

    private boolean isBizUnit(long orgId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("isbizunit", "=", true);
        qfBuilder.add("org", "=", orgId);
        // The org counts as a business unit when at least one account book in gl_accountbook has
        // isbizunit set for it.
        boolean exists = QueryServiceHelper.exists("gl_accountbook", qfBuilder.toArray());
        return exists;
    }

    /**
     * Returns null if afterDoOperation has not stored a key on this page.
     */
    private String getOp() {
        return getPageCache().get(OP_KEY);
    }

    private void setOp(String op) {
        getPageCache().put(OP_KEY, op);
    }
}
