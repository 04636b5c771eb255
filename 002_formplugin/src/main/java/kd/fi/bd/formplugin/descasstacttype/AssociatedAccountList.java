/*
 * Backs the associated-account list by keeping one organization and one account table chosen
 * before the list loads or a bill opens. Filter-panel events (init, F7 selection and search click)
 * work out the use org and the account table. They limit org choices to orgs the user is permitted
 * to use, and table choices to enabled tables of the org's superior chain. The chosen values go
 * into the page cache under accTableId, lastorgId, createOrg and deforg. Clicks on the new, edit
 * and delete buttons, and the new operation, are refused while no table id is cached. getContainer
 * gathers org and table from the filter panel so that new bills, deletes and the list data
 * provider all receive the same pair.
 */
package kd.fi.bd.formplugin.descasstacttype;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.FibdApp;

/**
 * Holds no instance state besides isClickSearch; every value that must outlive one event is kept
 * in the page cache as a string.
 */
public class AssociatedAccountList extends AbstractListPlugin {
    private static final String ACCOUNTTABLE_ID = "accounttable.id";
    private static final String ACCOUNTTABLE_NUMBER = "accounttable.number";
    /**
     * Page-cache key under which the filter container stores its serialized filter values;
     * getFilterValue reads it to learn the org and table picked in the custom filter.
     */
    private static final String PC_FILTERVALUES = "filtercontainerap_cachedFilterValues";
    /**
     * Page-cache key for the current account table id; beforeClick and the new operation refuse to
     * proceed while it is absent.
     */
    private static final String CACHEKEY_ACCOUNTTABLEID="accTableId";
    /**
     * Set by a search click and never reset here; once true, filterContainerInit leaves the
     * account-table column's items and default untouched.
     */
    private boolean isClickSearch = false;
    private static final String USEORG_ID = "useorg.id";
    /**
     * Page-cache key for the default use org, filled in filterContainerInit when the filter panel
     * has no org column and used as the last fallback for the org.
     */
    private static final String DEFORG = "deforg";

    /**
     * Page-cache key for the org whose tables were last offered; a search with a different org
     * re-checks that the chosen table belongs to that org.
     */
    private static final String CACHEKEY_LASTORGID="lastorgId";
    /**
     * Id of the group tree's root node; a new record can't be added while this node is selected.
     */
    private static final String DESCASSGRP_TYPETREEROOTKEY = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Permission item, app and entity are passed together to the permission service when
     * collecting the orgs the user may pick.
     */
    private static final String PERM_ITEM = "4I3MSOXM6MXC";
    private static final String FI_BD_APP = "fibd";
    private static final String BD_DESC_ASSTACTTYPE = "bd_desc_asstacttype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these three buttons reach beforeClick, so the table check there applies to them
        // alone.
        this.addClickListeners("btnnew", "btnedit", "btndel");
    }



    @Override
    public void beforeClick(final BeforeClickEvent e) {
        super.beforeClick(e);
        // A missing, blank or zero table id all mean no table is chosen; parseAccountTableIdToLong
        // turns blank into 0 so one test covers both blank and zero.
        String accTableId = getPageCache().get(CACHEKEY_ACCOUNTTABLEID);
        if (accTableId == null || parseAccountTableIdToLong(accTableId) == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前科目表为空，请选择“科目表”。", "AssociatedAccountList_0", FibdApp.instance.formpluginModule()));
            e.setCancel(true);
        }
    }
    @Override
    public void beforeShowBill(final BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // When the table is filtered only by number, as a scheme query does, and not by id, the id
        // to hand to the new bill is unknown, so opening it is cancelled.
        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
        if (controlFilters != null) {
            List<Object> accountTableIds  = controlFilters.getFilter(ACCOUNTTABLE_ID);
            List<Object> accountTableNumbers  = controlFilters.getFilter(ACCOUNTTABLE_NUMBER);
            if (CollectionUtils.isEmpty(accountTableIds) && !CollectionUtils.isEmpty(accountTableNumbers)) {
                this.getView().showTipNotification(ResManager.loadKDString("方案查询界面不允许新增关联科目，请使用常用条件查询后新增。", "AssociatedAccountList_1", FibdApp.instance.formpluginModule()));
                e.setCancel(true);
            }
        }
        // For a copy only the table id is passed on; otherwise the whole container (useorg and
        // accTableId) plus the id of the first selected tree node, as group, goes to the bill.
        Object iscopy = e.getParameter().getCustomParams().get("iscopy");
        BillShowParameter parameter = e.getParameter();
        Map<String,Object> map = parameter.getCustomParams();
        // The bill opens as a modal dialog, and the org is passed under the key org whether or not
        // it is a copy.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String,Object> container = getContainer();
        Object useorgId = container.get("useorg");
        map.put("org",useorgId);
        if(!("true".equals(String.valueOf(iscopy)))) {
            map.putAll(container);
            TreeView tree = (TreeView) this.getControl("treeview");
            List<Map<String, Object>> descGroupId = tree.getTreeState().getSelectedNodes();
            map.put("group", descGroupId.get(0).get("id"));
        }else{
        	 map.put(CACHEKEY_ACCOUNTTABLEID,container.get(CACHEKEY_ACCOUNTTABLEID));
        }
         parameter.setCustomParams(map);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case ACCOUNTTABLE_ID:
            case ACCOUNTTABLE_NUMBER:
                final Long customFilterOrgId = getCustomFilterId(USEORG_ID);
                // With no org in the custom filter, the org from getContainer is used;
                // String.valueOf lets it parse whether the container held a String or a Long.
                final List<ComboItem> tables = getAccountTableComboItems(customFilterOrgId == null
                       ? Long.parseLong(String.valueOf(getContainer().get("useorg")))
                        : customFilterOrgId);
                // Only tables offered for that org may be picked in the table F7; for example,
                // combo values "11" and "12" become the filter id in (11, 12).
                final List<Long> tableIds = new ArrayList<>(tables.size());
                for (ComboItem table : tables) {
                    tableIds.add(Long.valueOf(table.getValue()));
                }
                args.getQfilters().add(new QFilter("id", QCP.in, tableIds));
                break;
            case USEORG_ID:
                // The org F7 lists only orgs from getPermOrgs.
                Set<Long> hasPermOrgs = getPermOrgs();
                args.getQfilters().add(new QFilter("id", QCP.in, hasPermOrgs));
                break;
            default:
                break;
        }
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Marks that the user searched, so a later filterContainerInit does not reset the table
        // default.
        isClickSearch = true;
        // Org and table are read from the values cached by the filter container, separately from
        // the values submitted with this click.
        Long customFilterOrgId = getCustomFilterId(USEORG_ID);
        Long customFilterTableId = getCustomFilterId(ACCOUNTTABLE_ID);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        //填充高级过滤面板中的过滤条件
        List<Map<String, List<Object>>> customfilterList = filterValues.get("customfilter");
        // Without custom filters there is nothing to reconcile, and the cached table stays as it
        // was.
        if (customfilterList == null || customfilterList.isEmpty()) {
            return;
        }
        // Only the account-table entry of the custom filter is handled; other fields are skipped.
        for (Map<String, List<Object>> filed : customfilterList) {
            String filedName = filed.get("FieldName").get(0).toString();
            if (!ACCOUNTTABLE_ID.equals(filedName)) {
                continue;
            }
            // A search that also carries fast-filter input ends the method without caching a
            // table.
            List<Map<String, List<Object>>> fastlist = filterValues.get("fastfilter");
            if (fastlist != null && !fastlist.isEmpty()) {
                return;
            }
            if (filed.get("Value").isEmpty()) {
                return;
            }
            IPageCache pageCache = this.getPageCache();
            Long curOrgId = customFilterOrgId;
            // When the custom filter has no org, the cached default org stands in; with neither,
            // there is no org to check against and nothing is cached.
            if (curOrgId == null) {
                String deforg = this.getPageCache().get(DEFORG);
                if (deforg == null) {
                    return;
                }
                curOrgId = Long.valueOf(deforg);
            }
            // The table is checked again only when an org was cached before and differs from the
            // current one; on the first search the chosen table is cached as is.
            final String lastOrgId = pageCache.get(CACHEKEY_LASTORGID);
            pageCache.get(CACHEKEY_ACCOUNTTABLEID);
            String customFilterTableIdStr = String.valueOf(customFilterTableId);
            String curTable = customFilterTableIdStr;
            if (lastOrgId != null && !lastOrgId.equals(String.valueOf(curOrgId))) {
                pageCache.put(CACHEKEY_LASTORGID, String.valueOf(curOrgId));
                // For example, with lastorgId "100" and current org 200, the tables of org 200 are
                // loaded. If the chosen table is not among them, the submitted value is replaced
                // in place by the first table of org 200, which also becomes the cached table. An
                // org with no tables returns here with lastorgId already updated.
                final List<ComboItem> comboItems = getAccountTableComboItems(curOrgId);
                if (comboItems.isEmpty()) {
                    return;
                }
                boolean isContainTable = false;
                for (ComboItem comboItem : comboItems) {
                    String value = comboItem.getValue();
                    if (value.equals(customFilterTableIdStr)) {
                        isContainTable = true;
                        break;
                    }
                }
                if (!isContainTable) {
                    List<Object> values = filed.get("Value");
                    values.clear();
                    curTable = comboItems.get(0).getValue();
                    values.add(curTable);
                }
            }
            // Written for each account-table entry that gets this far, so the cached table follows
            // what the search will use.
            pageCache.put(CACHEKEY_ACCOUNTTABLEID, curTable);

        }

    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Stays 0 unless a default org is found; with no custom filter org either, the table
        // column then looks up tables for org 0.
        Long deforgId = 0L;
        Long customFilterOrgId = getCustomFilterId(USEORG_ID);
        //获取过滤列信息

        final List<FilterColumn> columnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        boolean hasOrgColumn = false;
        //查找组织名称列，如果没有，就给一个
        for (FilterColumn filterColumn : columnList) {
            if (USEORG_ID.equals(filterColumn.getFieldName())) {
                hasOrgColumn = true;
            }
        }
        // Without an org column, the default org comes from the cache, or else from BDUtil's
        // default among the use orgs of bd_associated_account. It is cached as deforg for later
        // events and for getContainer.
        if (!hasOrgColumn) {
            String deforg = this.getPageCache().get(DEFORG);
            if (deforg == null) {
                deforg = BDUtil.getDefaultUseOrg(BDUtil.getAllUseOrg("bd_associated_account"));
                if (deforg != null) {
                    this.getPageCache().put(DEFORG, deforg);
                    deforgId = Long.valueOf(deforg);
                }
            } else {
                deforgId = Long.valueOf(deforg);
            }
        }
        FormShowParameter showForm = this.getView().getFormShowParameter();
        // Declared outside the loop so the default table is decided once, even if the table column
        // appears more than once.
        String defaultAccTableId = null;
        for (FilterColumn filterColumn : columnList) {
            switch (filterColumn.getFieldName()) {

                // In lookup mode or after a search click, the column is left as configured.
                case ACCOUNTTABLE_ID:
                    //查看模式不需要
                    if (((ListShowParameter)this.getView().getFormShowParameter()).isLookUp() || isClickSearch) {
                        break;
                    }
                    // An org column earlier in the list also feeds this, because deforgId is
                    // updated there; an org column later in the list does not.
                    Long selectedOrg = customFilterOrgId == null ? deforgId : customFilterOrgId;
                    // createOrg records the org the table list was built for; getContainer uses it
                    // when the panel has no org selected.
                    this.getPageCache().put("createOrg", String.valueOf(selectedOrg));
                    List<ComboItem> comboItems = getAccountTableComboItems(selectedOrg);
                    List<Object> accountTableIds = null;
                    ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
                    if (controlFilters != null) {
                        accountTableIds  = controlFilters.getFilter(ACCOUNTTABLE_ID);
                    }

                    // A table id already in the list's control filters stays the default when the
                    // org offers it; otherwise the first table is chosen. For example, control
                    // filter 12 with items 11 and 12 gives 12, while control filter 99 gives 11.
                    String accountTableId = "";
                    if (accountTableIds != null && !accountTableIds.isEmpty()) {
                        accountTableId = String.valueOf(accountTableIds.get(0));
                    }
                    if (!comboItems.isEmpty()) {
                        CommonFilterColumn tableColumn = (CommonFilterColumn) filterColumn;
                        tableColumn.setComboItems(comboItems);
                        String v = comboItems.get(0).getValue();
                        if (v != null) {
                            if (defaultAccTableId == null) {
                                String finalAccountTableId = accountTableId;
                                long count = comboItems.stream().filter(comboItem -> comboItem.getValue().equals(finalAccountTableId)).count();
                                if (count > 0) {
                                    defaultAccTableId = finalAccountTableId;
                                } else {
                                    defaultAccTableId = v;
                                }
                            }
                            tableColumn.setDefaultValue(defaultAccTableId);
                            // The cache is only seeded here, never overwritten, so a table set by
                            // a search or by an earlier init survives re-initialization.
                            String lastTableid = this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID);
                            if (lastTableid == null) {
                                this.getPageCache().put(CACHEKEY_ACCOUNTTABLEID, defaultAccTableId);
                                this.getPageCache().put(CACHEKEY_LASTORGID, String.valueOf(selectedOrg));
                            }
                        }
                    }
                    break;
                case USEORG_ID:
                    // The org comes from the useorg custom parameter, but an org in the list's
                    // current control filter takes precedence.
                    Object useorg = showForm.getCustomParam("useorg");
                    Optional<String> orgIdRes = getOrg();
                    if (orgIdRes.isPresent()) {
                        useorg = orgIdRes.get();
                    }

                    if (useorg != null) {
                        String orgId = useorg.toString();
                        // Long.parseLong requires the org value to be numeric.
                        deforgId = Long.parseLong(orgId);

                        CommonFilterColumn orgColumn = (CommonFilterColumn) filterColumn;
                        orgColumn.setDefaultValue(orgId);
                        // Org items are replaced only when some are found; otherwise the column
                        // keeps its configured items.
                        final List<ComboItem> comboItemList = loadOrgComboItems(deforgId);
                        if (!CollectionUtils.isEmpty(comboItemList)) {
                            orgColumn.setComboItems(comboItemList);
                        }
                        //将默认组织写入缓存的高级过滤条件
                        String customfilterSer = this.getPageCache().get("customfilter");
                        // Entries for useorg.id in the cached custom filter get the column's
                        // default values, so the stored filter agrees with the default org just
                        // set. Other entries are kept, and the list is serialized back into the
                        // cache.
                        if (!StringUtils.isEmpty(customfilterSer)) {
                            List<Map<String, List<Object>>> customfilters = (List<Map<String, List<Object>>>) SerializationUtils.fromJsonString(customfilterSer, List.class);
                            for (Map<String, List<Object>> filter : customfilters) {
                                List<Object> nameFieds = filter.get("FieldName");
                                if (nameFieds == null) {
                                    continue;
                                }
                                for (Object name : nameFieds) {
                                    if (USEORG_ID.equals(String.valueOf(name))) {
                                        filter.put("Value", filterColumn.getDefaultValues());
                                        break;
                                    }
                                }
                            }
                            this.getPageCache().put("customfilter", SerializationUtils.toJsonString(customfilters));
                        }
                    } else {
                        // With no org from any source, the column's own first default value
                        // becomes deforgId for a table column later in the list.
                        final List<Object> defOrgIds = filterColumn.getDefaultValues();
                        if (!defOrgIds.isEmpty()) {
                            deforgId = Long.valueOf(String.valueOf(defOrgIds.get(0)));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operateInfo = (FormOperate) args.getSource();
        // 获取点击的按钮
        String keyName = operateInfo.getOperateKey();
        // New is cancelled when the group root is selected or when no table id is cached; both
        // checks run, so both tips may appear.
        if (keyName.equals("new")) {
            //判断新增组是否是“描述性维度组合”
            TreeView treeview = (TreeView) this.getView().getControl("treeview");
            if (treeview != null) {
            	List<Map<String, Object>> descGroupInfo = (List<Map<String, Object>>)  treeview.getTreeState().getSelectedNodes();
            	 if(DESCASSGRP_TYPETREEROOTKEY.equals(descGroupInfo.get(0).get("id")))
            	 {
            		 this.getView().showTipNotification(ResManager.loadKDString("请选择“说明性维度组合”。", "AssociatedAccountList_2", FibdApp.instance.formpluginModule()));
                     args.setCancel(Boolean.TRUE);
            	 }
            
            }
        
            IPageCache pageCache = ( IPageCache) this.getView().getService(IPageCache.class);
            String accFilter = pageCache.get(CACHEKEY_ACCOUNTTABLEID);
            if (accFilter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“科目表”。", "AssociatedAccountList_3", FibdApp.instance.formpluginModule()));
                args.setCancel(Boolean.TRUE);
            }
        }

        if ("del".equals(keyName)) {
        	// Passes the current use org, as text, to the delete operation through the useorg_id
        	// option variable.
        	operateInfo.getOption().setVariableValue("useorg_id",String.valueOf(getContainer().get("useorg")));
            

        }
    }
    
    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        Map<String,Object> container = getContainer();
        // Both values are parsed from text, so the container must hold a numeric org and a numeric
        // table id when the list is built; the provider then gets the same pair that new bills
        // receive.
        Long accTableId = Long.parseLong(String.valueOf(container.get(CACHEKEY_ACCOUNTTABLEID)));
        Long orgId = Long.parseLong(String.valueOf(container.get("useorg")));
        args.setListDataProvider(new AssociatedAccountListProvider(orgId, accTableId));
        super.beforeCreateListDataProvider(args);
    }
    
    /**
     * Returns the first value of the list's current control filter when that filter is on
     * useorg.id, and empty otherwise.
     */
    private Optional<String> getOrg() {
		ControlFilters controlFilters = getControlFilters();
		if (Objects.nonNull(controlFilters)) {
			ControlFilter controlFilter = controlFilters.getCurrentControlFilter();
			if (Objects.nonNull(controlFilter)) {
				String field = controlFilter.getFieldName();
				List<Object> values = controlFilter.getValue();
				if (field.equals(USEORG_ID) && !CollectionUtils.isEmpty(values)) {
					return Optional.of(values.get(0).toString());
				}
			}
		}
		return Optional.empty();
	}

    /**
     * 将字符串转换为long型
     * @param id id字符串
     * @return 如果不为空，转换为long,如果为空，返回0
     */
    private Long parseAccountTableIdToLong(String id) {
        if (StringUtils.isNotBlank(id)) {
            return Long.valueOf(id);
        }
        return 0L;
    }

    /**
     * 根据组织获取科目表信息
     * @param orgId 组织id
     * @return 组织对应科目表信息
     */
    private List<ComboItem> getAccountTableComboItems(long orgId) {
        // Results are cached per org as a Base64-serialized list under getTableComboItemKey,
        // including an empty list, so the query runs only once per org for this page cache.
        IPageCache cache = this.getPageCache();
        final String value = cache.get(getTableComboItemKey(orgId));
        List<ComboItem> coms = new ArrayList<>();
        if (value == null) {
        	//可选择本组织上级组织维护的科目表
            List<Long> orgIds = BDUtil.getAllSuperiorOrgIds(orgId, true);
            // Tables of any org that BDUtil returns for this org are offered if the table is
            // enabled; each item shows the table name and carries its id as text.
            if(!orgIds.isEmpty()){
            	final QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
            	final QFilter enableFilter = new QFilter("enable", QCP.equals, true);
            	 try (DataSet tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                         "bd_accounttable", "id,name", new QFilter[]{orgFilter, enableFilter}, null)) {
                     while (tableSet.hasNext()) {
                         Row row = tableSet.next();
                         ComboItem com = new ComboItem(new LocaleString(row.getString("name")), String.valueOf(row.getLong("id")));
                         coms.add(com);
                     }
                 }
            }
           
            cache.put(getTableComboItemKey(orgId), SerializationUtils.serializeToBase64(coms));
        } else {
            coms = (List<ComboItem>) SerializationUtils.deSerializeFromBase64(value);
        }

        return coms;
    }

    private static String getTableComboItemKey(long orgId) {
        // For example, org 100 gives the key TableComboItem+100.
        return String.format("TableComboItem+%d", orgId);
    }

    /**
     * 获取自定义过滤的单个值
     * @param fieldName 字段名
     * @return 自定义参数值
     */
    private Long getCustomFilterId(String fieldName) {
        // Reads the custom-filter section of the cached filter values. When several entries match
        // the field, the last non-empty one wins, and a blank value returns null at once. Values
        // are expected to be strings that hold numbers.
        Long result = null;
       final FilterContainerFilterValues filterValues = getFilterValue();
        if (filterValues == null) {
            return result;
        }
        FilterKeyValueCollections otherFilterValues = filterValues.getOtherFilterValues();
        if (otherFilterValues != null && otherFilterValues.getFilterKey().equalsIgnoreCase("customfilter")) {
            List<Map<String, List<Object>>> filterValuesList = otherFilterValues.createFilterValuesList();
            for (Map<String, List<Object>> map : filterValuesList) {
                List<Object> name = map.get("FieldName");
                if (name.get(0).equals(fieldName)) {
                    List<Object> values = map.get("Value");
                    if (!values.isEmpty()) {
                        String value = (String) values.get(0);
                        if (StringUtils.isBlank(value)) {
                            return null;
                        }
                        result = Long.valueOf(value);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取过滤面板已经保存的值。
     * @return 过滤面板已经保存的值
     */

    private FilterContainerFilterValues getFilterValue() {
        // The values live in the page cache of the filter container's view under PC_FILTERVALUES;
        // null means the panel has saved nothing there yet.
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        IPageCache pageCache = (IPageCache) filterContainer.getView().getService(IPageCache.class);
        String filterValueStr = pageCache.get(PC_FILTERVALUES);
        if (filterValueStr == null) {
            return null;
        }
        return FilterContainerFilterValues.deSerialize(filterValueStr);
    }

    /**
     * The org is resolved from the "useorg.id" filter value, then the cached createOrg, then
     * the cached default org, and it can remain null. The table comes from the filter panel, or
     * else from the first control-filter value.
     */
    private Map<String, Object> getContainer() {
        // The useorg entry may be a String (from createOrg), a Long (from deforg) or whatever the
        // panel returned, so callers convert it with String.valueOf.
        Map<String, Object> map = new HashMap<>();

        FilterContainer fgv = (FilterContainer) this.getControl("filtercontainerap");
        Map<String, Object> selectedValues = fgv.getSelectedValues();
        Object useorgId = selectedValues.get(USEORG_ID);
        if (useorgId == null) {
            useorgId = this.getPageCache().get("createOrg");
            if (useorgId == null) {
                String deforg = this.getPageCache().get(DEFORG);
                if (deforg != null) {
                    useorgId = Long.valueOf(deforg);
                }
            }
        }
        map.put("useorg", useorgId);

        // The table id from the panel wins; the list's control filters are the fallback, and the
        // entry may remain null.
        Object tableId = selectedValues.get(ACCOUNTTABLE_ID);
        if (tableId == null)
        {
            List<Object> fs= ((IListView) this.getView()).getControlFilters().getFilter(ACCOUNTTABLE_ID);
            if(fs !=null && !fs.isEmpty()){
                tableId=fs.get(0);
            }

        }
        map.put(CACHEKEY_ACCOUNTTABLEID, tableId);
        return map;
    }

    /**
     * The result is kept in the ThreadCache under a key made of page id and user id, so repeated
     * calls in one thread skip the permission query.
     */
    private Set<Long> getPermOrgs() {
        long currUserId = RequestContext.get().getCurrUserId();
        String key = "getHasAssociatedAccPermOrgs_" + this.getPageCache().getPageId() + currUserId;
        return (Set<Long>)ThreadCache.get(key, () -> {
            Set<Long> hasPermOrgs = new HashSet<>(8);
            // With all-org permission, every org of org view 10 is allowed. Otherwise, or when
            // that yields nothing, the user's own permitted orgs are used. The set may still be
            // empty.
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10", FI_BD_APP, BD_DESC_ASSTACTTYPE, PERM_ITEM);
            if (hasPermOrgResult.hasAllOrgPerm()) {
                // 拥有所有组织权限，将所有会计组织过滤条件写入
                List<Long> accountingOrgs = OrgUnitServiceHelper.getAllOrgByViewNumber("10", false);
                hasPermOrgs = new HashSet<>(accountingOrgs);
            }

            List<Long> allPermOrgs = hasPermOrgResult.getHasPermOrgs();
            if (CollectionUtils.isEmpty(hasPermOrgs) && !CollectionUtils.isEmpty(allPermOrgs)) {
                // 当前用户无所有组织权限，使用当前用户所有组织
                hasPermOrgs = new HashSet<>(allPermOrgs);
            }
            return hasPermOrgs;
        }, true);
    }

    /**
     * Builds org choices from at most 20 permitted orgs plus defOrgId, loaded from the bos_org
     * cache with the id as value and the name as caption; no permitted orgs means an empty list,
     * even for the default org.
     */
    private List<ComboItem> loadOrgComboItems(long defOrgId){
        List<ComboItem> comboItems = new ArrayList<>(8);
        Set<Long> permOrgs = getPermOrgs();
        if (CollectionUtils.isEmpty(permOrgs)) {
            return comboItems;
        }
        List<Long> loadOrgIds = new ArrayList<>(8);
        // For example, 25 permitted orgs give the first 20 in set iteration order plus the
        // default, 21 ids; the default may repeat an id already present.
        if (permOrgs.size() > 20) {
            loadOrgIds = new ArrayList<>(permOrgs).subList(0, 20);
        } else {
            loadOrgIds = new ArrayList<>(permOrgs);
        }
        loadOrgIds.add(defOrgId);
        Map<Object, DynamicObject> orgInfoMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name", new QFilter("id", QCP.in, loadOrgIds).toArray());
        for (Map.Entry<Object, DynamicObject> orgMap : orgInfoMap.entrySet()) {
            DynamicObject org = orgMap.getValue();
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(org.getString("id"));
            comboItem.setCaption(new LocaleString(org.getLocaleString("name").getLocaleValue()));
            comboItems.add(comboItem);
        }
        return comboItems;
    }
}
