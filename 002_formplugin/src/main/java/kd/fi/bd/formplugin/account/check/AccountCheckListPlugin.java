/*
 * Drives the account health check list: it fills default filter values, rewrites category filters
 * into detail-category conditions, and checks toolbar actions before they run. setFilter turns the
 * check-category filter and its helper field into conditions on entryentity.detailcategory, so the
 * list data provider only receives real field filters. beforeItemClick runs the checks for the
 * full-check and repair buttons and cancels the click on the first failure, so itemClick can rely
 * on the filters and selections those checks required. A full check is sent as a realtime
 * background job shown in a progress form. Its close callback reports the job result and refreshes
 * the list.
 */
package kd.fi.bd.formplugin.account.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.accounthealth.accountrepair.repair.AccountRepairContext;
import kd.fi.bd.accounthealth.util.AccountPropControlCheckUntil;
import kd.fi.bd.accounthealth.vo.AccountRepairResVO;
import kd.fi.bd.business.service.accountrepair.AccountRepairCommonService;
import kd.fi.bd.enums.AccountPropCategory;
import kd.fi.bd.enums.AccountPropDetail;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PermissonType;

import org.apache.commons.lang3.StringUtils;

/**
 * 科目健康巡检列表插件
 */
public class AccountCheckListPlugin extends AbstractListPlugin {

    /**
     * 科目表属性*
     */
    private static final String ACCOUNTTABLE_ID = "accounttable.id";

    /**
     * 使用组织*
     */
    private static final String USEORG_ID = "useorg.id";

    /**
     * Page cache key that stores the default account table id, so the first enabled table is
     * looked up only once per page.
     */
    private static final String DEF_ACCTABLEID = "accTableId";

    /**
     * Filter field for the check category. It is turned into detail-category conditions in
     * setFilter and then removed from the query.
     */
    private static final String CHECK_CATEGORY = "checkcategory";

    /**
     * 明细分类快速选择*
     */
    private static final String DETAIL_CATEGORY_HELP = "detailcategoryhelp";
    
    /**
     * 实际的明细字段*
     */
    private static final String DETAIL_CATEGORY = "entryentity.detailcategory";
    
    /**
     * Toolbar control whose item clicks reach beforeItemClick and itemClick once the listener is
     * registered.
     */
    private static final String TOOLBARAP = "toolbarap";
    
    private static final String REPAIR_FOR_ACCOUNT = "repairforaccount";
    
    private static final String CHECK = "check";
    
    private static final String BILLLISTAP = "billlistap";
    
    /**
     * Permission item checked against the selected use orgs before a full check runs.
     */
    private static final String CHECK_PERM_ITEM_ID = "46/AQF9A0MTP";
    
    /**
     * Permission item checked against the use orgs of the selected result rows before a repair
     * runs.
     */
    private static final String REPAIR_PERM_ITEM_ID = "46/AXA09RB9O";
    /**
     * Without this registration, beforeItemClick and itemClick never receive clicks from the
     * toolbar.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(TOOLBARAP);
    }

    /**
     * Sets default values for the common filter columns when the filter container is built. Chosen
     * defaults are kept in the page cache so a rebuild reuses them.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();

            IPageCache pageCache = this.getPageCache();

            // Columns that match none of these keys are left unchanged.
            switch (fieldName) {
                case USEORG_ID: {
                    // A cached org id wins over a new lookup, so a rebuilt container keeps the
                    // same default org.
                    String defaultOrg = pageCache.get("orgId");
                    if (defaultOrg == null) {
                        List<Long> orgList = getAllUseOrg();
                        if (CollectionUtils.isNotEmpty(orgList)) {
                            long loginOrg = RequestContext.get().getOrgId();
                            // The login org is preferred when the user may view it. For example,
                            // if the login org is 100 and the permitted list is [200, 100], the
                            // default is "100". If 100 is not in the list, the first entry, "200",
                            // is used.
                            defaultOrg = orgList.contains(loginOrg) ? String.valueOf(loginOrg) : String.valueOf(orgList.get(0));
                        }
                        // When no permitted org exists, defaultOrg stays null and null is what
                        // gets cached and set as the default.
                        pageCache.put("orgId", defaultOrg);
                    }
                    filterColumn.setDefaultValue(defaultOrg);
                    break;
                }

                case ACCOUNTTABLE_ID: {
                    String accTableId = pageCache.get(DEF_ACCTABLEID);
                    if (StringUtils.isEmpty(accTableId)) {
                        List<ComboItem> comboItems = this.getAccountTableComboItem();
                        if (comboItems.isEmpty()) {
                            // This return leaves the whole method, not just this case, so any
                            // later columns in the loop get no default when no enabled account
                            // table exists.
                            return;
                        }
                        // The first enabled account table, in query order, becomes the default.
                        accTableId = comboItems.get(0).getValue();
                        pageCache.put(DEF_ACCTABLEID, accTableId);
                    }
                    filterColumn.setDefaultValue(accTableId);
                    break;
                }
                // The helper combo shows only the details of the chosen check category. It shows
                // every detail when no category is chosen.
                case DETAIL_CATEGORY_HELP: {
                    // Only the first selected category is used. A null or empty result leaves
                    // checkCategory null, which selects the full detail list.
                    List<String> checkCategorys = this.getCustomFilterValues(CHECK_CATEGORY);
                    String checkCategory = null;
                    if (CollectionUtils.isNotEmpty(checkCategorys)) {
                        checkCategory = checkCategorys.get(0);
                    }
                    ((CommonFilterColumn) filterColumn).setComboItems(this.getDetailComboItems(checkCategory));
                    break;
                }
            }
        }
    }

    /**
     * Builds combo items from the AccountPropDetail enum, using each detail's name as the label
     * and its type as the value.
     */
    protected List<ComboItem> getDetailComboItems(String checkCategory) {
        List<ComboItem> comboItems = new ArrayList<>(8);
        // An empty or null category lists every enum value, not only those of a single category.
        if (StringUtils.isEmpty(checkCategory)) {
            for (AccountPropDetail value : AccountPropDetail.values()) {
                comboItems.add(new ComboItem(new LocaleString(value.getName()), value.getType()));
            }
            return comboItems;
        }

        // Items keep the order in which getAccountPropDetails returns them.
        List<AccountPropDetail> details = AccountPropDetail.getAccountPropDetails(checkCategory);

        details.forEach(accountPropDetail -> comboItems.add(new ComboItem(new LocaleString(accountPropDetail.getName()), accountPropDetail.getType())));
        return comboItems;
    }

    /**
     * Reads the current values of a filter field as strings. It returns null when the list has no
     * control filters, so callers must handle null as well as empty.
     */
    protected List<String> getCustomFilterValues(String fieldName) {
        ControlFilters controlFilters = this.getControlFilters();
        if (controlFilters == null) {
            return null;
        }
        List<Object> result = controlFilters.getFilter(fieldName);
        List<String> ids = new ArrayList<>(result.size());
        for (Object v : result) {
            // Blank values are dropped, so a cleared filter gives an empty list instead of a list
            // that holds "".
            if (!"".equals(v.toString())) {
                ids.add(v.toString());
            }
        }
        return ids;
    }

    /**
     * Rewrites the list query filters in place: category filters become detail-category
     * conditions, the helper field is renamed to the real entry field, and the category filters
     * themselves are removed.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        //兼容传入查询条件为枚举类
        convertCategorySchemeFilter(filters);

        // Case one is an equals filter on the category with no helper filter. Every detail type of
        // that category is added as an "in" condition.
        if (filters.stream().anyMatch(qFilter -> CHECK_CATEGORY.equals(qFilter.getProperty()) && "=".equals(qFilter.getCP()))
                && filters.stream().noneMatch(qFilter -> DETAIL_CATEGORY_HELP.equals(qFilter.getProperty()))) {
            // A null category value becomes "", which is then passed to getAccountPropDetailTypes.
            String checkCategory = filters.stream().filter(qFilter -> CHECK_CATEGORY.equals(qFilter.getProperty())).map(y -> y.getValue() == null ? "":y.getValue().toString()).findFirst().get();
            QFilter filter = new QFilter(DETAIL_CATEGORY, "in", AccountPropDetail.getAccountPropDetailTypes(checkCategory));
            filters.add(filter);
        } else if (filters.stream().anyMatch(qFilter -> CHECK_CATEGORY.equals(qFilter.getProperty()) && "=".equals(qFilter.getCP()))
                && filters.stream().anyMatch(qFilter -> DETAIL_CATEGORY_HELP.equals(qFilter.getProperty()))) {
            // Unlike case one, a null value here is not mapped to "" before toString.
            String checkCategory = filters.stream().filter(qFilter -> CHECK_CATEGORY.equals(qFilter.getProperty())).map(y -> y.getValue().toString()).findFirst().get();
            String detailCategory = filters.stream().filter(qFilter -> DETAIL_CATEGORY_HELP.equals(qFilter.getProperty())).map(y -> y.getValue().toString()).findFirst().get();
            List<String> details = AccountPropDetail.getAccountPropDetailTypes(checkCategory);
            if (!details.contains(detailCategory)) {
                filters.removeIf(qFilter -> DETAIL_CATEGORY_HELP.equals(qFilter.getProperty()));
                QFilter filter = new QFilter(DETAIL_CATEGORY, "in", AccountPropDetail.getAccountPropDetailTypes(checkCategory));
                filters.add(filter);
            }
        }
        // Renames any helper filter left in the list to entryentity.detailcategory.
        for (QFilter qFilter : filters) {
            changeFilter(qFilter);
        }
        // Must run after the conversions above, which read the category filters before they are
        // dropped.
        filters.removeIf(qFilter -> CHECK_CATEGORY.equals(qFilter.getProperty()));

    }

    /**
     * Handles category filters that come from scheme queries with operators other than plain
     * equals. It adds matching detail-category conditions, and equals filters are handled later in
     * setFilter.
     */
    private void convertCategorySchemeFilter(List<QFilter> filters) {
        // Iterates over a copy because the loop adds to and removes from filters.
        List<QFilter> resFilter = new ArrayList<>(filters);
        for (QFilter qFilter : resFilter) {
            if (CHECK_CATEGORY.equals(qFilter.getProperty())) {
                // A value of "EMPTY", compared ignoring case, means rows with no detail category,
                // so an "is null" condition is added. No operator case is checked for this filter.
                if ("EMPTY".equalsIgnoreCase(qFilter.getValue() == null ? "" : qFilter.getValue().toString())) {
                    QFilter filter = new QFilter(DETAIL_CATEGORY, "is null", null);
                    filters.add(filter);
                    continue;
                }
                switch (qFilter.getCP().toLowerCase()) {
                    case "!=":
                    case "<>": {
                        // The value is cast to a single String, so a non-string value here fails
                        // with ClassCastException.
                        String value = (String) qFilter.getValue();
                        QFilter filter = new QFilter(DETAIL_CATEGORY, "not in", AccountPropDetail.getAccountPropDetailTypes(value));
                        filters.add(filter);
                        break;
                    }
                    case "in": {
                        // Merges the detail types of every listed category. For example,
                        // categories A and B with details [a1, a2] and [b1] give "in [a1, a2,
                        // b1]".
                        List<String> values = (List<String>) qFilter.getValue();
                        List<String> details = new ArrayList<>(16);
                        values.forEach(val -> details.addAll(AccountPropDetail.getAccountPropDetailTypes(val)));
                        QFilter filter = new QFilter(DETAIL_CATEGORY, "in", details);
                        filters.add(filter);
                        break;
                    }
                    case "not in": {
                        List<String> values = (List<String>) qFilter.getValue();
                        List<String> details = new ArrayList<>(16);
                        values.forEach(val -> details.addAll(AccountPropDetail.getAccountPropDetailTypes(val)));
                        QFilter filter = new QFilter(DETAIL_CATEGORY, "not in", details);
                        filters.add(filter);
                        break;
                    }
                    // "is not null" removes every category filter and adds no detail condition, so
                    // the category does not narrow the list.
                    case "is not null":
                        filters.removeIf(filter1 -> CHECK_CATEGORY.equals(filter1.getProperty()));
                        break;
                    // Equals and other operators add nothing here.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 获取拥有许可权的组织*
     *
     * @return
     */
    protected List<Long> getAllUseOrg() {
        // Asks for the orgs where the current user holds the view permission on
        // bd_account_checkresult in the fibd app.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10", "fibd", "bd_account_checkresult", PermissonType.VIEW.getPermId());
        // When the result is null, or lacks both all-org permission and explicit orgs, the user
        // sees an error and gets an empty list, which leaves the org filter without a default.
        if (null == result || !result.hasAllOrgPerm() && result.getHasPermOrgs().size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“科目健康巡检”的“查询”权限，请联系管理员。", "AccountCheckListPlugin_12", "fi-bd-formplugin"));
            return Collections.emptyList();
        }
        if (result.hasAllOrgPerm()) {
            // All-org permission expands to every org returned for view 10.
            return OrgUnitServiceHelper.getAllOrgByViewId(10L, true);
        }
        return result.getHasPermOrgs();
    }

    /**
     * 获取科目表*
     *
     * @return
     */
    protected List<ComboItem> getAccountTableComboItem() {
        // Builds one combo item per enabled bd_account_table row, with the name as label and the
        // id as a string value.
        List<ComboItem> comboItems = new ArrayList<>(8);
        QFilter enableFilter = new QFilter("enable", "=", true);
        DataSet tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable", "id,name", new QFilter[]{enableFilter}, null);

        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = tableSet) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ComboItem com = new ComboItem(new LocaleString(row.getString("name")), String.valueOf(row.getLong("id")));
                comboItems.add(com);
            }
        }
        return comboItems;

    }

    /**
     * Replaces the default list data provider, so list rows are loaded by
     * AccountCheckListDataProvider.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 设置自定义列表数据提供者
        args.setListDataProvider(new AccountCheckListDataProvider());
        super.beforeCreateListDataProvider(args);
    }

    /**
     * Validates the full-check and repair buttons before itemClick runs. Each failed check shows a
     * message, cancels the event and returns, so only the first failure is reported.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        List<Long> orgs = BDUtil.getCustomFilterIds(this.getView(), USEORG_ID);
        // Maximum number of orgs per operation, read from a bill parameter with 5 passed as the
        // default. It applies to both buttons.
        int batchSize = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.account.healthcheck.orgsize", 5);

        if (CHECK.equals(key)) {
            // The full check is refused unless this bill parameter switch is on. The default
            // passed is false.
            boolean isOpen = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.bd.account.healthcheck", false);
            if (!isOpen) {
                this.getView().showTipNotification(ResManager.loadKDString("暂未开启科目健康巡查功能，此功能为灰度功能，请联系系统管理员进行配置后使用。", "AccountCheckListPlugin_8", "fi-bd-formplugin"));
                evt.setCancel(true);
                return;
            }
            // checkPermission returns true when any filtered org lacks the permission, and that
            // blocks the check.
            if (checkPermission(CHECK_PERM_ITEM_ID, orgs)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“科目健康巡检”的“全量检查”权限，请联系管理员。", "AccountCheckListPlugin_16", "fi-bd-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Scheme queries are refused here because the org and account table values are read
            // from the common filters.
            if (isFromSchemeFilter()) {
                this.getView().showTipNotification(ResManager.loadKDString("“方案查询”界面不支持全量检查，请使用“常用条件”过滤后再进行全量检查。", "AccountCheckListPlugin_14", "fi-bd-formplugin"));
                evt.setCancel(true);
                return;
            }
            // itemClick later takes the first entry of this list, so an empty list must be stopped
            // here.
            List<Long> accountTable = BDUtil.getCustomFilterIds(this.getView(), ACCOUNTTABLE_ID);
            if (CollectionUtils.isEmpty(accountTable)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“科目表”再点击“全量检查”。", "AccountCheckListPlugin_9", "fi-bd-formplugin"));
                evt.setCancel(true);
                return;
            }

            // Any disabled or frozen org among the filter orgs blocks the check. The names are
            // joined with commas in the message.
            String orgNames = this.loadDisabledOrgName(orgs);
            if (StringUtils.isNotEmpty(orgNames)) {
                this.getView().showTipNotification(ResManager.loadKDString("组织“%s”已被禁用或核算组织职能封存，禁止进行科目健康检查。", "AccountCheckListPlugin_10", "fi-bd-formplugin", orgNames));
                evt.setCancel(true);
                return;
            }

            // For example, with batchSize 5, six selected orgs cancel the check, while an empty
            // org list passes.
            if (CollectionUtils.isNotEmpty(orgs) && orgs.size() > batchSize) {
                this.getView().showTipNotification(ResManager.loadKDString("每次操作最多只能检查%s个组织的科目，请减少选择的组织数量后再点击全量检查。", "AccountCheckListPlugin_11", "fi-bd-formplugin", batchSize));
                evt.setCancel(true);
                return;
            }
        } else if (evt.getItemKey().equals(REPAIR_FOR_ACCOUNT)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请“选择”要执行的数据。", "AccountCheckListPlugin_1", "fi-bd-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Primary keys of the selected result rows, reused in the id filter and again in
            // itemClick.
            List<Object> selectRowIds = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", selectRowIds);
            Set<Long> orgIds = new HashSet<>(8);
            // Collects the distinct use orgs of the selected result rows. The set removes
            // duplicates, so the batch limit below counts orgs, not rows.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("check_org_enable", "bd_account_checkresult", "useorg.id", filter.toArray(), "longnumber", -1)) {
                for (Row row : dataSet) {
                    orgIds.add(row.getLong(USEORG_ID));
                }
            }
            if (checkPermission(REPAIR_PERM_ITEM_ID, new ArrayList<>(orgIds))) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“科目健康巡检”的“修改”权限，请联系管理员。", "AccountCheckListPlugin_17", "fi-bd-formplugin"));
                evt.setCancel(true);
                return;
            }
            if (isFromSchemeFilter()) {
                this.getView().showTipNotification(ResManager.loadKDString("方案查询界面不支持修改，请使用常用条件过滤后再进行修改。", "AccountCheckListPlugin_19", "fi-bd-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Repair needs a category from the common filter. itemClick reads the first entry of
            // this same list.
            List<String> checkCategorys = this.getCustomFilterValues(AccountCheckListPlugin.CHECK_CATEGORY);
            if (CollectionUtils.isEmpty(checkCategorys)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择具体的检查大类后再点击修改。", "AccountCheckListPlugin_3", "fi-bd-formplugin"));
                evt.setCancel(true);
                return;
            }
            String checkCategory = checkCategorys.get(0);

            List<String> details = AccountPropDetail.getAccountPropDetailTypes(checkCategory);

            List<String> detailcategorys = this.getCustomFilterValues(AccountCheckListPlugin.DETAIL_CATEGORY_HELP);

            // For the OTHER category, a detail category that belongs to OTHER must also be
            // selected, because a repair applies to one specific detail.
            if (checkCategory.equals(AccountPropCategory.OTHER.getType())
                    && (CollectionUtils.isEmpty(detailcategorys) || !details.contains(detailcategorys.get(0)))) {
                this.getView().showTipNotification(ResManager.loadKDString("检查大类为“其他”条件下进行修改时，请选择详细的”明细分类“。", "AccountCheckListPlugin_7", "fi-bd-formplugin"));
                evt.setCancel(true);
                return;
            } else {
                if (CollectionUtils.isNotEmpty(detailcategorys) && checkCategory.equals(AccountPropCategory.OTHER.getType())) {
                    // For OTHER with detail categories chosen, disableRepairPropCheck may return a
                    // message. When it does, the message is shown and the repair is blocked.
                    Optional<String> detailPropCheck = AccountPropControlCheckUntil.disableRepairPropCheck(detailcategorys);
                    if (detailPropCheck.isPresent()) {
                        this.getView().showTipNotification(detailPropCheck.get());
                        evt.setCancel(true);
                        return;
                    }
                }
            }

            // For example, with batchSize 5, selected rows that span six use orgs cancel the
            // repair.
            if (orgIds.size() > batchSize) {
                this.getView().showTipNotification(ResManager.loadKDString("每次操作最多只能修改%s个使用组织的科目，请减少选择的数据范围后再点击修改。", "AccountCheckListPlugin_4", "fi-bd-formplugin", batchSize));
                evt.setCancel(true);
                return;
            }
            String orgNames = this.loadDisabledOrgName(new ArrayList<>(orgIds));
            if (StringUtils.isNotEmpty(orgNames)) {
                this.getView().showTipNotification(ResManager.loadKDString("组织“%s”已被禁用或核算组织职能封存，禁止进行科目修改。", "AccountCheckListPlugin_18", "fi-bd-formplugin", orgNames));
                evt.setCancel(true);
                return;
            }
        }


    }

    /**
     * Runs the action after beforeItemClick has passed. The get(0) calls here rely on the filter
     * checks made there.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (CHECK.equals(key)) {
            List<Long> orgs = BDUtil.getCustomFilterIds(this.getView(), USEORG_ID);
            List<Long> accountTable = BDUtil.getCustomFilterIds(this.getView(), ACCOUNTTABLE_ID);
            // Only the first selected account table is sent to the job, together with all filter
            // orgs.
            this.dispatch(accountTable.get(0), orgs);
        } else if (REPAIR_FOR_ACCOUNT.equals(key)) {
            List<String> checkCategorys = this.getCustomFilterValues(CHECK_CATEGORY);
            ListSelectedRowCollection selectedRows = getSelectedRows();
            String checkCategory = checkCategorys.get(0);
            List<Object> selectRowIds = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toList());
            RequestContext requestContext = RequestContext.get();
            // getUserId is parsed as a long, so a non-numeric id throws NumberFormatException.
            long userID = Long.parseLong(requestContext.getUserId());
            AccountRepairContext ctx = new AccountRepairContext(selectRowIds, checkCategory, false, userID);
            // A property repair opens a confirm form and takes no other step here.
            if (checkCategory.equals(AccountPropCategory.PROP.getType())) {
                this.showConfirm(checkCategory, selectRowIds, ctx);
            }

            // Before a dimension repair, a dry run of the property repair is done first. If it
            // returns any results, the user is told to finish property repairs first, and the
            // version form is not opened.
            if (checkCategory.equals(AccountPropCategory.ASST.getType())){
                // setRealRepair(false) makes doRepair report what it would change, so property
                // issues can be detected.
                ctx.setRealRepair(false);
                ctx.setRepairType(AccountPropCategory.PROP.getType());
                List<AccountRepairResVO>  propCheckResults = AccountRepairCommonService.doRepair(ctx);
                if (CollectionUtils.isNotEmpty(propCheckResults)){
                        String mess = ResManager.loadKDString("请先将检查大类选择属性类并修改科目，全部修改完成后再进行科目维度的修改。",
                                "AccountCheckListPlugin_20", "fi-bd-formplugin");
                    this.getView().showTipNotification(mess);
                    return;
                }
                // The repair type is set back to dimension after the dry run. The ctx object is
                // not passed on from here.
                ctx.setRepairType(AccountPropCategory.ASST.getType());

                // Opens the modal bd_account_version_date form with the repair type and row ids.
                // Its close callback is tagged "version_date".
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bd_account_version_date");
                Map<String, Object> customParamMap = new HashMap<>(2);
                customParamMap.put("repair_type", checkCategory);
                customParamMap.put("select_row_ids", selectRowIds);
                formShowParameter.setCustomParams(customParamMap);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, "version_date");
                formShowParameter.setCloseCallBack(callBack);
                this.getView().showForm(formShowParameter);
            }

        }
    }

    /**
     * Opens the modal confirm form with the repair type and selected ids. Its close callback is
     * tagged "repair_account". The ctx argument is not used here.
     */
    private void showConfirm(String checkCategory, List<Object> selectRowIds, AccountRepairContext ctx) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bd_account_check_confirm");
        Map<String, Object> customParamMap = new HashMap<>(2);
        customParamMap.put("repair_type", checkCategory);
        customParamMap.put("select_row_ids", selectRowIds);
        formShowParameter.setCustomParams(customParamMap);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "repair_account");
        formShowParameter.setCloseCallBack(callBack);
        this.getView().showForm(formShowParameter);
    }

    //调用到任务进行全量下发
    private void dispatch(long accountTableId, List<Long> orgs) {

        // Any failure while building or showing the job is turned into a KDBizException with code
        // "0" and the original message.
        try {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("fibd");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName(ResManager.loadKDString("检查中", "AccountCheckListPlugin_13", "fi-bd-formplugin"));
            // A random UUID is used as the job id, so each click creates a new job.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            jobInfo.setTaskClassname("kd.fi.bd.formplugin.account.check.AccountCheckTask");
            // Job parameters read by the task class. The org list is sent as a JSON string, and
            // the pageId lets the job be linked back to this page.
            Map<String, Object> params = new HashMap<>();
            String formNum = this.getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The app id from the show parameter is used when present. Otherwise the app of the
            // list's form is used.
            String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("pageId", this.getPageCache().getPageId());
            params.put("accountTableId", accountTableId);
            params.put("selectorgs", SerializationUtils.toJsonString(orgs));
            jobInfo.setParams(params);
            // When the progress form closes, closedCallBack receives this "task_closeCallback"
            // action id.
            CloseCallBack closeCallBack = new CloseCallBack(this, "task_closeCallback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCloseCallBack(closeCallBack);
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setParentPageId(this.getView().getParentView().getPageId());
            jobFormInfo.setParentPageId(this.getView().getParentView().getPageId());
            jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
            jobFormInfo.setClickClassName("kd.fi.bd.formplugin.account.check.AccountCheckClickTask");
            // The static dispatch below sets the parent page id again, to this view's own page id,
            // after the two calls above.
            AccountCheckListPlugin.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }

    }

    /**
     * Shows a submitted job in the modal bd_account_checkprogress form. The JobFormInfo is passed
     * as JSON in the "check_jobinfo" custom parameter, and its close callback is handed on to the
     * form.
     */
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bd_account_checkprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The caption comes from the JobFormInfo caption when it is not blank, then from the job
        // name. If both are blank, the form keeps its own caption.
        if (StringUtils.isNotBlank(jobFormInfo.getCaption())) {
            showParameter.setCaption(jobFormInfo.getCaption());
        } else if (StringUtils.isNotBlank(jobFormInfo.getJobInfo().getName())) {
            showParameter.setCaption(jobFormInfo.getJobInfo().getName());
        }
        showParameter.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        showParameter.getCustomParams().put("check_jobinfo", jobInfoStr);
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(showParameter);
    }

    /**
     * Handles the progress form closing. It shows the job's message when the task has ended, and
     * refreshes the list whenever return data exists.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        if ("task_closeCallback".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                if (result.containsKey("taskinfo")) {
                    // "taskinfo" holds a JSON TaskInfo. Its data is itself JSON with "msg" and
                    // "success" keys.
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (!kd.bos.util.StringUtils.isBlank(taskInfoStr)) {
                        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        if (taskInfo.isTaskEnd()) {
                            String data = taskInfo.getData();
                            Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                            IFormView view = this.getView();
                            String msg = String.valueOf(dataMap.get("msg"));
                            // Unboxing the success flag assumes the task data always holds a
                            // boolean under "success".
                            boolean success = (boolean) dataMap.get("success");
                            if (success) {
                                // A success notice stays for 3000 milliseconds. A failure uses the
                                // error notification instead.
                                view.showSuccessNotification(msg, 3000);
                            } else {
                                view.showErrorNotification(msg);
                            }
                        }
                    }
                }
                // The list refreshes even when the task has not ended, so rows already written
                // become visible.
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 更换前端的明细过滤条件*
     *
     * @param qFilter
     */
    protected static void changeFilter(QFilter qFilter) {
        // Only helper filters are renamed. The same QFilter object is changed in place, so the
        // filter list needs no replacing.
        if (DETAIL_CATEGORY_HELP.equals(qFilter.getProperty())) {
            qFilter.__setProperty(DETAIL_CATEGORY);
        }
    }

    /**
     * Returns a comma-separated list of the names of orgs in the given list that are frozen in
     * view 10 or disabled. An empty string means none were found.
     */
    protected static String loadDisabledOrgName(List<Long> org) {
        QFilter filter = new QFilter("org", "in", org);
        filter.and(new QFilter("view", "=", Long.parseLong("10")));
        // The frozen and disabled conditions are joined with or, and the result is joined with and
        // to the org and view conditions.
        filter.and(new QFilter("isfreeze", "=", true).or(new QFilter("org.enable", "=", false)));
        // Rows are read through the cache by loadFromCache. Name order follows the map's iteration
        // order.
        Map<Object, DynamicObject> disabledOrgs = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org.name", filter.toArray());
        List<String> orgNameList = new ArrayList<>(8);
        for (DynamicObject object : disabledOrgs.values()) {
            orgNameList.add(object.getString("org.name"));
        }
        return String.join(",", orgNameList);
    }

    /**
     * 检查是否存在无权限的组织*
     *
     * @param permItemId
     * @param orgIds
     * @return
     */
    protected static boolean checkPermission(String permItemId, List<Long> orgIds) {
        // Returns true when at least one of orgIds is outside the set permitted for permItemId.
        // For example, orgs [1, 2] with only 1 permitted leave [2], which gives true.
        List<Long> opOrgs = new ArrayList<>(orgIds);
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10", "fibd", "bd_account_checkresult", permItemId, true);
        // When the result is null, nothing is removed, so any non-empty orgIds counts as lacking
        // permission.
        if (result != null) {
            if (result.hasAllOrgPerm()) {
                // All-org permission adds every org of view 10 to the permitted list, so every
                // requested org that belongs to view 10 passes.
                result.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrgByViewNumber("10", true));
            }
            opOrgs.removeAll(result.getHasPermOrgs());
        }
        return CollectionUtils.isNotEmpty(opOrgs);
    }


    /**
     * Reports whether the current filter came from the scheme query panel. It detects this by the
     * "schemefilter" key in the container's cached other-filter values.
     */
    private boolean isFromSchemeFilter() {
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        // With no filter container control, the filter is treated as coming from the common
        // filters.
        if (filterContainer != null) {
            FilterContainerFilterValues cachedFilterValues = filterContainer.getCachedFilterValues();
            FilterKeyValueCollections otherFilterValues = cachedFilterValues.getOtherFilterValues();
            if (otherFilterValues != null && "schemefilter".equals(cachedFilterValues.getOtherFilterValues().getFilterKey())) {
                return true;
            }
        }
        return false;
    }

}
