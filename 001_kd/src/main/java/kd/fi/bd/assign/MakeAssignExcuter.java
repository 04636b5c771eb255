/*
 * Assigns the accounts of an account table to one using organization by walking the account-number
 * tree from its top-level nodes down to the leaves. For each number, this organization's entry
 * selects one of three paths. The entry may be skipped, so that only its children are visited. The
 * account may be versioned: it is cloned into the organization, takes flags, assist items and
 * currencies from its parent account, and is saved. Otherwise the existing account gets
 * use-registration and exclusion rows. Rows from the registration path build up in the context and
 * are written in batches, while rows for versioned accounts are written at once.
 */
package kd.fi.bd.assign;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.vo.AssignOrgTreeNode;

/**
 * Runs as one step per using organization, reading both this organization's context and its parent
 * context from the event's assigner.
 */
public class MakeAssignExcuter extends AbstractAccountAssign {
	private static final Log log = LogFactory.getLog(MakeAssignExcuter.class);

	/**
	 * Preloads account rows, assigns every top-level number recursively, then writes whatever
	 * use-registration and exclusion rows are still batched in the context. It always returns
	 * true; failures surface as exceptions thrown from testAssign.
	 */
	@Override
	protected boolean process(AccountAssignEvent accountAssignEvent) throws Exception {
		log.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process start");

		AccountAssigner accountAssigner = accountAssignEvent.getAccountAssigner();
		OrgSingleAssignCtx ctx = accountAssigner.getCtx();
		// pCtx holds the parent context, whose entry for each number is compared with this
		// organization's entry to choose versioning, to check parent registration and to order
		// children.
		OrgSingleAssignCtx pCtx = accountAssigner.getpCtx();

		AssignCtx assignCtx = ctx.getAssignCtx();

		Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
		Map<String, OrgAcctParent> pctxOapopMap = pCtx.getOapopMap();

		// Must run before testAssign: the registration path reads account rows from IddataDynMap
		// and leaf flags from AcctLeafParent without loading them itself.
		buildIDdataDynObjMap(ctx, oapopMap);

		log.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " before " + " Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap ");
		// Top-level numbers are those whose node has an empty parent number; recursing from each
		// of them reaches every node that hangs below a root.
		Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap = assignCtx.getAssignAcctountNumTreeNodeMap();

		// 从顶向下
		List<String> acctNumbers = accountNumTreeNodeMap.entrySet().stream()
				.filter(e -> StringUtils.isEmpty(e.getValue().getPnumber()))
				.map(x -> x.getValue().getNumber())
				.collect(() -> new ArrayList<String>(10), (r, x) -> r.add(x), (left, right) -> left.addAll(right));

		explainAcctNumbers(true,"out","top",acctNumbers);

		// Each root and its whole subtree are finished depth first before the next root starts.
		for (String acctNumber : acctNumbers) {
			testAssign(ctx, oapopMap, pctxOapopMap, accountNumTreeNodeMap, acctNumber);
		}
		// Rows left under the 500-row batch threshold used in testAssign are written here;
		// clearing keeps them from being written a second time.
		if (ctx.getUseRegParam().size() > 0 || ctx.getExcParams().size() > 0) {
			AccountVersionUtil.doAssign(ctx.getExcParams(), ctx.getUseRegParam());
			ctx.getUseRegParam().clear();
			ctx.getExcParams().clear();
		}
		log.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process end");

		return true;
	}

	/**
	 * Fills two context caches, with one query each. The first holds id, number, create org and
	 * control strategy for every use-registration and exclusion id. The second holds the leaf flag
	 * and parent id for every entry's own account id. An empty id set skips its query, and the
	 * caches are only added to, never cleared.
	 */
	private void buildIDdataDynObjMap(OrgSingleAssignCtx ctx, Map<String, OrgAcctParent> oapopMap)
	{
		// get account realime usereg and exclude
		Set<Long> regAndExcdataIds = new HashSet<>(5);
		Set<Long> oapIds = new HashSet<>(5);

		Set<Map.Entry<String, OrgAcctParent>> oapopMapEntrys = oapopMap.entrySet();
		for(Map.Entry<String, OrgAcctParent> oapopMapEntry : oapopMapEntrys){
			OrgAcctParent oapop = oapopMapEntry.getValue();
			regAndExcdataIds.addAll(oapop.getUseregIds());
			regAndExcdataIds.addAll(oapop.getExcIds());
			oapIds.add(oapop.getAcctId());
		}
		if (regAndExcdataIds.size() > 0)
		{
			Map<Long, DynamicObject> iddataMap = new HashMap<>(regAndExcdataIds.size());
			QFilter dataIdsFilter = new QFilter("id", "in", regAndExcdataIds);
			DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview",
					"id,number,createorg_id,ctrlstrategy", new QFilter[] { dataIdsFilter });
			for (DynamicObject acctDynObj : cols) {
				iddataMap.put(acctDynObj.getLong("id"), acctDynObj);
			}

			ctx.getIddataDynMap().putAll(iddataMap);
		}
		// 缓存是否是叶子节点
		if(oapIds.size() > 0)
		{
			Map<Long, DynamicObject> acctLeafParent = new HashMap<>(regAndExcdataIds.size());
			String selectFields = "id,isleaf,parent.id";
			QFilter[] qfArr = new QFilter[1];
			qfArr[0] = new QFilter("id", "in", oapIds);
			DynamicObjectCollection dyCol = QueryServiceHelper.query("bd_accountview", selectFields, qfArr);
			for (DynamicObject acctObj : dyCol) {
				acctLeafParent.put(acctObj.getLong("id"), acctObj);
			}

			ctx.getAcctLeafParent().putAll(acctLeafParent);
		}
	}
	/**
	 * Logging only: writes one line naming the level, the parent number and the child numbers in
	 * the order they will be processed, for example "... child level parent : 1001;child :
	 * 100101,100102,;".
	 */
	private void explainAcctNumbers(boolean isTop,String outExplain,String parent,Collection<String> acctNumbers){
		StringBuilder acctNumberBuilders = new StringBuilder();
		acctNumberBuilders.append("process acctNumbers : ");
		acctNumberBuilders.append(outExplain);
		if(isTop){
			acctNumberBuilders.append(" top level ");
		}else{
			acctNumberBuilders.append(" child level ");
		}
		acctNumberBuilders.append("parent ").append(" : ").append(parent).append(";");
		acctNumberBuilders.append("child ").append(" : ");
		for(String acctNumber : acctNumbers){
			acctNumberBuilders.append(acctNumber).append(",");
		}
		acctNumberBuilders.append(";");
		log.info(acctNumberBuilders.toString());
	}
	/*
	* 父组织树包含待分配组织的时候返回true
	* */
	private boolean parentTreeContainsAssignOrg(OrgAcctParent oapop, OrgSingleAssignCtx ctx) {
		// Returns true without walking the tree when the entry has no create organization;
		// otherwise the check climbs from the using organization toward the top.
		Long useOrgId = ctx.getUseOrgid();
		Long assignOrgId = oapop.getCreateOrgId();
		log.info("useOrgId:" + useOrgId + ",assignOrgId:" + oapop.toString());
		if(null == assignOrgId){
			return true;
		}
		Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMapToTopOrg =  ctx.getAssignCtx().getAssignOrgTreeNodeMapToTopOrg();
		return rescuMatch(assignOrgId,useOrgId,assignOrgTreeNodeMapToTopOrg);
	}

	/*
	* 待分配组织往上递归判断
	* */
	private boolean rescuMatch(Long assignOrgId, Long useOrgId,Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMapToTopOrg){

		// Climbs the parent links in the tree-node map one organization per call. Example: use org
		// 30 has parent 20, whose parent is 10; with assign org 10 the calls compare 30, then 20,
		// then 10 and return true. A missing node or a null parent ends the climb with false.
		if(assignOrgId.compareTo(useOrgId) == 0){
			return true;
		}
		if(assignOrgTreeNodeMapToTopOrg.get(useOrgId) == null ){
			return false;
		}
		if(assignOrgTreeNodeMapToTopOrg.get(useOrgId).getParentId() == null ){
			return false;
		}
		Long parentOrgId = assignOrgTreeNodeMapToTopOrg.get(useOrgId).getParentId();
		return rescuMatch(assignOrgId,parentOrgId,assignOrgTreeNodeMapToTopOrg);
	}

	// 科目分配 - 自上而下
	private void testAssign(OrgSingleAssignCtx ctx, Map<String, OrgAcctParent> oapopMap,
			Map<String, OrgAcctParent> pctxOapopMap, Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap,
			String acctNumber) throws Exception {
		// Takes the entry for this number in the using organization's map. A number in the tree
		// with no entry stops the whole assignment with a logged failure and an exception.
		OrgAcctParent oapop = oapopMap.get(acctNumber);
		// 当前组织下找不到该科目，抛出异常
		if (oapop == null) {
			String useOrgName = BDUtil.getOrgById(ctx.getUseOrgid()).getString("name");
			String errorMsg = String.format(ResManager.loadKDString("在对组织“%1$s”分配科目“%2$s”的过程中出现问题，请联系管理员。",
					"MakeAssignExcuter_5", "fi-bd-common", new Object[0]), useOrgName, acctNumber);
			// Account id 0 is logged because there is no entry to supply an id.
			OperationLogEntry entity = new OperationLogEntry(ctx.getUseOrgid(), 0L,
					AccountOperationType.ASSIGN, Boolean.FALSE);
			entity.setLog(errorMsg);
			AccountOperationLogUtil.addLogEntryRow(entity);
			throw new Exception(errorMsg);
		}

		testAssignExplain(ctx, acctNumber, oapopMap, pctxOapopMap);
		Long useOrgId = ctx.getUseOrgid();
		log.info("useOrgId:" + useOrgId + ",assignOrgId:" + oapop.toString());
		// 上级树不包含待分配组织的不允许被分配
		if (!parentTreeContainsAssignOrg(oapop, ctx)) {
			// The create organization is not in the using organization's ancestor chain, so the
			// account cannot be assigned until it is versioned; the failure is logged against the
			// account id and thrown.
			String useOrgName = BDUtil.getOrgById(ctx.getUseOrgid()).getString("name");
			String tip = String.format(ResManager.loadKDString(
					"%1$s科目：公司'%2$s'的%3$s科目的创建组织不再是现有核算组织的上级组织，请先对'%4$s'的%5$s科目进行版本化，然后再分配该科目。",
					"MakeAssignExcuter_1", "fi-bd-formplugin", new Object[0]), acctNumber, useOrgName, acctNumber,
					useOrgName, acctNumber);
			OperationLogEntry entity = new OperationLogEntry(useOrgId, oapop.getAcctId(), AccountOperationType.ASSIGN,
					Boolean.FALSE);
			entity.setLog(tip);
			AccountOperationLogUtil.addLogEntryRow(entity);
			throw new Exception(tip);
		}

		// An entry not marked for dealing is neither versioned nor registered, but its children
		// are still visited with the same ordering rule used at the end of the method.
		if (!oapop.isNeedDeal()) {
			AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
			Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
			boolean isExistVersionAddLeaf = false;
			// Reordering applies when any entry of the parent context holds more than one master
			// id, not only the entry for this number.
			for (OrgAcctParent orgAcctParent : pctxOapopMap.values()) {
				Set<Long> acctMasterIds = orgAcctParent.getAcctMasterIds();
				if (acctMasterIds.size() > 1) {
					isExistVersionAddLeaf = true;
					break;
				}
			}
			if (isExistVersionAddLeaf) {
				List<String> acctNumbersSort = new ArrayList<>(8);
				loopAccountNumbers(pctxOapopMap, accountNumTreeNodeMap, acctNumber, childNumbers, acctNumbersSort);
				explainAcctNumbers(false, "testAssign noDeal", acctNumber, acctNumbersSort);
				// 版本叶子科目已经移到正确位置
				for (String childNumber : acctNumbersSort) {
					testAssign(ctx, oapopMap, pctxOapopMap, accountNumTreeNodeMap, childNumber);
				}
			} else {
				explainAcctNumbers(false, "testAssign noDeal", acctNumber, childNumbers);
				for (String childNumber : childNumbers) {
					testAssign(ctx, oapopMap, pctxOapopMap, accountNumTreeNodeMap, childNumber);
				}
			}

			return;
		}

		// Takes the same number's entry in the parent context. The versioning path is chosen only
		// when three things hold: this entry exists, the parent number is non-null, and the parent
		// number's entry here was created by the using organization itself.
		OrgAcctParent pctOap = pctxOapopMap.get(acctNumber);

		String pacctNum = oapop.getpAcctNum();
		if (pctOap != null && (pacctNum != null) && oapopMap.get(pacctNum).getCreateOrgId().equals(ctx.getUseOrgid())) {
			// Marks the entry as versioned; the registration branch clears the same flag.
			oapop.setNeedVerison(true);

			// 当前实体
			Map<Object, DynamicObject> accountMap = ctx.getAccountMap();
			// When the context has no map, a local one is used so that computeIfAbsent still loads
			// the entity by id.
			if (null == accountMap) {
				accountMap = new HashMap<>(16);
			}
			DynamicObject acctObject = accountMap.computeIfAbsent(oapop.getAcctId(),
					(id) -> BusinessDataServiceHelper.loadSingle(id, "bd_accountview"));

			// 父科目实体
			Map<Object, DynamicObject> opAccountMap = ctx.getOpAccountMap();

			if (null == opAccountMap) {
				opAccountMap = new HashMap<>(16);
			}
			// Stays null for an account whose parent id is null or 0. The clone then gets a null
			// parent and skips the inheritance block below.
			DynamicObject opAccountObj = null;
			// 判断当前科目的父科目是否是0或者NULL
			if (!(null == oapop.getpAcctId() || oapop.getpAcctId() == 0L)) {
				opAccountObj = opAccountMap.computeIfAbsent(oapop.getpAcctId(),
						(id) -> BusinessDataServiceHelper.loadSingle(id, "bd_accountview"));
			}

			if (null == ctx.getBosOrgMap()) {
				ctx.setBosOrgMap(new HashMap<>(16));
			}

			// Loads the organization entity for the entry's organization, once per id, into the
			// context map. The clone takes it as create, control and using organization.
			DynamicObject bos_org = (DynamicObject) ((Map) ctx.getBosOrgMap()).computeIfAbsent(oapop.getOrgId(),
					id -> BusinessDataServiceHelper.loadSingle(id, "bos_org"));

			DynamicObject cloneAcct = (DynamicObject) CloneUtilFactory.getCloneUtil().clone(acctObject);

			cloneAcct.set("createorg", bos_org);
			cloneAcct.set("org", bos_org);
			cloneAcct.set("useorg", bos_org);
			cloneAcct.set("parent", opAccountObj);
			log.info("cloneAcct_startdate ,enddate:");
			log.info("cloneAcct_startdate:" + cloneAcct.getDate("startdate") + " ,enddate:"
					+ cloneAcct.getDate("enddate"));

			if (opAccountObj != null) {
				log.info("cloneAcctParent_startdate:" + opAccountObj.getDate("startdate") + ",enddate:{"
						+ opAccountObj.getDate("enddate"));
			}

			// Finds the master id and leaf flag of each account with the same table and number
			// that is registered for use by the parent context's organization.
			SqlBuilder queryMidAndIsLeafSql = new SqlBuilder();
			queryMidAndIsLeafSql.append(" select a.fmasterid, a.fisleaf ", new Object[0]);
			queryMidAndIsLeafSql.append(" from t_bd_account_u as u ", new Object[0]);
			queryMidAndIsLeafSql.append(" inner join t_bd_account as a on a.fid = u.fdataid ", new Object[0]);
			queryMidAndIsLeafSql.append(" where a.faccounttableid = ? ",
					new Object[] { ctx.getAssignCtx().getAccountTableId() });
			queryMidAndIsLeafSql.append(" and a.fnumber = ? ", new Object[] { cloneAcct.getString("number") });
			queryMidAndIsLeafSql.append(" and u.fuseorgid = ? ", new Object[] { pctOap.getOrgId() });
			// Keyed by master id, so rows sharing one master collapse to the last one read.
			Map<Long, Boolean> queryMidAndIsLeafRs = new HashMap<>(10);
			try (DataSet dataSet = DB.queryDataSet(MakeAssignExcuter.class.getName(), DBRoute.of("gl"),
					queryMidAndIsLeafSql);) {
				Iterator rowIterator = dataSet.iterator();

				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					queryMidAndIsLeafRs.put(row.getLong("fmasterid"), row.getBoolean("fisleaf"));
				}
			}

			// 存在多个主数据时，取第一个叶子科目的主数据
			if (queryMidAndIsLeafRs.size() > 1) {
				// With more than one master id, the clone takes the master id of the first leaf
				// met while iterating the HashMap, which has no defined order, and is marked a
				// leaf. With one master id or none, the clone keeps its own master id.
				Iterator midIterator = queryMidAndIsLeafRs.entrySet().iterator();

				while (midIterator.hasNext()) {
					Map.Entry<Long, Boolean> entry = (Map.Entry) midIterator.next();
					if (((Boolean) entry.getValue()).booleanValue()) {
						cloneAcct.set("masterid", entry.getKey());
						cloneAcct.set("isleaf", true);
						break;
					}
				}
			}

			// Inheritance from the parent account applies only when the loaded parent is in the
			// entry's account table and carries the expected parent number.
			if (null != opAccountObj) {
				long opaccountTableId = opAccountObj.getLong("accounttable_id");
				String opnumber = opAccountObj.getString("number");
				if (oapop.getAcctTableId().compareTo(opaccountTableId) == 0
						&& oapop.getpAcctNum().equals(opnumber)) {
					// Each flag is only switched on from the parent, never off; for example, a
					// parent with isjournal false leaves the clone's own value in place.
					if (opAccountObj.getBoolean("iscashequivalent")) {
						cloneAcct.set("iscashequivalent", true);
					}

					if (opAccountObj.getBoolean("isjournal")) {
						cloneAcct.set("isjournal", true);
					}

					if (opAccountObj.getBoolean("acnotice")) {
						cloneAcct.set("acnotice", true);
					}

					if (opAccountObj.getBoolean("ischangecurrency")) {
						cloneAcct.set("ischangecurrency", true);
					}

					// Quantity accounting brings the parent's unit group and unit along with the
					// flag.
					if (opAccountObj.getBoolean("isqty")) {
						cloneAcct.set("isqty", true);
						cloneAcct.set("measureunitgroup", opAccountObj.get("measureunitgroup"));
						cloneAcct.set("measureunit", opAccountObj.get("measureunit"));
					}

					// Accrual direction is copied whatever its value, unlike the flags above.
					cloneAcct.set("accrualdirection", opAccountObj.get("accrualdirection"));
					List<DynamicObject> assistEntryObjs = new ArrayList(10);
					DynamicObjectCollection cloneAssistEntry = cloneAcct.getDynamicObjectCollection("checkitementry");

					// 以核算项目id为key，分录行为值，将两个map合并为一个map
					Map<Long, DynamicObject> cloneAssistMap = new HashMap<>(cloneAssistEntry.size());
					// Both maps start with the clone's assist rows keyed by assist item id. After
					// the merge, updateAssistMap holds one row for every item of either account.
					Map<Long, DynamicObject> updateAssistMap = new HashMap<>(cloneAssistEntry.size());
					DynamicObject assistRow;
					long assistId;
					for (Iterator cloneAssistIterator = cloneAssistEntry
							.iterator(); cloneAssistIterator.hasNext(); cloneAssistMap.put(assistId,
									assistRow)) {
						assistRow = (DynamicObject) cloneAssistIterator.next();
						assistRow.set("id", null);
						assistId = assistRow.getLong("asstactitem_id");
						cloneAssistMap.put(assistId, assistRow);
						updateAssistMap.put(assistId, assistRow);
					}

					// Sorted by seq so that opAssistIdWithSeq records the parent's display order.
					DynamicObjectCollection opAssistEntry = opAccountObj.getDynamicObjectCollection("checkitementry");
					opAssistEntry.sort((a, b) -> {
						return Integer.compare(a.getInt("seq"), b.getInt("seq"));
					});
					Map<Long, DynamicObject> opAssistMap = new HashMap(opAssistEntry.size());
					List<Long> opAssistIdWithSeq = new ArrayList(opAssistEntry.size());
					Iterator opAssistIterator = opAssistEntry.iterator();

					while (opAssistIterator.hasNext()) {
						assistRow = (DynamicObject) opAssistIterator.next();
						assistId = assistRow.getLong("asstactitem_id");
						opAssistMap.put(assistId, assistRow);
						opAssistIdWithSeq.add(assistId);
					}

					opAssistIterator = opAssistMap.entrySet().iterator();

					while (opAssistIterator.hasNext()) {
						Map.Entry<Long, DynamicObject> opAssistMapEntry = (Map.Entry) opAssistIterator.next();
						assistId = (Long) opAssistMapEntry.getKey();
						DynamicObject opAssistObj = (DynamicObject) opAssistMapEntry.getValue();
						// An item both accounts have keeps the clone's row, with the parent's true
						// flags added. An item only the parent has gets a new row copying the
						// parent's item and flags.
						if (cloneAssistMap.containsKey(assistId)) {
							DynamicObject cloneAssist = (DynamicObject) cloneAssistMap.get(assistId);
							if (opAssistObj.getBoolean("isrequire")) {
								cloneAssist.set("isrequire", true);
							}

							if (opAssistObj.getBoolean("enaccheck")) {
								cloneAssist.set("enaccheck", true);
							}

							if (opAssistObj.getBoolean("isdetail")) {
								cloneAssist.set("isdetail", true);
							}

							updateAssistMap.put(assistId, cloneAssist);
						} else {
							DynamicObject dynamicObject = new DynamicObject(cloneAssistEntry.getDynamicObjectType());
							dynamicObject.set("asstactitem", opAssistObj.get("asstactitem"));
							dynamicObject.set("isrequire", opAssistObj.get("isrequire"));
							dynamicObject.set("enaccheck", opAssistObj.get("enaccheck"));
							dynamicObject.set("isdetail", opAssistObj.get("isdetail"));
							updateAssistMap.put(assistId, dynamicObject);
						}
					}

					// Renumbering starts at 1: first the parent's items in the parent's seq order,
					// then the clone-only items left in updateAssistMap in HashMap order. Example:
					// parent items A (seq 1) and B (seq 2), with clone items B and C, give A=1,
					// B=2, C=3.
					int seq = 1;

					// 合并后，同一行数据再按照序列重新写入cloneAssistEntry
					Iterator updateIterator = opAssistIdWithSeq.iterator();

					while (updateIterator.hasNext()) {
						Long opAssistId = (Long) updateIterator.next();
						DynamicObject updateAssist = (DynamicObject) updateAssistMap.get(opAssistId);
						if (updateAssist != null) {
							updateAssist.set("seq", seq);
							assistEntryObjs.add(updateAssist);
							++seq;
						}

						// Removing each parent item leaves only clone-only items for the second
						// loop, so no row is added twice.
						updateAssistMap.remove(opAssistId);
					}

					updateIterator = updateAssistMap.entrySet().iterator();

					while (updateIterator.hasNext()) {
						Map.Entry<Long, DynamicObject> updateEntry = (Map.Entry) updateIterator.next();
						DynamicObject updateAssist = (DynamicObject) updateEntry.getValue();
						updateAssist.set("seq", seq);
						assistEntryObjs.add(updateEntry.getValue());
						++seq;
					}

					// The rebuilt list replaces the clone's assist entry as a whole.
					cloneAssistEntry.clear();
					cloneAssistEntry.addAll(assistEntryObjs);
					DynamicObjectCollection cloneCurrencyEntry = cloneAcct.getDynamicObjectCollection("currencyentry");
					String acctCurrencyType = opAccountObj.getString("acctcurrency");
					int i;
					// Currency handling follows the parent's type. If the parent is all-currency
					// or no-currency, the clone takes that type and its currency list is emptied.
					// If the parent is designated-currency, the outcome depends on the clone's own
					// type. Any other parent type leaves the currencies untouched.
					if ("allcurrency".equals(acctCurrencyType) || "nocurrency".equals(acctCurrencyType)) {
						cloneAcct.set("acctcurrency", acctCurrencyType);
						cloneCurrencyEntry.clear();
					} else if ("descurrency".equals(acctCurrencyType)) {
						String cloneAcctCurrencyType = cloneAcct.getString("acctcurrency");
						// A no-currency clone stays no-currency even under a designated-currency
						// parent.
						if ("nocurrency".equals(cloneAcctCurrencyType)) {
							cloneAcct.set("acctcurrency", cloneAcctCurrencyType);
							cloneCurrencyEntry.clear();
						} else if ("allcurrency".equals(cloneAcctCurrencyType)) {
							// An all-currency clone becomes designated-currency and takes the
							// parent's full list, renumbered from 0 in the parent's seq order.
							cloneAcct.set("acctcurrency", acctCurrencyType);
							DynamicObjectCollection opCurrencyEntry = opAccountObj
									.getDynamicObjectCollection("currencyentry");
							List<DynamicObject> opCurrencyObjs = new ArrayList(opCurrencyEntry.size());
							opCurrencyEntry.sort((a, b) -> {
								return Integer.compare(a.getInt("seq"), b.getInt("seq"));
							});
							i = 0;

							for (Iterator currencyIterator = opCurrencyEntry.iterator(); currencyIterator.hasNext(); ++i) {
								DynamicObject opCurrencyObject = (DynamicObject) currencyIterator.next();
								DynamicObject dynamicObject = new DynamicObject(
										opCurrencyEntry.getDynamicObjectType());
								dynamicObject.set("seq", i);
								dynamicObject.set("currency", opCurrencyObject.get("currency"));
								opCurrencyObjs.add(dynamicObject);
							}

							cloneCurrencyEntry.clear();
							cloneCurrencyEntry.addAll(opCurrencyObjs);
						} else if ("descurrency".equals(cloneAcctCurrencyType)) {
							// A designated-currency clone keeps only those of its currencies the
							// parent also lists, in the parent's order, renumbered from 0.
							// Example: clone {USD, EUR} with parent [EUR, JPY, USD] gives EUR=0,
							// USD=1.
							cloneAcct.set("acctcurrency", acctCurrencyType);
							DynamicObjectCollection opCurrencyEntry = opAccountObj
									.getDynamicObjectCollection("currencyentry");
							Set<Object> cloneCurrencyIDSet = (Set) cloneCurrencyEntry.stream().map((entry) -> {
								return entry.getDynamicObject("currency").getPkValue();
							}).collect(Collectors.toSet());
							List<DynamicObject> opCurrencyObjs = new ArrayList(cloneCurrencyEntry.size());
							opCurrencyEntry.sort((a, b) -> {
								return Integer.compare(a.getInt("seq"), b.getInt("seq"));
							});
							i = 0;
							Iterator currencyIterator = opCurrencyEntry.iterator();

							while (currencyIterator.hasNext()) {
								DynamicObject opCurrencyObj = (DynamicObject) currencyIterator.next();
								if (cloneCurrencyIDSet.contains(opCurrencyObj.getDynamicObject("currency").getPkValue())) {
									DynamicObject dynamicObject = new DynamicObject(
											opCurrencyEntry.getDynamicObjectType());
									dynamicObject.set("seq", i);
									dynamicObject.set("currency", opCurrencyObj.get("currency"));
									opCurrencyObjs.add(dynamicObject);
									++i;
								}
							}

							cloneCurrencyEntry.clear();
							cloneCurrencyEntry.addAll(opCurrencyObjs);
						}
					}
				}
			}

			/*
			 *
			 * 此处是科目进行版本化操作 bd_accountview该动态实体的操作选项
			 */
			OperateOption op = OperateOption.create();
			// Options read by the save operation: flags for versioning and for assignment, plus
			// the using organization id as a string.
			op.setVariableValue("isversion", "1");
			op.setVariableValue("isassign", "1");
			op.setVariableValue("useOrgID", String.valueOf(cloneAcct.getLong("useorg_id")));
			// Only accounts below the first level are checked for being a versioned child account;
			// a match adds the isversionaddleaf option.
			if (acctObject.getInt("level") > 1) {
				if (AccountVersionUtil.isVersionedChildAccount(acctObject.getLong("createorg_id"),
						acctObject.getLong("masterid"), acctObject.getLong("id"), acctObject.getString("number"))) {
					op.setVariableValue("isversionaddleaf", "1");
				}
			}

			log.info("科目分配,需要版本化，准备调用科目保存方法：cloneAcct: " + cloneAcct.toString());
			OperationResult saveResults = null;

			// If the save throws, the message goes into the assignment's error list and a failed
			// version log holding the clone is written. The method then returns before any child
			// number is visited.
			try {
				saveResults = OperationServiceHelper.executeOperate("save", "bd_accountview",
						new DynamicObject[] { cloneAcct }, op);
				// 保存成功时记录版本化日志
				if (saveResults.isSuccess()) {
					OperationLogEntry entity = new OperationLogEntry(cloneAcct.getLong("useorg_id"),
							cloneAcct.getLong("id"), AccountOperationType.VERSION, Boolean.TRUE);
					AccountOperationLogUtil.addLogEntryRow(entity);
				}
			} catch (Exception saveException) {
				log.info("org:" + oapop.getOrgId() + "科目编码：" + cloneAcct.getString("number") + "科目分配：版本化保存操作报错信息: "
						+ saveException.getMessage());
				String msg = String.format(ResManager.loadKDString(
						"科目版本化“保存”失败。（组织名称：%1$s；科目：%2$s）", "MakeAssignExcuter_4",
						"fi-bd-formplugin", new Object[0]),
						new Object[] { bos_org.getString("name"), cloneAcct.getString("number") });
				ctx.getAssignCtx().getAcctCheckErrMsg().add(msg);
				OperationLogEntry entity = new OperationLogEntry(cloneAcct.getLong("useorg_id"),
						cloneAcct.getLong("id"), AccountOperationType.VERSION, false);
				entity.setLog(msg);
				AccountOperationLogUtil.setOperationLog((operationLog) -> {
					operationLog.getEntryEntity().add(entity);
					operationLog.setLog(ResManager.loadKDString("失败", "MakeAssignExcuter_2",
							"fi-bd-formplugin", new Object[0]));
					operationLog.addNewAccount(cloneAcct);
				});
				return;
			}
			// 获取保存事务后校验服务端不通过的信息
			List<ValidateResult> valResults = saveResults.getValidateResult().getValidateErrors();

			// Validation errors do not stop the method. Each error marks the entry's organization
			// as failed once, adds its message to the error list and appends it to the entry's log
			// text. The log row is added after each error.
			Iterator validateIterator = valResults.iterator();

			while (validateIterator.hasNext()) {
				ValidateResult validateResult = (ValidateResult) validateIterator.next();
				OperationLogEntry entity = new OperationLogEntry(cloneAcct.getLong("useorg_id"),
						cloneAcct.getLong("id"), AccountOperationType.VERSION, Boolean.FALSE);
				entity.setNumber(cloneAcct.getString("number"));
				entity.setAccountName(cloneAcct.getString("name"));
				OperateErrorInfo errorInfo;
				for (Iterator errorIterator = validateResult.getAllErrorInfo().iterator(); errorIterator
						.hasNext(); AccountOperationLogUtil.addLogEntryRow(entity)) {
					errorInfo = (OperateErrorInfo) errorIterator.next();
					if (!oapop.getFailedOorgIds().contains(oapop.getOrgId())) {
						oapop.getFailedOorgIds().add(oapop.getOrgId());
					}

					ctx.getAssignCtx().getAcctCheckErrMsg().add(errorInfo.getMessage() + "\r\n");
					log.info("Account_assign：versionalized faield msg: " + errorInfo.getMessage());
					entity.setLog(StringUtils.isEmpty(entity.getLog()) ? errorInfo.getMessage()
							: entity.getLog() + "\n" + errorInfo.getMessage());
				}
			}

			// Only accounts that were actually saved are reloaded and registered. With no success
			// ids the loop below does nothing, the entry keeps its old ids, and the children are
			// still visited.
			List<Object> successPkIds = saveResults.getSuccessPkIds();
			log.info("Account_assign：versionalized successed acc ids: " + StringUtils.join(new List[] { successPkIds }));
			DynamicObject[] successSaveAccts = BusinessDataServiceHelper.load(successPkIds.toArray(),
					EntityMetadataCache.getDataEntityType("bd_accountview"));
			int successCount = successSaveAccts.length;
			// Read before the entry is rewritten, so the reference parameters below map the new id
			// to this old id.
			Long oldAcctId = oapop.getAcctId();

			for (int index = 0; index < successCount; ++index) {
				DynamicObject successSaveAcct = successSaveAccts[index];
				List<Object[]> useRegParam = new ArrayList(1);
				List<Object[]> excParams = new ArrayList(1);
				Long createOrgId = successSaveAcct.getLong("createorg_id");
				long orgId = successSaveAcct.getLong("org_id");
				// Makes sure the organization's parent is in OrgPorgs before OrgPorgs is passed to
				// assignAllOldVersionAccts below.
				this.resetCtxOrgPorgs(ctx.getOrgPorgs(), orgId);
				long dataId = successSaveAcct.getLong("id");
				String successSaveAcctctrlstrategy = successSaveAcct.getString("ctrlstrategy");
				Long assignOrgId = ctx.getAssignCtx().getUseOrgid();
				// Builds the use-registration row for the new version, marked "0". The assign
				// organization falls back to the create organization when the assignment context
				// has none. The columns, in order, are use org, data id, create org, admin org,
				// control strategy, assign flag and assign org.
				useRegParam.add(new Object[] { orgId, dataId, createOrgId, createOrgId,
						successSaveAcct.getString("ctrlstrategy"), "0",
						assignOrgId == null ? createOrgId : assignOrgId });
				log.info(new StringBuilder().append(
						"Account_assign：assign releation, ctrl strategy："
								+ successSaveAcctctrlstrategy)
						.append(",useRegParam:{fuseorgid=").append(orgId).append(",fdataid=")
						.append(dataId).append(",fcreateorgid=").append(createOrgId)
						.append(",fadminorgid=").append(createOrgId)
						.append(",fctrlstrategy=").append(successSaveAcct.getString("ctrlstrategy"))
						.append(",fisassign=").append(0).append(",fassignorgid=")
						.append(assignOrgId == null ? createOrgId : assignOrgId).toString());
				// Each id in one set gets a use-registration row marked "1" and an exclusion row
				// for this organization. The set holds the accounts this organization already
				// uses, its current account, and the accounts the parent context uses under this
				// number.
				Set<Long> existsUseDataIds = new HashSet(oapop.getUseregIds());
				existsUseDataIds.add(oapop.getAcctId());
				// Relies on the parent context having an entry for this number, which the branch
				// condition already required through pctOap.
				OrgAcctParent poapop = pctxOapopMap.get(acctNumber);
				Set<Long> pexistsUseDataIds = new HashSet(poapop.getUseregIds());
				pexistsUseDataIds.addAll(existsUseDataIds);
				Iterator dataIdIterator = pexistsUseDataIds.iterator();
				while (dataIdIterator.hasNext()) {
					Long acctid = (Long) dataIdIterator.next();
					DynamicObject account = (DynamicObject) ctx.getIddataDynMap().get(acctid);
					// Ids not preloaded by buildIDdataDynObjMap, such as the entry's own account
					// id, are loaded from the cache.
					if (account == null) {
						account = (DynamicObject) BusinessDataServiceHelper
								.loadSingleFromCache(acctid, EntityMetadataCache.getDataEntityType("bd_accountview"));
					}

					Long oldCreateOrgId = account.getLong("createorg_id");
					String ctrlstrategy = account.getString("ctrlstrategy");
					useRegParam.add(new Object[] { orgId, acctid, oldCreateOrgId, oldCreateOrgId, ctrlstrategy,
							"1", assignOrgId });
					excParams.add(new Object[] { acctid, oldCreateOrgId, orgId });
					OperationLogEntry entry = new OperationLogEntry(orgId, acctid, AccountOperationType.ASSIGN, true);
					AccountOperationLogUtil.addLogEntryRow(entry);
				}

				// Written at once for each saved account rather than added to the context batch.
				AccountVersionUtil.doAssign(excParams, useRegParam);

				OperationLogEntry entry = new OperationLogEntry(orgId, dataId, AccountOperationType.ASSIGN, true);
				AccountOperationLogUtil.addLogEntryRow(entry);
				// 为当前科目的历史版本分配使用组织
				AssignServiceHelper.assignAllOldVersionAccts(dataId, assignOrgId, orgId, ctx.getOrgPorgs());

				log.info(
						"Account_assign：execute assign：doAssign,execute assignAllOldVersionAccts assign current account history version:" + ","
								+ "accountId=" + dataId + ","
								+ "assignorgId=" + assignOrgId + ","
								+ "useOrgId=" + orgId + ","
								+ "orgPorgs=" + ctx.getOrgPorgs());

				// From here the entry refers to the saved version: its create organization becomes
				// its own organization, and its account id becomes the first saved id. Children
				// take that id as their parent id, so a child cloned later gets the new version as
				// its parent.
				oapop.setCreateOrgId(oapop.getOrgId());
				oapop.setAcctId((Long) successPkIds.get(0));

				AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
				Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
				if (null != childNumbers && childNumbers.size() > 0) {
					for (String childNumber : childNumbers) {
						OrgAcctParent childOap = oapopMap.get(childNumber);
						childOap.setpAcctId((Long) successPkIds.get(0));
					}
				}

				// Maps the new account id to the old one, with assist default values, in the
				// temporary reference map keyed by organization, table and start date.
				this.prepareServiceParam(ctx.getRefServiceParamMapTemp(), orgId,
						successSaveAcct.getLong("accounttable_id"), successSaveAcct.getDate("startdate"),
						successSaveAcct.getLong("id"), oldAcctId, this.getAsstActItemMap(successSaveAcct));
				// The mapping also goes into the main reference map when getLeafs returns exactly
				// one id.
				List<Long> cid = AssignServiceHelper.getLeafs(successSaveAcct, createOrgId);
				if (cid.size() == 1) {
					prepareServiceParam(ctx.getRefServiceParamMap(), orgId,
							successSaveAcct.getLong("accounttable_id"), successSaveAcct.getDate("startdate"),
							successSaveAcct.getLong("id"), oldAcctId, this.getAsstActItemMap(successSaveAcct));
				}
			}
		} else {
			// 校验上级科目是否已分配给当前组织
			if (pctOap != null && (pacctNum != null)) {
				// Without versioning, the parent account used in the parent context must already
				// be registered for use in this organization. Otherwise the entry is marked not to
				// deal and a business exception stops the assignment. A missing entry for the
				// parent number counts as not registered.
				Long pAccountId = pctxOapopMap.get(pacctNum).getAcctId();
				OrgAcctParent orgAcctParent = oapopMap.get(pacctNum);
				boolean isIncludeParentAccount = null != orgAcctParent
						&& orgAcctParent.getUseregIds().contains(pAccountId);
				if (!isIncludeParentAccount) {
					oapop.setNeedDeal(false);
					AssignCtx assignCtx = ctx.getAssignCtx();
					Map<Long, String> orgNameMap = assignCtx.getOrgNameMap();
					String msg = String.format(ResManager.loadKDString(
							"分配过程中检查到科目“%1$s”异常，请对组织“%2$s”的科目“%3$s”先进行版本化再分配。",
							"MakeAssignExcuter_3", "fi-bd-common", new Object[0]), pacctNum,
							orgNameMap.get(ctx.getUseOrgid()), pacctNum);
					throw new KDBizException(new ErrorCode("common", "%s"), new Object[] { msg });
				}
			}

			// On the registration path the existing account is kept, and only its use and
			// exclusion rows are written.
			oapop.setNeedVerison(false);
			Set<Long> acctIdSet = new HashSet(1);
			acctIdSet.add(oapop.getAcctId());

			// 叶子科目按上级科目去重后进行叶子科目转换
			DynamicObject acctDybOjb = ctx.getAcctLeafParent().get(oapop.getAcctId());
			// Leaf conversion runs once per parent: the set add returns false for a parent id
			// already seen, so later sibling leaves skip it. A leaf with parent id 0 is always
			// converted. The lookup relies on buildIDdataDynObjMap having cached the entry's
			// account id.
			if (acctDybOjb.getBoolean("isleaf")) {
				long acctParentId = acctDybOjb.getLong("parent.id");
				if (acctParentId == 0L || ctx.getTransParentIdatas().add(acctParentId)) {
					AssignServiceHelper.trans2LeafAccount(acctIdSet, new Long[] { ctx.getUseOrgid() },
							ctx.getOrgPorgs());
				}

			}

			List<Object[]> useRegParam = new ArrayList(1);
			List<Object[]> excParams = new ArrayList(1);
			// Rows come from the union of use-registration and exclusion ids, all read from the
			// preloaded cache.
			Set<Long> dataIds = new HashSet(oapop.getUseregIds());
			dataIds.addAll(oapop.getExcIds());
			Set<String> excParamsKey = new HashSet<>(dataIds.size());
			Set<String> upParamsKey = new HashSet<>(dataIds.size());
			Iterator dataIdIterator = dataIds.iterator();

			while (dataIdIterator.hasNext()) {
				Long acctid = (Long) dataIdIterator.next();
				DynamicObject account = (DynamicObject) ctx.getIddataDynMap().get(acctid);

				Long createOrgId = account.getLong("createorg_id");
				long dataId = account.getLong("id");
				// 排除科目
				Object[] exeParam = new Object[] { dataId, createOrgId, oapop.getOrgId() };
				String excKey = StringUtils.join(new Object[] { dataId, createOrgId, oapop.getOrgId() }, "-");
				// Exclusion rows are made only for ids in the exclusion set, once per data id,
				// create org and organization.
				if (oapop.getExcIds().contains(dataId) && excParamsKey.add(excKey)) {
					excParams.add(exeParam);
				}
				// 使用登记参数，按科目和组织去重
				String ctrlstrategy = account.getString("ctrlstrategy");
				Long assignOrgId = ctx.getAssignCtx().getUseOrgid();
				// Use-registration rows, marked "1", are made once per data id and organization,
				// and each new row also adds a success log row. An id found in both sets therefore
				// gets one use row and one exclusion row.
				Object[] uparam = new Object[] { oapop.getOrgId(), account.getLong("id"), createOrgId, createOrgId,
						ctrlstrategy, "1", assignOrgId == null ? createOrgId : assignOrgId };
				String upKey = StringUtils.join(new Object[] { dataId, oapop.getOrgId() }, "-");
				if (upParamsKey.add(upKey)) {
					useRegParam.add(uparam);
					OperationLogEntry entity = new OperationLogEntry(oapop.getOrgId(), account.getLong("id"),
							AccountOperationType.ASSIGN, Boolean.TRUE);
					AccountOperationLogUtil.addLogEntryRow(entity);
				}
			}

			// Rows join the context batch. Once either list passes 500 rows the batch is written
			// and cleared; process writes whatever is left.
			ctx.getUseRegParam().addAll(useRegParam);
			ctx.getExcParams().addAll(excParams);
			if (ctx.getUseRegParam().size() > 500 || ctx.getExcParams().size() > 500) {
				AccountVersionUtil.doAssign(ctx.getExcParams(), ctx.getUseRegParam());
				ctx.getUseRegParam().clear();
				ctx.getExcParams().clear();
			}
		}

		// Children are visited only after this entry is versioned or registered. A child's test of
		// its parent's create organization, and its parent id, therefore see the values set above.
		AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
		Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
		boolean isExistVersionAddLeaf = false;
		for (OrgAcctParent orgAcctParent : pctxOapopMap.values()) {
			Set<Long> acctMasterIds = orgAcctParent.getAcctMasterIds();
			if (acctMasterIds.size() > 1) {
				isExistVersionAddLeaf = true;
				break;
			}
		}
		if (isExistVersionAddLeaf) {
			List<String> acctNumbersSort = new ArrayList<>(8);
			loopAccountNumbers(pctxOapopMap, accountNumTreeNodeMap, acctNumber, childNumbers, acctNumbersSort);
			explainAcctNumbers(false, "testAssign noDeal", acctNumber, acctNumbersSort);
			// 版本叶子科目，移到正确位置
			for (String childNumber : acctNumbersSort) {
				testAssign(ctx, oapopMap, pctxOapopMap, accountNumTreeNodeMap, childNumber);
			}
		} else {
			explainAcctNumbers(false, "testAssign noDeal", acctNumber, childNumbers);
			for (String childNumber : childNumbers) {
				testAssign(ctx, oapopMap, pctxOapopMap, accountNumTreeNodeMap, childNumber);
			}
		}
	}

	/**
	 * Orders child numbers when the parent's parent-context entry holds more than one master id.
	 * The first child, in set order, whose own entry shares one of those master ids goes first.
	 * The rest follow in set order, leaving out numbers without a tree node and the child already
	 * placed. Example: parent masters {7, 8} and children {A, B}, where B holds master 8, give [B,
	 * A]. With one master id or none, the result is just the children that have tree nodes.
	 */
	private void loopAccountNumbers(Map<String, OrgAcctParent> pctxOapopMap,
			Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap, String parentAcctNumber,
			Set<String> acctNumbers, List<String> acctNumbersSort) {
		OrgAcctParent parent = pctxOapopMap.get(parentAcctNumber);
		Set<Long> acctMasterIds = parent == null ? new HashSet<Long>() : parent.getAcctMasterIds();
		String versionAddLeafFirst = "";
		if (acctMasterIds.size() > 1) {
			for (String acctNumber : acctNumbers) {
				if (versionAddLeafFirst.length() > 0) {
					break;
				}
				OrgAcctParent orgAcctParent = pctxOapopMap.get(acctNumber);
				Set<Long> masterIds = orgAcctParent == null ? new HashSet<Long>() : orgAcctParent.getAcctMasterIds();
				for (Long acctMasterId : acctMasterIds) {
					if (masterIds.contains(acctMasterId)) {
						versionAddLeafFirst = acctNumber;
						acctNumbersSort.add(acctNumber);
						break;
					}
				}
			}
		}
		for (String acctNumber : acctNumbers) {
			AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
			if (assignAccountNumTreeNode != null && !StringUtils.equals(acctNumber, versionAddLeafFirst)) {
				acctNumbersSort.add(acctNumber);
			}
		}
	}

	/**
	 * Logging only: one line with the number, the organization id and name, and the entries from
	 * both maps, left blank where missing.
	 */
	private void testAssignExplain(OrgSingleAssignCtx ctx, String acctNumber, Map<String, OrgAcctParent> oapopMap,
			Map<String, OrgAcctParent> pctxOapopMap) {
		long orgid = ctx.getUseOrgid();
		String orgName = ctx.getAssignCtx().getOrgNameMap().get(orgid);

		StringBuilder assignStrBuilder = new StringBuilder();
		assignStrBuilder.append("acctNum : ").append(acctNumber).append("---").append("org : ").append(ctx.getUseOrgid())
				.append("---").append("orgName : ").append(orgName).append("---").append("oapopMap : ")
				.append((oapopMap.get(acctNumber)== null) ? "" : (oapopMap.get(acctNumber).toString()))
				.append("pctxOapopMap : ")
				.append((pctxOapopMap.get(acctNumber) == null) ? "" : (pctxOapopMap.get(acctNumber).toString()))
				.append(";");

		log.info(assignStrBuilder.toString());
	}

	/**
	 * Adds the organization's parent to OrgPorgs from view-10 rows of bos_org_structure, but only
	 * when the organization has no entry yet. The dataset is closed in the finally block whether
	 * or not reading fails, and a close failure is added as suppressed to the first error.
	 */
	private void resetCtxOrgPorgs(Map<Long, Long> orgPorgs, long useOrgId) {
		Set<Long> useOrgIds = new HashSet();
		if (orgPorgs.get(useOrgId) == null) {
			useOrgIds.add(useOrgId);
		}

		QFilter f2 = new QFilter("view", "=", 10);
		if (!useOrgIds.isEmpty()) {
			QFilter f3 = new QFilter("org", "in", useOrgIds);
			DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams", "bos_org_structure", "org,parent",
					new QFilter[] { f2, f3 }, (String) null);
			Throwable error = null;
			try {
				for (Row row : dt) {
					orgPorgs.put(row.getLong("org"), row.getLong("parent"));
				}
			} catch (Throwable e) {
				error = e;
				throw e;
			} finally {
				if (dt != null) {
					if (error != null) {
						try {
							dt.close();
						} catch (Throwable e) {
							error.addSuppressed(e);
						}
					} else {
						dt.close();
					}
				}
			}
		}
	}

	/**
	 * Collects the default values of assist rows, keyed by the item's flexfield. Rows without an
	 * item or with an empty default are skipped. A value of value type "3" stays a string; every
	 * other type is parsed as a long, so a non-numeric default of those types throws
	 * NumberFormatException.
	 */
	private Map<String, Object> getAsstActItemMap(DynamicObject obj) {
		DynamicObjectCollection entry = obj.getDynamicObjectCollection("checkitementry");
		Map<String, Object> result = new HashMap(10);
		Iterator rowIterator = entry.iterator();
		while (rowIterator.hasNext()) {
			Object row = rowIterator.next();
			DynamicObject item = ((DynamicObject) row).getDynamicObject("asstactitem");
			String defaultvalue = ((DynamicObject) row).getString("defaulid");
			if (item != null && !StringUtils.isEmpty(defaultvalue)) {
				Object value = defaultvalue;
				if (!"3".equals(item.getString("valuetype"))) {
					value = Long.parseLong(String.valueOf(defaultvalue));
				}

				result.put(item.getString("flexfield"), value);
			}
		}

		return result;
	}

	/**
	 * Keeps one parameter per organization, table and version date. The first call for a key
	 * creates it with a reference from the table to itself, and each call adds one new-to-old
	 * account mapping with its assist defaults.
	 */
	private void prepareServiceParam(Map<String, AccountTableRefServiceParam> refServiceParamMap, long orgId,
			long tableId, Date versiondate, long newAcctId, long oldAcctId, Map<String, Object> assgrpMap) {
		AccountTableRefServiceParam param = (AccountTableRefServiceParam) refServiceParamMap.computeIfAbsent(
				AccountVersionUtil.getRefServiceKey(orgId, tableId, versiondate),
				(k) -> new AccountTableRefServiceParam(orgId, tableId, versiondate,
						new AccountTableRef(tableId, tableId, new AccountRef())));
		param.getAccountTableRef().getAccountRef().addAccountRef(newAcctId, oldAcctId, assgrpMap);
	}
}
