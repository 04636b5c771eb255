package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.enums.PeriodStateEnum;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.DebugTrace;

public class AccountViewSaveValidator extends AbstractValidator {
	private static final Log LOGGER = LogFactory.getLog(AccountViewSaveValidator.class);

	/**
	 * 科目修改校验
	 */
	private void editValidate(AccountSaveParam param) {
		// Ids of accounts that already exist in the database and have not failed earlier
		// validators are collected first so all stored copies load in one cached call.
		Set<Long> accIds = new HashSet<>(8);
		for (int i = 0; i < getDataEntities().length; i++) {
			ExtendedDataEntity entity = getDataEntities()[i];
			DynamicObject account = entity.getDataEntity();
			// 会计科目的修改
			if (account.getDataEntityState().getFromDatabase() && !getFalseDataEntities().contains(entity)) {
				accIds.add(account.getLong("id"));
			}
		}
		if (accIds.isEmpty()) {
			return;
		}

		Map<Object, DynamicObject> accountDbMap = BusinessDataServiceHelper.loadFromCache(
				new ArrayList<>(accIds).toArray(), "bd_accountview");

		// The same filter as the first loop is repeated so that every account passed to
		// doEditValidate has an entry in accountDbMap.
		for (int i = 0; i < getDataEntities().length; i++) {
			ExtendedDataEntity entity = getDataEntities()[i];
			DynamicObject account = entity.getDataEntity();
			// 会计科目的修改
			if (account.getDataEntityState().getFromDatabase() && !getFalseDataEntities().contains(entity)) {
				String errorMesg = doEditValidate(param, account, accountDbMap.get(account.getLong("id")));
				if (StringUtils.isNotEmpty(errorMesg)) {
					this.addMessage(entity, errorMesg, ErrorLevel.Error);
				}
			}
		}
	}

	/**
	 * 执行后台校验
	 *
	 * @param account 前台界面传过来的科目
	 * @param acctInDB 数据库中的科目
	 * @return 失败的错误信息，校验成功则返回空
	 */
	protected String doEditValidate(AccountSaveParam param, DynamicObject account, DynamicObject acctInDB) {
		long useorgId = account.getLong("useorg_id");
		long createorgId = account.getLong("createorg_id");
		boolean isNameChanged = AccountVersionUtil.isNameChanged(account, acctInDB);
		String errorMesg = null;
		boolean isExistsBizOnOrgDomain = false;

		Optional<String> cashPropCheckRes = checkCashPropField(acctInDB, account);
		if (cashPropCheckRes.isPresent()) {
			return cashPropCheckRes.get();
		}

		String checkReferencRes = checkAccountTableRef(account, acctInDB);
		if (StringUtils.isNotBlank(checkReferencRes)) {
			return checkReferencRes;
		}

		// 版本化启用账簿对应日期，是否已有业务发生
		boolean isVersion = getOption().containsVariable("isversion");
		if (isVersion) {
			PeriodStateEnum stateEnum = BDUtil.getCurVersionState(param.getPeriodTypeDatePeriodMap(),
					param.getPeriodTypeIds(), account.getDate("startdate"), acctInDB.getDate("startdate"));
			// BOTH means the new and stored start dates map to more than one accounting period
			// across the period types in the parameter, so no single version date can be chosen
			// and the save is rejected.
			if (PeriodStateEnum.BOTH == stateEnum) {
				return ResManager.loadKDString("版本化日期对应多个会计期间，请调整版本化日期。", "AccountViewSaveValidator_181",
						"fi-bd-opplugin");
			} else if (PeriodStateEnum.ALL_SAME == stateEnum) {
				if (DebugTrace.enable()) {
					LOGGER.info("account is same period version curDate:{},dbDate:{}", account.get("startdate"),
							acctInDB.getDate("startdate"));
				}
				// A start date that falls in the same period as the stored version is reset to the
				// stored date, so the later business-happened check and the startdate ordering
				// check below run against the existing version date rather than the user-entered
				// one.
				account.set("startdate", acctInDB.getDate("startdate"));
			}
			if (BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId,
					account.getDate("startdate"))) {
				return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能版本化。", "AccountViewSaveValidator_158",
						"fi-bd-opplugin");
			}
		}

		// Shared control strategies 5 and 6 may only be edited in the creating organisation.
		if (useorgId != createorgId) {
			if ("5".equals(account.getString("ctrlstrategy")) || "6".equals(account.getString("ctrlstrategy"))) {
				return ResManager.loadKDString("共享的科目只能在创建组织进行修改。", "AccountViewSaveValidator_57", "fi-bd-opplugin");
			}
		}

		// 科目名称
		if (isNameChanged) {
			if (!AccountVersionUtil.isLatestAccount(account, 0L)) {
				errorMesg = ResManager.loadKDString("当前科目不是最新版本科目，无法修改名称。", "AccountViewSaveValidator_58",
						"fi-bd-opplugin");
				return errorMesg;
			}

			if (!account.getBoolean("isleaf")) {
				return ResManager.loadKDString("当前版本，非明细科目不能修改名称。", "AccountViewSaveValidator_159", "fi-bd-opplugin");
			}
			// With versioning the business check already ran against the new start date above, so
			// it is repeated here only for non-versioned edits, using the stored start date.
			if (!isVersion && BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId,
					acctInDB.getDate("startdate"))) {
				return ResManager.loadKDString("科目已有业务发生，无法修改名称。", "AccountViewSaveValidator_59", "fi-bd-opplugin");
			}
		}

		long id = account.getLong("id");

		// 表类型修改判断
		errorMesg = checkTableTypeChange(account, acctInDB);
		if (!StringUtils.isEmpty(errorMesg)) {
			return errorMesg;
		}

		// 初始化组织及其上级组织
		AccountOpContext.initOrgRelated(AccountOpContext.getContext(), useorgId);
		Long porgId = AccountOpContext.getContext().getOrgPorgs().get(account.getLong("useorg_id"));
		// 初始化科目表和组织对应上级科目
		AccountOpContext.initTableOrgPaccts(AccountOpContext.getContext(), account.getLong("accounttable_id"), porgId,
				account.getString("number"));

		// 当前科目的上级组织属性设置，不降级
		errorMesg = checkPorgProperties(useorgId, account, acctInDB);
		if (!StringUtils.isEmpty(errorMesg)) {
			return errorMesg;
		}

		// 当前科目的下级组织属性设置，不升级
		errorMesg = checkChildorgProperties(account, acctInDB);
		if (!StringUtils.isEmpty(errorMesg)) {
			return errorMesg;
		}

		long tableId = account.getLong("accounttable_id");
		// 核算维度删除添加判断
		if (getAssistItemRequireChange(acctInDB, account).item2) {
			errorMesg = isRequireChange(account, tableId, porgId, useorgId);
			if (!StringUtils.isEmpty(errorMesg)) {
				return errorMesg;
			}
		}

		boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());

		// errorMesg is already empty here from the earlier checks, so skipping this call for
		// repair or assign operations leaves the following test passing.
		if (!isFromRepairOrAssignOp) {
			errorMesg = this.checkParentAccts(account, useorgId);
		}
		if (!StringUtils.isEmpty(errorMesg)) {
			return errorMesg;
		}

		// isExistsBizOnOrgDomain is always false at this point; it is never reassigned in this
		// method.
		errorMesg = this.checkControlField(useorgId, account, acctInDB, isNameChanged, isExistsBizOnOrgDomain);
		if (!StringUtils.isEmpty(errorMesg)) {
			return errorMesg;
		}

		if (!isFromRepairOrAssignOp) {
			AccountVersionControlChecker.Result resultCheck = AccountVersionControlChecker.Result.success();

			// 批量添加核算维度时，只检验是否添加核算维度
			if (AccountVersionOpVars.isBatchAddingAssist(getOption())) {
				resultCheck = isBatchAddingAssist(account);
			} else {
				resultCheck = AccountVersionControlChecker.checkAccountControl(account, useorgId, false, id,
						AccountVersionControlChecker.CheckType.allTypes(),
						AccountVersionControlChecker.AccPropType.allTypes(), getOption());
			}

			Optional<String> ctrlCheckErrorMsg = AccountVersionControlChecker.buildCheckResultTip(resultCheck);
			if (ctrlCheckErrorMsg.isPresent()) {
				return ctrlCheckErrorMsg.get();
			}
		}

		// 业务单元下明细科目已发生业务的校验
		errorMesg = checkLeafAcctOfBizUnitBussinessHappen(account, acctInDB, useorgId);
		if (!StringUtils.isEmpty(errorMesg)) {
			return errorMesg;
		}

		// 当前科目的各上级组织属性设置, 不升级
		Set<DynamicObject> paccts = AccountOpContext.getContext().getTableOrgPAccts().get(tableId).get(porgId)
				.get(account.getString("number"));
		for (DynamicObject parentOrgDyo : paccts) {
			// Null entries and parent accounts created by the current use organisation itself are
			// skipped, so only genuinely higher organisations constrain this account.
			if (parentOrgDyo == null || useorgId == parentOrgDyo.getLong("createorg_id")) {
				continue;
			}
			// 手工录入
			boolean parentIsManual = parentOrgDyo.getBoolean("ismanual");
			if (!parentIsManual && account.getBoolean("ismanual") && !isFromRepairOrAssignOp) {
				return ResManager.loadKDString("当上级组织科目的手工录入属性为否时，下级不能为是。",
						"AccountViewSaveValidator_108", "fi-bd-opplugin");
			}

			// 现金等价物
			boolean piscashequivalent = parentOrgDyo.getBoolean("iscashequivalent");
			boolean iscashequivalent = account.getBoolean("iscashequivalent");
			if (piscashequivalent != iscashequivalent) {
				return ResManager.loadKDString("现金等价物的勾选状态应该与上级组织保持一致。", "AccountViewSaveValidator_62",
						"fi-bd-opplugin");
			}
			// 登日记账
			boolean pisjournal = parentOrgDyo.getBoolean("isjournal");
			boolean isjournal = account.getBoolean("isjournal");
			if (pisjournal && !isjournal && !isFromRepairOrAssignOp) {
				return ResManager.loadKDString("上级组织勾选登日记账时，下级组织也应该勾选。", "AccountViewSaveValidator_63",
						"fi-bd-opplugin");
			}
			// 核算币别
			String acctcurrency = account.getString("acctcurrency");
			String pacctcurrency = parentOrgDyo.getString("acctcurrency");
			// Currency scope may only narrow from parent to child: nocurrency forces nocurrency, a
			// designated list must be a subset of the parent's list, and a designated parent
			// forbids allcurrency in the child.
			if ("nocurrency".equals(pacctcurrency) && !"nocurrency".equals(acctcurrency)) {
				return ResManager.loadKDString("上级组织不核算外币时,下级组织也应该不核算外币。", "AccountViewSaveValidator_64",
						"fi-bd-opplugin");
			} else if ("descurrency".equals(pacctcurrency) && "descurrency".equals(acctcurrency)) {
				DynamicObjectCollection pcurentry = parentOrgDyo.getDynamicObjectCollection("currencyentry");
				DynamicObjectCollection curentry = account.getDynamicObjectCollection("currencyentry");
				// A size check rejects early, but the id loop below is still needed because
				// equal-sized lists can hold different currencies. Rows with a null currency are
				// ignored on both sides.
				if (pcurentry.size() < curentry.size()) {
					return ResManager.loadKDString("当前科目指定的核算币种必须小于等于上级组织该科目的指定币种。",
							"AccountViewSaveValidator_149", "fi-bd-opplugin");
				}
				Set<Long> pcid = new HashSet<>(pcurentry.size());
				for (DynamicObject row : pcurentry) {
					DynamicObject cur = row.getDynamicObject("currency");
					if (cur != null) {
						pcid.add(cur.getLong("id"));
					}
				}

				for (DynamicObject row : curentry) {
					DynamicObject cur = row.getDynamicObject("currency");
					if (cur != null && !pcid.contains(cur.getLong("id"))) {
						return ResManager.loadKDString("当前科目指定的核算币种必须小于等于上级组织该科目的指定币种。",
								"AccountViewSaveValidator_149", "fi-bd-opplugin");
					}
				}
			} else if ("descurrency".equals(pacctcurrency) && "allcurrency".equals(acctcurrency)) {
				return ResManager.loadKDString(
						"上级组织科目核算指定币种，当前科目不能核算所有币种，下级组织科目核算的币种必须少于或等于上级组织对应科目。",
						"AccountViewSaveValidator_150", "fi-bd-opplugin");
			}

		}

		if (isVersion) {
			// 创建组织，若会计科目为共享的科目，则不允许进行修改
			if (useorgId != createorgId) {
				if ("5".equals(account.getString("ctrlstrategy")) || "6".equals(account.getString("ctrlstrategy"))) {
					return ResManager.loadKDString("共享的科目只能创建组织进行修改，不允许在非创建组织进行版本化。",
							"AccountViewSaveValidator_154", "fi-bd-opplugin");
				}
			}
			// 会计科目非最新科目,不允许版本化
			Map<Long, Set<Long>> excAcctidOrgIds = AccountOpContext.getContext().getExcAcctidOrgIds();
			Set<Long> excOrgIds = excAcctidOrgIds.get(id);
			// An account is treated as not latest when its end date differs from the version
			// end-date sentinel, or when its id is recorded as excluded for this use organisation;
			// either case means the list the user edited is stale.
			if (0 != AccountVersionUtil.compareDate(account.getDate("enddate"), AccountVersionUtil.getEndDate())
					|| excOrgIds != null && excOrgIds.contains(useorgId)) {
				if (DebugTrace.enable()) {
					LOGGER.info(String.format(
							"check_account_version: accountEndDate: %s, excOrgIds: %s, useOrgId: %s, full data: %s",
							DateUtils.formatString(account.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"),
							(excOrgIds == null) ? "null"
									: String.join(",", excOrgIds.stream().map(x -> String.valueOf(x))
											.collect(Collectors.toList())),
							useorgId, account.toString()));
				}
				return ResManager.loadKDString("科目不是最新版本科目，无法修改，请刷新科目列表之后，再修改科目。",
						"AccountViewSaveValidator_153", "fi-bd-opplugin");
			}
			Date dbStartDate = acctInDB.getDate("startdate");
			Date startDate = account.getDate("startdate");
			// Versioning may only move forward: a start date earlier than the stored one would
			// insert a version before one that already exists.
			if (startDate.before(dbStartDate)) {
				return ResManager.loadKDString("当前科目在后续期间已经进行过版本化，无法在历史期间版本化。", "AccountViewSaveValidator_68",
						"fi-bd-opplugin");
			}

			// 科目在当前日期所属期间及以后期间已有业务时，不允许变更维度或修改名称
			if (BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, startDate)) {
				// Once vouchers or balances exist from the start date on, neither added or changed
				// assist items nor a name change are allowed in the new version.
				if ((boolean) AccountSaveParam.isAssistItemAdd(acctInDB, account).item1
						|| isAssistItemChange(acctInDB, account, false)) {
					return String.format(ResManager.loadKDString("%s科目在当前日期所属期间及以后期间有凭证或余额，不允许变更维度，请先删除凭证。",
							"AccountViewSaveValidator_71", "fi-bd-opplugin"), account.getString("number"));
				}

				if (isNameChanged) {
					return String.format(ResManager.loadKDString("%s科目在当前日期所属的期间及以后期间有凭证或余额，不允许修改名称，请先删除凭证。",
							"AccountViewSaveValidator_72", "fi-bd-opplugin"), account.getString("number"));
				}
			}
		}

		// 往来属性未变时，判断往来相关字段是否变更
		boolean isNewAcceck = account.getBoolean("accheck");
		boolean isOldAcceck = acctInDB.getBoolean("accheck");
		if (isNewAcceck && isOldAcceck) {
			errorMesg = this.isAccFieldChanged(account, acctInDB, useorgId);
			if (!StringUtils.isEmpty(errorMesg)) {
				return errorMesg;
			}
		}

		// 往来属性由否改为是时，若之前版本为往来且已有业务发生，则不允许
		if (isNewAcceck && !isOldAcceck) {
			// Switching accheck from false back to true is refused only when an earlier version
			// for this organisation was already a current account and business exists from the
			// stored start date; both conditions must hold.
			if (QueryServiceHelper.exists("bd_accountview", new QFilter[] {
					new QFilter("masterid", "=", acctInDB.get("masterid")),
					new QFilter("createorg", "=", useorgId),
					new QFilter("accheck", "=", true),
					new QFilter("startdate", "<", acctInDB.get("startdate")),
			}) && BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId,
					acctInDB.getDate("startdate"))) {
				errorMesg = ResManager.loadKDString("不允许科目做账之后，将往来属性改为非往来再改为往来。",
						"AccountViewSaveValidator_96", "fi-bd-opplugin");
			}
		}

		// Null or empty means the edit passed; errorMesg may still be the value set just above.
		return errorMesg;
	}

}
