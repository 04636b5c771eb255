/*
 * For one use organization, cancels the assignment of the accounts it does not reference, working
 * from leaf accounts up to their parents. process reads the context and fills the shared fields,
 * so it must run before the private methods that read them. unAssign calls excuteUnAssign on each
 * account, then recurses on qualifying parents. excuteUnAssign deletes the account's versions,
 * latest end date first; on failure it records a message and drops the account and its ancestors
 * from the data of this org and its ancestor orgs; otherwise it records success and batch-deletes
 * the registration rows.
 */
package kd.fi.bd.assign.unassign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.assign.AssignAccountNumTreeNode;
import kd.fi.bd.vo.AssignOrgTreeNode;

public class UnAssignExcuter extends AbstractUnAssign {

	/**
	 * Set in process from the event's context and read by every later step; it holds the per-org
	 * account data, tree maps and result collections.
	 */
	private UnAssignCtx assignCtx;
	
	private OrgSingleAssignCtx ctx;
	
	/**
	 * 当前组织下的科目
	 */
	private Map<String,OrgAccountInfo> accountMap;
	
	/**
	 * Keys of accountMap whose getRef() is false; unAssign only climbs to parents that are in this
	 * set.
	 */
	private Set<String> numbers;

	
	@Override
	protected boolean process(UnAssignEvent unAssignEvent) {
		
		ctx = unAssignEvent.getUnAssigner().getCtx();
		assignCtx = ctx.getAssignCtx();
		Map<String,OrgAcctParent> oapopMap = ctx.getOapopMap();
		Long useOrgid = ctx.getUseOrgid();

		accountMap = assignCtx.getOrgAndDatas().get(useOrgid);

		// Nothing to cancel for this org, but the step still reports success.
		if ((null == oapopMap) || (null == accountMap || accountMap.size() == 0)) {
			return true;
		}

		numbers = accountMap.entrySet().stream()
				.filter(e -> !e.getValue().getRef())
				.map(x -> x.getKey())
				.collect(Collectors.toSet());

		if (null == numbers) {
			return true;
		}

		Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap = assignCtx
				.getAssignAcctountNumTreeNodeMap();

		// Only leaf account nodes in the set start the run; parents are reached afterwards through
		// unAssign's recursion, so a child is always handled before its parent.
		List<String> acctNumbers = accountNumTreeNodeMap.entrySet().stream()
				.filter(e -> e.getValue().getChildNumbers().size() == 0)
				.filter(e -> numbers.contains(e.getValue().getNumber()))
				.map(x -> x.getValue().getNumber())
				.collect(Collectors.toList());

		this.unAssign(oapopMap, useOrgid, acctNumbers);

		return true;
	}


	private void unAssign(Map<String, OrgAcctParent> oapopMap, Long useOrgid,
			List<String> acctNumbers) {

		for (String acctNumber : acctNumbers) {
			excuteUnAssign(oapopMap, useOrgid, acctNumber);
		}

		// Collects the parents of the accounts just processed, for the next round one tree level
		// higher.
		Set<String> pnumberSet = new HashSet(10);
		Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap = assignCtx
				.getAssignAcctountNumTreeNodeMap();

		for (String acctNumber : acctNumbers) {
			AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap
					.get(acctNumber);
			if (null == assignAccountNumTreeNode) {
				continue;
			}
			String pnumber = assignAccountNumTreeNode.getPnumber();
			// accountMap is the same map object as this org's entry in getOrgAndDatas().
			// removeFailNumbers removes failed accounts and their ancestors from it, so a parent
			// of a failed child is not unassigned. For example, leaves 1001.01 and 1001.02 under
			// 1001 lead to a second call with [1001] only if neither leaf failed.
			if (StringUtils.isNotEmpty(pnumber) && numbers.contains(pnumber)
					&& accountMap.containsKey(pnumber)) {
				pnumberSet.add(pnumber);
			}
		}

		if (pnumberSet.size() > 0) {
			unAssign(oapopMap, useOrgid, new ArrayList(pnumberSet));
		}
	}

	private void excuteUnAssign(Map<String, OrgAcctParent> oapopMap,
			Long useOrgid, String acctNumber) {
		// Accounts without an entry in the parent map are skipped silently.
		OrgAcctParent orgAcctParent = oapopMap.get(acctNumber);
		if (null == orgAcctParent) {
			return;
		}

		Set<Long> versionIds = orgAcctParent.getVersionIds();
		// Versions must be deleted before the registration rows are cleared; a failure here stops
		// the account before any registration is removed.
		if (versionIds.size() > 0) {
			OperationResult deleteVersionResult = deleteVersion(useOrgid,
					orgAcctParent);
			if (deleteVersionResult != null && !deleteVersionResult.isSuccess()) {
				StringBuilder msgSb = new StringBuilder();
				List<ValidateResult> valResults = deleteVersionResult
						.getValidateResult().getValidateErrors();
				for (ValidateResult validateResult : valResults) {
					for (OperateErrorInfo errorInfo : validateResult
							.getAllErrorInfo()) {
						msgSb.append(errorInfo.getMessage()).append("\r\n");
					}
				}

				// When the validation errors carry no messages, the result's own message is used
				// instead.
				if (StringUtils.isBlank(msgSb)) {
					msgSb.append(deleteVersionResult.getMessage());
				}

				String msg = String.format(
						ResManager.loadKDString(
								"取消分配报错，科目编码：%1$s，组织名称：%2$s,报错信息：%3$s",
								"UnAssignExcuter_3", "fi-bd-common", new Object[0]),
						new Object[] { acctNumber,
								assignCtx.getUseOrgs().get(useOrgid),
								msgSb.toString() });

				assignCtx.getDataInfoMap().get(useOrgid).get(acctNumber)
						.setMsg(msg);
				assignCtx.getAcctCheckErrMsg().add(msg);

				// 收集当前科目及其所有父级科目编码
				Set<String> numbers = new HashSet(10);
				// This local set shadows the field of the same name; it gathers the failed account
				// and every ancestor number.
				findAllpNumbers(acctNumber, numbers);

				// 收集当前组织及其所有父级组织
				Set<Long> orgIds = new HashSet(10);
				findAllPOrgs(useOrgid, orgIds);

				// 将这些科目从这些组织的科目数据中移除，不再参与取消分配
				removeFailNumbers(numbers, orgIds);
				return;
			}
		}

		// 版本已删除或没有版本信息，直接删除注册
		Set<Long> useregIds = orgAcctParent.getUseregIds();
		// The key joins the org id text with the last element of the id array. For example, org
		// 100 and id 200 give "100200", which keys both the success id list and the success
		// message.
		String successKey = useOrgid.toString()
				+ useregIds.toArray()[useregIds.size() - 1].toString();
		// 成功pkid
		assignCtx.getSuccessPkIds().add(successKey);
		String orgName = assignCtx.getUseOrgs().get(useOrgid);
		String successMess = String
				.format(ResManager
						.loadKDString(
								"取消分配。（组织：%1s；科目：%2s）",
								"UnAssignExcuter_0", "fi-bd-common", new Object[0]),
						new Object[] { orgName, acctNumber });
		assignCtx.getSuccessInfoMap().put(successKey, successMess);
		// 清缓存注册的参数
		Set<Long> excIds = orgAcctParent.getExcIds();
		// Every row pairs an id with the org, which is the shape clearCache's statements bind.
		List<Object[]> params = new ArrayList(
				useregIds.size() + excIds.size());
		for (Long useregId : useregIds) {
			params.add(new Object[] { useregId, useOrgid });
		}
		for (Long excId : excIds) {
			params.add(new Object[] { excId, useOrgid });
		}
		// 清空注册缓存
		clearCache(params);
	}

	/**
	 * 删除科目版本，按失效日期从晚到早依次删除
	 * 
	 * @param useOrgid
	 *            使用组织id
	 * @param orgAcctParent
	 *            组织科目信息，含科目版本id
	 * @return 最后一次删除操作的结果
	 */
	private OperationResult deleteVersion(Long useOrgid,
			OrgAcctParent orgAcctParent) {
		// The entries are copied into a list so they can be sorted without reordering the stored
		// map.
		ArrayList<Entry<Long, Date>> versionAcctIDEndDateSet = new ArrayList<>(
				orgAcctParent.getVersionAcctIDEndDateMap().entrySet());
		Comparator<Entry<Long, Date>> versionAcctIDEndDateSetComparator = new Comparator<Entry<Long, Date>>() {
			@Override
			public int compare(Entry<Long, Date> o1, Entry<Long, Date> o2) {
				// Negating compareTo sorts by end date descending, so a version ending later is
				// deleted before one ending earlier.
				return -(o1.getValue().compareTo(o2.getValue()));
			}
		};
		Collections.sort(versionAcctIDEndDateSet,
				versionAcctIDEndDateSetComparator);

		// The org id and the isassign flag are passed to the delete operation as option variables.
		OperateOption operation = OperateOption.create();
		// 传递当前的组织给删除的时候判断
		operation.setVariableValue("createOrg", useOrgid.toString());
		operation.setVariableValue("isassign", "1");

		OperationResult result = null;
		// Stops at the first failed delete and returns that result, leaving the version maps
		// uncleared. With no entries, the method returns null, which excuteUnAssign treats as
		// success.
		for (Entry<Long, Date> versionAcctIDEndDateEnty : versionAcctIDEndDateSet) {
			// 调用科目版本删除的逻辑
			result = OperationServiceHelper.executeOperate("versiondelete",
					"bd_accountview",
					new Object[] { versionAcctIDEndDateEnty.getKey() },
					operation);
			if (!result.isSuccess()) {
				return result;
			}
		}

		// 清空当前组织科目下的版本id
		orgAcctParent.getVersionIds().clear();
		orgAcctParent.getVersionAcctIDEndDateMap().clear();

		return result;
	}


	/**
	 * 将指定科目从指定组织的科目数据中移除
	 * 
	 * @param numbers
	 *            科目编码
	 * @param orgIds
	 *            组织id
	 */
	private void removeFailNumbers(Set<String> numbers, Set<Long> orgIds) {

		Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = assignCtx
				.getOrgAndDatas();
		// 当前及所有父级使用组织
		for (Long orgId : orgIds) {
			// Removal covers the org and all its ancestors, so the same accounts stop taking part
			// in their runs as well.
			Map<String, OrgAccountInfo> datasMap = orgAndDatas.get(orgId);
			// 从当前组织的科目数据中进行删除
			for (String number : numbers) {
				datasMap.remove(number);
			}
		}
	}

	/**
	 * 找出当前组织的所有上级组织
	 * 
	 * @param orgId
	 *            组织id
	 * @param orgIds
	 *            收集结果
	 */
	private void findAllPOrgs(Long orgId, Set<Long> orgIds) {
		orgIds.add(orgId);
		Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap = assignCtx
				.getAssignOrgTreeNodeMap();
		// Recursion ends at the org whose tree node has no parent.
		AssignOrgTreeNode pNode = assignOrgTreeNodeMap.get(orgId).getParent();
		if (null == pNode) {
			return;
		}
		// The id taken is the current node's getParentId, i.e. the direct parent org, and is added
		// before recursing.
		Long pOrigId = assignOrgTreeNodeMap.get(orgId).getParentId();
		orgIds.add(pOrigId);
		findAllPOrgs(pOrigId, orgIds);
	}

	/**
	 * 找出当前科目的所有上级科目
	 * 
	 * @param number
	 *            科目编码
	 * @param numbers
	 *            收集结果
	 */
	private void findAllpNumbers(String number, Set<String> numbers) {
		numbers.add(number);

		Map<String, AssignAccountNumTreeNode> assignAcctountNumTreeNodeMap = assignCtx
				.getAssignAcctountNumTreeNodeMap();
		// Recursion ends at the account whose tree node has no parent; each ancestor number is
		// added on the way up.
		AssignAccountNumTreeNode parent = assignAcctountNumTreeNodeMap
				.get(number).getParent();
		if (null == parent) {
			return;
		}
		String pNumber = parent.getNumber();
		numbers.add(pNumber);
		findAllpNumbers(pNumber, numbers);
	}


	/**
	 * 清空注册缓存
	 * 
	 * @param params
	 *            必须数据格式为new Object[]{FDataID,FUseOrgID}
	 */
	private void clearCache(List<Object[]> params) {

		// 清空部分注册缓存
		if (params == null || params.isEmpty()) {
			return;
		}
		// Each of the three tables gets two statements with the same parameters. The first removes
		// the row for the id and org directly.
		String deleteUseRangeSql = "delete from t_bd_accountusereg where fdataid = ? and fuseorgid = ?";
		DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params); // 删除使用组织注册表

		// Here the same pair binds as fmasterid and fcreateorgid, removing rows for non-master
		// version records of that master created by that org.
		deleteUseRangeSql = "DELETE from t_bd_accountusereg  where FDataID in(SELECT fid from t_bd_account where fid <> fmasterid  and fmasterid = ?  and fcreateorgid = ? ) ";
		DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params); // 删除版本孙级使用组织注册表

		deleteUseRangeSql = "delete from t_bd_accountExc where fdataid = ? and fuseorgid = ?";
		DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params); // 多币别使用组织注册表

		// The same two-step pattern applies to the multi-currency table.
		deleteUseRangeSql = "DELETE from t_bd_accountExc  where FDataID in(SELECT fid from t_bd_account where fid <> fmasterid  and fmasterid = ?  and fcreateorgid = ? ) ";
		DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params); // 删除版本孙级多币别注册表

		deleteUseRangeSql = "delete from t_bd_account_u where fdataid = ? and fuseorgid = ?";
		DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params); // 使用组织注册表

		// The last pair of statements clears the account usage table for the direct rows and the
		// version rows.
		deleteUseRangeSql = "DELETE from t_bd_account_u  where FDataID in(SELECT fid from t_bd_account where fid <> fmasterid  and fmasterid = ?  and fcreateorgid = ? ) ";
		DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params); // 删除版本孙级注册表
	}

}
