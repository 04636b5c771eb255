/*
 * Backs the list page of the accounting-account tree with its control strategies, handling toolbar
 * clicks and the "v_assign" operation. beforeItemClick runs first for each toolbar click. It
 * cancels the click when nothing is selected, when no organization is held under "createOrg" in
 * the page cache, when a permission is missing, or when the selected data fails the assign or
 * transfer rules. itemClick then opens a modal query form whose parameters come from the selected
 * rows and the "createOrg" and "accTableId" page-cache values. Around "v_assign",
 * beforeDoOperation checks the assign rules and that every selected account reaches a leaf.
 * afterDoOperation adds each missing ancestor and opens the assign form.
 */
package kd.fi.bd.formplugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.bd.util.AccountUtils;

/**
 * 会计科目控制策略清单界面 插件类
 * 
 */
public class AccountTreeListPlugin extends AbstractListPlugin {

	/**
	 * 组织标识
	 */
	public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
	
	private static final String ORGPERM_CHANGE = "4730fc9f000000ac"; // 组织权责转让功能权限点
	/**
	 * Action ids that closedCallBack compares; ASSIGN_QUERY_CALLBACK is attached to the
	 * unassigned-query and multi-organization assignment-query forms opened in itemClick.
	 */
	private static final String ORGPERM_CHANGE_CALLBACK = "permChangeCallBack";
	private static final String ASSIGN_QUERY_CALLBACK = "assignQueryCallBack";
	
	/** 共享分配创建组织可以分配 */
	public final static String ctrlstrategy_cu_assign = "1";
	/** 自由分配创建组织可以分配 */
	public final static String ctrlstrategy_cu_free_assign = "2";
	/** 共享分配业务(使用)组织可以分配 */
	public final static String ctrlstrategy_ou_assign = "3";
	/** 自由分配业务(使用)组织可以分配 */
	public final static String ctrlstrategy_ou_free_assign = "4";
	/** 全局共享，所有组织可见 */
	public final static String ctrlstrategy_global_share = "5";
	/** 集团共享，被分配的管控组织树可见 */
	public final static String ctrlstrategy_cu_share = "6";
	/** 私有，被分配组织可见*/
	public final static String ctrlstrategy_private = "7";
	
	/**
	 * Compared with ORG_MANAGE_MODE_SINGLE in afterBindData to decide whether the assignment
	 * buttons are hidden; it starts at 0.
	 */
	private int modelType = 0;
	private int ORG_MANAGE_MODE_SINGLE = 1;
	
	/**
	 * Permission item checked under the DIM_ORG dimension before a "tbl_lowerdata_search" click is
	 * allowed to proceed.
	 */
	private final static String LOWERDATA_PERMISSION_ITERMID = "0Q0ZY9JU=CYF";
	
	/**
	 * Registers toolbar click handling so beforeItemClick and itemClick receive "toolbarap"
	 * events, and hides the "versioned", "tblassign" and "bar_assign" controls when the product
	 * setting reports the named black feature for "fibd".
	 */
	@Override
	public void initialize() {
		
		// 绑定事件
		addItemClickListeners("toolbarap");
		
		if (ProductSettingServiceHelper.hasBlackFeature("fibd", "c45c9f1236")) {
			getView().setVisible(false, new String[] { "versioned" });
			getView().setVisible(false, new String[] { "tblassign" });
			getView().setVisible(false, new String[] { "bar_assign" });
		}
		
		
	}
	
	/**
	 * Gatekeeper for every toolbar click; setting cancel here stops itemClick and the bound
	 * operation. Checks run in a fixed order: the new-item guard, then the selection guard, then
	 * the organization guard, then the key-specific permission or data checks.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		
		String itemkey = evt.getItemKey();
		
		int orgmanagemode = OrgUnitServiceHelper.getOrgmanageMode();
		
		// Adding a new account needs a chosen organization whenever the organization management
		// mode is not 1; the tip names the entity's "useorg" field, or falls back to a default
		// label.
		if("tblnew".equals(itemkey)  && 1 != orgmanagemode){
			String createOrg = getPageCache().get("createOrg");
			if(StringUtils.isEmpty(createOrg)){
				LocaleString orgPropertyName = getOrgPropertyName();
				if (orgPropertyName == null) {
					orgPropertyName = new LocaleString(
							ResManager.loadKDString("业务组织", "AccountTreeListPlugin_0", "fi-bd-formplugin", new Object[0]));
				}
				getView().showTipNotification(String.format(
						ResManager.loadKDString("%s为空不能执行新增操作。", "AccountTreeListPlugin_1", "fi-bd-formplugin", new Object[0]),orgPropertyName));
				evt.setCancel(true);
				return;
				
			}
		}
		
		BillList billList  = (BillList) this.getView().getControl("billlistap"); 
	    ListSelectedRowCollection rows =  billList.getSelectedRows();
	    // These keys need at least one selected row; with none the click is always cancelled, but
	    // only the four keys below show a tip, so the others are cancelled silently.
	    if (rows.size()==0 && ("bdctrlchange".equals(itemkey)|| "orgpermchange".equals(itemkey) || "tblassign".equals(itemkey) 
	    		|| "personalizedmodify".equals(itemkey) || "bar_individuation".equals(itemkey)
	    		|| "tblassign_searchorg".equals(itemkey) || "bar_assign_searchorg".equals(itemkey)
	    		|| "bar_lowerdata_search".equals(itemkey))) {
            if ("tblassign_searchorg".equals(itemkey) || "orgpermchange".equals(itemkey) || "bar_assign_searchorg".equals(itemkey)
            		|| "bar_lowerdata_search".equals(itemkey)) {
            	getView().showTipNotification(
            			ResManager.loadKDString("请选择要执行的数据。", "AccountTreeListPlugin_2", "fi-bd-formplugin", new Object[0]));
            }
    		
    		evt.setCancel(true);
    		return;	
	    }
	    
	    // Primary keys are cast to Long, so the list's primary key must be a Long value.
	    List<Long> ids = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        
        // Without a chosen organization every remaining click is cancelled, including keys the
        // switch below ignores; only "tblclose" passes so the page can still be closed.
        if (StringUtils.isEmpty(getPageCache().get("createOrg"))) {
        	
        	if(!"tblclose".equals(itemkey)) {
        		getView().showTipNotification(ResManager.loadKDString("请选择业务组织。", "AccountTreeListPlugin_3", "fi-bd-formplugin", new Object[0]));
        		evt.setCancel(true);
        	}
        	
        	return;		
        }
        
        Long orgid = Long.valueOf(getPageCache().get("createOrg"));
        
        String appId = getView().getFormShowParameter().getAppId();
        String entityName = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        
        int permRes = 0;
        // Keys are lower-cased with a fixed English locale so matching does not depend on the
        // user's locale; each case label is therefore written in lower case.
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
			case "orgpermchange":
				if(!checkOrgPermChangeDatas(ids)) {
					evt.setCancel(true);
					return;
				}
				break;
			case "tblassign_search":
				// A permission result of 0 means denied; the check is scoped to the DIM_ORG
				// dimension of the chosen organization and to this list's app and entity.
				permRes = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", orgid, 
						appId, entityName, "80513208000000ac");
				// 无分配查询权限时取消操作
				if (0 == permRes) {
					getView().showTipNotification(
							ResManager.loadKDString("当前用户无分配查询权限。", "AccountTreeListPlugin_4", "fi-bd-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}
				
				// After permission passes, the click also needs a control view configured for this
				// entity.
				if(!checkCtrlStrategy()) {
					evt.setCancel(true);
					return;
				}
				
				break;
			case "bar_assign_searchorg":
				// Uses the full assign checks with type "assign_search", so each message names the
				// assignment query rather than the assignment.
				if(!checkAssignDatas(ids, "assign_search")) {
					evt.setCancel(true);
					return;
				}
				break;
			case "bar_assign_search":
				if(!checkAssignSearchDatas()) {
					evt.setCancel(true);
					return;
				}
				break;
			case "bar_individuation":
				// "0DYOW+U/0B9B"个性化
				permRes = PermissionServiceHelper.checkPermission(userId, orgid, appId, entityName, "0DYOW+U/0B9B");
	
				if (0 == permRes) {// 无个性化权限时取消操作
					getView().showTipNotification(
							ResManager.loadKDString("当前用户无权个性化数据。", "AccountTreeListPlugin_5", "fi-bd-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}
				break;
			case "tblunassign_search":
				permRes = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", orgid, 
						appId, entityName, "80513208000000ac");
				// 无分配查询权限时取消操作
				if (0 == permRes) {
					getView().showTipNotification(ResManager.loadKDString("当前用户无“分配查询”权限。", "AccountTreeListPlugin_6", "fi-bd-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}
				
				if(!checkCtrlStrategy()) {
					evt.setCancel(true);
					return;
				}
				
				break;
			case "tbl_lowerdata_search":
				
				// The lower-level data query is granted only when the user holds
				// LOWERDATA_PERMISSION_ITERMID under the DIM_ORG dimension for the chosen
				// organization.
				permRes = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", orgid, 
						appId, entityName, LOWERDATA_PERMISSION_ITERMID);
				// 无查询下级数据权限时取消操作
				if (0 == permRes) {
					getView().showTipNotification(ResManager.loadKDString("当前用户无查询下级数据权限。", "AccountTreeListPlugin_7", "bos-form-business", new Object[0]));
					evt.setCancel(true);
					return;
				}
				break;
			default:
				
				break;
		}
	}
	
	/**
	 * Handles only the five assignment and lower-level query keys; each opens a modal form whose
	 * custom parameters carry the chosen organization as "useOrgId" and this list's entity number.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		
		if(!"bar_assign_search".equals(itemkey) && !"bar_assign".equals(itemkey) && !"bar_unassign_search".equals(itemkey)
				&& !"bar_assign_searchorg".equals(itemkey) && !"bar_lowerdata_search".equals(itemkey)) {
			return;
		}
		
		BillList billList  = (BillList) this.getView().getControl("billlistap");
	    ListSelectedRowCollection rows =  billList.getSelectedRows();
	    Map<String, Object> params = new HashMap<String, Object>();
	    
		// "bar_assign_search" queries the whole organization and needs no selection; the other
		// keys return quietly when nothing is selected, although beforeItemClick normally cancels
		// that case first.
		if (rows.size() == 0 && !"bar_assign_search".equals(itemkey)) {
			return;
		}
		
		List<Long> ids = new ArrayList<>(rows.size());
		List<String> accNumbers = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add((Long) row.getPrimaryKeyValue());
            accNumbers.add(row.getNumber());
        }

        // Parsed before the switch for every handled key, so "accTableId" must be a numeric string
        // in the page cache even for forms that do not use it.
        Long accTableId = Long.valueOf((String) getPageCache().get("accTableId"));
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
			case "bar_assign_search":
				// 分配查询-当前组织
				params.put("accTableId", accTableId);
				params.put("useOrgId", Long.parseLong(getPageCache().get("createOrg")));
				params.put("entityNumber", getEntityNumber());
				showForm("bd_v_assign_query_new", params, null, ShowType.Modal);
				
				break;
			case "bar_unassign_search":
				// 未分配查询
				params.put("ids", ids);
				params.put("useOrgId", Long.valueOf(getPageCache().get("createOrg")));
				params.put("entityNumber", getEntityNumber());
				
				// Only the unassigned and multi-organization queries register
				// ASSIGN_QUERY_CALLBACK, so only their closing reaches closedCallBack.
				CloseCallBack assignQueryCallBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
				showForm("bd_unassign_query", params, assignQueryCallBack, ShowType.Modal);
				
				break;
			case "bar_assign_searchorg":
				// 分配查询-多个组织
				params.put("ids", ids);
				// Account numbers travel alongside the ids in the same order as the selected rows.
				params.put("accNumbers", accNumbers);
				params.put("accTableId", accTableId);
				params.put("useOrgId", Long.valueOf(getPageCache().get("createOrg")));
				params.put("entityNumber", getEntityNumber());
				
				CloseCallBack assignQueryCallBack0 = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
				showForm("bd_v_assign_query", params, assignQueryCallBack0, ShowType.Modal);
				
				break;
			case "bar_lowerdata_search":
				params.put("useOrgId", Long.valueOf(getPageCache().get("createOrg")));
				params.put("entityNumber", getEntityNumber());
				showForm("bd_lowerdata_query", params, null, ShowType.Modal);	
				break;		
			default:
				
				break;
		}
		
	}
	
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        
        if ("v_assign".equalsIgnoreCase(formOperate.getOperateKey())) {
        	BillList billList  = (BillList) this.getView().getControl("billlistap");
    		ListSelectedRowCollection rows =  billList.getSelectedRows();

    		List<Long> ids = new ArrayList<>(rows.size());
            for (ListSelectedRow row : rows) {
                ids.add((Long) row.getPrimaryKeyValue());
            }
            
            // Cancel is taken from the assign checks; the leaf check below still runs and can only
            // set cancel to true, never clear it.
            args.setCancel(!checkAssignDatas(ids, "assign"));
            
            String selectFields = "id, ctrlstrategy, status, createorg ,enable ,number,masterid, isleaf" ;
            DynamicObjectCollection dyCol = QueryServiceHelper.query(getEntityNumber(), selectFields, new QFilter[] {new QFilter("id", "in", ids)});

            // 收集所选科目编码及其中的明细科目编码
            Set<String> leafNumberSet = new HashSet<String>(dyCol.size());
            // Sets of numbers, so a number that appears twice is checked once.
            Set<String> allNumberSet = new HashSet<String>(dyCol.size());
            for(DynamicObject acctObj : dyCol) {
            	allNumberSet.add(acctObj.getString("number"));
            	if(acctObj.getBoolean("isleaf"))
            		leafNumberSet.add(acctObj.getString("number"));
            }
            
            // Containment is a number-prefix test, and a leaf contains itself. Example: selecting
            // non-leaf "1001" with leaf "100101" passes, because "100101" starts with "1001".
            // Selecting "1001" alone, or with a leaf "1002" only, cancels with the first number
            // that has no leaf.
            for(String num : allNumberSet) {
            	boolean isContain = false;
            	for(String leafNum : leafNumberSet) {
                	if(leafNum.startsWith(num, 0)) {
                		isContain = true;
                		break;
                	}
            	}
            	
            	if(!isContain) {
            		String msg = String.format(ResManager.loadKDString("分配科目要包含到明细科目，当前科目%s未包含明细科目。", "AccountTreeListPlugin_30",
            					 "fi-bd-formplugin", new Object[0]), num);
            		getView().showTipNotification(msg);
            		args.setCancel(true);
            		return;
            	}
            }
        }
    }
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        BillList grid = (BillList) this.getView().getControl("billlistap");
        if ("v_assign".equalsIgnoreCase(formOperate.getOperateKey())) {
            ListSelectedRowCollection selectedRows = grid.getSelectedRows();
            if (selectedRows != null && !selectedRows.isEmpty()) {
                // 存放基础资料主键
                List<Long> pkList = new ArrayList<>(10);
                List<String> numbers = new ArrayList<>(10);
                
                // 遍历清单选中的所有数据
                for (Iterator<ListSelectedRow> iterator = selectedRows.iterator(); iterator.hasNext();) {
                    ListSelectedRow row = iterator.next();

                    String pk = String.valueOf(row.getPrimaryKeyValue());
                    // 主键当做基础资料id
                    pkList.add(Long.valueOf(pk));
                    
                    numbers.add(row.getNumber());
                }

                // 修复科目树的完整性
                pkList = checkAcctTreeComplete(new HashSet<Long>(pkList));
                Long accTableId = Long.valueOf((String) getPageCache().get("accTableId"));

                FormShowParameter param = new FormShowParameter();
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("ids", pkList);
                params.put("numbers", numbers);
                params.put("query", Boolean.FALSE);

                // The assign form is always given "bd_accountview" as entity number, not the
                // list's own entity number.
                params.put("entityNumber", "bd_accountview");
                params.put("useOrgId", Long.parseLong(getPageCache().get("createOrg")));

                params.put("accTableId", accTableId);
                // 打开分配界面
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("bd_v_assign_new");
                param.setCustomParams(params);
                getView().showForm(param);

            } else {
                getView().showMessage(
                		ResManager.loadKDString("请选择数据。", "AccountTreeListPlugin_8", "fi-bd-formplugin", new Object[0]));
            }
        } else if ("disable_all".equals(formOperate.getOperateKey()) && operationResult.isSuccess()) {
            getView().showSuccessNotification(
            		ResManager.loadKDString("禁用成功。", "AccountTreeListPlugin_31", "fi-bd-formplugin", new Object[0]));
            grid.refresh();
        } else if ("enable_all".equals(formOperate.getOperateKey())) {
        	if(afterDoOperationEventArgs.getOperationResult().isSuccess()) {
        		getView().showSuccessNotification(
            		ResManager.loadKDString("启用成功。", "AccountTreeListPlugin_32", "fi-bd-formplugin", new Object[0]));
        		grid.refresh();
            }
        }
    }
	
	/**
     * 校验分配过的科目树的完整性，父结点也要被分配过 <br> 
     * <检查清除是否树的每个结点都被分配>
     * @param dataIDs 分配的主键ID
     * @return 补齐父结点后的主键ID
     */
    public List<Long> checkAcctTreeComplete(Set<Long> dataIDs){
    	long orgId = Long.parseLong(getPageCache().get("createOrg"));
    	QFilter qfs = AccountUtils.getBaseDataFilter(orgId);
    	
    	Set<Long> pmidSet = new HashSet<>(dataIDs.size());
    	// 修复父结点数据
    	DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview", "parent", new QFilter[]{qfs, new QFilter("id", "in", dataIDs)});
    	for (DynamicObject acct : accts) {
    		// A parent id of 0 marks a root, so roots add nothing.
    		if(acct.getLong("parent.id")!=0) pmidSet.add(acct.getLong("parent.id"));
    	}
    	
    	if(!pmidSet.isEmpty()) {
    		// Adds ancestors to dataIDs in place; the caller passes a fresh HashSet, so its list
    		// is not changed.
    		fixAcctTreeDataComplete(dataIDs, pmidSet, orgId);
    	}
    	
        // The result is built from a set, so its order does not follow the selection order.
        return new ArrayList<>(dataIDs);
    }
    
    /**
     * Walks up the tree one level per call: it adds the loaded parents to dataIDs and collects
     * their non-zero parents for the next call. Example: for leaf A under B under root C, the
     * first call adds B and queues C, and the second adds C and stops because C's parent is 0.
     */
    private void fixAcctTreeDataComplete(Set<Long> dataIDs, Set<Long> pmidSet, long orgId) {
    	DynamicObject[] pAccts = BusinessDataServiceHelper.load("bd_accountview", "parent", 
    			new QFilter[]{AccountUtils.getBaseDataFilter(orgId), new QFilter("id", "in", pmidSet)});
    	
    	// pmidSet is reused as the next level's queue, so it is cleared only after this level's
    	// parents are loaded.
    	pmidSet.clear();
    	
    	for (DynamicObject pAcct : pAccts) {
    		dataIDs.add((Long) pAcct.getPkValue());
    		
    		if(pAcct.getLong("parent.id")!=0) pmidSet.add(pAcct.getLong("parent.id"));
    	}
    	
    	if(pmidSet.size() > 0) {
    		fixAcctTreeDataComplete(dataIDs, pmidSet, orgId);
    	}
    	
    }
    
    /**
     * Hides the assign, assignment-query, unassigned-query and multi-organization query buttons
     * when modelType equals the single-organization mode value 1.
     */
    @Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (modelType == ORG_MANAGE_MODE_SINGLE) {  
		    //单组织隐藏分配
			getView().setVisible(false, new String[] { "bar_assign_search" });
			getView().setVisible(false, new String[] { "bar_assign" });
	        this.getView().setVisible(false, new String[]{"bar_assign_search"});
	
	        this.getView().setVisible(false, new String[]{"bar_unassign_search"});
	        this.getView().setVisible(false, new String[]{"bar_assign_searchorg"});
		}
	}
    
    /**
     * The entity number is the list's bill form id; queries, permission checks and the
     * control-view lookup all use it.
     */
    private String getEntityNumber(){
    	ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
    	String entity=listShowParameter.getBillFormId();
    	return entity;
    }
    
    /**
	 * 打开查询表单
	 * 
	 * @param formId
	 * @param params
	 * @param closeCallBack
	 * @param showType
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
			ShowType showType) {
		// Opens a form with the given show type; null parameters or a null callback are left unset
		// rather than passed through.
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (params != null) {
			param.setCustomParams(params);
		}

		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}

		getView().showForm(param);
	}
	
	/**
     * 校验分配数据
     * 
     * @param ids
     * @param type
     * @return
     */
    private boolean checkAssignDatas(List<Long> ids, String type) {
    	// Returns false at the first failed rule after showing its tip, and true only when all
    	// rules pass. The rules run in order: the free-assign creator rule, then enabled and
    	// uniform strategy, then an assign-type strategy, then the assign permission, then the
    	// control view, then membership in the view, then the control-unit rule.
    	String message = "";
    	if("assign".equals(type)) {
    		message = ResManager.loadKDString("分配", "AccountTreeListPlugin_9", "fi-bd-formplugin", new Object[0]);
    	} else {
    		message = ResManager.loadKDString("分配查询", "AccountTreeListPlugin_10", "fi-bd-formplugin", new Object[0]);
    	}
    	
    	String createOrg = getPageCache().get("createOrg");
        // Only a missing value is caught here; the value is parsed as a long further down.
        if (createOrg == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AccountTreeListPlugin_11", "fi-bd-formplugin", new Object[0]));
            return false;
        }
        
    	String selectFields = "id, ctrlstrategy, status, createorg ,enable ,number,masterid, isleaf" ;
        DynamicObjectCollection dyCol = QueryServiceHelper.query(getEntityNumber(), selectFields, new QFilter[] {new QFilter("id", "in", ids)});
        
        // No matching rows returns false without a tip.
        if(dyCol.isEmpty()) {
        	return false;
        }
        
        // 1校验是否存在自由分配策略，并且数据所属创建组织不是当前组织的数据
        for (DynamicObject dynamicObject : dyCol) {
        	// Free-assign strategies "2" and "4" may only be assigned by the creating
        	// organization. Example: a row created by organization 100 while "createOrg" holds 200
        	// is rejected with that row's number.
        	if((ctrlstrategy_cu_free_assign.equals(dynamicObject.getString("ctrlstrategy")) 
        			|| ctrlstrategy_ou_free_assign.equals(dynamicObject.getString("ctrlstrategy")))
        			&& !(Long.parseLong(createOrg) == dynamicObject.getLong("createorg"))) {
        		getView().showTipNotification(
        				String.format(ResManager.loadKDString("分配策略为自由分配，当前组织不是%1$s数据的创建组织，无法%2$s。", "AccountTreeListPlugin_28", "fi-bd-formplugin", new Object[0]),
        						dynamicObject.getString("number"), message));
        		return false;
        	}
		}
        
        // 2校验数据是否是启用，并且控制策略都一致
        String ctrlstrategy = ((DynamicObject)dyCol.get(0)).getString("ctrlstrategy");
        for(int i = 0; i < dyCol.size(); i++) {
			if(!"1".equalsIgnoreCase(((DynamicObject)dyCol.get(i)).getString("enable"))) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("%1$s数据已经禁用，请先启用再%2$s。", "AccountTreeListPlugin_12", "fi-bd-formplugin", new Object[0]),
						((DynamicObject)dyCol.get(i)).getString("number"), message));
				return false;	
			}
			// 控制策略是否相同,不同不能批量分配
			if(!ctrlstrategy.equals(((DynamicObject)dyCol.get(i)).getString("ctrlstrategy"))) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("“控制策略”相同的数据才能批量%s。", "AccountTreeListPlugin_13", "fi-bd-formplugin", new Object[0]), message));
				return false;
			}
		}
        
        // 3校验是否是分配策略
        if(!(ctrlstrategy_cu_assign.equals(ctrlstrategy) ||
        	ctrlstrategy_cu_free_assign.equals(ctrlstrategy)
            || ctrlstrategy_ou_assign.equals(ctrlstrategy) 
            || ctrlstrategy_ou_free_assign.equals(ctrlstrategy))) {
        	Lang lang = RequestContext.get().getLang();
        	// The English locale uses a separately worded message key; every other language uses
        	// the default one.
        	if(Lang.en_US.equals(lang)) {
        		getView().showTipNotification(String.format(
    					ResManager.loadKDString("此数据的“控制策略”为“分配”类型时才能 %s。", "AccountTreeListPlugin_33", "fi-bd-formplugin", new Object[0]), message));
        	} else {
        		getView().showTipNotification(String.format(
    					ResManager.loadKDString("“控制策略”为“分配”类型的数据才能%s。", "AccountTreeListPlugin_14", "fi-bd-formplugin", new Object[0]), message));
        	}
        	return false;
        }
        
    	// 校验当前组织下是否有分配权限
    	long userId = Long.parseLong(RequestContext.get().getUserId());
        String appid = getAppId();
        // Granted only when the check returns exactly 1, for the chosen organization under the
        // DIM_ORG dimension.
        boolean hasRight = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", Long.parseLong(createOrg), appid, getEntityNumber(), "80513208000000ac") == 1;
    	if (!hasRight) {
			// 无分配权限点
    		getView().showTipNotification(ResManager.loadKDString("无“会计科目”的“分配”权限，请联系管理员。", "AccountTreeListPlugin_15", "fi-bd-formplugin", new Object[0]));
        	return false;
		}
    	
    	DynamicObject view = BaseDataServiceHelper.getCtrlview(this.getEntityNumber());
        
        if (view == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。", "AccountTreeListPlugin_16", "bos-form-business", new Object[0]));
            return false;
        }
        
        String selectProperties = "isctrlunit,name";
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(createOrg));
        QFilter viewFilter = new QFilter("view", "=", view.get("id"));
        QFilter[] filters = {orgFilter,viewFilter};
        
        // The organization must be a node of the entity's control view in the organization
        // structure; "isctrlunit" and "name" are loaded for the next rule.
        DynamicObject useOrg = BusinessDataServiceHelper.loadSingle(ENTITYID_ORG_STRUCTURE, selectProperties, filters);
        if (useOrg == null) {
            getView().showTipNotification(ResManager.loadKDString("当前业务组织不在管控视图中。", "AccountTreeListPlugin_17", "fi-bd-formplugin", new Object[0]));
            return false;
        } 
        
        // The creating-unit strategies "1" and "2" may be assigned only from an organization that
        // is a control unit in that view.
        if((ctrlstrategy_cu_free_assign.equals(ctrlstrategy) || ctrlstrategy_cu_assign.equals(ctrlstrategy))
        		&& !useOrg.getBoolean("isctrlunit")) {
        	String ctrlstrategyName = null;
        	if(ctrlstrategy_cu_free_assign.equals(ctrlstrategy)) {
        			ctrlstrategyName = ResManager.loadKDString("按管控单元“自由分配”", "AccountTreeListPlugin_18", "fi-bd-formplugin", new Object[0]); 
        	} else {
        		ctrlstrategyName = ResManager.loadKDString("按管控单元“逐级分配”", "AccountTreeListPlugin_19", "fi-bd-formplugin", new Object[0]); 
        	}
        	
        	getView().showTipNotification(String.format(
        			ResManager.loadKDString("使用组织%1$s不是管控单元，不能分配“控制策略”为%2$s的基础数据。", "AccountTreeListPlugin_20", "fi-bd-formplugin", new Object[0]), useOrg.getString("name"),
        			ctrlstrategyName));
        	return false;
        }

        return true;
    }
    
    private boolean checkAssignSearchDatas() {
    	
    	// Same organization, permission, control-view and view-membership checks as
    	// checkAssignDatas, without the per-row data rules, since the whole-organization query has
    	// no selection.
    	String createOrg = getPageCache().get("createOrg");
        if (createOrg == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AccountTreeListPlugin_11", "fi-bd-formplugin", new Object[0]));
            return false;
        }
        
    	// 校验当前组织下是否有分配权限
    	long userId = Long.parseLong(RequestContext.get().getUserId());
        String appid = getAppId();
        boolean hasRight = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", Long.parseLong(createOrg), appid, getEntityNumber(), "80513208000000ac") == 1;
    	if (!hasRight) {
			// 无分配权限点
    		getView().showTipNotification(ResManager.loadKDString("无“会计科目”的“分配”权限，请联系管理员。", "AccountTreeListPlugin_15", "fi-bd-formplugin", new Object[0]));
        	return false;
		}
    	
    	DynamicObject view = BaseDataServiceHelper.getCtrlview(this.getEntityNumber());
        
        if (view == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。", "AccountTreeListPlugin_16", "bos-form-business", new Object[0]));
            return false;
        }
        
        String selectProperties = "isctrlunit,name";
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(createOrg));
        QFilter viewFilter = new QFilter("view", "=", view.get("id"));
        QFilter[] filters = {orgFilter,viewFilter};
        
        DynamicObject useOrg = BusinessDataServiceHelper.loadSingle(ENTITYID_ORG_STRUCTURE, selectProperties, filters);
        if (useOrg == null) {
            getView().showTipNotification(ResManager.loadKDString("当前业务组织不在管控视图中。", "AccountTreeListPlugin_17", "fi-bd-formplugin", new Object[0]));
            return false;
        } 

        return true;
    }
    
    /**
     * 组织权责转让数据校验
     * 
     * @param ids
     * @return
     */
    private boolean checkOrgPermChangeDatas(List<Long> ids) {
    	// Validates an ownership transfer: every selected row must share the first row's "org" and
    	// strategy, and the user needs the transfer permission in that organization.
    	String selectFields = "id, ctrlstrategy, org" ;
        DynamicObjectCollection dyCol = QueryServiceHelper.query(getEntityNumber(), selectFields, new QFilter[] {new QFilter("id", "in", ids)});
        // An empty result returns false without a tip.
        if(dyCol.size() == 0) {
        	return false;
        }
        
        long orgId = ((DynamicObject)dyCol.get(0)).getLong("org");
        String ctrlstrategy = ((DynamicObject)dyCol.get(0)).getString("ctrlstrategy");
        
        for(int i = 0; i < dyCol.size(); i++) {
        	if(orgId != ((DynamicObject)dyCol.get(i)).getLong("org")) {
				getView().showTipNotification(ResManager.loadKDString("管理组织相同的数据才能转让管理权。", "AccountTreeListPlugin_23", "fi-bd-formplugin", new Object[0]));
				return false;	
			}
			// 控制策略是否相同,不同不能转让管理权
			if(!ctrlstrategy.equals(((DynamicObject)dyCol.get(i)).getString("ctrlstrategy"))) {
				getView().showTipNotification(ResManager.loadKDString("控制策略相同的数据才能转让管理权。", "AccountTreeListPlugin_24", "fi-bd-formplugin", new Object[0]));
				return false;
			}
		}
        
    	// 校验管理组织下是否有管理权转让权限
    	if (0 == PermissionServiceHelper.checkPermission(
    			Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Long.valueOf(orgId), "fibd", this.getEntityNumber(), ORGPERM_CHANGE)) {
    		getView().showTipNotification(ResManager.loadKDString("该用户没有管理权转让权限。", "AccountTreeListPlugin_25", "fi-bd-formplugin", new Object[0]));
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * 关闭cancel，或者callback关闭
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackId = closedCallBackEvent.getActionId();

        // Closing a form opened with ORGPERM_CHANGE_CALLBACK reloads the list so transferred rows
        // show their new owner.
        if (callBackId.equals(ORGPERM_CHANGE_CALLBACK)) {
        	
        	BillList billList = (BillList) this.getControl("billlistap");
			billList.refresh();
			
        } else if ((ORGPERM_CHANGE_CALLBACK.equals(callBackId) || ASSIGN_QUERY_CALLBACK.equals(callBackId))) {
            if ("personalizeData".equals(callBackId) && null != closedCallBackEvent.getReturnData()) {
                ((IListView)getView()).refresh();
            	BillList billList  = (BillList) this.getControl("billlistap");
        	    billList.clearSelection();
        	    billList.refresh();
            }
        }
    }
    
    /**
	 * 从业务新增接口，获得使用组织的显示名称
	 */
	private LocaleString getOrgPropertyName() {
		// Returns null for a lookup list, for a list without an entity type, or for an entity
		// without a "useorg" property; beforeItemClick then uses a default label.
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		LocaleString orgPropertyName = null;
		if (listShowParameter.isLookUp()) {
			return orgPropertyName;
		}

		String entityType = ((AbstractListView) getView()).getEntityTypeId();
		if (StringUtils.isEmpty(entityType)) {
			return orgPropertyName;
		}

		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
		if (dt != null && dt.getProperties() != null) {
			// "useorg" is cast to a base-data property, so the entity must declare it as one.
			BasedataProp orgProp = (BasedataProp) dt.getProperties().get("useorg");
			if (orgProp != null) {
				orgPropertyName = orgProp.getDisplayName();
			}
		}

		return orgPropertyName;
	}
	
	/**
     * 判断当前基础资料能否获取到管控视图
     * 
     * @return
     */
    private boolean checkCtrlStrategy() {
    	
        // Returns false with a tip when no control view is configured for the list's entity.
        DynamicObject view = (DynamicObject) BaseDataServiceHelper.getCtrlview(getEntityNumber());  
        if (view == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("获取控制策略的管控视图失败，请检查基础数据控制策略配置。", "AccountTreeListPlugin_26", "fi-bd-formplugin", new Object[0]));
            return false;
        }

        return true;
    }
    
    private String getAppId() {
		// Turns the app number from the show parameter into an app id; a blank number gives null.
		MainEntityType met = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String appid = null;
		if (!StringUtils.isBlank(appNumber)) {
			try {
				// When the app lookup throws, the entity metadata's app id is used instead.
				appid = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception ex) {
				appid = met.getAppId();
			}

		}
		return appid;
	}
	
    
}
