/*
 * Searches the organization tree by name for text entered in the "searchap_tree" box. It queries
 * every organization in the control view of the "entityNumber" entity whose name contains the
 * text, then focuses, expands and checks the matches. Before searching it unchecks only the nodes
 * cached under the page id plus "checkedNodes" by the previous search. Unlike a subtree search, it
 * does not filter by organization or control unit and does not add ancestors.
 */
package kd.fi.bd.formplugin.bdctrl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * <p>模块: 基础数据管理-共享关系对应-组织使用对应</p>
 * <p>特性: 节点查询功能实现插件</p>
 */
public class AssignTreeQueryPlugin extends AbstractTreeListPlugin {
	
	/** 组织树控件 */
	private static final String TREEVIEW = "treeviewap";
	/** 存储checked状态的节点标识 */
	private static final String checkedNodes = "checkedNodes";
	@Override
	public void registerListener(EventObject e) {
			Search search_tree = this.getControl("searchap_tree");
			// Registering this plugin is what routes the box's enter events to search().
			search_tree.addEnterListener(this);
	}
	
	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// 查询关键字
		String searchText = searchEnterEvent.getText();	
		
		TreeView treeView = this.getView().getControl(TREEVIEW);
		
		// 查询关键字为空，则提示请输入查询关键字
		if (StringUtils.isBlank(searchText)) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入查询关键字。", "AssignTreeQueryPlugin_0",
					"bos-form-business", new Object[0]));
		} else {
			// Only nodes cached by the last search are unchecked. Nodes checked by hand stay
			// checked.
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
			//查找
			checkTreeNodes(searchText, treeView);
		}
	}
	
	/**
	 * 查询并选中匹配的节点
	 * @param searchText
	 * @param treeView
	 */
	private void checkTreeNodes(String searchText, TreeView treeView) {
		List<TreeNode> treeNodes = new ArrayList<>();
		// The empty list passed in is replaced by the query result.
		treeNodes = this.searchTreeNode(searchText, treeNodes);
		// 查询不到指定名称的组织，则提示“组织”不存在
		if (treeNodes.size() > 0) {
			// Rows are ordered by id, so the focus goes to the match with the smallest id.
			treeView.focusNode(treeNodes.get(0));
			for (TreeNode node : treeNodes) {
				String parentId = node.getParentid();
				String nodeId = node.getId();
				// Unlike the subtree search, this passes the node's own parent id when loading its
				// children.
				treeView.queryTreeNodeChildren(parentId, nodeId);
				// 树异步加载，展开当前节点，找到该节点对应上级节点，从而展开以该目录为根节点的树形结构
				treeView.expand(nodeId);
				// 将树中对应的节点选中
				treeView.checkNode(node);
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("“组织”不存在。", "AssignTreeQueryPlugin_1",
					"bos-form-business", new Object[0]));
		}
		// 缓存树中选中节点，供下次查询时取消选中
		this.getPageCache().put(this.getView().getPageId() + checkedNodes,
				SerializationUtils.toJsonString(treeNodes));
	}
	
	/**
	 * 根据组织名称查询到该组织
	 * 
	 * @param searchText
	 *            查询关键字
	 * @param treeNodes
	 *            树节点集合
	 * @return 树节点
	 */
	private List<TreeNode> searchTreeNode(String searchText, List<TreeNode> treeNodes) {
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
		Long ctrlViewId = (Long) ctrlview.getPkValue();
		StringBuilder bf = new StringBuilder();
		bf.append("SELECT o.fid,o.fname,t.fparentid,t.fviewid from t_org_structure t ");
		bf.append("left join T_ORG_ORG o ");
		bf.append("on t.forgid=o.fid ");
		// Only the name column is matched. A text that occurs only in an organization's number
		// finds nothing.
		bf.append("where t.FVIEWID = ? and o.fname like ? order by o.fid asc");
		String sql = bf.toString();
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(":fviewid", -5, ctrlViewId);
		// The percent signs on both sides make this a substring match. For example, "Sales"
		// matches "East Sales Dept".
		params[1] = new SqlParameter(":fname", 12, "%" + searchText + "%");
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
