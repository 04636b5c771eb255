/*
 * Automatically personalizes the latest version of accounts in "bd_accountview" onto organizations
 * that were assigned the account but lie outside its creating organization and that organization's
 * subtree. The public entry points build an id-to-node map of the organization tree, then
 * `checkAndBuildPersonalizedAccounts` finds the outer organizations and prepares one account
 * object per organization. `callPersonizedOperation` then saves those objects one by one under a
 * personalization option and records an operation log entry for each. An empty Optional means
 * either that there was nothing to do or that every save succeeded; otherwise it holds a localized
 * error message.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.vo.OrgVO;

public class AccountVersionPersonalizeUtil {
	private static Log LOG = LogFactory.getLog(AccountVersionPersonalizeUtil.class);

	private AccountVersionPersonalizeUtil() {
	}

	/**
	 * One organization tree is built and shared by all accounts. Objects for every account are
	 * collected before any save starts, so a failed save also stops the saves of later accounts.
	 */
	public static Optional<String> autoPersonalizedAccountOnOuterOrg(Set<Long> accIds) {
		// 构造 OrgTree
		BiTreeNode<Long, OrgVO> fullOrgTree = BDUtil.buildSubTreeByOrgId(10, Optional.empty());
		Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap = BiTreeNode.toMap(fullOrgTree);

		// 为每个科目找出管控范围外需要个性化的组织, 构造个性化科目
		List<DynamicObject> personalizedAccs = new ArrayList<>(8);
		for (Long accId: accIds) {
			List<DynamicObject> partAccs = checkAndBuildPersonalizedAccounts(accId, nodeIdMap);
			personalizedAccs.addAll(partAccs);
		}

		if (!personalizedAccs.isEmpty()) {
			// 调用个性化科目, 将科目个性化到管控范围外的组织
			return callPersonizedOperation(personalizedAccs, nodeIdMap);
		}
		return Optional.empty();
	}

	/**
	 * Builds a fresh organization tree on each call; use the set overload when handling several
	 * accounts.
	 */
	public static Optional<String> autoPersonalizedAccountOnOuterOrg(long accId) {
		BiTreeNode<Long, OrgVO> fullOrgTree = BDUtil.buildSubTreeByOrgId(10, Optional.empty());
		Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap = BiTreeNode.toMap(fullOrgTree);
		return autoPersonalizedAccountOnOuterOrg(accId, nodeIdMap);
	}

	private static Optional<String> autoPersonalizedAccountOnOuterOrg(long accId, Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap) {
		List<DynamicObject> personalizedAccs = checkAndBuildPersonalizedAccounts(accId, nodeIdMap);
		if (!personalizedAccs.isEmpty()) {
			// 调用个性化科目, 将科目个性化到管控范围外的组织
			return callPersonizedOperation(personalizedAccs, nodeIdMap);
		}
		return Optional.empty();
	}

	/**
	 * Returns an empty list when the account is missing, is not the latest version, or has no
	 * outer organization. The returned objects are not saved here; each one is a separately loaded
	 * full account whose use organization has been replaced.
	 */
	public static List<DynamicObject> checkAndBuildPersonalizedAccounts(long accId,
			Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap) {
		DynamicObject account = QueryServiceHelper.queryOne("bd_accountview",String.join(",", "number", "enddate", "createorg_id"),
				new QFilter("id", "=", accId).toArray());
		if (null == account) {
			LOG.info("account not exists id:" + accId);
			return Collections.emptyList();
		}

		// 如果科目不是最新版本, 不执行自动个性化
		if (AccountVersionUtil.getEndDate().compareTo(account.getDate("enddate")) != 0) {
			LOG.info("account is not latest version: " + account.getDate("enddate") + ", give up auto personalized.");
			return Collections.EMPTY_LIST;
		}
		// 计算需要个性化的组织集合

		long createOrgId =  account.getLong("createorg_id");
		String accNumber = account.getString("number");
		List<Long> workOuterOrgs = computeNeedPersonalizedOrgs(accId, accNumber, createOrgId, nodeIdMap);
		if (DebugTrace.enable()) {
			LOG.info(String.format("personalize_outer real account: %s(%s) - Orgs: %s",
					accId, accNumber, String.join(",", workOuterOrgs.stream().map(x -> String.valueOf(x)).collect(Collectors.toList()))));
		}
		// One account object is built per top-level outer organization, e.g. two organizations
		// produce two objects with the same id.
		if (!CollectionUtils.isEmpty(workOuterOrgs)) {
			return workOuterOrgs.stream()
					.map(orgId -> buildPersonalizedAccount(accId, orgId))
					.collect(Collectors.toList());
		}
		return Collections.EMPTY_LIST;

	}

	/**
	 * Saves one object at a time so that a failure can be tied to a specific organization and
	 * account. The same option object is reused for every save.
	 */
	private static Optional<String> callPersonizedOperation(List<DynamicObject> personalizedAccs,
			Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap) {
		long tick = System.currentTimeMillis();
		// 以个性化的方式保存
		OperateOption personalizeOp = OperateOption.create();
		personalizeOp.setVariableValue("isPersonalizeData", "1");
		AccountVersionOpVars.setAutoAssignChildAfterVersioned(personalizeOp, true);
		for (DynamicObject acc : personalizedAccs) {
			long opTick = System.currentTimeMillis();
			OperationResult personalizeResult = OperationServiceHelper.executeOperate("save", "bd_accountview",
					new DynamicObject[] { acc }, personalizeOp);

			// 记录日志
			String orgName = "";
			// Falls back to an empty organization name when the use organization is not in the
			// tree.
			if (null != nodeIdMap.get(acc.getLong("useorg_id"))) {
				orgName = nodeIdMap.get(acc.getLong("useorg_id")).getData().getName();
			}
			String accNum = acc.getString("number");
			LOG.info(String.format("personalize_outer account done on account: %s on org: %s, cost %s", accNum, orgName,
					System.currentTimeMillis() - opTick));
			// The log entry is added before the result is checked; on failure it is then marked
			// unsuccessful and given the message.
			OperationLogEntry entry = new OperationLogEntry(acc.getLong("useorg_id"), acc.getLong("id"), AccountOperationType.PERSONAL, Boolean.TRUE);
			AccountOperationLogUtil.addLogEntryRow(entry);

			if (!personalizeResult.isSuccess()) {
				String failedMsg = BDUtil.buildOperationResultFailedMsg(personalizeResult, false);
				LOG.info(String.format("batch_personalized_account failed on account: %s on org: %s for %s", accNum,
						orgName, failedMsg));
				String errMsg = String.format(
						ResManager.loadKDString("保存失败，对管控范围外组织%1$s的科目%2$s个性化处理时失败: \"%3$s\"，请手动个性化组织：%4$s，科目：%5$s后再重新执行本次的版本化。","AccountVersionPersonalizeUtil_1","fi-bd-common",
								new Object[0]),
					orgName, accNum, failedMsg, orgName, accNum);
				entry.setSuccess(Boolean.FALSE);
				entry.setLog(errMsg);
				// Returns at the first failure. Later objects are not saved, and earlier
				// successful saves are not undone.
				return Optional.of(errMsg);
			}
		}

		LOG.info(String.format("auto_personalized account size: %s cost: %s", personalizedAccs.size(),
				System.currentTimeMillis() - tick));
		return Optional.empty();
	}

	private static List<Long> computeNeedPersonalizedOrgs(long accId, String accNumber, long createOrgId,
			Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap) {
		// An account that is assigned to no organization needs no personalization.
		Set<Long> assignRawOrgIds = AccountVersionUtil.queryAssignedRawOrgIds(accId);
		if (CollectionUtils.isEmpty(assignRawOrgIds)) {
			return Collections.EMPTY_LIST;
		}
		// 去掉创建组织
		assignRawOrgIds.remove(createOrgId);
		// 去掉创建组织的下级组织
		Set<Long> childOrgIds = new HashSet<>(nodeIdMap.get(createOrgId).collect(BiTreeNode::getId));
		assignRawOrgIds.removeAll(childOrgIds);
		Set<Long> outerOrgs = (Set<Long>) assignRawOrgIds;
		// outerOrgs 是管控范围之外的组织集合
		if (DebugTrace.enable()) {
			LOG.info(String.format("personalize_outer init account: %s(%s) - Orgs: %s",
					accId, accNumber, String.join(",", outerOrgs.stream().map(x -> String.valueOf(x)).collect(Collectors.toList()))));
		}
		// Keeps only the topmost outer organizations. For example, if the outer set is {A, B} and
		// A is an ancestor of B, B is dropped and only A is returned. Organizations missing from
		// the tree are always kept.
		if (!outerOrgs.isEmpty()) {
			// 只保留上级组织均不在 outerOrgs 中的组织

			List<Long> workOuterOrgs = outerOrgs.stream()
					.filter(outerOrgId -> {
						BiTreeNode<Long, OrgVO> outerOrgNode = nodeIdMap.get(outerOrgId);
						if (null == outerOrgNode) {
							return Boolean.TRUE;
						}
						List<Long> supervisorOrgIds = outerOrgNode.collectOnAncestors(BiTreeNode::getId);
						supervisorOrgIds.retainAll(outerOrgs);
						return supervisorOrgIds.isEmpty();
					})
					.collect(Collectors.toList());

			return workOuterOrgs;
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Reloads the full account from the database on each call, so every organization gets its own
	 * object. Throws a business exception when the organization no longer exists in "bos_org".
	 */
	private static DynamicObject buildPersonalizedAccount(long accountId, long useOrgId) {
		DynamicObject accountFromDb = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
		if (DebugTrace.enable()) {
			LOG.info(String.format("check_account_version start: startDate: %s, endDate: %s, full data: %s",
					DateUtils.formatString(accountFromDb.getDate("startdate"), "yyyy-MM-dd HH:mm:ss"),
					DateUtils.formatString(accountFromDb.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"),
					accountFromDb.toString()));
		}

		DynamicObject useOrg = BusinessDataServiceHelper.loadSingleFromCache(useOrgId, "bos_org",
				"id,number,name");
		if (null == useOrg) {
			throw new KDBizException(String
					.format(ResManager.loadKDString("核算组织（ID=%s）已经不存在，要先清除脏数据才能继续操作。","AccountVersionPersonalizeUtil_2","fi-bd-common", new Object[0]), useOrgId));
		}
		// Both the reference and the id field are set, because `callPersonizedOperation` reads
		// `useorg_id` for logging and for the log entry.
		accountFromDb.set("useorg", useOrg);
		accountFromDb.set("useorg_id", useOrg.getLong("id"));

		return accountFromDb;
	}

}
