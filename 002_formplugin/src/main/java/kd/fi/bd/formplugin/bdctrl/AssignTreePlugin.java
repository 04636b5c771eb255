/*
 * Searches an organization tree for text the user enters in the "searchap_tree" box, then focuses,
 * expands and checks the matches. The organization comes from the "useOrgId" show parameter and
 * the control view from the "entityNumber" parameter. search() first clears earlier checks, using
 * node ids cached in the page cache under the page id plus "checkedNodes". searchTreeNode() then
 * reads control-unit organizations under the use organization and keeps those whose name or number
 * contains the text, and checkParentNode() adds each match's ancestors. checkTreeNodes() applies
 * the result to the tree and caches it for the next search.
 */
package kd.fi.bd.formplugin.bdctrl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

/**
 * <p>
 * 模块: 基础数据管理-共享关系对应-组织使用对应
 * </p>
 * <p>
 * 特性: 节点查询功能实现插件
 * </p>
 */
public class AssignTreePlugin extends AbstractTreeListPlugin {

	private static Log logger = LogFactory.getLog(AbstractTreeListPlugin.class);

	/** 组织树控件 */
	private static final String TREEVIEW = "treeviewap";
	/** 存储checked状态的节点标识 */
	private static final String checkedNodes = "checkedNodes";
	/** 是否控制单位为 是 */
	private static final String ISCTRlUNIT = "1";
	
	@Override
	public void afterCreateNewData(EventObject eventObject) {
	    // Only validates the parameter and shows a tip. The form still opens, and a later search
	    // runs with the fallback id from getUseOrgId().
	    Object loadOrgId =  getView().getFormShowParameter().getCustomParam("useOrgId");
        if(!(loadOrgId instanceof Integer)&&!(loadOrgId instanceof Long)) {
            logger.error("############加载组织ID异常");
            getView().showTipNotification(ResManager.loadKDString("加载组织ID异常", "AssignTreePlugin_0",
                    "bos-form-business", new Object[0]));
        }
	}

	/**
	 * 获取使用组织ID
	 * @return
	 */
	private Long getUseOrgId() {
	    // Stays 0 when "useOrgId" is neither Integer nor Long. The search then uses 0 as the root
	    // organization after logging and showing the same tip.
	    Long useOrgId = 0L;
        if(getView().getFormShowParameter().getCustomParam("useOrgId") instanceof Integer) {
            useOrgId = ((Integer)getView().getFormShowParameter().getCustomParam("useOrgId")).longValue();
        }else if (getView().getFormShowParameter().getCustomParam("useOrgId") instanceof Long) {
            useOrgId = (Long)getView().getFormShowParameter().getCustomParam("useOrgId");
        }else {
            logger.error("############加载组织ID异常");
            getView().showTipNotification(ResManager.loadKDString("加载组织ID异常", "AssignTreePlugin_0",
                    "bos-form-business", new Object[0]));
        }
	    return useOrgId;
	}
	
	@Override
	public void registerListener(EventObject e) {
			// Without this registration search() is never called for the tree's search box.
			Search search_tree = this.getControl("searchap_tree");
			search_tree.addEnterListener(this);
	}
	
	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// 查询关键字
		String searchText = searchEnterEvent.getText();				
		TreeView treeView = this.getView().getControl(TREEVIEW);
		
		// 查询关键字为空，则提示请输入查询关键字
		if (StringUtils.isBlank(searchText)) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入查询关键字。", "AssignTreePlugin_1",
					"bos-form-business", new Object[0]));
		} else {
			// The key is prefixed with the page id, so each open page keeps its own list.
			// checkTreeNodes writes this list after a successful search.
			String checkedNodesStr = this.getPageCache().get(this.getView().getPageId() + checkedNodes);
			// 获取当前缓存数据
			if (StringUtils.isNotEmpty(checkedNodesStr)) {
				List<String> nodeIds = new ArrayList<>(8);
				List<TreeNode> nodes = SerializationUtils.fromJsonStringToList(checkedNodesStr, TreeNode.class);
				for (TreeNode node : nodes) {
					nodeIds.add(node.getId());
				}
				// 设置不选中
				treeView.uncheckNodes(nodeIds);
			}
			
			// 取消树中所有已选中节点
			List<String> checkNodes = treeView.getTreeState().getCheckedNodeIds();
			// Also clears nodes checked some other way, such as by hand, which are not in the
			// cached list.
			treeView.uncheckNodes(checkNodes);
			
			// 查询并将树中对应的节点选中
			checkTreeNodes(searchText, treeView);
		}
	}
	
	/**
	 * Climbs the parentid chain with one database query per level and appends each parent found to
	 * pTreeNodes. It stops when a node has an empty parent id or its parent is not found as a
	 * control unit in the view.
	 */
	private void recursive(TreeNode treeNode,List<TreeNode> pTreeNodes) {
		if(StringUtils.isNotEmpty(treeNode.getParentid())) {
			List<TreeNode> pSearchTreeNodes = new ArrayList<TreeNode>(10); 
			// The list passed in is replaced by the query result, so only its returned value
			// matters.
			pSearchTreeNodes = searchTreeNodeById(treeNode.getParentid(),pSearchTreeNodes);
			if(null != pSearchTreeNodes && pSearchTreeNodes.size() > 0) {
				pTreeNodes.add(pSearchTreeNodes.get(0));
				recursive(pSearchTreeNodes.get(0),pTreeNodes);
			}
		}
	}

	/**
	 * 查询并选中匹配的节点及其上级节点
	 * @param searchText
	 * @param treeView
	 */
	private void checkTreeNodes(String searchText, TreeView treeView) {
		List<TreeNode> treeNodes = this.searchTreeNode(searchText);
		// 查询不到指定名称的组织，则提示“组织”不存在
		if (CollectionUtils.isEmpty(treeNodes)) {
			this.getView().showTipNotification(ResManager.loadKDString("“组织”不存在。", "AssignTreePlugin_2",
					"bos-form-business", new Object[0]));
		} else {
			// Rows arrive ordered by level, and a match is added before its ancestors, so this
			// focuses the highest-level matched organization.
			treeView.focusNode(treeNodes.get(0));
			for (TreeNode node : treeNodes) {
				String nodeId = node.getId();
				// The empty first argument asks the tree to load the children of nodeId without
				// naming a parent.
				treeView.queryTreeNodeChildren("", nodeId);
				// 树异步加载，展开当前节点，找到该节点对应上级节点，从而展开以该目录为根节点的树形结构
				treeView.expand(nodeId);
				// 将树中对应的节点选中
				treeView.checkNode(node);
			}
			// 缓存树中选中节点，供下次查询时取消选中
			this.getPageCache().put(this.getView().getPageId() + checkedNodes,
					SerializationUtils.toJsonString(treeNodes));
		}
	}
	
	/**
	 * 根据组织名称或编码查询组织
	 * 
	 * @param searchText
	 *            查询关键字
	 * @return 树节点
	 */
	private List<TreeNode> searchTreeNode(String searchText) {
        // Root of the subtree. Matches are limited to organizations returned as its subordinates
        // in the control view.
        Long orgId = getUseOrgId();
        List<TreeNode> resultTreeNodes = new ArrayList<>(10);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
        // The control view's primary key serves both as the view for the subordinate lookup and as
        // the FVIEWID filter.
        Long ctrlViewId = (Long) ctrlview.getPkValue();
        List<Long> subOrgIds = OrgServiceHelper.getAllSubordinateOrgs(ctrlViewId.toString(), Collections.singletonList(orgId), true);
        SqlBuilder newBf = new SqlBuilder();
        newBf.append(" SELECT o.fid,t.forgid,t.fparentid,o.fnumber,o.fname from t_org_structure t ");
        newBf.append(" left join T_ORG_ORG o on t.forgid=o.fid where t.FVIEWID = ? ", new Object[] { ctrlViewId });
        newBf.append(" and t.fisctrlunit = ? ", new Object[] { ISCTRlUNIT });
        newBf.appendIn(" and t.forgid ", new ArrayList(subOrgIds));
        // 先按层级后按组织id排序，使上级节点先于下级节点读取
        newBf.append(" order by t.flevel,o.fid asc", new Object[0]);
        
        //缓存节点，方便获取插入节点
        Map<Long, TreeNode> treeNodeIndexMap = new HashMap<>(8);
        //返回树节点已经存在的id集合
        Set<Long> matchedNodeIdSet = new HashSet<>(8);
        try (DataSet dataSet = DB.queryDataSet(getClass().getName(), DBRoute.basedata, newBf);) {
            for (Row row : dataSet) {
                Long nodeId = row.getLong("fid");
                String name = row.getString("fname");
                String number = row.getString("fnumber");
                TreeNode currNode = new TreeNode(row.getString("fparentid"), nodeId.toString(), name);
                // Every row is indexed, matching or not, so a later match can find its ancestors
                // here. This works only because ancestors are read earlier thanks to the level
                // ordering.
                treeNodeIndexMap.put(nodeId, currNode);
                //树节点查询
                if(name.contains(searchText) || number.contains(searchText)) {
                    // Recording the match here means that if the node is later reached as an
                    // ancestor of a deeper match, it is not added to the result a second time.
                    matchedNodeIdSet.add(nodeId);
                    Long parentId = row.getLong("fparentid");
                    resultTreeNodes.add(currNode);
                    //主动添加父节点策略
                    checkParentNode(orgId, resultTreeNodes, treeNodeIndexMap, matchedNodeIdSet, nodeId, parentId);
                }
            }
        }
		return resultTreeNodes;
	}

    /**
     * 主动添加树父节点策略（根据父级ID分析）
     * @param orgId
     * @param resultTreeNodes
     * @param treeNodeIndexMap
     * @param matchedNodeIdSet
     * @param nodeId
     * @param parentId
     */
    private void checkParentNode(Long orgId, List<TreeNode> resultTreeNodes, Map<Long, TreeNode> treeNodeIndexMap,
        Set<Long> matchedNodeIdSet, Long nodeId, Long parentId) {
        //根节点不需要获取父节点
        if(!nodeId.equals(orgId)) {
            //检测上级节点
            if(matchedNodeIdSet.add(parentId)) {
                // Set.add returns false when the parent is already in the result, which ends the
                // climb early. Example with orgId 1, tree 1→2→3 and a match on 3: parent 2 is
                // added, then 1 is added, and the climb stops because node 1 equals orgId, leaving
                // [3, 2, 1].
                TreeNode parentNode = treeNodeIndexMap.get(parentId);
                // The parent is outside the indexed rows, for instance not a control unit or not
                // under the use organization, so the climb ends here.
                if(null == parentNode) {
                    return;
                }else {
                    // The parent id is stored as a string in TreeNode and is parsed back to a long
                    // for the next level.
                    Long pPNodeId = Long.parseLong(parentNode.getParentid());
                    resultTreeNodes.add(parentNode);
                    checkParentNode(orgId, resultTreeNodes, treeNodeIndexMap, matchedNodeIdSet, parentId, pPNodeId);
                }
            }
        }
    }

	/**
	 * 根据组织id查询组织
	 * 
	 * @param searchId
	 *            组织id
	 * @param treeNodes
	 *            树节点集合
	 * @return 树节点
	 */
	private List<TreeNode> searchTreeNodeById(String searchId, List<TreeNode> treeNodes) {
		// Looks up a single organization by exact id in the control view, limited to control
		// units. It returns a fresh list, usually of zero or one node.
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
		Long ctrlViewId = (Long) ctrlview.getPkValue();
		StringBuilder bf = new StringBuilder();
		bf.append("SELECT o.fid,o.fname,t.fparentid,t.fviewid from t_org_structure t ");
		bf.append("left join T_ORG_ORG o on t.forgid=o.fid where t.FVIEWID = ? and o.fid = ?");
		bf.append(" and t.fisctrlunit = ?");
		SqlParameter[] params = null;
		params = new SqlParameter[3];
		// Type codes -5 and 12 are java.sql.Types BIGINT and VARCHAR. The parameters bind by
		// position in the order of the question marks.
		params[0] = new SqlParameter(":fviewid", -5, ctrlViewId);
		params[1] = new SqlParameter(":fid", -5, Long.valueOf(searchId));
		params[2] = new SqlParameter(":fisctrlunit", 12, ISCTRlUNIT);
		bf.append(" order by o.fid asc");
		String sql = bf.toString();
		treeNodes = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<TreeNode>>() {
			@Override
			public List<TreeNode> handle(ResultSet rs) throws SQLException {
				List<TreeNode> treeNodes = new ArrayList<>(10);
				while (rs.next()) {
					Long nodeId = rs.getLong("fid");
					String name = rs.getString("fname");
					TreeNode currNode = new TreeNode(rs.getString("fparentid"), nodeId.toString(), name);
					treeNodes.add(currNode);
				}
				return treeNodes;
			}
		});
		return treeNodes;
	}
	
}
