/*
 * Backs an account tree list, and the same plugin also serves the account version list when the
 * list's bill form is bd_accountversion. The account table picked in the filter container decides
 * which nodes the left tree shows. That table id, and the org it was chosen for, live in the page
 * cache, which filter init, search, tree refresh, button checks and operations all read and write.
 * Delete runs in two phases: parent ids are saved in the cache before the operation and read back
 * afterwards to turn childless parents into leaves. beforeQueryOfExport must run before
 * afterExportFile, because it records the largest entry-row counts that the by-column export uses
 * to widen its sheet.
 */
package kd.fi.bd.formplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.accountimport.AccountImportConfig;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.formplugin.account.AccListDataProvider;
import kd.fi.bd.formplugin.account.expt.ExportToColumnHelper;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 科目表树型list插件
 */
public class AccountTreeList extends AbstractTreeListPlugin {
    /**
     * Used only by the export post-processing, which logs a failure and then rethrows it as a
     * KDBizException.
     */
    private static final Log LOGGER = LogFactory.getLog(AccountTreeList.class);
	
	/**
	 * Set by the first search click and never cleared. From then on filterContainerInit skips the
	 * account table column, so a re-initialised filter keeps the user's own table and combo list.
	 */
	private boolean isClickSearch = false;
	
	/**
	 * Serves both as the custom param that opens the account form in version mode and as the
	 * close-callback action id that closedCallBack matches.
	 */
	protected static final String ISVERSION = "isversion";
	private static final String ACCOUNTTABLE_ID = "accounttable.id";
	private static final String ACCOUNTTABLE_NUMBER = "accounttable.number";
	private static final String USEORG_ID = "useorg.id";
	private static final String DEFORG = "deforg";
	private static final String PARENTID = "parent.id";
	/**
	 * Page-cache key for the current account table id, stored as a string. filterContainerInit
	 * seeds it only when it is absent, and a search click overwrites it. beforeClick, refreshNode,
	 * beforeDoOperation, beforeNewValidate and the lock-clearing items all read it. getContainer
	 * uses the same text as a map key.
	 */
	private static final String CACHEKEY_ACCOUNTTABLEID = "accTableId";
	/**
	 * Org the cached table was chosen for. A search click compares it with the filter's current
	 * org to detect an org change.
	 */
	private static final String CACHEKEY_LASTORGID = "lastorgId";
	/**
	 * Key under which the filter container keeps its serialized values in the page cache of its
	 * own view.
	 */
	private static final String PC_FILTERVALUES = "filtercontainerap_cachedFilterValues";

	@Override
	public void setEnableCustomSum(EnableCustomSumEvent args) {
		// Turns off the list's custom summary row.
		args.setEnableCustomSum(false);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void beforeClick(BeforeClickEvent e) {
		super.beforeClick(e);
		// Guards the btnnew, btnedit and btndel clicks registered in registerListener. A missing
		// cached table id cancels the click, and so does a blank one, because
		// parseAccountTableIdToLong turns blank into 0.
		String accTableId = (String) this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID);
		if(accTableId == null || this.parseAccountTableIdToLong(accTableId) == 0L) {
			this.getView().showTipNotification(ResManager.loadKDString("当前“科目表”为空，请先选择“科目表”。", "AccountTreeList_11", "fi-bd-formplugin"));
			e.setCancel(true);
		} 
	}

	
	/**
	 * Gives each org its own cache slot for the account table combo list; for example org 100 uses
	 * the key "TableComboItem+100".
	 */
	private static String getTableComboItemKey(long orgId) {
		return String.format("TableComboItem+%d", orgId);
	}
	
    /**
     * Returns null while the container has cached nothing yet, otherwise the deserialized values,
     * including the common ("customfilter") part.
     */
    private FilterContainerFilterValues getFilterValue() {
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        IPageCache pageCache = (IPageCache) filterContainer.getView().getService(IPageCache.class);
        String filterValueStr = (String) pageCache.get(PC_FILTERVALUES);
        if (filterValueStr == null) {
          return null;
        }
        return FilterContainerFilterValues.deSerialize(filterValueStr);
      }
	
	/**
	 * 获取过滤控件的值
	 * @param fieldName
	 * @return Long
	 */
	private Long getCustomFilterId(String fieldName) {
		// Looks through the cached common-filter entries for one whose first FieldName equals
		// fieldName, and parses that entry's first Value as a Long. When several entries match,
		// the last non-empty one wins. A blank value returns null at once, and a non-numeric value
		// throws NumberFormatException. Without cached values or a match the result is null.
		Long result = null;
		FilterContainerFilterValues filterValues = getFilterValue();
		if (filterValues == null) {
			return result;
		}
		FilterKeyValueCollections otherFilterValues = filterValues.getOtherFilterValues();
		if (otherFilterValues != null) {
			// Only values cached under the "customfilter" key are searched; any other filter key
			// leaves the result null.
			if (otherFilterValues.getFilterKey().equalsIgnoreCase("customfilter")) {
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
		}
		return result;
	}
	
	
	
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// Set before any early return below, so even an aborted search stops filterContainerInit
		// from resetting the table column.
		isClickSearch = true;
		Long customFilterOrgId = getCustomFilterId(USEORG_ID);
		Long customFilterTableId = getCustomFilterId(ACCOUNTTABLE_ID);
		ListShowParameter par = (ListShowParameter)this.getView().getFormShowParameter();
		// In the version list this flag makes setFilter stop forcing the number list it was opened
		// with, so the user's own search conditions apply from now on.
		if("bd_accountversion".equals(par.getBillFormId())){
			this.getPageCache().put("resetfilter", "1");
		}
		Map<String,List<Map<String,List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customfilterList = filterValues.get("customfilter");
		// Without common filter values there is no table to apply, and the tree keeps its current
		// filter.
		if(customfilterList == null || customfilterList.isEmpty()) {
			return;
		}
		for (Map<String, List<Object>> filed: customfilterList) {
			String filedName = filed.get("FieldName").get(0).toString();
			if (ACCOUNTTABLE_ID.equals(filedName)) {
				// Any fast filter value ends the whole method, including the rest of the loop; the
				// cached table and the tree filter stay as they were.
				List<Map<String, List<Object>>> fastlist = filterValues.get("fastfilter");
				if(fastlist != null && !fastlist.isEmpty()) {
					return;
				}
				if(filed.get("Value").isEmpty()) {
					return;
				}
				IPageCache pageCache = this.getPageCache();
				// Falls back to the default org cached by filterContainerInit. If neither value
				// exists, the method returns with nothing changed.
				if(customFilterOrgId == null) {
					String deforg = (String)this.getPageCache().get(DEFORG);
					if(deforg == null) {
						return;
					}
					customFilterOrgId = Long.valueOf(deforg);
				}
				String lastOrgId = (String)pageCache.get(CACHEKEY_LASTORGID);
				String lastTableId = (String)pageCache.get(CACHEKEY_ACCOUNTTABLEID);
				String customFilterTableIdStr = String.valueOf(customFilterTableId);
				String curTable = customFilterTableIdStr;
				// Acts only when an org was recorded before and it differs from the current one.
				// In that case the org's table list is reloaded, and if the searched table is not
				// in it, the search value is rewritten in place to the org's first table, so the
				// query itself uses a valid table. Example: last org 1 with table 10, new org 2
				// offering [20, 21]: the value 10 becomes 20.
				if(lastOrgId != null && !lastOrgId.equals(String.valueOf(customFilterOrgId))) {
					pageCache.put(CACHEKEY_LASTORGID, String.valueOf(customFilterOrgId));
					List<ComboItem> comboItems = this.getAccountTableComboItems(customFilterOrgId);
					// An org with no enabled tables ends the search handling here. lastorgId has
					// already been updated, but the table cache and the tree have not.
					if(comboItems.isEmpty()) {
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
				// Cached before the comparison, so later callbacks already read the table that is
				// now in effect.
				pageCache.put(CACHEKEY_ACCOUNTTABLEID, curTable);
				// The tree is re-filtered only when the table actually changed since the last
				// cached value.
				if(null != lastTableId && lastTableId.equals(curTable)) {
					continue;
				}
				setTreeListFilter(curTable);
			}
		}

	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
        switch (fieldName) {
            case ACCOUNTTABLE_ID:
            case ACCOUNTTABLE_NUMBER:
                // Limits the F7 picker for both table columns to the same tables the combo offers:
                // those of the filter's use org, or else of the org getContainer resolves.
                Long customFilterOrgId = this.getCustomFilterId(USEORG_ID);
                List<ComboItem> tables = this.getAccountTableComboItems(
                        (null == customFilterOrgId) ? Long.parseLong(String.valueOf(getContainer().get("useorg")))
                                : customFilterOrgId);
                List<Long> tableIds = new ArrayList(tables.size());
                for (ComboItem table : tables) {
                    tableIds.add(Long.valueOf(table.getValue()));
                }
                args.getQfilters().add(new QFilter("id", "in", tableIds));
                break;
            default:
                break;
        }
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// 0 stands for "no default org"; it stays 0 when the filter has a use-org column, or when
		// BDUtil finds no default.
		Long deforgId = 0L;
		Long customFilterOrgId = getCustomFilterId(USEORG_ID);
        List<FilterColumn> columnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        boolean hasOrgColumn = false;
        for (FilterColumn filterColumn : columnList) {
            if (USEORG_ID.equals(filterColumn.getFieldName())) {
                hasOrgColumn = true;
            }
        }
        // Without a use-org column, the default org is worked out once from all use orgs of
        // bd_accountview. It is cached under DEFORG, so later inits, searches and getContainer
        // reuse it.
        if (!hasOrgColumn) {
            String deforg = (String) this.getPageCache().get(DEFORG);
            if (deforg == null) {
                deforg = BDUtil.getDefaultUseOrg(BDUtil.getAllUseOrg("bd_accountview"));
                if (deforg != null) {
                    this.getPageCache().put(DEFORG, deforg);
                    deforgId = Long.valueOf(deforg);
                }
            } else {
                deforgId = Long.valueOf(deforg);
            }
        }
        String defaultAccTableId = null;
        for (FilterColumn filterColumn : columnList) {
            String fieldname = filterColumn.getFieldName();
            switch (fieldname) {
                case ACCOUNTTABLE_ID:
                    // The table column is left untouched in lookup mode and after any search, so
                    // the user's selection survives a re-init.
                    if (((ListShowParameter) this.getView().getFormShowParameter()).isLookUp() || isClickSearch) {
                        continue;
                    }
                    // Org precedence is a versionlistorg custom param, then the cached filter org,
                    // then the default org. A version-list org is also cached as "createOrg",
                    // which getContainer and the versioned check read.
                    Long selectedOrg = customFilterOrgId == null ? deforgId : customFilterOrgId;
                    Object versionorg = this.getView().getFormShowParameter().getCustomParam("versionlistorg");
                    if (versionorg != null) {
                        selectedOrg = Long.parseLong(String.valueOf(versionorg));
                        this.getPageCache().put("createOrg", String.valueOf(versionorg));
                    }
                    Object versiontable = this.getView().getFormShowParameter().getCustomParam("versionlisttable");
                    if (versiontable != null) {
                        defaultAccTableId = String.valueOf(versiontable);
                    }
                    List<ComboItem> comboItems = this.getAccountTableComboItems(selectedOrg);
                    List<Object> accountTableIds = null;
                    // A table preset through control filters becomes the default only when the
                    // org's combo list contains it; otherwise the first combo item is used.
                    // Example: combo ids [5, 7] with preset 7 gives 7; with preset 9 it gives 5. A
                    // versionlisttable param overrides both.
                    ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
                    if (null != controlFilters) {
                        accountTableIds = controlFilters.getFilter(ACCOUNTTABLE_ID);
                    }
                    String accountTableId = "";
                    if (accountTableIds != null && !accountTableIds.isEmpty()) {
                        accountTableId = String.valueOf(accountTableIds.get(0));
                    }
                    if (!comboItems.isEmpty()) {
                        CommonFilterColumn tableColumn = (CommonFilterColumn) filterColumn;
                        tableColumn.setComboItems(comboItems);
                        String v = (String) comboItems.get(0).getValue();
                        if (v == null) {
                            continue;
                        }
                        if (defaultAccTableId == null) {
                            String finalAccountTableId = accountTableId;
                            long count = comboItems.stream()
                                    .filter(comboItem -> comboItem.getValue().equals(finalAccountTableId)).count();
                            if (count > 0L) {
                                defaultAccTableId = accountTableId;
                            } else {
                                defaultAccTableId = v;
                            }
                        }
                        tableColumn.setDefaultValue(defaultAccTableId);
                        // Only the first init, while no table is cached yet, seeds the table and
                        // org cache. It filters the tree only when no fast filter values are
                        // cached, since fast filters take over the tree in that case.
                        String lastTableid = (String) this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID);
                        if (lastTableid == null) {
                            this.getPageCache().put(CACHEKEY_ACCOUNTTABLEID, defaultAccTableId);
                            this.getPageCache().put(CACHEKEY_LASTORGID, String.valueOf(selectedOrg));
                            FilterContainer fgv = (FilterContainer) this.getControl("filtercontainerap");
                            FilterKeyValueCollections fast = fgv.getCachedFilterValues().getFastFilterValues();
                            if (fast == null || (fast != null && (fast.getFilterValueCollection().isEmpty()))) {
                                this.setTreeListFilter(defaultAccTableId);
                            }
                        }
                    }
                    break;
                case USEORG_ID:
                    // Org candidates are checked in turn, and each one found replaces the one
                    // before. The order is versionlistorg, then imicdimension_bos_org, then a
                    // use-org control filter from getOrg. If none is found, the column keeps its
                    // own default.
                    List<Object> defOrgIds = filterColumn.getDefaultValues();
                    if (!defOrgIds.isEmpty()) {
                        deforgId = Long.valueOf(String.valueOf(defOrgIds.get(0)));
                    }
                    versionorg = this.getView().getFormShowParameter().getCustomParam("versionlistorg");
                    if (versionorg == null) {
                        versionorg = this.getView().getFormShowParameter().getCustomParam("imicdimension_bos_org");
                    }
                    Optional<String> orgIdRes = this.getOrg();
                    if (orgIdRes.isPresent()) {
                        versionorg = (String) orgIdRes.get();
                    }
                    if (versionorg == null) {
                        continue;
                    }
                    CommonFilterColumn orgColumn = (CommonFilterColumn) filterColumn;
                    orgColumn.setDefaultValue(String.valueOf(versionorg));
                    BDUtil.loadMissId(((CommonFilterColumn) filterColumn).getComboItems(),
                            String.valueOf(versionorg));
                    // Rewrites the cached "customfilter" JSON so that every entry for useorg.id
                    // carries the column's default values. This keeps that cache in step with the
                    // default just set.
                    String customfilterSer = this.getPageCache().get("customfilter");
                    if (!StringUtils.isEmpty(customfilterSer)) {
                        List<Map<String, List<Object>>> customfilters = (List<Map<String, List<Object>>>) SerializationUtils
                                .fromJsonString(customfilterSer, List.class);
                        for (Map<String, List<Object>> filter : customfilters) {
                            List<Object> nameFieds = filter.get("FieldName");
                            if (nameFieds != null) {
                                for (Object name : nameFieds) {
                                    if (USEORG_ID.equals(String.valueOf(name))) {
                                        filter.put("Value", filterColumn.getDefaultValues());
                                        break;
                                    }
                                }
                            }
                        }
                        this.getPageCache().put("customfilter", SerializationUtils.toJsonString(customfilters));
                    }

                    break;
                default:
                    break;
            }

        }
		// In the version list, the "number" fast filter is prefilled from the comma-separated
		// versionlistfilters param; for example "1001,1002" gives two default values.
		List<FilterColumn> fastFilterColumns = args.getFilterContainerInitEvent().getFastFilterColumns();
		Optional<FilterColumn> numberFastFilter = fastFilterColumns.stream().filter(x -> "number".equals(x.getFieldName())).findFirst();
		String numberFilterValues = (String) getView().getFormShowParameter().getCustomParams().getOrDefault("versionlistfilters", "");
		if(numberFastFilter.isPresent() && StringUtils.isNotEmpty(numberFilterValues)) {
			numberFastFilter.get().setDefaultValues(numberFilterValues.split(","));
		}
	}

	/**
	 * Yields the first value of the current control filter, but only when that filter targets
	 * useorg.id; otherwise the result is empty.
	 */
	private Optional<String> getOrg() {
		ControlFilters controlFilters = this.getControlFilters();
		if(Objects.nonNull(controlFilters)) {
			ControlFilter controlFilter = controlFilters.getCurrentControlFilter();
			if(Objects.nonNull(controlFilter)) {
				String field = controlFilter.getFieldName();
				List<Object> values = controlFilter.getValue();
				if(field.equals(USEORG_ID) && !CollectionUtils.isEmpty(values)) {
					return Optional.of(values.get(0).toString());
				}
			}
		}
		return Optional.empty();
	}
	/**
	 * Builds combo items of name and id-as-string for enabled account tables owned by orgId or any
	 * of its superior orgs. The list is cached in the page cache per org as Base64, so the query
	 * runs once per org per page. An empty list is cached as well and is reused until the cache is
	 * cleared.
	 */
	@SuppressWarnings("unchecked")
	private List<ComboItem> getAccountTableComboItems(long orgId) {
		IPageCache cache = this.getPageCache();
		String value = (String)cache.get(getTableComboItemKey(orgId));
		List<ComboItem> coms = new ArrayList<>();
		if(value == null) {
			List<Long> orgIds = BDUtil.getAllSuperiorOrgIds(orgId, true);
			if(!orgIds.isEmpty()) {
				QFilter orgFilter = new QFilter("org", "in", orgIds);
				QFilter enableFilter = new QFilter("enable", "=", true);
				DataSet tableSet = null;
				try {
					tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable", "id,name", new QFilter[] { orgFilter, enableFilter }, null);
					Row row;
					// Each pass reads one row and builds its item; the loop's update step adds
					// that item to the list before the next hasNext check.
					for (ComboItem com; tableSet.hasNext(); coms.add(com)) {
						row = (Row) tableSet.next();
						com = new ComboItem(new LocaleString(row.getString("name")), String.valueOf(row.getLong("id")));
					}
				} finally {
					// The DataSet is closed even when reading a row throws.
					if(tableSet != null) {
						tableSet.close();
					}
				}
			}
			cache.put(getTableComboItemKey(orgId), SerializationUtils.serializeToBase64(coms));
		} else {
			coms = (List<ComboItem>)SerializationUtils.deSerializeFromBase64(value);
		}
		return coms;
	}
	
	/**
	 * Replaces the whole tree filter with a single accounttableid condition, so conditions for an
	 * earlier table are dropped; a blank id becomes 0. It then makes the fixed node id current,
	 * the same id that beforeNewValidate and beforeShowBill check, and redraws the tree.
	 */
	@SuppressWarnings("unchecked")
	private void setTreeListFilter(String accTableId) {
		ListView listView = (ListView) this.getView();
		TreeListView treeListView = (TreeListView) listView.getTreeListView();
		TreeListModel listModel = (TreeListModel) treeListView.getTreeModel();
		QFilter filter = new QFilter("accounttableid","=",this.parseAccountTableIdToLong(accTableId));
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(filter);
		listModel.setTreeFilter(qFilters);
		treeListView.getTreeModel().setCurrentNodeId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
		treeListView.refreshTreeView();
	}

	@Override
	public void initialize() {
		super.initialize();
		// The version list opens with its split panel collapsed.
		ListShowParameter par = (ListShowParameter)this.getView().getFormShowParameter();
		if("bd_accountversion".equals(par.getBillFormId())){
			Map<String, Object> props = new HashMap<>(1);
			props.put("defaultcollapse", true);
			this.getView().updateControlMetadata("splitpanelap",props);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void initializeTree(EventObject e) {
		ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
		String accountTableId = "";
		// A table passed in by the caller wins. The first QFilter on any of the three accounttable
		// property spellings whose value is a Long supplies it; values of other types are skipped.
		for (QFilter q : param.getListFilterParameter().getQFilters()) {
			if (("accounttable".equals(q.getProperty()) || "accounttable.id".equals(q.getProperty()) || "accounttable_id".equals(q.getProperty()))
					&& q.getValue() instanceof Long) {
				// 外部制定科目表id,以外部为主
				accountTableId = q.getValue() + "";
				break;
			}
		}
		if (StringUtils.isNotBlank(accountTableId)) {
			FilterContainer fgv = (FilterContainer)this.getControl("filtercontainerap");
			FilterKeyValueCollections fast = fgv.getCachedFilterValues().getFastFilterValues();
			// The condition is appended to the existing tree filter, and only when no fast filter
			// values are cached.
			if(fast == null || (fast != null && (fast.getFilterValueCollection().isEmpty()))) {
				TreeListModel treeListModel = (TreeListModel)this.getTreeModel();
				List<QFilter> treeFilter = treeListModel.getTreeFilter();
				treeFilter.add(new QFilter("accounttableid", "=", this.parseAccountTableIdToLong(accountTableId)));
				treeListModel.setTreeFilter(treeFilter);			
			}
		} 
	}
	

	
	@SuppressWarnings("unchecked")
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		ListShowParameter par = (ListShowParameter)this.getView().getFormShowParameter();
		// In the version list, as long as versionlistfilters was passed and no search has set
		// "resetfilter", rows are limited to those numbers. For example "1001,1002" gives number
		// in [1001, 1002].
		if("bd_accountversion".equals(par.getBillFormId())){
			if(par.getCustomParam("versionlistfilters") == null || this.getPageCache().get("resetfilter") != null){
				return;
			}
			List<QFilter> qfs = e.getQFilters();
			String numStr = (String)par.getCustomParam("versionlistfilters");
			String[] pks=numStr.split(",");
			qfs.add(new QFilter("number", "in", pks));
			// The first QFilter whose property starts with the T_BD_Account_U inner join is
			// removed. Only when one was found, and a versionlistorg param exists, is the
			// base-data filter for that org added in its place.
			int removeIndex = -1;
			for (int i=0;i<qfs.size();i++){
				if(qfs.get(i).getProperty().startsWith("inner join T_BD_Account_U")){
					removeIndex = i;
					break;
				}
			}
			if(removeIndex != -1)
			{
				qfs.remove(removeIndex);
				Object versionlistorg = par.getCustomParam("versionlistorg");
				if(versionlistorg != null){
					QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.parseLong(String.valueOf(versionlistorg)));
					qfs.add(qids);
				}
			}
		}else{
			// The normal list keeps only rows with enddate at or after
			// AccountVersionUtil.getEndDate(), unless the caller passed "acct_filter".
			Object acctField  = par.getCustomParam("acct_filter");
			if(acctField == null) {
				QFilter qdate = new QFilter("enddate", ">=", AccountVersionUtil.getEndDate());
				e.getQFilters().add(qdate);
			}
		}
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		// After the base class rebuilds the node, the cached table condition is appended to the
		// tree filter so the refreshed node stays within the current table.
		Object accounttableId = this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID);
		if(accounttableId != null) {
			((List<QFilter>)this.getTreeModel().getTreeFilter()).add(new QFilter("accounttableid", "=", this.parseAccountTableIdToLong(this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID))));
		}
	}

	/**
	 * Null or blank gives 0, which beforeClick treats as "no table"; non-numeric text throws
	 * NumberFormatException.
	 */
	private Long parseAccountTableIdToLong(String id) {
		if(StringUtils.isNotBlank(id)) {
			return Long.valueOf(id);
		}
		return 0L;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The three button keys here are the clicks that beforeClick checks for a cached table.
		this.addItemClickListeners(new String[]{"selfdom","addassgrps"});
		this.addClickListeners(new String[]{"btnnew","btnedit","btndel"});
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "versioned":
			// The checks apply only when the entity has control orgs at all. Then "createOrg",
			// which is cached only when the list was opened with versionlistorg, must exist and
			// must be one of those orgs; otherwise versioning is cancelled with a tip.
			String entity = ((AbstractListView)this.getView()).getEntityTypeId();
			List<Long> createOrgs = BaseDataServiceHelper.getBdCtrlOrgs(entity);
			String createOrg = this.getPageCache().get("createOrg");
	        long useOrgId = createOrg == null ? 0L : Long.parseLong(createOrg);
			if(!createOrgs.isEmpty()) {
		        if(this.getPageCache().get("createOrg") == null) {
		        	this.getView().showTipNotification(ResManager.loadKDString("请选择使用组织。", "AccountTreeList_14", "fi-bd-formplugin"));
		        	evt.setCancel(true);
		        }else if(!createOrgs.contains(useOrgId) && createOrgs.size() > 0){
		            this.getView().showTipNotification(ResManager.loadKDString("当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”的“控制规则”处添加创建组织。", "AccountTreeList_10", "fi-bd-formplugin"));
		            evt.setCancel(true);
		        }
	        }
			break;

		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		IListView listView = (IListView)this.getView();
		ListSelectedRowCollection rows = listView.getSelectedRows();
		switch (key) {
		case "addassgrps":
			listView = (IListView)this.getView();
			rows = listView.getSelectedRows();
			// Nothing opens without a selection; otherwise the selected primary keys go to the
			// modal bd_addassgrps form as "ids".
			if(!rows.isEmpty()){
				FormShowParameter formShowParameter=new FormShowParameter();
				formShowParameter.setFormId("bd_addassgrps");
				formShowParameter.setCustomParam("ids", rows.getPrimaryKeyValues());
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(formShowParameter);
			}
			break;
		case "updateleafs":
		case "v_clearcache":
			// The list's entity id is mapped through its form config to the entity type, which is
			// the key the base-data cache and use range are kept under.
			String entity = ((AbstractListView)this.getView()).getEntityTypeId();
			entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
			// createOrg is cached only in the version list; the normal list takes the filter's use org.
			String createOrg = this.getPageCache().get("createOrg");
			long useorgId = Long.parseLong(createOrg != null ? createOrg : String.valueOf(getContainer().get("useorg")));
			BaseDataService baseDataService = this.getBaseDataService();
			// Clears the base-data filter cache for this entity and org, rebuilds its use range
			// for that single org, then reloads the list.
			baseDataService.clearBaseDataFilterCache(entity, useorgId);
			List<Long> orgIDList = new ArrayList<Long>(1);
            orgIDList.add(useorgId);
            BaseDataServiceHelper.refreshBaseDataUseRange(entity, orgIDList);
            reload();
			this.getView().showSuccessNotification(ResManager.loadKDString("清除缓存完成。", "AccountTreeList_13", "fi-bd-formplugin"));
			break;
		case "cleancache1":
			// Removes the gl AppCache entries for the current table's assign lock; for example
			// table 42 gives the keys "assignlock42" and "assignlock42msg".
			String lastTableId = (String)this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID);
			String lockKey = "assignlock"+lastTableId;
			AppCache.get("gl").remove(lockKey);
			AppCache.get("gl").remove(lockKey+"msg");
			break;
		case "cleancache2":
			// Force-releases the distributed lock with the same "assignlock" plus table id key.
			DLock.forceUnlock(new String[] {
	                "assignlock"+this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID)
            });
			break;
		default:
			break;
		}
	}

	/**
	 * A new BaseDataService on each call; package-private, so code in this package can override
	 * it.
	 */
	BaseDataService getBaseDataService() {
	    return new BaseDataService();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		// Every selected account is queried, but all types are written under one key, so with
		// several rows the type of the last returned row is what gets cached. beforeShowBill uses
		// it as the default account type when no usable tree node is selected.
		Object[] selectRows = evt.getListSelectedRowCollection().getPrimaryKeyValues();
		QFilter filter = new QFilter("id","in",selectRows);
		DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "id,parent.id,accounttype,iscash,isbank,iscashequivalent", new QFilter[] { filter });
		Map<String,String> acctMap = new HashMap<>();
		for (DynamicObject account : accounts) {
			acctMap.put("accounttype", account.getString("accounttype"));
		}
		this.getPageCache().put("accountTypeMap", acctMap.get("accounttype"));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operateInfo = (FormOperate) args.getSource();
		String keyName = operateInfo.getOperateKey();
		ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
		ListShowParameter par = (ListShowParameter)this.getView().getFormShowParameter();
		// Both values are read before the switch for every operation key. Long.valueOf needs the
		// cache to hold a numeric table id here.
		Long orgId = (getCustomFilterId(USEORG_ID) != null) ? getCustomFilterId(USEORG_ID)
				: Long.parseLong(String.valueOf(getContainer().get("useorg")));
		Long accounttableId = Long.valueOf((String) this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID));
		Object[] ids = selectedRows.getPrimaryKeyValues();
		switch (keyName) {
		case "new":
			this.beforeNewValidate(args,selectedRows);
			break;
		case "delete":
			// Saves the non-zero parent ids of the accounts about to be deleted, merged with any
			// set already cached, as JSON under "parentAcctsSet". afterDoOperation reads that set
			// back to decide which parents become leaves.
			if(ids.length>0){
                Set<Long> acctSet;
                String str = (String) this.getPageCache().get("parentAcctsSet");
                if(str == null){
                    acctSet = new HashSet<>();
                }else{
                    acctSet = (Set<Long>)SerializationUtils.fromJsonString(str, HashSet.class);
                }
                QFilter filter = new QFilter("id","in",ids);
                DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "id,parent.id", new QFilter[] { filter });
                for (DynamicObject account : accounts) {
                    if(0L != account.getLong(PARENTID)){
                        acctSet.add(account.getLong("parent.id"));
                    }
                }
                // 删除日志
                Set<Long> accountIds = new HashSet(ids.length);
                for (Object id : ids) {
                    accountIds.add(Long.parseLong(id.toString()));
                }
                // Starts the delete log with org, table and ids. It then stores the pre-delete
                // query rows as the old accounts, since they cannot be read back once deleted.
                AccountOperationLogUtil.initRawOperationLog(orgId, AccountOperationType.DELETE, accounttableId,
                        accountIds);
                AccountOperationLogUtil.setOperationLog(operationLog -> operationLog.setOldAccounts(new ArrayList(accounts)));
                this.getPageCache().put("parentAcctsSet", SerializationUtils.toJsonString(acctSet));
            }
		    break;
		case "versiondelete":
            // 删除日志
            Set<Long> accountIds = new HashSet(ids.length);
            for (Object id : ids) {
                accountIds.add(Long.parseLong(id.toString()));
            }
            // Starts the version-delete log, asks for delete confirmation, and passes the filter's
            // use org as createOrg to the operation.
            AccountOperationLogUtil.initRawOperationLog(orgId, AccountOperationType.VERSION_DELETE, accounttableId, accountIds);
            operateInfo.setConfirmTypes(ConfirmTypes.Delete);
            operateInfo.getOption().setVariableValue("createOrg", String.valueOf(getContainer().get("useorg")));
            break;
		case "disable_all":
			// Hands createOrg, useorg and the table from getContainer to the operation as option
			// variables; enable_all does the same.
			operateInfo.getOption().setVariableValue("createOrg", String.valueOf(getContainer().get("useorg")));
	        operateInfo.getOption().setVariableValue("useorg", String.valueOf(getContainer().get("useorg")));
	        operateInfo.getOption().setVariableValue("accounttable", String.valueOf(getContainer().get(CACHEKEY_ACCOUNTTABLEID)));
			break;
		case "enable_all":
			operateInfo.getOption().setVariableValue("createOrg", String.valueOf(getContainer().get("useorg")));
			operateInfo.getOption().setVariableValue("useorg", String.valueOf(getContainer().get("useorg")));
			operateInfo.getOption().setVariableValue("accounttable", String.valueOf(getContainer().get(CACHEKEY_ACCOUNTTABLEID)));
			break;
		case "refresh":
			if("bd_accountversion".equals(par.getBillFormId())){
			}
			break;
		case "updatevoucher":
			// Hands useorg and the table to the operation as option variables, without createOrg.
			operateInfo.getOption().setVariableValue("useorg", String.valueOf(getContainer().get("useorg")));
	        operateInfo.getOption().setVariableValue("accounttable", String.valueOf(getContainer().get(CACHEKEY_ACCOUNTTABLEID)));
	        break;
		default:
			break;
		}
	}

	private void beforeNewValidate(BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {
		// Both checks below can fire, showing two tips. Selecting the fixed node id requires a
		// selected list row, and selecting a parent account-type node cancels.
		TreeView treeview = (TreeView)this.getView().getControl("treeview");
		if(treeview != null){
			List<Map<String, Object>> accTypeId = treeview.getTreeState().getSelectedNodes();
			treeview.getModel();
			//校验新增的所属科目类型为明细
			if(!accTypeId.isEmpty()){
				Map<String, Object> accTypeMap = accTypeId.get(0);
				if("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(accTypeMap.get("id"))){
					if(selectedRows.isEmpty()){
						this.getView().showTipNotification(ResManager.loadKDString("请选择科目类型。", "AccountTreeList_4", "fi-bd-formplugin"));
						args.setCancel(Boolean.TRUE);
					}
				}else{
					Object isParent = accTypeMap.get("isParent");
					if(isParent != null && (Boolean)isParent){
						this.getView().showTipNotification(ResManager.loadKDString("请选择明细科目类型。", "AccountTreeList_3", "fi-bd-formplugin"));
						args.setCancel(Boolean.TRUE);
					}
				}
			}
		}
		// Whatever the tree state, adding is cancelled while no account table is cached.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String accFilter = pageCache.get(CACHEKEY_ACCOUNTTABLEID);
		if(accFilter == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择科目表。", "AccountTreeList_5", "fi-bd-formplugin"));
			args.setCancel(Boolean.TRUE);
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String key = afterDoOperationEventArgs.getOperateKey();
		// Closes the delete log by marking failed entries and persisting it, then restores leaf
		// flags. Parents that still have children after the delete are dropped from the set; the
		// rest are set to isleaf true, with orgcontrollevel copied from level. Example: set {P, Q}
		// where an account still has parent P; only Q becomes a leaf.
		if("delete".equals(key)) {
			AccountOperationLogUtil.updateFailedEntry(afterDoOperationEventArgs.getOperationResult());
			AccountOperationLogUtil.persistLog();
			String str = (String) this.getPageCache().get("parentAcctsSet");
			Set<Long> acctSet = (Set<Long>)SerializationUtils.fromJsonString(str, HashSet.class);
			// 删除后仍有下级的上级科目不处理，其余上级科目改为明细
			QFilter parentIdf = new QFilter("parent", "in", acctSet);
			DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "id,parent.id", new QFilter[] { parentIdf });
			for (DynamicObject acct : accounts) {
				acctSet.remove(acct.getLong("parent.id"));
			}
			// Querying the ids back keeps only parents that still exist, so a parent deleted in
			// the same batch is not loaded.
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter("id", "in", acctSet).toArray(), "id", -1);
			DynamicObject[] parentAccts = BusinessDataServiceHelper.load("bd_accountview",
					"isleaf,level,orgcontrollevel,createorg,accounttable,number", new QFilter("id", "in", ids).toArray());
			for (DynamicObject pacct : parentAccts) {
				pacct.set("isleaf", Boolean.TRUE);
				pacct.set("orgcontrollevel", pacct.getString("level"));
			}
			SaveServiceHelper.save(parentAccts);
			// Accounts with the same numbers under the same table, created by orgs below the first
			// parent's create org, get the same treatment. The create org and table are taken from
			// the first parent only.
			if(parentAccts.length > 0) {
				// 下级组织中同编码的上级科目同样处理
				Set<String> pNumbers = new HashSet<>(10);
				Long createorgid = parentAccts[0].getLong("createorg_id");
				Long accountTableId = parentAccts[0].getLong("accounttable_id");
				List allChildrenOrgIds = BDUtil.getAllSubordinateOrgs(createorgid, false);
				for (DynamicObject parentAcct : parentAccts) {
					pNumbers.add(parentAcct.getString("number"));
				}
				Set<Object> childParentAcctIds = new HashSet<>(10);
				// Subordinate org ids are queried in batches, and every batch adds its matches to
				// the shared set.
				BatchProcessUtil.batchProcess(allChildrenOrgIds, orgIds -> {
					List<Object> childParentAcctIdLists = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
							new QFilter[] { new QFilter("createorg_id", "in", orgIds),
									new QFilter("accounttable_id", "=", accountTableId), new QFilter("number", "in", pNumbers) },
							null, -1);
					childParentAcctIds.addAll(childParentAcctIdLists);
					return null;
				});
				DynamicObjectCollection childParentAccounts = QueryServiceHelper.query("bd_accountview", "id,parent.id",
						new QFilter[] { new QFilter("parent", "in", childParentAcctIds) });
				// Accounts found in subordinate orgs that still have children are removed, so only
				// childless ones become leaves.
				for (DynamicObject acct : childParentAccounts) {
					childParentAcctIds.remove(acct.getLong("parent.id"));
				}
				DynamicObject[] childParentAccts = BusinessDataServiceHelper.load("bd_accountview",
						"isleaf,level,orgcontrollevel", new QFilter("id", "in", childParentAcctIds).toArray());
				for (DynamicObject pacct : childParentAccts) {
					pacct.set("isleaf", Boolean.TRUE);
					pacct.set("orgcontrollevel", pacct.getString("level"));
				}
				SaveServiceHelper.save(childParentAccts);
			}
			// Dropping the set keeps its parent ids from leaking into the next delete, which would
			// otherwise merge them in.
			this.getPageCache().remove("parentAcctsSet");
		} else if("versiondelete".equals(key)) {
			AccountOperationLogUtil.updateFailedEntry(afterDoOperationEventArgs.getOperationResult());
			AccountOperationLogUtil.persistLog();
			// After a version delete the log is closed the same way, then the list refreshes.
			this.getView().invokeOperation("refresh");
		}
		if("new".equals(key) || "modify".equals(key)) {
			// After new or modify, clearing the selection keeps the old row from supplying the
			// parent for the next add.
			IListView view = (IListView)this.getView();
			view.clearSelection();
		}
		ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
		if(("versioned".equals(key) || "versionlist".equals(key)) && selectedRows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AccountTreeList_1", "fi-bd-formplugin"));
			return;
		}
		if("versioned".equals(key)) {
			if(selectedRows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("暂不支持同时对多个科目版本化。", "AccountTreeList_2", "fi-bd-formplugin"));
				return;
			}
			if(selectedRows.size() == 1) {
				// Reloads the single selected row to confirm it still exists, then opens it for
				// editing in a new tab in version mode. Its close callback refreshes this list.
				DynamicObject[] dyos = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
						EntityMetadataCache.getDataEntityType("bd_accountview"));
				if(dyos.length == 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了。", "AccountTreeList_7", "fi-bd-formplugin"));
					return;
				}
				BaseShowParameter paremter = new BaseShowParameter();
				paremter.setFormId("bd_accountview");
				paremter.setPkId(selectedRows.getPrimaryKeyValues()[0]);
				paremter.setStatus(OperationStatus.EDIT);
				paremter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				paremter.setCustomParam(ISVERSION, true);
				paremter.setCustomParam("isPersonalizeData", Boolean.TRUE);
				CloseCallBack callBack = new CloseCallBack(this, ISVERSION);
				paremter.setCloseCallBack(callBack);
				this.getView().showForm(paremter);
			}
		}
		if("versionlist".equals(key)) {
			Map<String, Object> listFilterMap = getContainer();
			// Opens the version tree list for the selected numbers, joined with commas (for
			// example "1001,1002"). The current org and table go with them; setFilter and
			// filterContainerInit read these back.
			if(selectedRows.size() >= 1) {
				ListShowParameter listParmeter = new ListShowParameter();
				listParmeter.setBillFormId("bd_accountversion");
				listParmeter.setFormId("bos_templatetreelist");
				List<Object> numbers = new ArrayList<>();
				for (ListSelectedRow row : selectedRows) {
					numbers.add(row.getNumber());
				}
				String numStr = StringUtils.join(numbers.toArray(), ",");
				listParmeter.setCustomParam("versionlistorg", listFilterMap.get("useorg"));
				listParmeter.setCustomParam("versionlistfilters", numStr);
				listParmeter.setCustomParam("versionlisttable", listFilterMap.get(CACHEKEY_ACCOUNTTABLEID));
				listParmeter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(listParmeter);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String callBackId = closedCallBackEvent.getActionId();
		switch (callBackId) {
		// When the version form closes, both the list and the bill list control are refreshed and
		// the selection is cleared.
		case ISVERSION:
			((IListView)this.getView()).refresh();
			BillList billList = (BillList)this.getControl("billlistap");
			billList.clearSelection();
			billList.refresh();
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The provider is set before the base handler runs.
		args.setListDataProvider(new AccListDataProvider(this.getView()));
		super.beforeCreateListDataProvider(args);
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		// A table given only by number, as a scheme query produces, cancels the new form with a
		// tip; the custom params below are still filled in.
		ControlFilters controlFilters = ((IListView)this.getView()).getControlFilters();
		if(controlFilters != null) {
			List<Object> accountTableIds = controlFilters.getFilter(ACCOUNTTABLE_ID);
			List<Object> accountTableNumbers = controlFilters.getFilter(ACCOUNTTABLE_NUMBER);
			if(CollectionUtils.isEmpty(accountTableIds) && !CollectionUtils.isEmpty(accountTableNumbers)) {
				this.getView().showTipNotification(ResManager.loadKDString("“方案查询”界面不允许“新增科目”，请使用“常用条件”查询后新增。", "AccountTreeList_15", "fi-bd-formplugin"));
				e.setCancel(true);
			}
		}
		Object iscopy = e.getParameter().getCustomParams().get("iscopy");
		BillShowParameter parameter = e.getParameter();
		Map<String, Object> map = parameter.getCustomParams();
		ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
		Map<String, Object> container = getContainer();
		// The first selected row becomes the new account's parent, and the resolved use org its
		// org.
		if(!selectedRows.isEmpty()) {
			map.put("parent", selectedRows.getPrimaryKeyValues()[0]);
			Object useorgId = container.get("useorg");
			map.put("org", useorgId);
		}
		// Outside a copy, every container value is passed on, and the account type comes from the
		// selected tree node. If that node is missing or is the fixed node id, the type comes from
		// the one cached at row click. A copy passes only the table id.
		if(!"true".equals(String.valueOf(iscopy))) {
			map.putAll(container);
			TreeView tree = (TreeView)this.getControl("treeview");
			List<Map<String, Object>> accTypeId = tree.getTreeState().getSelectedNodes();
			if(accTypeId != null && !accTypeId.isEmpty()
					&& !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(accTypeId.get(0).get("id"))) {
				map.put("accounttype", accTypeId.get(0).get("id"));
			} else {
				map.put("accounttype", this.getPageCache().get("accountTypeMap"));
			}
		} else {
			map.put(CACHEKEY_ACCOUNTTABLEID, container.get(CACHEKEY_ACCOUNTTABLEID));
		}
		ListShowParameter listpar = (ListShowParameter)this.getView().getFormShowParameter();
		if("bd_accountversion".equals(listpar.getBillFormId())) {
			parameter.setCustomParam("versionlist", "1");
		}
		parameter.setCustomParams(map);
	}

	private Map<String, Object> getContainer() {
		// Use org precedence is the filter's useorg.id, then the cached createOrg string, then the
		// cached default org as a Long, so the value's type varies. The table is the filter's
		// selected value, or else the first control-filter value. Both can end up null.
		Map<String, Object> map = new HashMap<>();
		FilterContainer fgv = (FilterContainer)this.getControl("filtercontainerap");
		Map<String, Object> selectedValues = fgv.getSelectedValues();
		Object useorgId = selectedValues.get(USEORG_ID);
		if(useorgId == null) {
			useorgId = this.getPageCache().get("createOrg");
			if(useorgId == null) {
				String deforg = this.getPageCache().get(DEFORG);
				if(deforg != null) {
					useorgId = Long.valueOf(deforg);
				}
			}
		}
		map.put("useorg", useorgId);
		Object tableId = selectedValues.get(ACCOUNTTABLE_ID);
		if(tableId == null) {
			List<Object> fs = ((IListView)this.getView()).getControlFilters().getFilter(ACCOUNTTABLE_ID);
			if(fs != null && !fs.isEmpty()) {
				tableId = fs.get(0);
			}
		}
		map.put(CACHEKEY_ACCOUNTTABLEID, tableId);
		return map;
	}
	
	/**
	 * Largest checkitementry row count among exported accounts, set by beforeQueryOfExport and
	 * read by afterExportFile. It only ever grows on this plugin instance; counts 1, 3 and 2 leave
	 * 3.
	 */
	private int checkitementrySize = 0;

    /**
     * Same as above for currencyentry rows.
     */
    private int currencyentrySize = 0;

    @SuppressWarnings("unchecked")
	@Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        // Starts from the export filters and narrows them to the selected rows when any are
        // selected, so the counts match what gets exported.
        List<QFilter> qFilters = new ArrayList(10);
        Collections.addAll(qFilters, e.getFilters());
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
		if (selectedRows != null && selectedRows.size() > 0) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			if (primaryKeyValues.length == 1) {
				qFilters.add(new QFilter("id", "=", primaryKeyValues[0]));
			} else {
				qFilters.add(new QFilter("id", "in", primaryKeyValues));
			}
		}
		// Only the two entry collections are loaded, since only their sizes matter here.
		DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview",
				"fid,checkitementry,checkitementry.fasstactitemid,"
						+ "currencyentry,currencyentry.fcurrencyid",
				qFilters.toArray(new QFilter[qFilters.size()]));

        for (DynamicObject account : accounts) {
            DynamicObjectCollection checkitementry = account.getDynamicObjectCollection("checkitementry");
            DynamicObjectCollection currencyentry = account.getDynamicObjectCollection("currencyentry");
            if (checkitementry.size() > this.checkitementrySize) {
                this.checkitementrySize = checkitementry.size();
            }
            if (currencyentry.size() > this.currencyentrySize) {
                this.currencyentrySize = currencyentry.size();
            }
        }

    }
    @SuppressWarnings({"unchecked", "deprecation"})
	@Override
    public void afterExportFile(ExportFileEvent e) {
    	File file = e.getFile();
    	// Without a file there is nothing to post-process.
    	if(file == null) {
    		return;
    	}
    	String fileName = e.getFileName();
    	//按列导入
    	String fileNamel = ResManager.loadKDString("按列导入","AccountBatchImportPlugin_2","fi-bd-opplugin");
    	//兼容旧版字符串
    	String fileNameOld = ResManager.loadKDString("按列引入","AccountBatchImportPlugin_5","fi-bd-opplugin");
    	// Only "by column" exports are reshaped here; both the current and the older file-name
    	// text count. Any other export is left to the base class.
    	if(!fileName.contains(fileNamel) && !fileName.contains(fileNameOld)) {
    		super.afterExportFile(e);
    		return;
    	}
    	// A config switch hands the whole reshaping to ExportToColumnHelper.
    	if(AccountImportConfig.EXPORT_NEW_BY_COLUMN.getBoolean()) {
    		new ExportToColumnHelper().entryRowToColumn(file);
    		return;
    	}
    	//辅助核算列和币别列
    	Set<Integer> asstactitemColsIndexSet = new HashSet<>(10);
    	Set<Integer> currencyColsIndexSet = new HashSet<>(10);
		Map<Integer, Cell> asstactitemColsMap = new HashMap<>(16);
		Map<Integer, Cell> currencyColsMap = new HashMap<>(16);
		Map<Integer, Comment> currencyCommentColsMap = new HashMap<>(16);
		Map<Integer, CellStyle> currencyCellStyleColsMap = new HashMap<>(16);
		// Smallest and largest column index of the assist-item and currency columns; 0 means not
		// yet set. Assist columns at {5, 6, 7} give 5 and 7.
		int itemcolsMix = 0;
		int itemcolsMax = 0;
		int currencycolsMix = 0;
		int currencycolsMax = 0;
		try(FileInputStream in = new FileInputStream(file)) {
			org.apache.poi.ss.usermodel.Workbook wb = new XSSFWorkbook(in);
			org.apache.poi.ss.usermodel.Sheet sheet = wb.getSheetAt(0);
			// Index 2 is the third sheet row, whose cells hold field keys such as
			// "asstactitem.number"; these keys classify each column.
			org.apache.poi.ss.usermodel.Row rowSecond = sheet.getRow(2);
			Iterator<Cell> cellIteratorSecond = rowSecond.cellIterator();
			while (cellIteratorSecond.hasNext()) {
				Cell cell = cellIteratorSecond.next();
				String colName = cell.getStringCellValue();
				int colIndex = cell.getColumnIndex();
				if(StringUtils.isNotEmpty(colName)) {
					if("checkitementry_id".equals(colName) || "asstactitem.number".equals(colName) || "asstactitem.name".equals(colName)
							|| "isrequire".equals(colName) || "isdetail".equals(colName) || "enaccheck".equals(colName)) {
						asstactitemColsIndexSet.add(colIndex);
						asstactitemColsMap.put(colIndex, cell);
					} else if("currency.number".equals(colName) || "currency.name".equals(colName)){
						currencyColsIndexSet.add(colIndex);
						currencyColsMap.put(colIndex, cell);
					}
				}
			}
			for (Integer index : asstactitemColsIndexSet) {
				if(itemcolsMix == 0 || itemcolsMix > index) {
					itemcolsMix = index;
				}
				if(itemcolsMax < index) {
					itemcolsMax = index;
				}
			}
			for (Integer index : currencyColsIndexSet) {
				if(currencycolsMix == 0 || currencycolsMix > index) {
					currencycolsMix = index;
				}
				if(currencycolsMax < index) {
					currencycolsMax = index;
				}
			}
			//获取第四行单元格中的注解
			org.apache.poi.ss.usermodel.Row rowThird = sheet.getRow(3);
			for (Integer index:currencyColsIndexSet) {
				Cell cell = rowThird.getCell(index);
				currencyCommentColsMap.put(index, cell.getCellComment());
				currencyCellStyleColsMap.put(index, cell.getCellStyle());
			}
			wb.close();
		}catch(Throwable ex) {
			LOGGER.error(ex);
			throw new KDBizException(ex.getMessage());
		}

		//扩展表头
		if(this.checkitementrySize > 1) {
			try(FileInputStream in = new FileInputStream(file)){
				Workbook wb = new XSSFWorkbook(in);
				Sheet sheet = wb.getSheetAt(0);
				org.apache.poi.ss.usermodel.Row rowSecond = sheet.getRow(2);
				int size = asstactitemColsIndexSet.size();
				short lastCellNum = rowSecond.getLastCellNum();
				//扩展后列差 （c-1 * 辅助核算列长度）
				int columnsSize = size * (this.checkitementrySize - 1);
				//辅助核算列之后的列后移 (columnsSize)
				for (int i = lastCellNum - 1; i > itemcolsMax; i--) {
					for (org.apache.poi.ss.usermodel.Row row : sheet) {
						Cell oldcell = row.getCell(i);
						if(oldcell != null) {
							Cell rowCell = row.createCell(i + columnsSize);
							rowCell.setCellValue(oldcell.getStringCellValue());
							rowCell.getCellStyle().cloneStyleFrom(oldcell.getCellStyle());
							row.removeCell(oldcell);
						}
					}
				}

				// The workbook has already been read fully from the input stream, so writing back
				// to the same file is possible.
				FileOutputStream out = new FileOutputStream(file);
				// 创建辅助核算列的标题单元格
				for(int i = 1; i < this.checkitementrySize; i++) {
					for (Integer index : asstactitemColsIndexSet) {
						Cell oldcell = asstactitemColsMap.get(index);
						if(oldcell != null) {
							Cell rowCell = rowSecond.createCell(index + (size * i));
							rowCell.setCellValue(oldcell.getStringCellValue());
							rowCell.getCellStyle().cloneStyleFrom(oldcell.getCellStyle());
						}
					}
				}
				wb.write(out);
				wb.close();
				out.close();
			}catch(Throwable ex) {
				LOGGER.error(ex);
				throw new KDBizException(ex.getMessage());
			}
		}

		if(this.currencyentrySize > 1) {
			// The header is scanned again because the assist widening may have moved the currency
			// columns; the index sets must hold their current positions.
			currencyColsIndexSet.clear();
			currencyColsMap.clear();
			try(FileInputStream in = new FileInputStream(file)) {
				Workbook wb = new XSSFWorkbook(in);
				Sheet sheet = wb.getSheetAt(0);
				org.apache.poi.ss.usermodel.Row rowSecond = sheet.getRow(2);
				// 第3行
				Iterator<Cell> cellIteratorSecond = rowSecond.cellIterator();
				while (cellIteratorSecond.hasNext()) {
					Cell cell = cellIteratorSecond.next();
					String colName = cell.getStringCellValue();
					int colIndex = cell.getColumnIndex();
					if(StringUtils.isNotEmpty(colName)) {
						if("currency.number".equals(colName) || "currency.name".equals(colName)) {
							currencyColsIndexSet.add(colIndex);
							currencyColsMap.put(colIndex, cell);
						}
					}
				}
				for (Integer index : currencyColsIndexSet) {
					if(currencycolsMix == 0 || currencycolsMix > index) {
						currencycolsMix = index;
					}
					if(currencycolsMax < index) {
						currencycolsMax = index;
					}
				}
				int size = currencyColsIndexSet.size();
				short lastCellNum = rowSecond.getLastCellNum();
				//扩展后列差 （c-1 * 币别列长度）
				int columnsSize = size * (this.currencyentrySize - 1);
				//最大列之后的列后移 (columnsSize) 
				for (int i = lastCellNum - 1; i > currencycolsMax; i--) {
					for (org.apache.poi.ss.usermodel.Row row : sheet) {
						Cell oldcell = row.getCell(i);
						if(oldcell != null) {
							Cell rowCell = row.createCell(i + columnsSize);
							rowCell.setCellValue(oldcell.getStringCellValue());
							rowCell.getCellStyle().cloneStyleFrom(oldcell.getCellStyle());
							row.removeCell(oldcell);
						}
					}
				}

				FileOutputStream out = new FileOutputStream(file);
				for (int i = 1; i < this.currencyentrySize; i++) {
					for (Integer index : currencyColsIndexSet) {
						Cell oldcell = currencyColsMap.get(index);
						if(oldcell != null) {
							Cell rowCell = rowSecond.createCell(index + (size * i));
							rowCell.setCellValue(oldcell.getStringCellValue());
							rowCell.getCellStyle().cloneStyleFrom(oldcell.getCellStyle());

						}
					}
				}
				wb.write(out);
				wb.close();
				out.close();
			}catch(Throwable ex) {
				LOGGER.error(ex);
				throw new KDBizException(ex.getMessage());
			}

		}

		// Flattening pass: each account's extra entry rows are moved into the widened column
		// groups of the account's own row, and the extra rows are removed.
		if(this.checkitementrySize > 1 || this.currencyentrySize > 1) {
			try(FileInputStream in = new FileInputStream(file)) {
				Workbook wb = new XSSFWorkbook(in);
				Sheet sheet = wb.getSheetAt(0);
				asstactitemColsMap = new HashMap<>(16);
				currencyColsMap = new HashMap<>(16);
				int asstitemRow = 0;
				int currRowNum = 0;
				// Cells left of this boundary identify an account row: the first assist column, or
				// the first currency column when there are no assist columns.
				int itemOrCurrencyColsMix = itemcolsMix;
				if(itemOrCurrencyColsMix == 0) {
					itemOrCurrencyColsMix = currencycolsMix;
				}
				while (currRowNum <= sheet.getLastRowNum()) {
					org.apache.poi.ss.usermodel.Row row = sheet.getRow(currRowNum);
					if(row == null) {
						currRowNum++;
						continue;
					}
					// 辅助核算头部不需要处理 前3行
					if(currRowNum < 3) {
						currRowNum++;
						continue;
					}
					//获取辅助核算单元格
					if(currRowNum == 3) {
						Iterator<Cell> cellIterator = row.cellIterator();
						while (cellIterator.hasNext()) {
							Cell cell = cellIterator.next();
							int colIndex = cell.getColumnIndex();
							if(asstactitemColsIndexSet.contains(colIndex)) {
								asstactitemColsMap.put(colIndex, cell);
							}
							if(currencyColsIndexSet.contains(colIndex)) {
								currencyColsMap.put(colIndex, cell);
							}
						}

						//创建新的单元格
						int size = asstactitemColsIndexSet.size();
						//创建辅助核算列的单元格
						for(int i = 1; i < this.checkitementrySize; i++) {
							for (Integer index : asstactitemColsIndexSet) {
								Cell oldcell = asstactitemColsMap.get(index);
								if(oldcell != null) {
									Cell rowCell = row.createCell(index + (size * i));
									rowCell.setCellValue(oldcell.getStringCellValue());
									CellStyle cs = wb.createCellStyle();
									cs.cloneStyleFrom(oldcell.getCellStyle());
									rowCell.setCellStyle(cs);
									// 复制原单元格的注解
									if(oldcell.getCellComment() != null) {
										rowCell.removeCellComment();
										ClientAnchor oldAnchor = oldcell.getCellComment().getClientAnchor();
										oldAnchor.setCol1(index + (size * i));
										oldAnchor.setCol2(index + (size * i) + 2);
										Comment comment = sheet.createDrawingPatriarch().createCellComment(oldAnchor);
										comment.setString(oldcell.getCellComment().getString());
										rowCell.setCellComment(comment);
									}
								}
							}
						}

						//创建币别列的单元格
						int currencyColsSize = currencyColsIndexSet.size();
						if(this.currencyentrySize > 0) {
							//第一个币别位置需要设置注解，在添加币别之前处理
							for(Map.Entry<Integer, CellStyle> oldCellStyleEntry : currencyCellStyleColsMap.entrySet()) {
								int oldIndex = oldCellStyleEntry.getKey();
								int index = oldIndex;
								//如果包含辅助核算列集合，需要位置向后偏移辅助核算列集合长度
								if(this.checkitementrySize > 1) {
									index = oldIndex + (asstactitemColsIndexSet.size()) * (this.checkitementrySize - 1);
								}
								Cell rowCell = row.getCell(index);
								CellStyle oldCellStyle = oldCellStyleEntry.getValue();
								CellStyle cs = wb.createCellStyle();
								cs.cloneStyleFrom(oldCellStyle);
								rowCell.setCellStyle(cs);
								//第一个币别添加注解
								Comment oldcellComment = currencyCommentColsMap.get(oldIndex);
								if(oldcellComment != null) {
									rowCell.removeCellComment();
									ClientAnchor oldAnchor = oldcellComment.getClientAnchor();
									oldAnchor.setCol1(index);
									oldAnchor.setCol2(index + 2);
									Comment comment = sheet.createDrawingPatriarch().createCellComment(oldAnchor);
									comment.setString(oldcellComment.getString());
									rowCell.setCellComment(comment);
								}
								
							}
						}
						//后续币别复制格式和注解
						for(int i = 1; i < this.currencyentrySize; i++) {
							for(Integer index : currencyColsIndexSet) {
								Cell oldcell = currencyColsMap.get(index);
								if(oldcell != null) {
									int oldIndex = index;
									//如果包含辅助核算列集合，需要位置向前偏移辅助核算列集合长度
									if(this.checkitementrySize > 1) {
										// Reverses the assist shift to find the key under which
										// this column's style and comment were captured.
										oldIndex = index - (asstactitemColsIndexSet.size()*(this.checkitementrySize-1));
									}
									Cell rowCell = row.createCell(index + currencyColsSize * i);
									rowCell.setCellValue(oldcell.getStringCellValue());
									CellStyle olcCellStyle = currencyCellStyleColsMap.get(oldIndex);
									if(olcCellStyle != null) {
										CellStyle cs = wb.createCellStyle();
										cs.cloneStyleFrom(olcCellStyle);
										rowCell.setCellStyle(cs);
									}
									//后续币别添加注解
									Comment oldcellComment = currencyCommentColsMap.get(oldIndex);
									if(oldcellComment != null) {
										rowCell.removeCellComment();
										ClientAnchor oldAnchor = oldcellComment.getClientAnchor();
										oldAnchor.setCol1(index + currencyColsSize * i);
										oldAnchor.setCol2(index + currencyColsSize * i + 2);
										Comment comment = sheet.createDrawingPatriarch().createCellComment(oldAnchor);
										comment.setString(oldcellComment.getString());
										rowCell.setCellComment(comment);
									}
								}
							}
						}
						currRowNum++;
						continue;
					}
					if(currRowNum > 3) {
						//处理辅助核算数据 从第5行开始
						boolean isSameOne = true;
						Iterator<Cell> cellIterator = row.cellIterator();
						while (cellIterator.hasNext()) {
							Cell cell = cellIterator.next();
							int colIndex = cell.getColumnIndex();
							if(colIndex < itemOrCurrencyColsMix) {
								String cellValue = cell.getStringCellValue();
								if(!cellValue.isEmpty()) {
									isSameOne = false;
								}
							}
						}
						//如果系统编码列不为空，说明为新的科目数据
						if(!isSameOne) {
							asstitemRow = 0;
							currRowNum++;
							continue;
						}
						//系统编码单元格为空，为辅助核算数据
						asstactitemColsMap = new HashMap<>(16);
						currencyColsMap = new HashMap<>(16);
						cellIterator = row.cellIterator();
						// Counts the continuation rows of the current account; the k-th one goes
						// to column group k.
						asstitemRow++;
						while (cellIterator.hasNext()) {
							Cell cell = cellIterator.next();
							int colIndex = cell.getColumnIndex();
							if(asstactitemColsIndexSet.contains(colIndex)) {
								asstactitemColsMap.put(colIndex, cell);
							}
							if(currencyColsIndexSet.contains(colIndex)) {
								currencyColsMap.put(colIndex, cell);
							}
						}
						//记录行数
						int rowNum = row.getRowNum();
						// The target is always the row just above. Each continuation row is
						// removed by shifting the rows below it up, so the account's own row stays
						// directly above. Example: account on row 4 with entries on rows 5 and 6:
						// row 5 fills group 1, the rows shift up, and the old row 6 then fills
						// group 2.
						org.apache.poi.ss.usermodel.Row rowCurrent = sheet.getRow(rowNum - 1);
						//创建新的辅助核算单元格
						if(asstactitemColsMap.size() > 0) {
							int size = asstactitemColsIndexSet.size();
							for (Integer index : asstactitemColsIndexSet) {
								Cell oldcell = asstactitemColsMap.get(index);
								if(oldcell != null) {
									Cell rowCell = rowCurrent.createCell(index + (size * asstitemRow));
									rowCell.setCellValue(oldcell.getStringCellValue());
									rowCell.getCellStyle().cloneStyleFrom((oldcell.getCellStyle()));
								}
							}
						}

						//创建币别列的单元格
						if(currencyColsMap.size() > 0) {
							int currencyColsSize = currencyColsIndexSet.size();
							//复制格式，不带注解
							for(Integer index : currencyColsIndexSet) {
								Cell oldcell = currencyColsMap.get(index);
								if(oldcell != null) {
									Cell rowCell = rowCurrent.createCell(index + (currencyColsSize * asstitemRow));
									rowCell.setCellValue(oldcell.getStringCellValue());
									rowCell.getCellStyle().cloneStyleFrom(oldcell.getCellStyle());
								}
							}
						}

						// Shifting up brings the next row into the current index, so the index
						// stays the same. Only on the last row is the row removed and the index
						// advanced, which ends the loop.
						if(rowNum < sheet.getLastRowNum()) {
							sheet.shiftRows(rowNum + 1, sheet.getLastRowNum(), -1);
						} else {
							sheet.removeRow(row);
							currRowNum++;
						}
					}
				}
				// The reshaped workbook replaces the exported file.
				FileOutputStream out = new FileOutputStream(file);
				wb.write(out);
				wb.close();
				out.close();
			}catch(Throwable ex) {
				LOGGER.error(ex);
				throw new KDBizException(ex.getMessage());
			}

		}

	}
}
