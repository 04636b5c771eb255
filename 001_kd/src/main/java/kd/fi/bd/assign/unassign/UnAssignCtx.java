/*
 * Holds the inputs and working state for unassigning accounts from organizations. Callers fill
 * orgIds and dataIDs, then call init, which builds three things in order: an organization tree
 * from structure view 10, an account tree keyed by account number, and the cu and free subsets of
 * that account tree. The order matters because the cu/free split reads the account tree built just
 * before it. successPkIds and successInfoMap have getters but no setters, so callers add to these
 * same instances.
 */
package kd.fi.bd.assign.unassign;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.assign.AssignAccountNumTreeNode;
import kd.fi.bd.vo.AssignOrgTreeNode;

public class UnAssignCtx implements Serializable {

	private static final long serialVersionUID = 620680174849424062L;

	private Set<String> acctCheckErrMsg = new HashSet<>(10);

	private Long useOrgid;

	/**
	 * 存放orgId对应的数据数组
	 */
	private Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = new HashMap<>(16);

	private Map<Long, Map<String, OrgAccountInfo>> dataInfoMap = new HashMap<>(16);

	/**
	 * 存放数据id对应的数据名称
	 */
	private Map<Long, String> accountNumberIds = new HashMap<>(16);

	private Map<Long, String> useOrgs = new HashMap<>(16);

	private Set<Long> orgIds = new HashSet<>(10);

	private Set<Long> dataIDs = new HashSet<>(10);

	private Long accountTableId;

	/**
	 * Keyed by account number; holds the accounts loaded from dataIDs plus every ancestor found
	 * while walking up the parent chain. It is null until init runs.
	 */
	private Map<String, AssignAccountNumTreeNode> assignAcctountNumTreeNodeMap;

	private Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap;

	/**
	 * Descendants of root accounts whose control strategy is "1" or "3"; freeAccountNumTreeNodeMap
	 * holds the descendants of all other roots. Both maps share node instances with
	 * assignAcctountNumTreeNodeMap.
	 */
	private Map<String, AssignAccountNumTreeNode> cuAccountNumTreeNodeMap;
	private Map<String, AssignAccountNumTreeNode> freeAccountNumTreeNodeMap;
	
	/**
	 * 取消分配成功的数据ID
	 */
	private List<String> successPkIds = new ArrayList<>(10);

	/**
	 * key为数据id，value为操作成功或者失败的消息
	 */
	private Map<Object, String> successInfoMap = new HashMap<>(10);


	/**
	 * Precondition: orgIds must be non-empty, or buildOrgNodes throws KDBizException. Each call
	 * replaces all four maps, sizing them from the current orgIds and dataIDs.
	 */
	public void init() {
		assignOrgTreeNodeMap = new HashMap<>(orgIds.size());
		assignAcctountNumTreeNodeMap = new HashMap<>(dataIDs.size());
		cuAccountNumTreeNodeMap = new HashMap<>(dataIDs.size());
		freeAccountNumTreeNodeMap = new HashMap<>(dataIDs.size());
		buildOrgNodes();
		buildAccountNumNodes();
		buildCuOrFreedAccountNumNodes();
	}

	private void buildCuOrFreedAccountNumNodes() {
		// Collects the numbers of nodes with no parent number, that is, the roots of the account
		// tree.
		List<Object> pNumbers = assignAcctountNumTreeNodeMap.entrySet().stream().filter(e -> StringUtils.isEmpty(e.getValue().getPnumber())).map(x -> x.getValue().getNumber())
				.collect(() -> new ArrayList<>(10),
						(r, x) -> r.add(x),
						(left, right) -> left.addAll(right));

		List<Object> sqlParams =  new ArrayList<>(10);
		StringBuilder sqlSb = new StringBuilder();

		// One "?" placeholder is added per value, and the trailing comma is removed before the
		// closing parenthesis. Parameters are appended in the same order as the IN lists: root
		// numbers first, then data ids.
		sqlSb.append(" Select fnumber,fctrlstrategy from t_bd_account ");
		sqlSb.append(" where fnumber in ( ");
		pNumbers.forEach(t -> {
			sqlSb.append("?,");
		});
		sqlParams.addAll(pNumbers);
		sqlSb.deleteCharAt(sqlSb.length()-1).append(" ) ");

		sqlSb.append(" and fid in ( ");
		dataIDs.forEach(t -> {
			sqlSb.append("?,");
		});
		sqlParams.addAll(dataIDs);
		sqlSb.deleteCharAt(sqlSb.length()-1).append(" ) ");
		// Groups the matched root numbers by strategy. For example, rows (1001, "1") and (2001,
		// "2") give {cu=[1001], free=[2001]}.
		Map<String, Set<String>> queryRsl = DB.query(DBRoute.of("fi"), sqlSb.toString(), sqlParams.toArray(), rs -> {
			Map<String,Set<String>> result  = new HashMap<>(2);
			while (rs.next()){
				// 控制策略为1或3的归为cu，其余归为free
				String ctrlStategyKey = "free";
				String ctrlStategy = rs.getString("fctrlstrategy");
				if("1".equals(ctrlStategy) || "3".equals(ctrlStategy))
					ctrlStategyKey = "cu";
				Set<String> numbers = result.computeIfAbsent(ctrlStategyKey,k -> new HashSet<>(10));
				numbers.add(rs.getString("fnumber"));
			}
			return result;
		});

		// A strategy that matched no rows comes back as null, which iterratorNodeMap treats as
		// nothing to add.
		iterratorNodeMap(queryRsl.get("free"),freeAccountNumTreeNodeMap);

		iterratorNodeMap(queryRsl.get("cu"),cuAccountNumTreeNodeMap);
	}

	/**
	 * Puts the nodes of every descendant of the given root numbers into map, but not the roots
	 * themselves. For example, root 1001 with child 100101, which has child 10010101, adds 100101
	 * and 10010101.
	 */
	private void iterratorNodeMap(Set<String> frees ,Map<String, AssignAccountNumTreeNode> map){
		if (null == frees || frees.size() == 0)
			return;
		Set<String> numberSet = new HashSet<>(10);
		for (String free : frees) {
			addCNumber(assignAcctountNumTreeNodeMap,free,numberSet);
		}
		for (String number : numberSet) {
			map.put(number,assignAcctountNumTreeNodeMap.get(number));
		}
	}

	/**
	 * Depth-first walk that adds every child number below acctNumber to numberSet. Each number
	 * reached must have a node in the map; child numbers are only ever added next to a
	 * computeIfAbsent that creates their parent's node.
	 */
	private void addCNumber(Map<String, AssignAccountNumTreeNode> assignAcctountNumTreeNodeMap, String acctNumber,Set<String> numberSet){
		AssignAccountNumTreeNode node = assignAcctountNumTreeNodeMap.get(acctNumber);
		Set<String> childNumbers = node.getChildNumbers();
		if( null != childNumbers && childNumbers.size() > 0 ){
			numberSet.addAll(childNumbers);
			for (String childNumber : childNumbers) {
				addCNumber(assignAcctountNumTreeNodeMap,childNumber,numberSet);
			}
		}
	}

	/**
	 * Builds assignOrgTreeNodeMap from the selected orgs and all their superiors, linking each
	 * node to its parent's child ids.
	 */
	private void buildOrgNodes() {
		if (null == orgIds || orgIds.size() == 0)
			throw new KDBizException(new ErrorCode("common", "%s"), ResManager.loadKDString("分配组织为空", "AssignCtx_0",
					"fi-bd-common"));
		// 先查询组织及其所有上级组织，构建组织树节点
		Set<Long> allSuperiorOrgIds = new HashSet<>(100);
		// Adds the superiors of every selected org so the tree reaches upward from each selection.
		Map<Long, List<Long>> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("10", new ArrayList<>(orgIds));
		allSuperiorOrgIds.addAll(orgIds);
		for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
			allSuperiorOrgIds.addAll(entry.getValue());
		}

		// Restricts the structure rows to view 10, the same view used for the superior lookup.
		QFilter orgViewFilter = new QFilter("view", "=", Long.valueOf(10));
		QFilter orgIdFilter = new QFilter("org", "in", allSuperiorOrgIds);
		try (DataSet dt = QueryServiceHelper.queryDataSet(getClass().getName(), "bos_org_structure", "org,parent",
				new QFilter[] { orgViewFilter, orgIdFilter }, null)) {
			// 将数据构建为组织节点
			for (Row row : dt) {
				Long orgId = row.getLong("org");
				AssignOrgTreeNode curorgNode = assignOrgTreeNodeMap.get(orgId);
				// If an org appears in more than one row, the first row's parent is the one kept.
				if (null == curorgNode) {
					curorgNode = new AssignOrgTreeNode(orgId);
					curorgNode.setParentId(row.getLong("parent"));
					assignOrgTreeNodeMap.put(orgId, curorgNode);
				}
			}
		}
		Set<Long> assignOrgIds = assignOrgTreeNodeMap.keySet();
		// Iterates over a copy of the key set, because computeIfAbsent below can insert parent
		// nodes into the map being walked.
		assignOrgIds = new HashSet<>(assignOrgIds);
		for (Long assignOrgId : assignOrgIds) {
			AssignOrgTreeNode curOrgNode = assignOrgTreeNodeMap.get(assignOrgId);
			Long parentOrgId = curOrgNode.getParentId();
			// A parent that was not returned by the query gets a bare node with no parent id of
			// its own.
			AssignOrgTreeNode parentOrgNode = assignOrgTreeNodeMap.computeIfAbsent(parentOrgId,
					k -> new AssignOrgTreeNode(k));
			parentOrgNode.getChildIds().add(assignOrgId);
		}

		// 将用户选择的分配组织单独添加一下，确保有所有的分配组织数据
		for (Long orgId : orgIds) {
			AssignOrgTreeNode curorgNode = assignOrgTreeNodeMap.get(orgId);
			if (null == curorgNode) {
				curorgNode = new AssignOrgTreeNode(orgId);
				assignOrgTreeNodeMap.put(orgId, curorgNode);
			}
		}
	}

	/**
	 * Loads the selected accounts, links each one to its parent by number, and then pulls in
	 * missing ancestors level by level.
	 */
	private void buildAccountNumNodes() {
		Set<Long> pidSet = new HashSet<>(dataIDs.size());
		DynamicObject[] accts = BusinessDataServiceHelper.load(dataIDs.toArray(),
				EntityMetadataCache.getDataEntityType("bd_accountview"));
		for (DynamicObject acct : accts) {
			String number = acct.getString("number");
			AssignAccountNumTreeNode node = assignAcctountNumTreeNodeMap.computeIfAbsent(number,
					k -> new AssignAccountNumTreeNode(k));
			acct.getParent();
			String pnumber = acct.getString("parent.number");
			if (StringUtils.isNotEmpty(pnumber)) {
				node.setPnumber(pnumber);
				AssignAccountNumTreeNode pnode = assignAcctountNumTreeNodeMap.computeIfAbsent(pnumber, k -> new AssignAccountNumTreeNode(k));
				pnode.getChildNumbers().add(number);
			}
			// A parent id of 0 means the account has no parent, so there is nothing to fetch for
			// it.
			if(acct.getLong("parent.id") !=0)
				pidSet.add(acct.getLong("parent.id"));
		}
		if (pidSet.size() > 0) {
			// Passes a copy, so the dataIDs field keeps only the caller's ids.
			fixAcctTreeDataComplete(new HashSet<>(dataIDs), pidSet);
		}

		// Second pass that makes sure every node with a parent number is listed in its parent's
		// child numbers, including nodes added by fixAcctTreeDataComplete. Child numbers form a
		// set, so links already present are not duplicated.
		Set<Map.Entry<String, AssignAccountNumTreeNode>> entries = assignAcctountNumTreeNodeMap.entrySet();
		Iterator<Map.Entry<String, AssignAccountNumTreeNode>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, AssignAccountNumTreeNode> treeNodeEntry = iterator.next();
			AssignAccountNumTreeNode node = treeNodeEntry.getValue();
			String pnumber = node.getPnumber();
			if (StringUtils.isNotEmpty(pnumber)) {
				AssignAccountNumTreeNode parentOrgNode = assignAcctountNumTreeNodeMap.computeIfAbsent(pnumber,
						k -> new AssignAccountNumTreeNode(k));
				parentOrgNode.getChildNumbers().add(treeNodeEntry.getKey());
			}
		}

	}

	/**
	 * Recursive: each call loads one level of parents and queues their parents for the next call.
	 * An account number whose node already has a parent number is skipped, so the walk ends when a level adds no
	 * new numbers. Ids are added to the dataIDs copy, not to the field.
	 */
	private void fixAcctTreeDataComplete(Set<Long> dataIDs, Set<Long> pidSet) {
		DynamicObject[] accts = BusinessDataServiceHelper.load(pidSet.toArray(),
				EntityMetadataCache.getDataEntityType("bd_accountview"));
		// pidSet is emptied once this level's accounts are loaded and is then reused to collect
		// the next level's parent ids.
		pidSet.clear();
		for (DynamicObject acct : accts) {
			String number = acct.getString("number");
			AssignAccountNumTreeNode existNode = assignAcctountNumTreeNodeMap.get(number);
			// Already linked to a parent, so this branch of the tree is complete.
			if (null != existNode && StringUtils.isNotEmpty(existNode.getPnumber())) {
				continue;
			}
			dataIDs.add((Long) acct.getPkValue());
			if(acct.getLong("parent.id") != 0)
				pidSet.add(acct.getLong("parent.id"));
			// Reuses a node created earlier as a bare parent, so the child numbers already on it
			// are kept.
			AssignAccountNumTreeNode node = null == existNode ? new AssignAccountNumTreeNode(number) : existNode;
			String pnumber = acct.getString("parent.number");
			if (StringUtils.isNotEmpty(pnumber)) {
				node.setPnumber(pnumber);
				AssignAccountNumTreeNode pnode = assignAcctountNumTreeNodeMap.computeIfAbsent(pnumber, k -> new AssignAccountNumTreeNode(k));
				pnode.getChildNumbers().add(number);
			}
			assignAcctountNumTreeNodeMap.put(number, node);
		}

		if (pidSet.size() > 0) {
			fixAcctTreeDataComplete(dataIDs, pidSet);
		}

	}

	public Map<Long, Map<String, OrgAccountInfo>> getOrgAndDatas() {
		return orgAndDatas;
	}

	public void setOrgAndDatas(Map<Long, Map<String, OrgAccountInfo>> orgAndDatas) {
		this.orgAndDatas = orgAndDatas;
	}

	public Map<Long, String> getAccountNumberIds() {
		return accountNumberIds;
	}

	public void setAccountNumberIds(Map<Long, String> accountNumberIds) {
		this.accountNumberIds = accountNumberIds;
	}

	public Set<Long> getOrgIds() {
		return orgIds;
	}

	public void setOrgIds(Set<Long> orgIds) {
		this.orgIds = orgIds;
	}

	public Set<Long> getDataIDs() {
		return dataIDs;
	}

	public void setDataIDs(Set<Long> dataIDs) {
		this.dataIDs = dataIDs;
	}

	public Map<Long, String> getUseOrgs() {
		return useOrgs;
	}

	public void setUseOrgs(Map<Long, String> useOrgs) {
		this.useOrgs = useOrgs;
	}

	public Long getUseOrgid() {
		return useOrgid;
	}

	public void setUseOrgid(Long useOrgid) {
		this.useOrgid = useOrgid;
	}

	public Map<Long, AssignOrgTreeNode> getAssignOrgTreeNodeMap() {
		return assignOrgTreeNodeMap;
	}

	public void setAssignOrgTreeNodeMap(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap) {
		this.assignOrgTreeNodeMap = assignOrgTreeNodeMap;
	}

	public Map<String, AssignAccountNumTreeNode> getAssignAcctountNumTreeNodeMap() {
		return assignAcctountNumTreeNodeMap;
	}

	public void setAssignAcctountNumTreeNodeMap(Map<String, AssignAccountNumTreeNode> assignAcctountNumTreeNodeMap) {
		this.assignAcctountNumTreeNodeMap = assignAcctountNumTreeNodeMap;
	}

	public Long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(Long accountTableId) {
		this.accountTableId = accountTableId;
	}

	public Set<String> getAcctCheckErrMsg() {
		return acctCheckErrMsg;
	}

	public void setAcctCheckErrMsg(Set<String> acctCheckErrMsg) {
		this.acctCheckErrMsg = acctCheckErrMsg;
	}

	public Map<String, AssignAccountNumTreeNode> getCuAccountNumTreeNodeMap() {
		return cuAccountNumTreeNodeMap;
	}

	public void setCuAccountNumTreeNodeMap(Map<String, AssignAccountNumTreeNode> cuAccountNumTreeNodeMap) {
		this.cuAccountNumTreeNodeMap = cuAccountNumTreeNodeMap;
	}

	public Map<String, AssignAccountNumTreeNode> getFreeAccountNumTreeNodeMap() {
		return freeAccountNumTreeNodeMap;
	}

	public void setFreeAccountNumTreeNodeMap(Map<String, AssignAccountNumTreeNode> freeAccountNumTreeNodeMap) {
		this.freeAccountNumTreeNodeMap = freeAccountNumTreeNodeMap;
	}

	public Map<Long, Map<String, OrgAccountInfo>> getDataInfoMap() {
		return dataInfoMap;
	}

	public void setDataInfoMap(Map<Long, Map<String, OrgAccountInfo>> dataInfoMap) {
		this.dataInfoMap = dataInfoMap;
	}

	/**
	 * Returns the live list, so the caller's additions are recorded in this context.
	 */
	public List<String> getSuccessPkIds() {
		return successPkIds;
	}

	/**
	 * Keys are data ids and values are the messages for each id; like successPkIds, the live map
	 * is returned.
	 */
	public Map<Object, String> getSuccessInfoMap() {
		return successInfoMap;
	}
}
