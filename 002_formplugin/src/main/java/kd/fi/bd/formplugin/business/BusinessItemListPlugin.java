/*
 * Drives the business item tree list in two modes, chosen by the form's "formFlag" custom
 * parameter. In relation mode ("relexpenseitem") the list shows leaf items only and hides the
 * management buttons. It also drops two columns and fills a computed "relexpenseitem" column page
 * by page from the relation table, keeping only expense items available to the chosen use
 * organization. In the other mode only the relation button is hidden, and toolbar clicks check the
 * selection, the permission and the subtree size before opening a setting form. The page cache key
 * "useorg" is written by the filter handlers and read by the data provider, the permission check
 * and the expense-relation form.
 */
package kd.fi.bd.formplugin.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.ObjectCloneUtils;

/**
 * 报账业务类型列表插件
 */
public class BusinessItemListPlugin extends AbstractTreeListPlugin implements IConfirmCallBack {

	private static final Log log = LogFactory.getLog(BusinessItemListPlugin.class);
	/**
	 * Shared static map filled once by the static block; its keys are exactly the buttons that
	 * require a selection and a permission check in itemClick.
	 */
	private static Map<String, String> permissionMap = new HashMap<>(3);

	/**
	 * Used as the algo key when querying child business items with a DataSet.
	 */
	private static final String ALGO = BusinessItemListPlugin.class.getName();

	static {
		// 按钮key -> 权限项id
		permissionMap.put("bar_relexpenseitem", "179RJS1F50K1");
		permissionMap.put("bar_reldept", "16GQ/V1JKINU");
		permissionMap.put("bar_setrelation", "16GPR4V8UBYN");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Runs on every bind, so the visible buttons always follow the current mode.
		setButtonVisible();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Despite its name this holds all selected rows, or null when the view is not a list view.
		ListSelectedRowCollection selectedRows = getSelectedFirstRowKey();
		// Only the three mapped keys need a selection; any other key falls through both switches
		// without opening a form.
		if (permissionMap.containsKey(key) && (selectedRows == null || selectedRows.size() == 0)) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "BusinessItemListPlugin_2", "fi-bd-formplugin", new Object[0]));
			return;
		}
		// Computed for every click but used only by bar_reldept, as the last fallback in
		// addOrgToParam.
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		switch (key) {
			case "bar_relexpenseitem":
			case "bar_reldept":
			case "bar_setrelation":
				if (permissionMap.containsKey(key)) {
					// The check uses the organization stored under "useorg" in the page cache, so
					// a filter handler must have stored it first.
					if (!permission(key)) {
						if (key.equals("bar_reldept")) {
							getView().showErrorNotification(
									ResManager.loadKDString("您没有当前组织下“报账业务类型”的“关联部门”的权限。", "BusinessItemListPlugin_3",
											"fi-bd-formplugin"));
						}
						if (key.equals("bar_setrelation")) {
							getView().showErrorNotification(
									ResManager.loadKDString("您没有当前组织下“报账业务类型”的“关联单据”的权限。", "BusinessItemListPlugin_4",
											"fi-bd-formplugin"));
						}
						if (key.equals("bar_relexpenseitem")) {
							getView().showErrorNotification(
									ResManager.loadKDString("您没有当前组织下“报账业务类型”的“关联业务项目”的权限。", "BusinessItemListPlugin_5",
											"fi-bd-formplugin"));
						}
						return;
					}

					// 逐级收集所选业务类型及其所有子级
					Set<Long> allBusItems = new HashSet<>();
					for (ListSelectedRow row : selectedRows) {
						Long itemId = Long.parseLong(row.getPrimaryKeyValue().toString());
						allBusItems.add(itemId);
					}
					// 包含所有子业务类型
					Set<Long> levelExpItems = new HashSet<>(allBusItems);
					// Breadth-first walk down the tree: each pass queries the children of the
					// current level, replaces the level with them and adds them to the total,
					// stopping when a level has no children. Example: selecting A, where A has
					// children B and C and B has child D, gives {B,C}, then {D}, then nothing, so
					// the total is {A,B,C,D}.
					while (!levelExpItems.isEmpty()) {
						QFilter[] filters = new QFilter("parent", "in", levelExpItems).toArray();
						try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "bd_businessitem", "id",
								filters, null)) {
							levelExpItems.clear();
							for (Row row : ds) {
								levelExpItems.add(row.getLong("id"));
							}
							allBusItems.addAll(levelExpItems);
						}
					}

					// 所选业务类型及其子类型不能超过1000个
					long size = allBusItems.size();
					// The expanded set serves only this size check; the forms below receive just
					// the selected rows.
					if (size > 1000) {
						getView().showTipNotification(String.format(
								ResManager.loadKDString("所选“报账业务类型”及其“子类型”数量不能超过1000个，当前为%d个，请重新选择。", "BusinessItemListPlugin_6",
										"fi-bd-formplugin"), size));
						return;
					}
				}
				break;
		}

		FormShowParameter showParameter = new FormShowParameter();
		switch (key) {
			case "bar_setrelation":
				// The close callback is keyed by the form id, which closedCallBack matches to
				// refresh the list.
				createFormShowParameter("bd_busitembill_setting", showParameter, selectedRows);
				showParameter
						.setCloseCallBack(new CloseCallBack(this, "bd_busitembill_setting"));
				showParameter.setStatus(OperationStatus.EDIT);
				getView().showForm(showParameter);
				break;
			case "bar_reldept":
				createFormShowParameter("bd_busitemreldept_setting", showParameter, selectedRows);
				// Opened without a close callback, so closing this form does not refresh the list.
				addOrgToParam(showParameter, rootOrgId);
				getView().showForm(showParameter);
				break;
			case "bar_relexpenseitem":
				createFormShowParameter("bd_busitemrelexp_setting", showParameter, selectedRows);
				showParameter.setCustomParam("useorg", getPageCache().get("useorg"));
				showParameter
						.setCloseCallBack(new CloseCallBack(this, "bd_busitemrelexp_setting"));
				getView().showForm(showParameter);
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// A custom provider is installed only in relation mode with a known use organization;
		// otherwise the method returns before calling super and the default provider stays.
		String useOrg = getPageCache().get("useorg");
		if (!isRelExpenseItem() || StringUtils.isEmpty(useOrg)) {
			return;
		}
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// On every page fetch a string property "relexpenseitem" is added to the row type
				// so the column can be filled, and rows are then indexed by primary key.
				DynamicObjectCollection dynObjs = super.getData(start, limit);
				dynObjs.getDynamicObjectType()
						.addProperty(new DynamicSimpleProperty("relexpenseitem", String.class, null));
				Map<Object, DynamicObject> data = new HashMap<>(16);
				dynObjs.forEach(v -> {
					DynamicObject object = data.put(v.getPkValue(), v);
				});
				if (data.size() > 0) {
					// Only the primary keys of the current page are looked up, so the relation
					// query stays bounded by the page size.
					Map<Object, StringBuilder> relation =
							BusinessItemListPlugin.this.setRelExpenseItem(data.keySet(), useOrg);
					// 关联业务项目赋值
					dynObjs.forEach(busItem -> {
						StringBuilder expenseSBuilder = relation.get(busItem.getPkValue());
						if (expenseSBuilder != null && expenseSBuilder.length() > 0) {
							// Drops the trailing comma left by setRelExpenseItem, e.g.
							// "Hotel,Taxi," becomes "Hotel,Taxi"; items with no available expense
							// item keep an empty cell.
							expenseSBuilder.deleteCharAt(expenseSBuilder.length() - 1);
							busItem.set("relexpenseitem", expenseSBuilder.toString());
						}
					});
				}
				return dynObjs;
			}
		});

	}

	/**
	 * 查询业务类型关联的、在使用组织下可用的业务项目名称
	 *
	 * @param busItemIds 业务类型id
	 * @param useOrg 使用组织id
	 * @return 业务类型id -> 以逗号结尾的业务项目名称
	 */
	private Map<Object, StringBuilder> setRelExpenseItem(Set<Object> busItemIds, String useOrg) {
		// Builds the base-data filter for expense items the use organization may use and fetches
		// all of their keys, with -1 meaning no row limit.
		QFilter qFilters = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit",
				Long.parseLong(useOrg));
		List<Object> expItemIds = QueryServiceHelper.queryPrimaryKeys("er_expenseitemedit",
				new QFilter[]{qFilters}, null, -1);
		log.info("expItemIds size:" + expItemIds.size() + ",busItemIds size:" + busItemIds.size());
		Set<Object> expItemIdSet = new HashSet<>(expItemIds);
		QFilter filter = new QFilter("businessitem.id", "in", busItemIds);
		Map<Object, StringBuilder> relation = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_busitemrelexpitem_",
				"businessitem, expenseitem, expenseitem.name", new QFilter[]{filter}, null)) {
			// Each relation row whose expense item is in the usable set appends its name and a
			// comma to the builder for its business item, created on first use.
			for (Row row : ds) {
				Long expenseItemId = row.getLong("expenseitem");
				if (expItemIdSet.contains(expenseItemId)) {
					Object businessItemId = row.get("businessitem");
					StringBuilder expenseSBuilder = relation.get(businessItemId);
					if (expenseSBuilder == null) {
						expenseSBuilder = new StringBuilder();
						relation.put(businessItemId, expenseSBuilder);
					}
					expenseSBuilder.append(row.getString("expenseitem.name")).append(',');
				}
			}
		}
		return relation;
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Column changes apply only in relation mode.
		if (!isRelExpenseItem()) {
			return;
		}
		List<IListColumn> columns = args.getListColumns();
		// Iterates over a cloned copy so that removing entries from the live list does not disturb
		// the loop.
		List<IListColumn> columnsBackup = (List<IListColumn>) ObjectCloneUtils.cloneObject(columns);
		columnsBackup.forEach(column -> {
			if (column.getListFieldKey().equals("relbilltype")
					|| column.getListFieldKey().equals("createorg.name")) {
				columns.remove(column);
			}
			if (column.getListFieldKey().equals("number")) {
				column.setHyperlink(false);
			}
		});
		// 增加关联业务项目列
		ListColumn relExpenseItem = createListColumn("relexpenseitem",
				ResManager.loadKDString("关联业务项目", "BusinessItemListPlugin_1", "fi-bd-formplugin"), 3);
		// Inserted at index 3, matching the sequence number given to the column.
		columns.add(3, relExpenseItem);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the two forms opened with a close callback trigger a refresh.
		if ("bd_busitembill_setting".equals(actionId)
				|| "bd_busitemrelexp_setting".equals(actionId)) {
			IListView view = (IListView) getView();
			view.refresh();
		}
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		// An optional serialized QFilter passed by the caller is added to the tree filters on each
		// node refresh, and tree nodes are then ordered by number ascending.
		Object treeFilterObj = getView().getFormShowParameter().getCustomParam("treeFilter");
		if (treeFilterObj != null) {
			QFilter treeFilter = QFilter.fromSerializedString(treeFilterObj.toString());
			List<QFilter> treeFilters = getTreeModel().getTreeFilter();
			treeFilters.add(treeFilter);
		}
		TreeListModel treeListModel = (TreeListModel) e.getSource();
		Map<String, Object> map = new HashMap<>();
		map.put("order", "number asc");
		treeListModel.setQueryParas(map);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		if (!isRelExpenseItem()) {
			return;
		}
		// Relation mode lists leaf items only.
		e.getQFilters().add(QFilter.of("isleaf=?", new Object[]{Boolean.TRUE}));
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Outside relation mode the "relexpenseitem" scheme filter column is removed; breaking
		// right after the removal avoids continuing to iterate a list that was just modified.
		if (!isRelExpenseItem()) {
			List<FilterColumn> filterColumns = args.getSchemeFilterColumns();
			for (FilterColumn filterColumn : filterColumns) {
				if (filterColumn.getFieldName().equals("relexpenseitem")) {
					args.getSchemeFilterColumns().remove(filterColumn);
					break;
				}
			}
		}
		// Seeds the page cache with the first default value of the common "useorg.id" filter, so
		// the cache is set before the first search.
		List<FilterColumn> filterColumns = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : filterColumns) {
			if (!"useorg.id".equals(filterColumn.getFieldName())) {
				continue;
			}
			List<Object> values = filterColumn.getDefaultValues();
			if (values != null && values.size() > 0) {
				getPageCache().put("useorg", values.get(0) + "");
			}
			break;
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// "relexpenseitem" is not a stored field, so its scheme filter is rewritten: the QFilter
		// and its nested filters are pointed at "expenseitem.name" and matching relation rows are
		// loaded. The entry is then replaced by "number in (...)" over their business item
		// numbers. Example: if a name matches items BI001 and BI002, the new Value is
		// ["null","BI001","BI002"].
		List<Map<String, List<Object>>> schemeFilters = (List<Map<String, List<Object>>>) args
				.getFilterValues().get("schemefilter");
		if (schemeFilters != null && schemeFilters.size() > 0) {
			List<Map<String, List<Object>>> schemeFilterBackup =
					(List<Map<String, List<Object>>>) ObjectCloneUtils.cloneObject(schemeFilters);
			// Loops over a clone because the live list is edited inside the loop.
			schemeFilterBackup.forEach(schemeFilter -> {
				if (schemeFilter.get("FieldName").contains("relexpenseitem")) {
					QFilter qFilter = args.getQFilter("relexpenseitem");
					qFilter.__setProperty("expenseitem.name");
					qFilter.getNests(true)
							.forEach(qFilterNest -> qFilterNest.getFilter().__setProperty("expenseitem.name"));

					DynamicObject[] relExpenseItems =
							BusinessDataServiceHelper.load("bd_busitemrelexpitem_", "businessitem",
									new QFilter[]{qFilter});
					Set<String> busItemIds = new HashSet<>(16);
					// 无匹配的关联记录时，以占位值保证 number in 条件筛不出数据
					busItemIds.add("null");
					for (DynamicObject item : relExpenseItems) {
						busItemIds.add(item.get("businessitem.number") + "");
					}
					schemeFilters.remove(schemeFilter);
					schemeFilters.add(getNewSchemeFilter(busItemIds));
				}
			});
		}
		// In relation mode a search with the use organization as current common filter updates the
		// cached "useorg", which the data provider reads next.
		if (isRelExpenseItem()) {
			Map<String, List<Object>> filters = args.getCurrentCommonFilter();
			if (filters != null) {
				List<Object> fieldName = filters.get("FieldName");
				if (fieldName != null && fieldName.size() > 0
						&& "useorg.id".equals(fieldName.get(0))) {
					List<Object> value = filters.get("Value");
					if (value != null && value.size() > 0) {
						getPageCache().put("useorg", value.get(0) + "");
					}
				}
			}
		}
	}

	/**
	 * Passes the selected primary keys as strings under "busitems" (an empty list when there is no
	 * selection) and opens the form in a new main tab.
	 */
	private void createFormShowParameter(String formId, FormShowParameter showParameter,
			ListSelectedRowCollection selectedRows) {
		List busItems = new ArrayList(8);
		if (null != selectedRows) {
			selectedRows.forEach(selectedRow -> {
				busItems.add(selectedRow.getPrimaryKeyValue().toString());
			});
		}
		showParameter.setCustomParam("busitems", busItems);
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	}

	/**
	 * Takes the org from the list's "useorg.id" control filter; without one it uses the request's
	 * org, or the root org when the request org id is 0.
	 */
	private void addOrgToParam(FormShowParameter showParameter, long rootOrgId) {
		ListView list = (ListView) getView();
		ControlFilters filters = list.getControlFilters();
		List<Object> orgs = filters.getFilter("useorg.id");
		String org;
		if (orgs == null || orgs.size() == 0) {
			long orgId = RequestContext.get().getOrgId();
			org = ((orgId == 0L) ? (rootOrgId) : orgId) + "";
		} else {
			org = orgs.get(0).toString();
		}
		showParameter.setCustomParam("org", org);
	}

	/**
	 * Generic cast, so callers choose the result type; the value is the view's full selected-row
	 * collection.
	 */
	private <T> T getSelectedFirstRowKey() {
		IFormView iFormView = getView();
		if (!(iFormView instanceof IListView)) {
			return null;
		} else {
			IListView listView = (IListView) iFormView;
			return (T) listView.getSelectedRows();
		}
	}

	/**
	 * Loads the selected rows' create organization through the cache and returns the distinct
	 * create-org ids.
	 */
	private Set<Long> getSelectDataCreateOrg(ListSelectedRowCollection selectedRows) {
		List<Object> pks = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
				.collect(Collectors.toList());
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper
				.loadFromCache("bd_businessitem", "createorg", new QFilter[]{new QFilter("id", "in", pks)});
		return loadFromCache.values().stream().map(v -> v.getLong("createorg.id")).collect(Collectors.toSet());
	}

	/**
	 * Builds a scheme filter entry with the same keys as the ones in the "schemefilter" list:
	 * field "number", compare IN, the given values, empty brackets and logic 0.
	 */
	private Map<String, List<Object>> getNewSchemeFilter(Set<String> busItemIds) {
		Map<String, List<Object>> newFilter = new HashMap<>();
		newFilter.put("FieldName", Collections.singletonList("number"));
		newFilter.put("Compare",
				Collections.singletonList(CompareTypeEnum.IN.getId()));
		newFilter.put("Value", new ArrayList<>(busItemIds));
		newFilter.put("Left", Collections.singletonList(""));
		newFilter.put("Right", Collections.singletonList(""));
		newFilter.put("Logic", Collections.singletonList(0));
		return newFilter;
	}

	/**
	 * True only for a non-empty "formFlag" equal to "relexpenseitem"; a missing flag selects the
	 * other mode.
	 */
	private boolean isRelExpenseItem() {
		FormShowParameter showParameter = getView().getFormShowParameter();
		String formFlag = (String) showParameter.getCustomParam("formFlag");
		return StringUtils.isNotEmpty(formFlag) && formFlag.equals("relexpenseitem");
	}

	/**
	 * 创建列表列
	 *
	 * @param key 列标识
	 * @param caption 列标题
	 * @param colIndex 列序号
	 * @return 列表列
	 */
	private ListColumn createListColumn(String key, String caption, int colIndex) {
		ListColumn col = new ListColumn();
		col.setCaption(new LocaleString(caption));
		col.setKey(key);
		col.setListFieldKey(key);
		col.setFieldName(key);
		col.setSeq(colIndex);
		col.setVisible(11);
		return col;
	}

	/**
	 * Checks the permission item mapped to the button for the current user in the app "fibd" on
	 * "bd_businessitem", using the cached "useorg" as organization. Only a result of 1 grants it,
	 * and Long.parseLong throws a NumberFormatException if "useorg" was never cached.
	 */
	private boolean permission(String operationKey) {
		String appId = AppMetadataCache.getAppInfo("fibd").getId();
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// 组织id获取
		long sscId = Long.parseLong(getPageCache().get("useorg"));
		String permissionId = permissionMap.get(operationKey);
		int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, "bd_businessitem", permissionId);
		if (result == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 设置按钮可见
	 */
	private void setButtonVisible() {
		// The two modes show complementary buttons: relation mode hides management and other
		// relation buttons, while the other mode hides only the expense-relation button.
		if (isRelExpenseItem()) {
			getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "tbldel",
					"tblassign", "tbldisable", "bar_manage",
					"bar_reldept", "bar_setrelation", "baritemap"});
		} else {
			getView().setVisible(Boolean.FALSE, new String[]{"bar_relexpenseitem"});
		}
	}

}
