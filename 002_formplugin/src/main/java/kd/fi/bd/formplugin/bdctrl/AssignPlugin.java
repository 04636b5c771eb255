/*
 * Drives the account assignment form: it lists the chosen records, shows a tree of control-unit
 * organizations, lets the user tick target organizations and runs the assignment on a background
 * thread. afterCreateNewData must run before any tree event. It builds the filtered organization
 * list, caches it as JSON under ALLORGLIST_KEY and caches the control strategy, and the
 * tree-expand and tree-check handlers read both back. assign validates the selected bd_accountview
 * rows against the source organization's accounts and the targets, then sets the page-cache "mark"
 * to "start" and hands the work to ThreadService. onProgress polls on each progress-bar tick: once
 * "mark" reads "finish" and no assign lock exists, it shows the result, and on the next tick it
 * stops the bar.
 */
package kd.fi.bd.formplugin.bdctrl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.BillList;
import kd.bos.list.BillListColumnDesc;
import kd.bos.list.events.BeforeCreateListColumnsEvent;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.assign.AssignCtx;
import kd.fi.bd.assign.AssignHandle;
import kd.fi.bd.assign.AssignResult;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.formplugin.bdctrl.dataset.AccountData;
import kd.fi.bd.formplugin.bdctrl.dataset.AssignAcctGroup;
import kd.fi.bd.interfaces.service.IAccountAssignService;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;

/**
 * List plugin that also receives tree-expand, search-enter, tree-check and progress events. A
 * single instance keeps useOrgId between events, and everything else it shares lives in the page
 * cache.
 */
public class AssignPlugin extends AbstractListPlugin
		implements TreeNodeQueryListener, SearchEnterListener, TreeNodeCheckListener, ProgresssListener {
	private static Log logger = LogFactory.getLog(AssignPlugin.class);

	/**
	 * Custom-parameter key holding the entity number of the listed records; the list, column setup
	 * and control view lookup all use it.
	 */
	public static final String ENTITY_NUMBER = "entityNumber";
	/**
	 * Suffix appended to the page id, forming the page-cache key for the control strategy of the
	 * first listed record.
	 */
	public static final String _CTRLSTRATEGY = "_ctrlstrategy";
	public static final String USEORGID = "useOrgId";
	private static final String BILLLISTAP = "billlistap";
	private static final String CTRLSTRATEGY = "ctrlstrategy";
	/**
	 * Page-cache big-object key for the JSON list of control-unit tree nodes built by getAllOrg.
	 */
	private static final String ALLORGLIST_KEY = "allOrgListKey";
	private static final String PROGRESSBARAP = "progressbarap";
	public static final String TREEVIEW = "treeviewap";
	private static final String ASSIGN_QUERY_CALLBACK = "assignQueryCallBack";
	/**
	 * Filled lazily in afterCreateNewData from the useOrgId custom parameter and passed only to
	 * initCUAssignTree; assign and onProgress read the custom parameter directly instead.
	 */
	private Long useOrgId = null;

	/**
	 * Suffix after the page id for the cached JSON list of data ids from the last assign attempt,
	 * which click forwards to the query form.
	 */
	private static final String ASIGNEDDATAS = "asignedDatas";

	/**
	 * Suffix after the page id for the cached JSON list of target org ids from the last assign
	 * attempt.
	 */
	private static final String ASIGNEDORGS = "asignedOrgs";

    @Override
    public void initialize() {
        super.initialize();

		/*
		 * 树控件初始化
		 */
		TreeView tvLeft = this.getControl(TREEVIEW);
		// Registering this plugin makes expansion call queryTreeNodeChildren and ticking call
		// treeNodeCheck.
		tvLeft.addTreeNodeQueryListener(this);
		tvLeft.addTreeNodeCheckListener(this);
		/*
		 * 列表初始化值
		 */
		BillList billList = this.getControl(BILLLISTAP);
		// The list shows whatever entity the caller named, and only the rows whose ids came in the
		// "ids" custom parameter.
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		billList.setBillFormId(entityNumber);
		List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
		billList.getFilterParameter().getQFilters().add(new QFilter("id", QCP.in, ids));
		// Both buttons are dispatched by key in click.
		this.addClickListeners(new String[]{"btn_assign","btn_assign_query"});
		Search search = this.getControl("searchap");
		search.addEnterListener(this);

		/*
		 * 动态加载显示列
		 */
		billList.addCreateListColumnsListener(new CreateListColumnsListener() {

			// The entity must have a "number" property or the list fails with a business
			// exception; either branch of the "_t" check then sets "number" as the only field key.
			// The switch then adjusts columns for a few entity numbers.
			@Override
			public void onBeforeCreateListColumns(BeforeCreateListColumnsEvent e) {
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
				List<String> numberList = new ArrayList<String>();
				if (entityType.getName().endsWith("_t")) {
					IDataEntityProperty numberItem = entityType.findProperty("number");
					if (numberItem == null) {
						throw new KDBizException(
								ResManager.loadKDString("编号字段不存在", "AssignPlugin_8", "fi-bd-formplugin", new Object[0]));
					}

					numberList.add("number");
					e.setFieldKeys(numberList);
				} else {
					IDataEntityProperty numberItem = entityType.findProperty("number");
					if (numberItem == null) {
						throw new KDBizException(
								ResManager.loadKDString("编号字段不存在", "AssignPlugin_8", "fi-bd-formplugin", new Object[0]));
					}
					numberList.add("number");
					e.setFieldKeys(numberList);
				}
				BillListColumnDesc billListColumn = new BillListColumnDesc();

				/*
				 * 列表显示字段默认宽度
				 */
				int columnWidth = 180;
				/*
				 * 新增显示列 编号:字段名 number
				 */

				switch (entityNumber) {
				// Only this entity gets an explicit column, 180 wide.
				case "bd_moneyrange":
					billListColumn.setNumber("number");
					billListColumn.setWidth(columnWidth);
					logger.info("AssignPlugin进入num： " + entityNumber);
					e.addBillListColumn(billListColumn);
					break;
				// setFieldKeys here replaces the "number" key list set above, so these entities
				// show the number of a related field instead.
				case "bd_costrangeentity":
					e.setFieldKeys(Arrays.asList("costentityitem.number"));
					break;
				case "bd_pricerangeentity":
					e.setFieldKeys(Arrays.asList("pricemark.number"));
					break;
				case "bd_supplementrange":
					e.setFieldKeys(Arrays.asList(new String[]{"supplementexpen.number"}));
					break;
				default:
					break;
				}
			}

		});

		// The bar's ticks call onProgress, which is how the finished background assignment is
		// noticed.
		ProgressBar bar = this.getControl("progressbarap");
		bar.addProgressListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		/*
		 * 树控件元数据
		 */
		Map<String, Object> treeParams = new HashMap<String, Object>(16);
		treeParams.put("cpn", Boolean.FALSE);
		this.getView().updateControlMetadata(TREEVIEW, treeParams);
        BillList billList = getControl(BILLLISTAP);
		// Every listed row starts selected, so assign can run without picking rows by hand;
		// onProgress also reads these selected rows to find the lock.
		billList.selectAllRows();// 全选
		billList.refreshData();
		billList.getView().sendFormAction(billList.getView());

	}

	@Override
    public void afterCreateNewData(EventObject evt) {
        super.initialize();
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
 
		// Without a control view for the entity the method returns before caching the org list, so
		// tree expansion and tree checks later do nothing.
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
		if (null == ctrlView) {
			return;
		}
		/*
		 * 保存所有经营单元 ->用于树节点加载
		 */
		List<TreeNode> orgList = this.getAllOrg(ctrlView);
		if (!CollectionUtils.isEmpty(orgList)) {
			// An empty list is not cached; queryTreeNodeChildren and treeNodeCheck treat a missing
			// entry as "nothing to do".
			this.getView().getPageCache().putBigObject(ALLORGLIST_KEY, SerializationUtils.toJsonString(orgList));
		}
		/*
		 * 列表行 ids->用于列表展示
		 */
		List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
 
		// The parameter is accepted as Integer or Long; any other type leaves useOrgId null.
		if (null == useOrgId) {
			if(this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Integer) {
				useOrgId = ((Integer)(this.getView().getFormShowParameter().getCustomParam(USEORGID))).longValue();
			}else if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Long) {
				useOrgId = (Long)(this.getView().getFormShowParameter().getCustomParam(USEORGID));
			}
		}
 
		// Only the first id is read, so "ids" must be non-empty, and its control strategy is taken
		// for the whole list.
		DynamicObject data = QueryServiceHelper.queryOne(entityNumber, "id, createorg, org, ctrlstrategy",
				new QFilter[] { new QFilter("id", "=", ids.get(0)) });
		String ctrlType = data.getString(CTRLSTRATEGY);

		// Cached under a page-specific key for treeNodeCheck, which decides how checks spread by
		// this value.
		this.getPageCache().put(getView().getPageId() + _CTRLSTRATEGY, data.getString(CTRLSTRATEGY));
		
		Long viewId = (Long) ctrlView.getPkValue();
		// Strategy "2" builds the tree from the view's root; every other value roots the tree at
		// the source organization.
		if ("2".equals(ctrlType)) {
			this.initCUFreeAssignTree(viewId);
			return;
		}
		// A failure while building the source-rooted tree is only logged, so the form still opens,
		// possibly with an empty tree because nodes were deleted first.
		try {
			this.initCUAssignTree(useOrgId, viewId);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		
	}

	/**
	 * 获取所有组织列表树
	 * 
	 * @param ctrlView
	 */
	private List<TreeNode> getAllOrg(DynamicObject ctrlView) {
		// Builds a flat list of control-unit nodes for the view, each carrying only control-unit
		// children. The caller serializes this list, and the expand and check handlers search it
		// by id.
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber(String.valueOf(ctrlView.get("number")));
		param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		List<TreeNode> allChildOrgNodeList = OrgUnitServiceHelper.getTreeChildren(param);
		// A view with no root yields an empty list, which afterCreateNewData then leaves uncached.
		if (null == rootNode) {
			return Collections.emptyList();
		}
		/*
		 * 获取所有控制单元的ID
		 */
		SqlBuilder builder = new SqlBuilder();
		// The ids come back as strings so they compare directly with TreeNode ids.
		builder.append("select forgid from t_org_structure where fisctrlunit = '1' and fviewid = ?;",
				ctrlView.getPkValue());
		Set<String> allCtrlUintOrgIds = DB.query(DBRoute.basedata, builder, rs -> {
			Set<String> result = new HashSet<>(16);
			while (rs.next()) {
				result.add(rs.getString("forgid"));
			}
			return result;
		});

		// nodeList is the result; rootNodeChildList is handed to the root by reference, so
		// children added during the loop below show up under the root.
		List<TreeNode> nodeList = new ArrayList<>(allChildOrgNodeList.size());
		List<TreeNode> rootNodeChildList = new ArrayList<>(allChildOrgNodeList.size());
		if (allCtrlUintOrgIds.contains(rootNode.getId())) {// 根节点是否为业务单元
			// 设置根节点下的所有直接子级业务单元
			rootNode.setChildren(rootNodeChildList);
			// 将根节点添加到最终结果中
			nodeList.add(rootNode);
		}
		// 如果没有子级组织，则直接返回结果
		if (CollectionUtils.isEmpty(allChildOrgNodeList)) {
			return nodeList;
		}
		List<TreeNode> cuOrgChildNodeList = new ArrayList<>(allChildOrgNodeList.size());
		// Example: root R and child A, both control units, with A's children B (a control unit)
		// and C (not). A's children become [B], A joins R's children and nodeList, and B is
		// appended later by getChildNode.
		for (TreeNode node : allChildOrgNodeList) {
			if (!allCtrlUintOrgIds.contains(node.getId())) {// 行政组织
				continue;
			}
			/*
			 * ①过滤子级组织：只包含业务单元，如果其下没有业务单元则将子级去除
			 */
			List<TreeNode> children = node.getChildren();
			if (!CollectionUtils.isEmpty(children)) {
				List<TreeNode> tempChildOrgList = new ArrayList<>(children.size());
				for (TreeNode childrenNode : children) {
					if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
						tempChildOrgList.add(childrenNode);
					}
				}
				if (tempChildOrgList.size() > 0) {
					node.setChildren(tempChildOrgList);
				} else {
					// Null rather than an empty list, so getChildNode and getChildrenNodeList see
					// a leaf.
					node.setChildren(null);
				}
			}
			/*
			 * ②过滤：只有直接父级是根级的业务单元
			 */
			if (node.getParentid().equals(rootNode.getId())) {
				rootNodeChildList.add(node);
			}
			/*
			 * ③过滤：只保留业务单元（方便给界面上的列表选择数据的时候用到）
			 */
			nodeList.add(node);
			/*
			 * 方便后面④的时候用。
			 */
			cuOrgChildNodeList.add(node);
		}
		/*
		 * ④过滤：还有更深层级的嵌套业务单元
		 */
		this.getChildNode(cuOrgChildNodeList, nodeList, allCtrlUintOrgIds);
		return nodeList;
	}

	/**
	 * 递归获取子节点
	 * 
	 * @param orgChildrenTreeData
	 * @param allOrgs
	 */
	private void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allOrgs,
			Set<String> allCtrlUintOrgIds) {

		// For each node it keeps only control-unit children, appends them to allOrgs and replaces
		// the node's children with them (null when none remain).
		for (TreeNode node : orgChildrenTreeData) {
			List<TreeNode> childNode = node.getChildren();
			if (null != childNode && !childNode.isEmpty()) {
				List<TreeNode> tempChildOrgs = new ArrayList<>(node.getChildren().size());
				for (TreeNode childrenNode : node.getChildren()) {
					if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
						allOrgs.add(childrenNode);
						tempChildOrgs.add(childrenNode);
					}
				}
				if (tempChildOrgs.size() > 0) {
					node.setChildren(tempChildOrgs);
				} else {
					node.setChildren(null);
				}
				// childNode is the list captured before setChildren, so the recursion walks every
				// original child, including non-control units, and still collects control units
				// beneath them.
				getChildNode(childNode, allOrgs, allCtrlUintOrgIds);
			}
		}
	}
			
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if (control.getKey().equals("btn_assign")) {
			assign();
		} else if (control.getKey().equals("btn_assign_query")) {
			// The cached values are null until an assign attempt has got past the selection
			// checks, and the query form receives them as they are.
			Map<String, Object> params = new HashMap<>();
			params.put(ASIGNEDDATAS, getPageCache().get(getView().getPageId() + ASIGNEDDATAS));
			params.put(ASIGNEDORGS, getPageCache().get(getView().getPageId() + ASIGNEDORGS));
			params.put(USEORGID, getView().getFormShowParameter().getCustomParam(USEORGID));
			params.put(ENTITY_NUMBER, getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER));
			params.put("accTableId", getView().getFormShowParameter().getCustomParam("accTableId"));
			CloseCallBack assignQueryCallBack =	new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
			this.showForm("bd_v_assign_query_new", params, assignQueryCallBack, ShowType.Modal);
		}
	}

	/**
	 * 分配
	 */
	private void assign() {
		/*
		 * 列表当前选中的行
		 */
		BillList billList = (BillList) this.getControl(BILLLISTAP);
		// An empty selection stops here with a tip; nothing is cached or locked.
		ListSelectedRowCollection col = billList.getSelectedRows();
		if (col.size() == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择要分配的数据", "AssignPlugin_0", "bos-form-business", new Object[0]));
            return;
		}
		List<Long> dataIDs = new ArrayList<>();
		for (ListSelectedRow row : col) {
			// Primary keys go through String so both numeric and string key values become Long.
			dataIDs.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
		}
		/*
		 * 树当前被勾选的节点
		 */
		TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
		// Checked node ids are organization ids as strings, the same form as the tree node ids.
		List<String> orgIDs = treeView.getTreeState().getCheckedNodeIds();
		if (orgIDs.size() < 1) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "AssignPlugin_1", "fi-bd-formplugin", new Object[0]));
            return;
		}
		/*
		 * 去掉被分配的组织ID中来源组织本身&验证条件
		 */
		String useOrgID = this.getView().getFormShowParameter().getCustomParam("useOrgId").toString();
        // Ticking only the source organization is refused; if others are ticked too, the source is
        // dropped from the targets.
        if (orgIDs.contains(useOrgID)) {
            if (orgIDs.size() == 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不能将自己创建的数据分配给自己。", "AssignPlugin_2", "fi-bd-formplugin", new Object[0]));
                return;
            } else {
				/*
				 * 来源组织不能既是自身，又充当分配对象，否则会导致重复数据
				 * 但可以跟其他所有分配对象
				 */
				orgIDs.remove(useOrgID);
			}
        }
		List<Long> dataIDsTemp = new ArrayList<>(dataIDs.size());
		dataIDsTemp.addAll(dataIDs);
		// Cached before the account checks, so the query form sees this attempt even if a check
		// below stops the assignment.
		this.getPageCache().put(getView().getPageId() + ASIGNEDDATAS, SerializationUtils.toJsonString(dataIDsTemp));
		this.getPageCache().put(getView().getPageId() + ASIGNEDORGS, SerializationUtils.toJsonString(orgIDs));


		List<Long> orgIds = new ArrayList<>(orgIDs.size());
		for (String orgID : orgIDs) {
			orgIds.add(Long.valueOf(orgID));
		}

		String selectFields = "number,isleaf,level,longnumber,accounttable";
		// The selected ids are read as bd_accountview rows whatever entity the list shows; if none
		// match, the method returns silently.
		DynamicObjectCollection dyCol = QueryServiceHelper.query("bd_accountview", selectFields,
				new QFilter[] { new QFilter("id", QCP.in, dataIDs) });
		if (dyCol.isEmpty()) {
			return;
		}
		// The account table of the first row is used for every later lookup, including the lock
		// key.
		long accountTableId = dyCol.get(0).getLong("accounttable");
		Set<String> leafNumberSet = new HashSet<>(dyCol.size());
		Set<String> allNumberSet = new HashSet<>(dyCol.size());
		List<AssignAcctGroup> acctGroups = new ArrayList<>(10);
		Set<String> firstNums = new HashSet<>(10);
		for (DynamicObject acctObj : dyCol) {
			// One group per top segment of longnumber: for example "1001_01" splits to "1001".
			firstNums.add(acctObj.getString("longnumber").split("_")[0]);
		}
		for (String firstNum : firstNums) {
			AssignAcctGroup group = new AssignAcctGroup();
			group.setNumber(firstNum);
			acctGroups.add(group);
		}
		for (DynamicObject acctObj : dyCol) {
			allNumberSet.add(acctObj.getString("number"));
			if (acctObj.getBoolean("isleaf")) {
				leafNumberSet.add(acctObj.getString("number"));
			}
		}
		// Every selected number must be a prefix of some selected leaf number; a leaf passes on
		// itself. Example: selecting "1001" with leaf "100101" passes, while "1002" with no
		// selected leaf starting "1002" shows the message and stops.
		for (String num : allNumberSet) {
			boolean isContain = false;
			for (String leafNum : leafNumberSet) {
				if (leafNum.startsWith(num, 0)) {
					isContain = true;
					break;
				}
			}
			if (!isContain) {
				String msg = String.format(
						ResManager.loadKDString("分配科目要包含到明细科目，当前科目%s未包含明细科目。", "AccountTreeListPlugin_30",
								"fi-bd-formplugin", new Object[0]),
						num);
				this.getView().showTipNotification(msg);
				return;
			}
		}
		// A group's level becomes the deepest level among its selected accounts, and that level
		// bounds which source accounts dealAssignData loads.
		for (DynamicObject acctObj : dyCol) {
			for (AssignAcctGroup group : acctGroups) {
				if (acctObj.getString("longnumber").startsWith(group.getNumber())) {
					group.setLevel(Math.max(group.getLevel(), acctObj.getInt("level")));
					group.getSubNums().add(acctObj.getString("number"));
				}
			}
		}

		// Fills each group's master map from the source organization's accounts; the loop below
		// relies on it.
		dealAssignData(acctGroups, Long.parseLong(useOrgID), accountTableId, allNumberSet);
		for (AssignAcctGroup group : acctGroups) {
			for (AccountData data : group.getMastermap().values()) {
				List<String> dataNums = data.getNums();

				// Only masters that carry more than one number in the source organization are
				// checked here.
				if (dataNums.size() > 1) {
					// If the first of a master's numbers is selected but its longest number is
					// not, and existAcct does not report that number in the targets, assignment
					// stops with a message naming it.
					if (allNumberSet.contains(dataNums.get(0)) && !allNumberSet.contains(data.getNumber())
							&& !existAcct(orgIds, accountTableId, data.getMasterId(), data.getNumber())) {
						String msg = String.format(
								ResManager.loadKDString("必须分配第一个余额结转下级科目:%s。", "AssignPlugin_4",
										"fi-bd-formplugin", new Object[0]),
								data.getNumber());
						this.getView().showTipNotification(msg);
						return;
					}
					// 计算科目编码的最大长度
					int numberMaxLength = 0;
					for (String dataNum : dataNums) {
						if (dataNum.length() > numberMaxLength) {
							numberMaxLength = dataNum.length();
						}
					}
					// 目标组织中编码长度不超过最大长度的科目编码集合
					Set<String> targetOrgNumbers = new HashSet<>(10);
					List<QFilter> otherFilters = new ArrayList<>(1);
					otherFilters.add(new QFilter("masterid", "=", data.getMasterId()));
					try (DataSet ds = AccountUtils.queryAccountDataSet(new HashSet<>(orgIds), accountTableId,
							"number,masterid", otherFilters, null)) {
						for (Row row : ds) {
							if (row.getString("number").length() <= numberMaxLength) {
								targetOrgNumbers.add(row.getString("number"));
							}
						}
					}
					// 目标组织存在来源组织没有的科目编码
					if (targetOrgNumbers.size() > 0 && !dataNums.containsAll(targetOrgNumbers)) {
						// 去除来源组织已有的编码，剩下编码不同的科目
						targetOrgNumbers.removeAll(dataNums);
						List<String> nums = new ArrayList<>(targetOrgNumbers);
						nums.sort((a, b) -> a.length() > b.length() ? 1 : -1);

						List<QFilter> existsNumberFilters = new ArrayList<>(2);
						existsNumberFilters.add(new QFilter("masterid", "=", data.getMasterId()));
						existsNumberFilters.add(new QFilter("number", "=", nums.get(nums.size() - 1)));

						// 判断科目是否已存在
						for (Long orgId : orgIds) {
							if (AccountUtils.existUseRangeAccountByOrg(orgId, accountTableId, existsNumberFilters)) {
								String useOrgName = BDUtil.getOrgById(orgId).getString("name");
								String msg = String.format(
										ResManager.loadKDString(
												"余额结转科目“%1$s”在被分配组织“%2$s”中已经存在编码不同的余额结转科目“%3$s”，请检查。",
												"AssignPlugin_6", "fi-bd-formplugin", new Object[0]),
										data.getNumber(), useOrgName, nums.get(nums.size() - 1));
								this.getView().showTipNotification(msg);
								return;
							}
						}
					}

				}
			}
		}

		DynamicObject accountObj = BusinessDataServiceHelper.loadSingle(dataIDs.get(0), "bd_accountview");
		// One lock key per account table; an existing lock shows its description and blocks a new
		// start for any list on that table.
		String lockKey = "assignlock" + accountObj.getLong("accounttable_id");
		DLockInfo lockInfo = DLock.getLockInfo(lockKey);
		if (lockInfo != null) {
			this.getView().showTipNotification(lockInfo.getDesc());
			return;
		}
		MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("分配", "AccountTreeListPlugin_9",
				"fi-bd-formplugin");
		MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("开始分配科目", "CalLogUtils_1", "fi-cal-common");
		// An operation log entry is written before the work starts; onProgress writes the
		// completion entry.
		new OpLogHelper().addOperateLog(this.getView(), Long.parseLong(useOrgID), "", "assign", opNameBridge,
				opDescBridge, new String[] { "" });
		/*
		 * 进度条
		 */

		ProgressBar bar = this.getControl("progressbarap");
		// Starting the bar begins the onProgress polling that picks up the result.
		bar.start();
		this.getView().showLoading(new LocaleString(ResManager
				.loadKDString("正在分配中，请稍等...", "AssignPlugin_5", "fi-bd-formplugin", new Object[0])));
		/*
		 * 存储分配数据，分配完成后处理
		 */
		this.getPageCache().remove("msg");
		this.getPageCache().put("mark", "start");
		AssignCtx ctx = new AssignCtx(Long.parseLong(useOrgID), orgIds, dataIDs,
				accountObj.getString("ctrlstrategy"));
		// The worker thread gets the caller's request id so the background work runs under the
		// same request.
		String requestId = RequestContext.getOrCreate().getRequestId();
		ThreadService.execute(() -> {
			RequestContext.getOrCreate().setRequestId(requestId);

			// A system property chooses between the assign service and AssignHandle.
			if (AccountVersionUtil.isUseNewAssignMethodSystemProperty()) {
				IAccountAssignService accountAssignService = (IAccountAssignService) BDGLServiceFactory
						.getService("IAccountAssignService");
				AssignResult assignResult = accountAssignService.doAssign(Long.parseLong(useOrgID), orgIds, dataIDs);
				if (AssignResult.ResultType.success != assignResult.getResultType()) {
					// On failure the messages are stored as a JSON array, or null when the list is
					// empty; onProgress parses them into a set.
					this.getView().getPageCache().put("msg",
							assignResult.getMsgs().isEmpty() ? null : JSONObject.toJSONString(assignResult.getMsgs()));
				}
				// Only this branch writes "finish" here; the other branch hands the context and
				// view to AssignHandle.
				this.getView().getPageCache().put("mark", "finish");
			} else {
				new AssignHandle(ctx, this.getView()).handle();
			}
		
		}, TaskType.FIBD_ACCOUNT_ASSIGN_ASYNC_TASK);

	}

	/**
	 * Scans every account of the source organization in the table. Rows whose longnumber starts
	 * with a group's number and whose level is at most the group's level are merged by masterid.
	 * Example: master 7 with rows "1001" (level 1) and "100101" (level 2) under group level 2
	 * gives nums [1001, 100101] and number 100101, the longest.
	 */
	private void dealAssignData(List<AssignAcctGroup> acctGroup, long orgId, long accountTableId,
			Set<String> allNumberSet) {

		try (DataSet ds = AccountUtils.queryAccountDataSet(orgId, accountTableId,
				"number,masterid,longnumber,level", null)) {
			for (Row row : ds) {
				for (AssignAcctGroup group : acctGroup) {
					int level = group.getLevel();
					long masterId = row.getLong("masterid");
					if (row.getString("longnumber").startsWith(group.getNumber())
							&& row.getInteger("level") <= level) {
						AccountData data = group.getMastermap().get(masterId);
						String number = row.getString("number");
						if (Objects.isNull(data)) {
							data = new AccountData();
							data.getNums().add(number);
							data.setNumber(number);
							data.setMasterId(masterId);
							group.getMastermap().put(masterId, data);
						} else if (!data.getNumber().equals(number)) {
							data.getNums().add(number);
							if (number.length() > data.getNumber().length()) {
								data.setNumber(number);
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Asks AccountUtils whether an account with this master id and number is in the use range of
	 * the target organizations.
	 */
	private boolean existAcct(List<Long> orgIds, long accountTableId, long masterId, String number) {
		List<QFilter> filters = new ArrayList<>(2);
		filters.add(new QFilter("masterid", "=", masterId));
		filters.add(new QFilter("number", "=", number));

		return AccountUtils.existUseRangeAccountByOrg(new HashSet<Long>(orgIds), accountTableId, filters);
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// Each tick reads the run state: "start", "finish", "closeview", or null before any run.
		String mark = this.getPageCache().get("mark");
		/*
		 * 判断异步任务是否已执行完成。
		 */
		BillList billList = (BillList) getControl(BILLLISTAP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		DLockInfo lockInfo = null;
		// The lock is looked up through the account table of one selected row; with no selection
		// lockInfo stays null.
		if (selectedRows != null && selectedRows.size() > 0) {
			List<Object> ids = new ArrayList<>(selectedRows.size());
			for (ListSelectedRow selectedRow : selectedRows) {
				ids.add(selectedRow.getPrimaryKeyValue());
			}
			QFilter idFilters = new QFilter("id", QCP.in, ids);
			DynamicObject accountObj = QueryServiceHelper.queryOne("bd_accountview", "accounttable_id",
					idFilters.toArray());
			if (accountObj != null) {
				lockInfo = DLock.getLockInfo("assignlock" + accountObj.getLong("accounttable_id"));
			}
		}
		// Handled only with no lock and "finish"; the state then moves to "closeview", so the next
		// tick stops the bar and hides the loading mask, a two-tick shutdown.
		if (lockInfo == null && "finish".equals(mark)) {

			String msg = this.getPageCache().get("msg");
			Set<String> acctCheckErrMsg = new HashSet<>();
			if (StringUtils.isNotEmpty(msg)) {
				// Parsing into a Set collapses duplicate messages.
				acctCheckErrMsg = JSONObject.parseObject(msg, Set.class);
			}
			if (acctCheckErrMsg.size() > 0) {
				OperationResult r = new OperationResult();
				r.setSuccess(false);
				// Each message becomes its own error entry in the operation result dialog.
				ArrayList<OperateErrorInfo> errInfos = acctCheckErrMsg.stream().map(m -> {
					OperateErrorInfo e = new OperateErrorInfo("common", ErrorLevel.Error, "test");
					e.setMessage(m);
					return e;
				}).collect(() -> new ArrayList<>(10), (x, y) -> x.add(y), (l, f) -> l.addAll(f));
				r.setAllErrorInfo(errInfos);
				this.getView().showOperationResult(r);
			} else {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("操作成功。", "AssignHandle_0", "fi-bd-formplugin", new Object[0]),
						Integer.valueOf(5000));
			}
			this.getPageCache().put("mark", "closeview");
			MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("分配", "AccountTreeListPlugin_9",
					"fi-bd-formplugin");
			MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("科目分配成功", "CalLogUtils_1", "fi-cal-common");
			new OpLogHelper().addOperateLog(this.getView(),
					Long.parseLong(this.getView().getFormShowParameter().getCustomParam("useOrgId").toString()), "",
					"assign", opNameBridge, opDescBridge, new String[] { "" });

		} else if (lockInfo == null && "closeview".equals(mark)) {
			ProgressBar bar = this.getControl("progressbarap");
			bar.setPercent(100);
			bar.stop();
			this.getView().hideLoading();

		}

	}

	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
			ShowType showType) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		// Null params or callback leave the parameter's defaults in place.
		if (params != null) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);

	}

	/**
	 * 初始化CUAssign
	 * 
	 * @param srcOrgId
	 * @param orgViewId
	 */
	private void initCUAssignTree(Long srcOrgId, Long orgViewId) {

		// Roots the tree at the source organization and relies on queryTreeNodeChildren to fill
		// its children from the cached list.
		TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
		treeView.deleteAllNodes();
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(orgViewId);
		param.setId(srcOrgId);
		/*
		 * 第一级：组织本身
		 */
		TreeNode node = OrgUnitServiceHelper.getTreeRootNodeById(param);
		// A null root node fails here; afterCreateNewData catches and logs it.
		node.setData(1);
		// An empty parent id puts the source organization at the top level of the tree.
		node.setParentid("");
		treeView.addNode(node);
		/*
		 * 子级：异步去加载后续的组织
		 */
		treeView.queryTreeNodeChildren("", String.valueOf(srcOrgId));
		treeView.expand(String.valueOf(srcOrgId));
	}

	/**
	 * 初始化CUFreeAssign
	 * 
	 * @param orgViewId
	 */
	private void initCUFreeAssignTree(Long orgViewId) { 
		// Used for strategy "2": the whole view is shown from its root, and children are added
		// through queryTreeNodeChildren.
		TreeView tvLeft = getControl(TREEVIEW);
		tvLeft.deleteAllNodes();
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(orgViewId);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (rootNode == null) {
            throw new KDBizException(
                    ResManager.loadKDString("查询业务单元根组织失败。", "AssignPlugin_3", "fi-bd-formplugin", new Object[0]));
		}
        tvLeft.addNode(rootNode);
        tvLeft.queryTreeNodeChildren("", rootNode.getId());
	}

	/**
	 * 树节点展开----加载子级
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent event) {
		// 1. 从缓存中找到子级
		 String allOrgStr = this.getView().getPageCache().getBigObject(ALLORGLIST_KEY);
		if (null == allOrgStr) {
			return;
		}	
		String currentNodeId = event.getNodeId().toString();
		TreeView tvLeft = getControl(TREEVIEW);
		/*
		 * 缓存中查找当前节点的子集
		 */
		List<TreeNode> allNodeList = SerializationUtils.fromJsonStringToList(allOrgStr, TreeNode.class);
		// The first cached node with the expanded id supplies its pruned children; an id not in
		// the list adds nothing.
		for (TreeNode node : allNodeList) {
			String nodeId = node.getId();
			if (currentNodeId.equals(nodeId)) {
				tvLeft.addNodes(node.getChildren());
				break;
			}
		}

	}

	/**
	 * 搜索框
	 */
	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// Null search fields reset the list to the original ids. Otherwise only the first field
		// group is used: each of its field names is matched with like "%text%", the matches are
		// OR-ed and then AND-ed with the id filter.
		List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
		List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
		QFilter idFilter = new QFilter("id", QCP.in, ids);
		BillList billList = (BillList) getControl(BILLLISTAP);
		if (searchFields == null) {
			billList.setFilter(idFilter);
		} else {
			List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
			List<String> text = (List<String>) searchFields.get(0).get("value");
			String filelistStr = SerializationUtils.toJsonString(filedList);
			this.getPageCache().put("filedList", filelistStr);
			// The text list must be non-empty; only its first entry is used and cached.
			this.getPageCache().put("searchfiled", text.get(0));
			QFilter orFilter = new QFilter(filedList.get(0), QCP.like, "%" + text.get(0) + "%");
			for (int i = 1; i < filedList.size(); i++) {
				QFilter filter = new QFilter(filedList.get(i), QCP.like, "%" + text.get(0) + "%");
				orFilter = QFilter.or(orFilter, filter);

			}
			
			billList.setFilter(idFilter.and(orFilter));
		}
		
		billList.refresh();
	}

	/**
	 * 树节点勾选
	 */
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent event) {
		// The strategy cached by afterCreateNewData and the include-child checkbox decide how a
		// check or uncheck spreads.
		String ctrlStrategy = this.getPageCache().get(getView().getPageId() + _CTRLSTRATEGY);
		boolean isIncludeChild = (Boolean) this.getModel().getValue("chkincludechild");

		String checkedNodeId = event.getNodeId().toString();
		String allOrgStr = this.getView().getPageCache().getBigObject(ALLORGLIST_KEY);
		if (StringUtils.isEmpty(allOrgStr)) {
			return;
		}
		List<TreeNode> nodeList = SerializationUtils.fromJsonStringToList(allOrgStr, TreeNode.class);
		if (event.getChecked()) {// 选中
			nodeCheck(ctrlStrategy, isIncludeChild, checkedNodeId, nodeList);
		} else {// 取消选中
				// 获取选中节点的tree对象
			TreeNode checkedNode = this.getTreeNode(checkedNodeId, nodeList);
			if (null == checkedNode) {
				return;
			}
			List<TreeNode> unCheckNodes = new ArrayList<>();
			unCheckNodes.add(checkedNode);

			// When strategy is "2" and include-child is off, only the clicked node is unchecked;
			// otherwise all its cached descendants are unchecked too.
			if (!"2".equals(ctrlStrategy) || isIncludeChild) {// 非自由模式或包含子级时，连同子级一起取消勾选

				getChildrenNodeList(checkedNode, unCheckNodes);
			}

			List<String> uncheckNodeIds = new ArrayList<>(unCheckNodes.size());
			unCheckNodes.forEach(node -> uncheckNodeIds.add(node.getId()));
			TreeView tvLeft = getControl(TREEVIEW);
			tvLeft.uncheckNodes(uncheckNodeIds);
		}

	}

	/**
	 * Checks the clicked node, plus its descendants when include-child is on, plus its ancestors
	 * when the strategy is "1". Example: with strategy "1", ticking B under A under R also ticks A
	 * and R if they are in the cached list.
	 */
	private void nodeCheck(String ctrlStrategy, boolean isIncludeChild, String checkedNodeId, List<TreeNode> nodeList) {
		if (CollectionUtils.isEmpty(nodeList)) {
			return;
		}
		TreeNode checkedNode = this.getTreeNode(checkedNodeId, nodeList);
		if (null == checkedNode) {
			return;
		}
		List<TreeNode> needCheckNodes = new ArrayList<>(10);
		needCheckNodes.add(checkedNode);
		/*
		 * 取出所有子级
		 */

		if (isIncludeChild) {// 包含子级时连同子级一起勾选，否则只处理当前节点
			getChildrenNodeList(checkedNode, needCheckNodes);

		}
		/*
		 * 取出所有父级
		 */
		if ("1".equals(ctrlStrategy)) {
			queryParentNodesByOrgIds(needCheckNodes, nodeList, checkedNode.getParentid());
		}
		TreeView tvLeft = getControl(TREEVIEW);
		tvLeft.checkNodes(needCheckNodes);

	}

	/**
	 * 通过组织ID 获取到树节点
	 * 
	 * @param checkedNodeId
	 * @param nodeList
	 * @return
	 */
	private TreeNode getTreeNode(String checkedNodeId, List<TreeNode> nodeList) {

		// Linear search that returns the first node with the id, or null.
		for (TreeNode node : nodeList) {
			String nodeId = node.getId();
			if (checkedNodeId.equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * 递归获取tree的所有子级
	 * 
	 * @param node
	 * @param list
	 */
	private void getChildrenNodeList(TreeNode node, List<TreeNode> list) {
		// Appends a node's children and then recurses into each child, so every descendant ends up
		// in the list; the node itself is not added.
		List<TreeNode> children = node.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		list.addAll(children);
		children.forEach(child -> getChildrenNodeList(child, list));
	}

	/**
	 * 根据组织ID递归获取父级组织节点
	 * 
	 * @param allNodes
	 * @param nodeList
	 * @param parentId
	 */
	private void queryParentNodesByOrgIds(List<TreeNode> allNodes, List<TreeNode> nodeList, String parentId) {
		// Walks up by parent id, adding each ancestor found in the list, and stops at a blank
		// parent id or one not in the list.
		if (StringUtils.isBlank(parentId) || CollectionUtils.isEmpty(nodeList)) {
			return;
		}
		for (TreeNode node : nodeList) {
			if (parentId.equals(node.getId())) {
				allNodes.add(node);
				String currentNodePid = node.getParentid();
				queryParentNodesByOrgIds(allNodes, nodeList, currentNodePid);
				break;
			}

		}

	}

}
