/*
 * Unassigns accounts of one account table from organizations, including descendant orgs that
 * received them through assignment. The constructor follows use-registration rows down the
 * assignment chain and adds those orgs and ids to the context's org-to-number map. handle() then
 * blocks numbers created by the target org and processes orgs level by level from the leaves
 * upward, each level in parallel worker threads. Within an org, account numbers are handled
 * children before parents. For each number the code checks for business activity, personalizes the
 * account for orgs outside the subtree, deletes versions the org created, and removes
 * registration, difference and t_bd_account_u rows. Failures become messages on the shared result,
 * the context and the account's entry.
 */
package kd.fi.bd.assignv2.unassign;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.assign.AssignAccountNumTreeNode;
import kd.fi.bd.assign.AssignResult;
import kd.fi.bd.assign.AssignResult.ResultType;
import kd.fi.bd.assign.unassign.CheckUnAssignRes;
import kd.fi.bd.assign.unassign.OrgAccountInfo;
import kd.fi.bd.assign.unassign.OrgAcctParent;
import kd.fi.bd.assign.unassign.OrgSingleAssignCtx;
import kd.fi.bd.assign.unassign.UnAssignCtx;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.vo.AssignOrgTreeNode;

public class UnAssignHandle {

	private final static Log logger = LogFactory.getLog(UnAssignHandle.class);
	/**
	 * Shared context: holds the org-to-number map that construction expands and failures later
	 * prune, the org and account-number trees, the error set and the success maps.
	 */
	private UnAssignCtx assignCtx;
	/**
	 * Outcome returned by handle(). It starts as success and is switched to failed, with messages
	 * added, by the constructor, by handle and by the worker threads of doUnAssign.
	 */
	private AssignResult assignResult;
	
	/**
	 * Failures while building the data are logged, trigger the cache refresh and mark the result
	 * failed with their message; the handle is still created, and handle() returns that result
	 * without unassigning anything.
	 */
	public UnAssignHandle(UnAssignCtx assignCtx) {
		this.assignCtx = assignCtx;
		assignResult = new AssignResult(ResultType.success);

		try {
			//构建要反分配的数据
			buildUnAssignDatas();
			
			// Runs only after the expansion, so it receives the map with descendant orgs already
			// merged in. It is skipped when building throws.
			assignCtx.init();
		} catch (Exception e) {
			String msg = String.format(ResManager.loadKDString("分配组织报错，报错信息：%s",
					"UnAssignHandle_9", "fi-bd-common", new Object[0]), e.getMessage());
			assignResult.setResultType(ResultType.failed);
			assignResult.getMsgs().add(msg);
			//刷新科目使用范围缓存
			refreshBaseDataUseRange();
			logger.error(msg, e);
		}
	}
	
	/**
	 * Expands each requested org in turn. The recursion inside findAllAssignByOrg adds descendant
	 * orgs to the same context map.
	 */
	private void buildUnAssignDatas() {
		Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = assignCtx.getOrgAndDatas();
		for (Entry<Long, Map<String, OrgAccountInfo>> orgAndDatasEntry : orgAndDatas.entrySet()) {
			Long orgId = orgAndDatasEntry.getKey();
			Map<String, OrgAccountInfo> datasMap = orgAndDatasEntry.getValue();
			findAllAssignByOrg(orgId, datasMap);
		}
	}
	
	/**
	 * Adds to the org's entries the id of every account row this org is registered to use under
	 * the requested numbers in the context's table. It then follows those ids down to the orgs
	 * this org assigned them to. An org with no requested numbers is skipped, including the
	 * descent.
	 */
	private void findAllAssignByOrg(Long orgId, Map<String, OrgAccountInfo> datasMap) {
		Set<String> numbers = datasMap.keySet();
		if (null == numbers || numbers.size() == 0) {
			return;
		}
		
		//查询用户的数据
		SqlBuilder useRegSqlByNumber = new SqlBuilder();
		useRegSqlByNumber.append(" select reg.fdataid fdataid, reg.fuseorgid fuseorgid, acct.fmasterid fmasterid, acct.fnumber ");
		useRegSqlByNumber.append(" from T_BD_AccountUseReg reg ");
		useRegSqlByNumber.append(" left join t_bd_account acct on reg.FDATAID = acct.fid ");
		useRegSqlByNumber.append(" where acct.faccounttableid = ? ", assignCtx.getAccountTableId());
		useRegSqlByNumber.append(" and reg.fuseorgid = ? ", orgId);
		useRegSqlByNumber.appendIn(" and acct.fnumber ", new ArrayList<>(numbers));
		try (DataSet dataSet = DB.queryDataSet("findAllAssignByOrg", DBRoute.of("fi"), useRegSqlByNumber)) {
			for (Row row : dataSet) {
				// The org name is loaded once per org and cached in the context's use-org map.
				// Because the lookup sits inside the row loop, an org whose query returns no rows
				// never loads its name.
				String orgName = assignCtx.getUseOrgs().computeIfAbsent(orgId, 
						id -> BusinessDataServiceHelper.loadSingle(id, "bos_org").getString("name"));
				// The query filters on the map's keys, so an entry normally exists already.
				// Several rows with one number, such as two versions of one account, add both ids
				// to the same entry.
				OrgAccountInfo orgAccountInfo = datasMap.computeIfAbsent(row.getString("fnumber"), 
						k -> new OrgAccountInfo(orgId, orgName, k));
				orgAccountInfo.getAccountIds().add(row.getLong("fdataid"));
			}
		}
		
		//递归查询子孙级的用户
		Set<Long> dataIds = new HashSet<>(10);
		for (Entry<String, OrgAccountInfo> datasMapEntry : datasMap.entrySet()) {
			dataIds.addAll(datasMapEntry.getValue().getAccountIds());
		}
		// The ids of all requested numbers are pooled, so the descent searches for them regardless
		// of which number they belong to.
		recursiveDatas(orgId, dataIds);
	}
	
	/**
	 * Finds the registration rows this org assigned for the given ids and keeps only those whose
	 * user is a descendant (fetched with the second argument false). It merges them into the
	 * context map under the user org, then repeats for each such org with the ids it received.
	 * Example: org 10 assigns id 7 to org 20, and org 20 assigns it to org 30; the first call adds
	 * 20 with id 7, and the nested call adds 30.
	 */
	private void recursiveDatas(Long orgId, Set<Long> dataIds) {
		
		Set<Long> allChildrenOrgIds = BDUtil.getAllChildrenOrgIds(orgId, false);
		Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = assignCtx.getOrgAndDatas();
		//递归下级组织的分配科目
		SqlBuilder sql = new SqlBuilder();
		sql.append(" select reg.fdataid,reg.fuseorgid,reg.fassignorgid,a.fnumber ");
		sql.append(" from T_BD_AccountUseReg reg");
		sql.append(" left join T_BD_Account a on a.fid=reg.fdataid ");
		sql.append(" where reg.fassignorgid = ? ", orgId);
		sql.appendIn(" and reg.fdataid ", new ArrayList<>(dataIds));
		
		//Map<orgId,Map<number,Set<dataId>>>
		Map<Long,Map<String,Set<Long>>> assignOrgDataSetRs = new HashMap<>(16); 
		try (DataSet dataSet = DB.queryDataSet("recursiveDatas", DBRoute.of("fi"), sql)) {
			for (Row row : dataSet) {
				long fdataid = row.getLong("fdataid");
				long fuseorgid = row.getLong("fuseorgid");
				String fnumber = row.getString("fnumber");
				// Rows whose user is outside the descendant set are not merged. excuteUnAssign
				// deals separately with orgs outside the subtree.
				if (allChildrenOrgIds.contains(fuseorgid)) {
					assignOrgDataSetRs.computeIfAbsent(fuseorgid, k -> new HashMap<>(16))
					.computeIfAbsent(fnumber, k -> new HashSet<>(10)).add(fdataid);
				}
			}
		}
		
		// Nothing assigned further down ends the recursion for this branch.
		if (null == assignOrgDataSetRs || assignOrgDataSetRs.size() == 0) {
			return;
		}
		
		//merge datas
		for (Entry<Long, Map<String, Set<Long>>> assignOrgDataSetRsEntry : assignOrgDataSetRs.entrySet()) {
			Long nOrgId = assignOrgDataSetRsEntry.getKey();
			Map<String, Set<Long>> assigDatasMap = assignOrgDataSetRsEntry.getValue();
			for (Entry<String, Set<Long>> assigDatasMapEntry : assigDatasMap.entrySet()) {
				String aNumber = assigDatasMapEntry.getKey();
				Set<Long> ADataIds = assigDatasMapEntry.getValue();
				for (Long aDataId : ADataIds) {
					String orgName = assignCtx.getUseOrgs().computeIfAbsent(orgId, 
							id -> BusinessDataServiceHelper.loadSingle(id, "bos_org").getString("name"));
					// Entries are keyed by child org and number. An entry that already exists,
					// from the request or from an earlier branch, only gains the id.
					OrgAccountInfo orgAccountInfo = orgAndDatas.computeIfAbsent(nOrgId, k -> new HashMap<>(16))
							.computeIfAbsent(aNumber, k -> new OrgAccountInfo(nOrgId, orgName, aNumber));
					orgAccountInfo.getAccountIds().add(aDataId);
				}
			}
		}
		
		//recursive
		for (Entry<Long, Map<String, Set<Long>>> assignOrgDataSetRsEntry : assignOrgDataSetRs.entrySet()) {
			Long aOrgId = assignOrgDataSetRsEntry.getKey();
			Map<String, Set<Long>> aDatas = assignOrgDataSetRsEntry.getValue();
			Set<Long> aDataIds = new HashSet<>(10);
			for (Entry<String, Set<Long>> aDatasEntry : aDatas.entrySet()) {
				aDataIds.addAll(aDatasEntry.getValue());
			}
			
			// Prevents a recursive call on the same org with the same ids, which would never end.
			if (aOrgId.compareTo(orgId) == 0) {
				continue;
			}
			
			recursiveDatas(aOrgId, aDataIds);
		}
		
	}
	
	/**
	 * Runs only if the constructor succeeded. Records the org ids on the operation log, runs
	 * CheckUnAssignRes, flags numbers created by the target org and copies the map into
	 * dataInfoMap. It then unassigns bottom-up through doUnAssign and writes one log entry per org
	 * and number. Any exception thrown here marks the result failed with its message, and the
	 * result is returned.
	 */
	public AssignResult handle() {
		// A setup failure in the constructor leaves the data incomplete, so nothing is unassigned.
		if (ResultType.failed == assignResult.getResultType()) {
			return assignResult;
		}

		try {
			AccountOperationLogUtil.setOperationLog(operationLog -> operationLog.setOrgIds(assignCtx.getOrgIds()));
			
			//校验是否可以进行反分配
			new CheckUnAssignRes().process(assignCtx);
			
			//检查组织是否为科目的原始创建组织，是则不允许反分配
			Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = assignCtx.getOrgAndDatas();
			for (Entry<Long, Map<String, OrgAccountInfo>> orgAndDatasEntry : orgAndDatas.entrySet()) {
				long useOrgId = orgAndDatasEntry.getKey();
				Map<String, OrgAccountInfo> datasMap = orgAndDatasEntry.getValue();
				Set<String> numbers = datasMap.keySet();
				if (null == numbers || numbers.size() == 0) {
					continue;
				}
				
				Set<String> createOrgAccountNums = new HashSet<>();
				// 查下级组织是不是本组织创建的
				SqlBuilder sql = new SqlBuilder();
				// Only the master row (fid equal to fmasterid) created by this org and joined to a
				// t_bd_account_u row counts. Such numbers get a message, and that message makes
				// unAssign skip them later.
				sql.append("select a.fnumber from t_bd_account as a inner join t_bd_account_u as u on a.fid=u.fdataid");
				sql.append("where a.fcreateorgid = ?", useOrgId);
				sql.appendIn("and a.fnumber", new ArrayList<>(numbers));
				sql.append("and a.faccounttableid = ?", assignCtx.getAccountTableId());
				sql.append("and a.fid = a.fmasterid");

				try (DataSet dt = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of("gl"), sql)) {
					while (dt.hasNext()) {
						Row row = dt.next();
						createOrgAccountNums.add(row.getString("fnumber"));
					}
				}

				if (!createOrgAccountNums.isEmpty()) {
					// The org name is needed for the message. A missing org record aborts the
					// whole handle through the outer catch.
					DynamicObject targetOrg = BusinessDataServiceHelper.loadSingleFromCache(useOrgId, "bos_org", "name");
					if (null == targetOrg) {
						throw new KDBizException(String.format(ResManager.loadKDString("核算组织（ID=%s）已经不存在，要先清除脏数据才能继续操作。", "UnAssignHandle_11", "fi-bd-common", new Object[0]), useOrgId));
					}
					
					for (String createOrgAccountNum : createOrgAccountNums) {
						String msg = String.format(ResManager.loadKDString("下级组织“%1$s”公司的科目为该科目的原始创建组织，不允许反分配。", "UnAssignHandle_14",
								"fi-bd-common", new Object[0]), targetOrg.getString("name"), createOrgAccountNum);
						// The OrgAccountInfo is shared with dataInfoMap. A non-empty message makes
						// unAssign skip the number, and the log records it as failed.
						datasMap.get(createOrgAccountNum).setMsg(msg);
						assignCtx.getAcctCheckErrMsg().add(msg);
					}
				}
			}
			
			// The result is marked failed but processing continues, so the other numbers and orgs
			// are still unassigned.
			if(assignCtx.getAcctCheckErrMsg()!=null && assignCtx.getAcctCheckErrMsg().size()>0) {
				assignResult.setResultType(ResultType.failed);
				assignResult.getMsgs().addAll(assignCtx.getAcctCheckErrMsg());
			}
			
			//找出最底层的组织
			Map<Long, AssignOrgTreeNode> orgTreeNodeMap = assignCtx.getAssignOrgTreeNodeMap();
			// Leaves of the org tree form the first level for doUnAssign, which then climbs to
			// their parents round by round.
			List<Long> orgIds = orgTreeNodeMap.entrySet().stream()
					.filter(e -> e.getValue().getChildIds().size() == 0)
					.map(x -> x.getValue().getId())
					.collect(() -> new ArrayList<>(10), (r, x) -> r.add(x), (left, right) -> left.addAll(right));
			// The argument is a Long, so this calls remove(Object), not remove by index: the
			// context's use org is dropped if it is a leaf. doUnAssign never queues it as a parent
			// either, so that org itself is never processed.
			orgIds.remove(assignCtx.getUseOrgid());

			for (Entry<Long, Map<String, OrgAccountInfo>> orgAndDataEntry : assignCtx.getOrgAndDatas().entrySet()) {
				Long key = orgAndDataEntry.getKey();
				Map<String, OrgAccountInfo> value = orgAndDataEntry.getValue();
				// Each org's map is copied, so removeFailNumbers, which deletes only from
				// orgAndDatas, leaves every number here for the log. The OrgAccountInfo objects
				// are shared, so a message set through either map shows in both.
				assignCtx.getDataInfoMap().put(key, new HashMap<>(value));
			}

			//执行反分配
			doUnAssign(orgIds);
			
			AccountOperationLogUtil.setOperationLog(operationLog -> {
				List<OperationLogEntry> entryEntity = operationLog.getEntryEntity();
				boolean success = true;
				for (Entry<Long, Map<String, OrgAccountInfo>> orgAndDataEntry : assignCtx.getDataInfoMap().entrySet()) {
					Long orgId = orgAndDataEntry.getKey();
					for (Entry<String, OrgAccountInfo> accountInfoEntry : orgAndDataEntry.getValue().entrySet()) {
						OrgAccountInfo accountInfo = accountInfoEntry.getValue();
						Long accountId = 0L;
						// accountId is the first context data id, in the set's iteration order,
						// that this entry contains, or 0 if none matches. Example: data ids [5, 9]
						// and entry ids {9, 12} give 9.
						for (Long dataId : assignCtx.getDataIDs()) {
							if (accountInfo.getAccountIds().contains(dataId)) {
								accountId = dataId;
								break;
							}
						}
						// An entry succeeds when its number has no message. One message anywhere
						// switches the overall log to the failure text.
						OperationLogEntry entry = new OperationLogEntry(orgId, accountId, AccountOperationType.UNASSIGN, StringUtils.isEmpty(accountInfo.getMsg()));
						entry.setLog(accountInfo.getMsg());
						entryEntity.add(entry);
						if (success && StringUtils.isNotEmpty(accountInfo.getMsg())) {
							success = false;
						}
					}
				}
				operationLog.setLog(success ? ResManager.loadKDString("成功", "UnAssignHandle_7",
						"fi-bd-common", new Object[0]) : ResManager.loadKDString("失败", "UnAssignHandle_8", "fi-bd-common", new Object[0]));
			});
			
			
		} catch (Exception e) {
			String msg = String.format(ResManager.loadKDString("分配组织报错，报错信息：%s",
					"UnAssignHandle_9", "fi-bd-common", new Object[0]), e.getMessage());
			assignResult.setResultType(ResultType.failed);
			assignResult.getMsgs().add(msg);
			logger.error(msg, e);
			return assignResult;
		}
		return assignResult;
	}
	
	/**
	 * Processes one level of orgs in parallel, then the next level up. Each org runs on a
	 * ThreadService worker, and the latch makes this thread wait for all of them; only then are
	 * their parents, except the context's use org, collected and handled by a recursive call.
	 * Example: use org R has children P and B, and P has child A. Leaves A and B run first, then
	 * P; R is never queued, so the recursion ends on an empty list.
	 */
	public void doUnAssign(List<Long> orgIds) {
		if (null == orgIds || orgIds.size() == 0) {
			return;
		}
		Set<Long> parentOrgIds = new HashSet<>(10);
		
		CountDownLatch cdl = new CountDownLatch(orgIds.size());
		// The caller's request id is read here and set on each worker's RequestContext, so pooled
		// work runs under the same request id.
		String requestId = RequestContext.getOrCreate().getRequestId();
		for (Long orgId : orgIds) {

			ThreadService.execute(() -> {
				RequestContext.getOrCreate().setRequestId(requestId);
				try {
					// A failure in one org is recorded and does not stop the others. After a
					// failed version delete, the failing number and its ancestors have already
					// been pruned from the parent orgs' maps, so the next level can still run.
					doUnAssign(orgId);
				} catch (Exception e) {
					String msg1 = String.format(
							ResManager.loadKDString("分配组织报错，组织名称：%1$s,报错信息：%2$s",
									"UnAssignHandle_10", "fi-bd-common", new Object[0]),
							assignCtx.getUseOrgs().get(orgId), e.getMessage());
					// The raw exception message goes into the result; msg1, which also names the
					// org, goes only to the log.
					assignResult.getMsgs().add(e.getMessage());
					assignResult.setResultType(ResultType.failed);
					logger.error(msg1 + ExceptionUtils.getExceptionStackTraceMessage(e));
				} finally {
					// Counting down in finally makes sure await returns even when the task throws.
					cdl.countDown();
				}
			}, TaskType.FIBD_ACCOUNT_UNASSIGN_TASK);

		}
		
		try {
			// An interrupt marks the result failed and stops the climb, so parent orgs are not
			// processed.
			cdl.await();
		} catch (InterruptedException e) {
			String msg = String.format(ResManager.loadKDString("分配组织报错，报错信息：%s",
					"UnAssignHandle_9", "fi-bd-common", new Object[0]), e.getMessage());
			assignResult.setResultType(ResultType.failed);
			assignResult.getMsgs().add(msg);
			logger.error(msg, e);
			return;
		}
		
		//找出父级
		Map<Long, AssignOrgTreeNode> orgTreeNodeMap = assignCtx.getAssignOrgTreeNodeMap();
		for (Long orgId : orgIds) {
			AssignOrgTreeNode assignOrgTreeNode = orgTreeNodeMap.get(orgId);
			if (null != assignOrgTreeNode) {
				Long parentId = assignOrgTreeNode.getParentId();
				// The context's use org is never queued, which is what ends the climb at the top.
				if (parentId != null && parentId.longValue() != assignCtx.getUseOrgid().longValue()) {
					parentOrgIds.add(parentId);
				}
			}
		}
		
		//循环父级的父级
		doUnAssign(new ArrayList<>(parentOrgIds));

	}
	
	/**
	 * Handles one org: loads the version, registration and difference rows for its accounts into a
	 * fresh OrgSingleAssignCtx, then unassigns its numbers leaf-first. Exceptions propagate to the
	 * worker in doUnAssign(List).
	 */
	public void doUnAssign(Long orgId) {
		OrgSingleAssignCtx orgSingleAssignCtx = new OrgSingleAssignCtx(assignCtx, orgId);
		
		//Step 1. 构建要反分配的科目父科目信息
		buildOrgAcctParentAndOtherParents(orgSingleAssignCtx);
		
		//Step 2. 开始反分配
		unAssignExcuter(orgSingleAssignCtx);
	}
	
	/**
	 * Called only from the constructor's failure path. When the rebuild property is on, it clears
	 * the bd_accountview filter cache and refreshes the use range for every context org, one org
	 * per call. It then adds any collected check errors to the result as a single JSON array
	 * string.
	 */
	private void refreshBaseDataUseRange() {
		// 刷新科目使用范围缓存
		if (AccountVersionUtil.isRebuildDataUseRangeSystemProperty()) {
			Set<Long> orgIds = assignCtx.getOrgIds();
			// 减少集合的创建
			List<Long> singletonList = new ArrayList<Long>(1);
			BaseDataService baseDataService = new BaseDataService();

			for (Long orgId : orgIds) {
				singletonList.clear();
				singletonList.add(orgId);

				// bd_accountview
				baseDataService.clearBaseDataFilterCache("bd_accountview", orgId);
				BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
			}
		}
		Set<String> acctCheckErrMsg = assignCtx.getAcctCheckErrMsg();
		if(acctCheckErrMsg!=null && acctCheckErrMsg.size()>0) {
			assignResult.setResultType(AssignResult.ResultType.failed);
			assignResult.getMsgs().add(JSONObject.toJSONString(acctCheckErrMsg));
		}
	}
	
	/**
	 * Collects, per account number, everything unassigning it for this org touches: versions this
	 * org created (versionIds with end dates), this org's use-registration rows (useregIds) and
	 * its difference rows (excIds). The ids come from the context map's entry for the org, or from
	 * the context's data ids when that entry is absent or empty. Each query matches every row that
	 * shares a master id with one of them. Always returns true.
	 */
	private boolean buildOrgAcctParentAndOtherParents(OrgSingleAssignCtx ctx) {

		UnAssignCtx assignCtx = ctx.getAssignCtx();
		Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
		Long useOrgid = ctx.getUseOrgid();

		// 获取数据Id
		Set<Long> accountIds = new HashSet<>(100);
		Map<String, OrgAccountInfo> orgAccountInfoMap = assignCtx.getOrgAndDatas().get(useOrgid);
		if (orgAccountInfoMap == null || orgAccountInfoMap.size() == 0) {
			accountIds = assignCtx.getDataIDs();
		} else {
			for (Entry<String, OrgAccountInfo> orgAccountInfoEntry : orgAccountInfoMap.entrySet()) {
				accountIds.addAll(orgAccountInfoEntry.getValue().getAccountIds());
			}
		}

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(
				" select a.fid,a.fmasterid,a.fparentid, a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate,a.faccounttableid,l.fname ");
		sqlBuilder.append(" from  t_bd_account a");
		sqlBuilder.append(" inner join t_bd_account ms on ms.fmasterid = a.fmasterid ");
		// Locale code built from language and country, such as zh_CN, selects the name row.
		String lang = RequestContext.get().getLang().getLocale().getLanguage()+ "_" + RequestContext.get().getLang().getLocale().getCountry();
		// Inner join: a version with no name in this locale is not loaded here. The registration
		// query below uses a left join and keeps such rows.
		sqlBuilder.append(" inner join t_bd_account_l l on a.fid=l.fid and l.flocaleid =? ",lang);
		sqlBuilder.append(" where a.faccounttableid= ?  ", assignCtx.getAccountTableId());
		sqlBuilder.append(" and a.fcreateorgid = ? ", useOrgid);
		sqlBuilder.appendIn(" and ms.fid ", new ArrayList<>(accountIds));
		
		try (DataSet dataSet = DB.queryDataSet("buildOrgAcctParentAndOtherParents_acctountSql",
				DBRoute.of("fi"), sqlBuilder)) {
			for (Row row : dataSet) {
				String fnumber = row.getString("fnumber");
				OrgAcctParent orgAcctParam = oapopMap.get(fnumber);
				if (null == orgAcctParam) {
					orgAcctParam = new OrgAcctParent();
					oapopMap.put(fnumber, orgAcctParam);
					orgAcctParam.setOrgId(useOrgid);
					orgAcctParam.setAcctNum(fnumber);
				}

				orgAcctParam.setVerison(true);

				Date fenddate = row.getDate("fenddate");
				Long id = row.getLong("fid");

				// 当前有效版本
				if (fenddate.compareTo(AccountVersionUtil.getEndDate()) == 0) {
					orgAcctParam.setAcctMasterId(row.getLong("fmasterid"));
					orgAcctParam.setAcctTableId(row.getLong("faccounttableid"));
					orgAcctParam.setAcctName(row.getString("fname"));
					orgAcctParam.setCtrlstrategy(row.getString("fctrlstrategy"));
					orgAcctParam.setCreateOrgId(row.getLong("fcreateorgid"));
				}
				orgAcctParam.getVersionIds().add(id);
				orgAcctParam.getVersionAcctIDEndDateMap().put(id, fenddate);
				// Version ids are also queued as registration and difference ids, so clearCache
				// later deletes this org's own rows for them.
				orgAcctParam.getUseregIds().add(id);
				orgAcctParam.getExcIds().add(id);
				
			}
		}
		
		sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fid,a.fmasterid,a.fparentid,a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate,a.faccounttableid,l.fname, ");
		sqlBuilder.append(" reg.fuseorgid,reg.FCREATEORGID,reg.FADMINORGID,reg.FCTRLSTRATEGY,reg.FISASSIGN,reg.FASSIGNORGID ");
		sqlBuilder.append(" from  t_bd_accountusereg reg ");
		sqlBuilder.append(" inner join t_bd_account a ON reg.fdataid=a.fid ");
		sqlBuilder.append(" inner join t_bd_account ms on ms.fmasterid = a.fmasterid ");
		sqlBuilder.append(" left join t_bd_account_l l on a.fid=l.fid and l.flocaleid =? ",lang);
		sqlBuilder.append(" where a.faccounttableid= ? ", assignCtx.getAccountTableId());
		sqlBuilder.append(" and reg.FUSEORGID = ? ", useOrgid);
		sqlBuilder.appendIn(" and ms.fid ", new ArrayList<>(accountIds));
		
		try (DataSet dataSet = DB.queryDataSet("buildOrgAcctParentAndOtherParents_useregSql",
				DBRoute.of("fi"), sqlBuilder)) {
			for (Row row : dataSet) {
				String fnumber = row.getString("fnumber");
				OrgAcctParent orgAcctParam = oapopMap.get(fnumber);
				// A number first seen here belongs to an account this org uses but did not create.
				// It gets no versionIds, so excuteUnAssign skips the checks and version deletion
				// for it.
				if (null == orgAcctParam) {
					orgAcctParam = new OrgAcctParent();
					oapopMap.put(fnumber, orgAcctParam);
					orgAcctParam.setOrgId(useOrgid);
					orgAcctParam.setAcctNum(fnumber);
					
					// Descriptive fields are filled only when the first row met for a new number
					// is the current version.
					if (row.getDate("fenddate").compareTo(AccountVersionUtil.getEndDate()) == 0) {
						orgAcctParam.setAcctMasterId(row.getLong("fmasterid"));
						orgAcctParam.setAcctTableId(row.getLong("faccounttableid"));
						orgAcctParam.setAcctName(row.getString("fname"));
						orgAcctParam.setCtrlstrategy(row.getString("fctrlstrategy"));
						orgAcctParam.setCreateOrgId(row.getLong("fcreateorgid"));
					}
				}
				

				orgAcctParam.getUseregIds().add(row.getLong("fid"));
				orgAcctParam.getExcIds().add(row.getLong("fid"));
			
			}
		}
		
		sqlBuilder = new SqlBuilder();
		sqlBuilder.append(" select a.FNUMBER, ");
		sqlBuilder.append(" exc.FDATAID,exc.FCREATEORGID,exc.FUSEORGID ");
		sqlBuilder.append(" from  t_bd_accountexc exc ");
		sqlBuilder.append(" inner join t_bd_account a ON exc.fdataid=a.fid ");
		sqlBuilder.append(" inner join t_bd_account ms on ms.fmasterid = a.fmasterid ");
		sqlBuilder.append(" where a.faccounttableid= ?  ", assignCtx.getAccountTableId());
		sqlBuilder.append(" and exc.FUSEORGID = ? ", useOrgid);
		sqlBuilder.appendIn(" and ms.fid ", new ArrayList<>(accountIds));
		
		try (DataSet dataSet = DB.queryDataSet("buildOrgAcctParentAndOtherParents_excSql",
				DBRoute.of("fi"), sqlBuilder)) {
			for (Row row : dataSet) {
				OrgAcctParent orgAcctParam = oapopMap.get(row.getString("fnumber"));
				// Difference rows for numbers found by neither query above are ignored.
				if (null == orgAcctParam) {
					continue;
				}
				orgAcctParam.getExcIds().add(row.getLong("fdataid"));
			}
		}
		
		return true;
	}
	
	/**
	 * Takes the org's numbers still in orgAndDatas after any pruning, drops those whose entry
	 * reports getRef() true, and starts unAssign at the numbers that are leaves of the context's
	 * account-number tree. Always returns true; failures surface as exceptions from unAssign.
	 */
	private boolean unAssignExcuter(OrgSingleAssignCtx orgSingleAssignCtx) {
		UnAssignCtx assignCtx = orgSingleAssignCtx.getAssignCtx();
		Map<String, OrgAcctParent> oapopMap = orgSingleAssignCtx.getOapopMap();
		Long orgId = orgSingleAssignCtx.getUseOrgid();
		Map<String, OrgAccountInfo> accountMap = assignCtx.getOrgAndDatas().get(orgId);
		// An org with no remaining numbers, for example because all were pruned, does nothing.
		if (null == oapopMap || null == accountMap || accountMap.size() == 0) {
			return true;
		}
		
		//找出未被引用的科目编码
		Set<String> numbers = accountMap.entrySet().stream()
				.filter(e-> !e.getValue().getRef())
				.map(x -> x.getKey()).collect(Collectors.toSet());
		if (null == numbers) {
			return true;
		}
		
		//其中的末级科目
		Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap = assignCtx.getAssignAcctountNumTreeNodeMap();
		// Example: numbers {1001, 100101, 100102}, where 1001 is the parent of the other two, give
		// [100101, 100102]. 1001 is reached afterwards through unAssign's recursion.
		List<String> acctNumbers = accountNumTreeNodeMap.entrySet().stream()
				.filter(e-> e.getValue().getChildNumbers().size() == 0)
				.filter(e-> numbers.contains(e.getValue().getNumber()))
				.map(x -> x.getValue().getNumber())
				.collect(Collectors.toList());
		
		//通过科目编码查找，跳过错误的
		unAssign(oapopMap,orgId,acctNumbers,numbers);
		return true;
	}
	
	/**
	 * Unassigns the given numbers, then recurses on their parents that are in numbers, so children
	 * go before their parent. A skipped number (one with a message in dataInfoMap) does not queue
	 * its parent, but the parent is still queued through any sibling that was not skipped. The
	 * first exception from excuteUnAssign leaves the method, so this org's remaining numbers are
	 * not processed.
	 */
	private void unAssign(Map<String, OrgAcctParent> oapopMap, Long orgId, List<String> acctNumbers, Set<String> numbers) {

		Map<String, OrgAccountInfo> orgAccountInfoMap = assignCtx.getDataInfoMap().get(orgId);
		for (String acctNumber : acctNumbers) {
			//如果已经错误了，就不继续
			if (null != orgAccountInfoMap) {
				OrgAccountInfo orgAccountInfo = orgAccountInfoMap.get(acctNumber);
				//排除错误信息
				if (null != orgAccountInfo && !StringUtils.isEmpty(orgAccountInfo.getMsg())) {
					continue;
				}
			}
			
			excuteUnAssign(oapopMap,orgId,acctNumber);
		}
		
		Set<String> pnumberSet = new HashSet<>(10);
		Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap = assignCtx.getAssignAcctountNumTreeNodeMap();
		for (String acctNumber : acctNumbers) {
			//如果已经错误了，就不继续
			if (null != orgAccountInfoMap) {
				OrgAccountInfo orgAccountInfo = orgAccountInfoMap.get(acctNumber);
				//排除错误信息
				if (null != orgAccountInfo && !StringUtils.isEmpty(orgAccountInfo.getMsg())) {
					continue;
				}
			}
			AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
			if (null == assignAccountNumTreeNode) {
				continue;
			}
			String pnumber = assignAccountNumTreeNode.getPnumber();
			// A parent outside numbers, such as a referenced or unrequested one, ends the climb
			// for that branch.
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(pnumber) && numbers.contains(pnumber)) {
				pnumberSet.add(pnumber);
			}
		}
		
		if (pnumberSet.size() > 0) {
			unAssign(oapopMap,orgId,new ArrayList<>(pnumberSet),numbers);
		}
	}

	/**
	 * Handles one number for one org. If the org created versions of it, the method refuses when
	 * BizHappenUtils reports activity, personalizes each version for orgs outside this org's
	 * subtree and deletes the versions. It then records success and deletes the registration and
	 * difference rows gathered earlier. Each failure sets the entry's message, adds it to the
	 * error set and throws KDBizException.
	 */
	private void excuteUnAssign(Map<String, OrgAcctParent> oapopMap, Long orgId, String acctNumber) {
		
		//取消分配
		OrgAcctParent orgAcctParent = oapopMap.get(acctNumber);
		// No loaded rows for the number means nothing to remove.
		if (null == orgAcctParent) {
			return;
		}
		
		Set<Long> versionIds = orgAcctParent.getVersionIds();
		// versionId stays 0 when no version has the current end date, and that 0 is what
		// queryAssignedRawOrgIds then receives.
		long versionId = 0;
		if (versionIds.size() > 0) {
			//找出当前有效版本
			Map<Long, Date> versionAcctIDEndDateMap = orgAcctParent.getVersionAcctIDEndDateMap();
			for (Entry<Long, Date> entry : versionAcctIDEndDateMap.entrySet()) {
				if (entry.getValue().compareTo(AccountVersionUtil.getEndDate()) == 0) {
					versionId = entry.getKey();
					break;
				}
			}

			//检查科目在组织及其使用组织上是否已有业务发生
			for (Long accountId : versionIds) {
				DynamicObject acct = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
				Set<Long> orgIds = new HashSet<>(10);
				// The activity check covers this org plus every org registered to use the version,
				// from the version's start date onward.
				orgIds.add(orgId);
				SqlBuilder acctountSql = new SqlBuilder();
				acctountSql.append(" select fuseorgid from t_bd_accountusereg where fdataid = ? ", accountId);
				try (DataSet dataSet = DB.queryDataSet("ssdfs", DBRoute.of("fi"), acctountSql)) {
					for (Row row : dataSet) {
						orgIds.add(row.getLong("fuseorgid"));
					}
				}
				if (BizHappenUtils.existOnLaterPeriods(accountId, orgIds, acct.getDate("startdate"))) {
					DynamicObject targetOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "id,number,name");
					if (null == targetOrg) {
						throw new KDBizException(String.format(ResManager.loadKDString("核算组织（ID=%s）已经不存在，要先清除脏数据才能继续操作。",
								"UnAssignHandle_11", "fi-bd-common", new Object[0]), orgId));
					}
					String errMsg = String.format(ResManager.loadKDString("反分配失败，对组织：%1$s的科目：%2$s个性化处理时失败: 当前选择的科目存在凭证、余额或初始化数据，不允许反分配。",
							"UnAssignHandle_13", "fi-bd-common", new Object[0]), targetOrg.getString("name"), acctNumber);
					assignCtx.getDataInfoMap().get(orgId).get(acctNumber).setMsg(errMsg);
					assignCtx.getAcctCheckErrMsg().add(errMsg);
					throw new KDBizException(errMsg);
				}
			}
			
			
			//对非下级组织的分配数据做个性化处理
			Set<Long> allChildrenOrgIds = BDUtil.getAllChildrenOrgIds(orgId, true);
			// Outer orgs are those the current version was assigned to, minus this org's
			// descendants (fetched with the second argument true). Descendants get their own
			// doUnAssign rounds.
			Set<Long> assignRawOrgIds = AccountVersionUtil.queryAssignedRawOrgIds(versionId);
			assignRawOrgIds.removeAll(allChildrenOrgIds);
			Set<Long> outerOrgIds = assignRawOrgIds;
			for (Long outerOrgId : outerOrgIds) {
				
				for (Long accountId : versionIds) {
					// The account is reloaded for every outer org and version, so the use org set
					// below applies to a fresh object each time.
					DynamicObject parentAccountFromDb = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
					DynamicObject outerOrg = BusinessDataServiceHelper.loadSingleFromCache(outerOrgId, "bos_org", "id,number,name");
					if(null == outerOrg){
						throw new KDBizException(String.format(ResManager.loadKDString("核算组织（ID=%s）已经不存在，要先清除脏数据才能继续操作。",
								"AccountVersionPersonalizeUtil_2", "fi-bd-common", new Object[0]),orgId));
					}
					
					parentAccountFromDb.set("useorg", outerOrg);
					parentAccountFromDb.set("useorg_id", outerOrgId);
					OperateOption personalizeOp = OperateOption.create();
					// 个性化处理标记
					personalizeOp.setVariableValue("isPersonalizeData", "1");
					AccountVersionOpVars.setAutoAssignChildAfterVersioned(personalizeOp, true);
					AccountVersionOpVars.setIsFromRepairOrAssignView(personalizeOp, true);
					OperationResult personalizeResult = OperationServiceHelper.executeOperate("save", "bd_accountview",
							new DynamicObject[] { parentAccountFromDb }, personalizeOp);
					if (!personalizeResult.isSuccess()) {
						String failedMsg = BDUtil.buildOperationResultFailedMsg(personalizeResult, false);
						logger.info("batch_personalized_account failed on account: {} on org: {} for {}", acctNumber,
								outerOrg.getString("name"), failedMsg);
						String errMsg = String.format(ResManager.loadKDString("保存失败，对组织“%1$s”的科目“%2$s”个性化处理时失败：\"%3$s\"",
								"UnAssignHandle_12", "fi-bd-common", new Object[0]), outerOrg.getString("name"), acctNumber, failedMsg);
						throw new KDBizException(errMsg);
					}

					List<Object[]> params = new ArrayList<>(1);
					// One parameter row of (version id, this org as creator, outer org as user)
					// serves both deletes below.
					params.add(new Object[] { accountId, orgId, outerOrgId });

					// 删除差异
					DB.executeBatch(DBRoute.of("gl"),
							"delete from t_bd_accountexc where fdataid = ? and fcreateorgid = ? and fuseorgid = ?",
							params);

					// 删除使用范围数据
					DB.executeBatch(DBRoute.of("gl"),
							"delete from t_bd_accountusereg where fdataid = ? and fcreateorgid = ? and fuseorgid = ?",
							params);
				}
				
				// 清除该组织的使用范围和数据范围缓存
				Set<Long> singletonList = new HashSet<>(1);
				singletonList.add(outerOrgId);
				// The outer org's caches are cleared once all its versions are handled.
				BaseDataCtrlCache.clearBaseDataUseRange("bd_accountview", singletonList);
				BaseDataCtrlCache.clearBaseDataFilter("bd_accountview", singletonList);
			}
			
			
			OperationResult result = deleteVersion(orgId, orgAcctParent);
			
			if (result != null && !result.isSuccess()) {
				StringBuilder msgSb = new StringBuilder();
				List<ValidateResult> valResults = result.getValidateResult().getValidateErrors();
				for (ValidateResult validateResult : valResults) {
					for (OperateErrorInfo errorInfo : validateResult.getAllErrorInfo()) {
						msgSb.append(errorInfo.getMessage()).append("\r\n");
					}
				}

				// Validation errors are preferred; the result's own message is used only when
				// there are none.
				if (kd.bos.dataentity.utils.StringUtils.isBlank(msgSb)) {
					msgSb.append(result.getMessage());
				}
				String msg = String.format(ResManager.loadKDString("取消分配报错，科目编码：%1$s，组织名称：%2$s,报错信息：%3$s", "UnAssignExcuter_3",
						"fi-bd-common", new Object[0]), acctNumber, assignCtx.getUseOrgs().get(orgId),
						msgSb.toString());
				assignCtx.getDataInfoMap().get(orgId).get(acctNumber).setMsg(msg);
				assignCtx.getAcctCheckErrMsg().add(msg);
				
				//如果没有成功，就该科目所有的父级的都不处理了
				Set<String> numbers = new HashSet<>(10);
				// The failed number and all its ancestor numbers are removed from orgAndDatas for
				// this org and every ancestor org. Later levels therefore skip them. Example: a
				// failure on 100101 in org A under P removes 100101 and 1001 from the maps of A
				// and P.
				findAllpNumbers(acctNumber,numbers);
				
				Set<Long> orgIds = new HashSet<>(10);
				findAllPOrgs(orgId,orgIds);
				
				removeFailNumbers(numbers,orgIds);
				
				//往上抛异常
				throw new KDBizException(msg);
			}
		}
		
		// 更新删除和成功标记
		Set<Long> useregIds = orgAcctParent.getUseregIds();
		// The key joins the org id and one element of useregIds with no separator; e.g. org 100
		// and id 555 give "100555". Which element is used depends on the set's iteration order.
		String successKey = orgId.toString() + useregIds.toArray()[useregIds.size() - 1].toString();
		assignCtx.getSuccessPkIds().add(successKey);

		String orgName = assignCtx.getUseOrgs().get(orgId);
		String successMess = String.format(ResManager.loadKDString("取消分配。（组织：%1s；科目：%2s）", "UnAssignExcuter_0",
				"fi-bd-common", new Object[0]), orgName, acctNumber);
		assignCtx.getSuccessInfoMap().put(successKey, successMess);
		// 取消使用范围信息，差异信息
		Set<Long> excIds = orgAcctParent.getExcIds();
		// Each id is paired with this org. clearCache reads the pair both as (data id, user org)
		// and as (master id, creator org).
		List<Object[]> params = new ArrayList<>(useregIds.size() + excIds.size());
		for (Long useregId : useregIds) {
			params.add(new Object[]{useregId,orgId});
		}
		for (Long excId : excIds) {
			params.add(new Object[]{excId,orgId});
		}
		
		clearCache(params);
	}
	
	/**
	 * Deletes the versions one by one through the versiondelete operation, with this org as
	 * createOrg and the isassign flag set. It stops at the first unsuccessful result and returns
	 * it. Only when all succeed are versionIds and the end-date map cleared; the last result is
	 * then returned, or null when there were no versions.
	 */
	private OperationResult deleteVersion(Long orgId, OrgAcctParent orgAcctParent) {
		ArrayList<Entry<Long, Date>> versionAcctIDEndDateSet = new ArrayList<>(orgAcctParent.getVersionAcctIDEndDateMap().entrySet());
		// 按失效日期倒序
		Comparator<Entry<Long, Date>> versionAcctIDEndDateSetComparator = new Comparator<Entry<Long, Date>>() {
			@Override
			public int compare(Entry<Long, Date> o1, Entry<Long, Date> o2) {
				// Negating compareTo sorts by end date descending, so a version that ends later is
				// deleted before one that ends earlier.
				return -o1.getValue().compareTo(o2.getValue());
			}
		};
		Collections.sort(versionAcctIDEndDateSet, versionAcctIDEndDateSetComparator);
		
		// 下面删除
		OperateOption operation = OperateOption.create();
		operation.setVariableValue("createOrg", orgId.toString());
		operation.setVariableValue("isassign", "1");
		OperationResult result = null;
		for (Entry<Long, Date> versionAcctIDEndDateEnty : versionAcctIDEndDateSet) {
			result = OperationServiceHelper.executeOperate("versiondelete", "bd_accountview",
					new Object[] { versionAcctIDEndDateEnty.getKey() }, operation);

			// 如果有问题直接返回，不继续删除
			if (!result.isSuccess()) {
				return result;
			}
		}
		
		orgAcctParent.getVersionIds().clear();
		orgAcctParent.getVersionAcctIDEndDateMap().clear();
		return result;
	}
	
	/**
	 * Deletes only from orgAndDatas; dataInfoMap keeps the entries, so the log still lists them
	 * with their message. Every org id given needs a map in orgAndDatas.
	 */
	private void removeFailNumbers(Set<String> numbers, Set<Long> orgIds) {
		Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = assignCtx.getOrgAndDatas();
		for (Long orgId : orgIds) {
			Map<String, OrgAccountInfo> datasMap = orgAndDatas.get(orgId);
			for (String number : numbers) {
				datasMap.remove(number);
			}
		}
	}
	
	/**
	 * Adds the org and every ancestor in the assign org tree, walking parents until a node has
	 * none. The org must be in the tree map. Each parent is added before the recursive call adds
	 * it again, and the set absorbs the duplicate.
	 */
	private void findAllPOrgs(Long orgId, Set<Long> orgIds) {
		orgIds.add(orgId);
		Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap = assignCtx.getAssignOrgTreeNodeMap();
		AssignOrgTreeNode pNode = assignOrgTreeNodeMap.get(orgId).getParent();
		if (null == pNode) {
			return;
		}
		Long pOrigId = pNode.getId();
		orgIds.add(pOrigId);
		findAllPOrgs(pOrigId,orgIds);
	}
	
	/**
	 * Same walk over the account-number tree: adds the number and all its ancestor numbers. The
	 * number must be in the tree map.
	 */
	private void findAllpNumbers(String number, Set<String> numbers) {
		numbers.add(number);
		Map<String, AssignAccountNumTreeNode> assignAcctountNumTreeNodeMap = assignCtx.getAssignAcctountNumTreeNodeMap();
		AssignAccountNumTreeNode parent = assignAcctountNumTreeNodeMap.get(number).getParent();
		if (null == parent) {
			return;
		}
		String pNumber = parent.getNumber();
		numbers.add(pNumber);
		findAllpNumbers(pNumber,numbers);
	}
	
	/***
	 * 清除使用范围和差异信息
	 * 
	 */
	private void clearCache(List<Object[]> params) {
		if (params !=null && !params.isEmpty()) {
			// 取消使用范围信息、差异信息
			String deleteUseRangeSql = "delete from t_bd_accountusereg where fdataid = ? and fuseorgid = ?";
			DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params);

			deleteUseRangeSql = "DELETE from t_bd_accountusereg  where FDataID in(SELECT fid from t_bd_account where fid <> fmasterid  and fmasterid = ?  and fcreateorgid = ? ) ";
			DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params);
			
			deleteUseRangeSql = "delete from t_bd_accountExc where fdataid = ? and fuseorgid = ?";
			DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params);
			
			deleteUseRangeSql = "DELETE from t_bd_accountExc  where FDataID in(SELECT fid from t_bd_account where fid <> fmasterid  and fmasterid = ?  and fcreateorgid = ? ) ";
			DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params);
	
			deleteUseRangeSql = "delete from t_bd_account_u where fdataid = ? and fuseorgid = ?";
			DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params);
			
			deleteUseRangeSql = "DELETE from t_bd_account_u  where FDataID in(SELECT fid from t_bd_account where fid <> fmasterid  and fmasterid = ?  and fcreateorgid = ? ) ";
			DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params);
		}
	}
}
