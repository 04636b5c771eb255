package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.accountref.AccountTableRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.AccountService;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BizHappenUtils;

/**
 * Validates account view data on save: checks each account against its parent, its table,
 * its type, its number and its currency settings.
 */
public class AccountViewSaveValidator extends AbstractValidator {
	private static final Log LOGGER = LogFactory.getLog(AccountViewSaveValidator.class);

	@Override
	public void validate() {
		AccountSaveParam param = AccountSaveParam.getInstance();
		AccountOpContext.init(dataEntities, getOption());
		HashMap<Long, DynamicObject> dataEntitiesMap = BDUtil.getDynamicDatas(dataEntities);
		Object[] prepareData = this.getPrepareData(dataEntities);
		Map<Object, DynamicObject> parentMaps = AccountOpContext.getContext().getParentAccounts();
		Map<String, Integer> numberMapInImportList = (Map<String, Integer>) prepareData[0];
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject account = entity.getDataEntity();
			// Entities missing a type, table or create org are skipped without any message here.
			if (validateEmpty(account)) {
				continue;
			}
			String errorMesg = validate(param, account, dataEntitiesMap, numberMapInImportList, parentMaps);
			if (StringUtils.isEmpty(errorMesg)) {
				// Business checks run only when the basic checks passed, so each entity gets at
				// most one message from this loop.
				errorMesg = bussinessValidate(account, dataEntitiesMap, parentMaps, prepareData[1]);
			}
			if (StringUtils.isNotBlank(errorMesg)) {
				addMessage(entity, errorMesg, ErrorLevel.Error);
				// Removing a failed entity means later entities can no longer use it as a parent,
				// so a child of a rejected parent fails the parent check in checkParentExsit.
				dataEntitiesMap.remove(account.get("id"));
			}
		}
		// Runs only after every entity has been checked, so that a parent being saved in the same
		// batch is found in dataEntitiesMap unless it was itself rejected above.
		checkParentExsit(dataEntities, parentMaps, dataEntitiesMap);
		long tick = System.currentTimeMillis();
		editValidate(param);
		LOGGER.info("account_view_save validate cost: " + (System.currentTimeMillis() - tick));
	}

	private boolean validateEmpty(DynamicObject account) {
		return account.getLong("accounttype_id") == 0 || account.getLong("accounttable_id") == 0
				|| account.getLong("createorg_id") == 0;
	}

	private void checkParentExsit(ExtendedDataEntity[] dataEntities, Map<Object, DynamicObject> parentMaps,
			HashMap<Long, DynamicObject> dataEntitiesMap) {
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject account = entity.getDataEntity();
			if (!account.getDataEntityState().getFromDatabase()) {
				long parentId = account.getLong("parent_id");
				if (parentId != 0) {
					DynamicObject parent =
							parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);
					if (parent == null) {
						addMessage(entity,
								ResManager.loadKDString("基础资料（上级）数据不存在。", "AccountViewSaveValidator_0", "fi-bd-opplugin"),
								ErrorLevel.Error);
						dataEntitiesMap.remove(account.get("id"));
					}
				}
			}
		}
	}

	private String validate(AccountSaveParam param, DynamicObject account, HashMap<Long, DynamicObject> dataEntitiesMap,
			Map<String, Integer> numberMapInImportList, Map<Object, DynamicObject> parentMaps) {
		long curAcctTableId = account.getDynamicObject("accounttable") == null ? account.getLong("accounttable_id")
				: account.getDynamicObject("accounttable").getLong("id");
		boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());
		long parentId = account.getLong("parent_id");
		String number = account.getString("number");

		if (number.contains("_")) {
			return String.format(ResManager.loadKDString("科目编码(%s)中不能包含特殊符号下划线。",
					"AccountViewSaveValidator_166", "fi-bd-opplugin"),
					number);
		}
		long createOrgId = account.getLong("createorg_id");

		if (parentId != 0) {
			DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId)
					: parentMaps.get(parentId);
			if (parent == null) {
				// A missing parent returns no error here; checkParentExsit reports it later, but
				// only for new accounts.
				return "";
			}
			// The parent must be the open-ended current version, meaning its end date equals the
			// shared end date.
			if (0 != AccountVersionUtil.compareDate(parent.getDate("enddate"), AccountVersionUtil.getEndDate())) {
				return ResManager.loadKDString("上级科目不是最新版本科目，无法新增，请刷新科目列表后再点击新增。",
						"AccountViewSaveValidator_152", "fi-bd-opplugin");
			}
			String pnumber = parent.getString("number");
			if (number != null && number.equals(pnumber)) {
				return ResManager.loadKDString("科目编码不能与上级科目编码相同。", "AccountViewSaveValidator_1",
						"fi-bd-opplugin");
			}

			// A parent direction of "nocontrol" lets the child pick any direction; otherwise the
			// child must match the parent. Repair and assign operations skip this check.
			if (!isFromRepairOrAssignOp && !"nocontrol".equals(parent.get("accrualdirection")) && !parent
					.getString("accrualdirection").equals(account.getString("accrualdirection"))) {
				return ResManager.loadKDString("上级科目录入方向为借方（贷方），下级科目不能改为贷方（借方）或不控制。",
						"AccountVersionControlChecker_1", "fi-bd-opplugin");
			}
			if (!account.getDataEntityState().getFromDatabase() && parent != null) {//新增科目
				// 判断上级科目的控制策略为共享则只能在上级科目的创建组织新增下级
				String pctrlstrategy = parent.getString("ctrlstrategy");
				if (createOrgId != parent.getLong("createorg_id") && ("5".equals(pctrlstrategy)
						|| "6".equals(pctrlstrategy))) {
					return ResManager.loadKDString("上级科目是共享策略，只能在上级科目的创建组织新增下级。", "AccountViewSaveValidator_2",
							"fi-bd-opplugin");
				}
				Date startDate = parent.getDate("startdate");
				Date curDate = account.getDate("startdate");
				LOGGER.info("AccountViewSaveValidator_validate_parentstartdate:" + startDate + " ,curDatestartdate:"
						+ curDate);
				// A new child may not start before its parent's start date. A result of -1 means
				// curDate comes first.
				if (-1 == AccountVersionUtil.compareDate(curDate, startDate)) {
					return ResManager.loadKDString("上级科目在后续期间已经进行过版本化，无法在历史期间新增科目。",
							"AccountViewSaveValidator_92", "fi-bd-opplugin");
				}

				// Assign operations skip this check, because assigning is the path the message
				// points to when the same number already exists for this org in this table.
				if (!getOption().containsVariable("isassign")) {
					long tableId = account.getLong("accounttable_id");
					Map<Long, Map<Long, Map<String, Set<Long>>>> atOrgAccounts =
							AccountOpContext.getContext().getAtOrgAccounts();
					Map<Long, Map<String, Set<Long>>> orgAccounts = atOrgAccounts.get(tableId);
					if (orgAccounts != null) {

						Map<String, Set<Long>> accounts = orgAccounts.get(createOrgId);

						if (accounts != null) {
							if (accounts.containsKey(number)) {
								return String.format(
										ResManager.loadKDString("新增的%s科目编码和上级组织一致，请从上级分配。",
												"AccountViewSaveValidator_107", "fi-bd-opplugin"),
										number);
							}
						}

					}
				}

				// A leaf parent means this is its first child. Business data on the parent in this
				// org domain up to curDate blocks the add.
				boolean isFromVersionAddLeaf = parent.getBoolean("isleaf"); // 上级为末级，即新增的是其第一个下级

				boolean isExistonOrgDomain = false;
				if (isFromVersionAddLeaf) {
					isExistonOrgDomain =
							BizHappenUtils.existsOnOrgDomain(parent.getLong("masterid"), createOrgId, curDate);
					if (isExistonOrgDomain) {
						return String.format(
								ResManager.loadKDString(
										"%s科目在当前组织或下级组织有凭证或初始化余额数据，不允许直接新增下级，请先删除凭证或初始化余额数据后再新增，或通过版本化新增下级科目。",
										"AccountViewSaveValidator_4", "fi-bd-opplugin"),
								parent.getString("number"));
					}
				}

				boolean isVersion = getOption().containsVariable("isversion");
				if (!isVersion && parent.getBoolean("isleaf")) {
					// 不是版本化界面，且上级科目在当前组织域已有业务数据
					boolean isExitBiz = BizHappenUtils.existsOnOrgDomain(parent.getLong("masterid"), createOrgId, null);
					if (isExitBiz) {
						return ResManager.loadKDString("%s科目已做账，请通过版本化操作新增下级。", "AccountViewSaveValidator_109",
								"fi-bd-opplugin", parent.getString("number"));
					}
				}
				// When the first lookup was skipped or found nothing, this looks again with no
				// date limit, so the cash-property check below also sees later business data.
				if (!isExistonOrgDomain) {
					isExistonOrgDomain = BizHappenUtils.existsOnOrgDomain(parent.getLong("masterid"), createOrgId, null);
				}

				// 现金及现金等价物字段不可改
				boolean pIsLeaf = parent.getBoolean("isleaf");
				boolean isCashPropChange = isCashPropChange(account, parent);
				long masterId = parent.getLong("masterid");
				String pNumber = parent.getString("number");
				// The first child of a leaf parent must keep the parent's cash, bank and
				// cash-equivalent flags once the parent has business data or when
				// isFirstVersionAddLeaf holds.
				if (pIsLeaf && isCashPropChange && (isExistonOrgDomain || AccountService
						.isFirstVersionAddLeaf(masterId, curAcctTableId, pNumber))) {
					return String.format(
							ResManager.loadKDString(
									"通过科目版本化新增的第一个下级科目不允许修改现金科目、银行科目、现金等价物属性。",
									"AccountViewSaveValidator_185", "fi-bd-opplugin"));
				}

				/*
				 * 科目表版本化如果对照信息仍然有引用，则无法修改
				 * 修改逻辑控制同版本化
				 */
				boolean isVerAddLeafOnDomain = isVersion && isFromVersionAddLeaf && isExistonOrgDomain;
				// Both branches apply only to the first child of a leaf parent. The message
				// differs by whether this is a versioning add on a domain that has data.
				if (isFromVersionAddLeaf
						&& AccountTableRefUtils.checkAccountTableReference(account, isVerAddLeafOnDomain, parentId)) {
					if (isVerAddLeafOnDomain) {
						return String.format(
								ResManager.loadKDString(
										"科目“%s”已被科目表版本化中的对照信息引用，请先删除对照信息后再进行版本化。",
										"AccountViewSaveValidator_178", "fi-bd-opplugin"),
								pnumber);
					}
					return String.format(
							ResManager.loadKDString("科目“%s”已被科目表版本化中的对照信息引用，请先删除对照信息后再修改。",
									"AccountViewSaveValidator_176", "fi-bd-opplugin"),
							pnumber);
				}
			}

		}

		// This expects every table id to have an entry. A table with no entry throws before the
		// type check runs.
		Set<Long> typeIds = AccountOpContext.getContext().getTableIdTypeIds().get(curAcctTableId);
		if (!typeIds.contains(account.getLong("accounttype_id"))) {
			return String.format(
					ResManager.loadKDString("当前科目的科目表没有编码为%s的科目类型。", "AccountViewSaveValidator_94",
							"fi-bd-opplugin", new Object[0]),
					account.getDynamicObject("accounttype").getString("number"));
		}

		Set<String> numberList = AccountOpContext.getContext().getAccountNumbers(curAcctTableId, createOrgId);
		int repiteNumCountInImportList =
				numberMapInImportList.get(curAcctTableId + "+" + createOrgId + number).intValue();
		// Bumps this key's count so that a later entity in the same batch with the same table, org
		// and number is passed a count one higher than this one.
		numberMapInImportList.put(curAcctTableId + "+" + createOrgId + number, repiteNumCountInImportList + 1);
		String error = isNumRepetition(account, numberList, repiteNumCountInImportList);
		if (!StringUtils.isBlank(error)) {
			return error;
		}
		
		/* 根据科目表应用范围标识，判断是否可以录入 */
		error = checkNumberByTable(account, parentMaps);
		if (!StringUtils.isBlank(error)) {
			return error;
		}

		String acctcurrency = account.getString("acctcurrency");
		if ("descurrency".equals(acctcurrency)) {
			DynamicObjectCollection currencys = account.getDynamicObjectCollection("currencyentry");
			if (currencys.size() == 0) {
				return ResManager.loadKDString("币种为指定币种核算时，币种不能为空。", "AccountViewSaveValidator_134",
						"fi-bd-opplugin", new Object[0]);
			} else {
				List<Long> currIdList = (List<Long>) currencys.stream().map(x -> x.getLong("currency.id"))
						.collect(Collectors.toList());
				Set<Long> currIdSet = new HashSet<>(currIdList);
				// Fewer distinct ids than rows means at least one currency appears twice, e.g. 3
				// rows with ids {1,2,2} give 2 distinct ids.
				if (currIdSet.size() < currIdList.size()) {
					return ResManager.loadKDString("币种为指定币种核算时，币种不能重复。", "AccountViewSaveValidator_186",
							"fi-bd-opplugin", new Object[0]);
				}
			}
		}

		String accTypeProperty = account.getString("accounttype.accounttype");
		String pltypeValue = account.getString("pltype");
		// Type property "4" requires a pltype other than "0", and every other type requires "0".
		// The two checks together make these rules exclusive.
		if ("4".equals(accTypeProperty)
				&& "0".equals(pltypeValue)) {
			return ResManager.loadKDString("科目类型为损益类，损益类型不能为非损益类科目。",
					"AccountViewSaveValidator_7", "fi-bd-opplugin");
		}

		if (!accTypeProperty.equals("4")
				&& !"0".equals(pltypeValue)) {
			return ResManager.loadKDString("科目类型为非损益类，损益类型必须为非损益类科目。",
					"AccountViewSaveValidator_172", "fi-bd-opplugin");
		}

		return "";
	}

	private boolean isCashPropChange(DynamicObject account, DynamicObject parent) {
		boolean isChangeBank = parent.getBoolean("isbank") != account.getBoolean("isbank");
		boolean isChangeCash = parent.getBoolean("iscash") != account.getBoolean("iscash");
		boolean isChangeCashEquivalent =
				parent.getBoolean("iscashequivalent") != account.getBoolean("iscashequivalent");

		boolean isCashPropChange = isChangeBank || isChangeCash || isChangeCashEquivalent;
		return isCashPropChange;
	}

	/**
	 * 判断下级组织是否在该科目下创建过科目（找不到一级科目时返回 true）
	 *
	 * @param account 科目
	 */
	public boolean isSubOrgAcctVersion(DynamicObject account) {
		String firstNumber;
		if (account.getInt("level") == 1) {
			firstNumber = account.getString("number");
		} else {

			// Walks up through parents from this account's own id until level 1 is reached.
			firstNumber = queryFirstAcct(account.getLong("id"), 0);
		}

		// An empty result, meaning no level-1 ancestor was found, is treated as true without
		// running the query.
		if (firstNumber.isEmpty()) {
			return true;
		}

		// Matches this account and every descendant by longnumber prefix.
		QFilter fnumber = new QFilter("longnumber", "like", account.getString("longnumber") + "%");

		QFilter[] filters = {fnumber};

		return isSubOrgCreateAcct(filters, account.getLong("accounttable_id"), account.getLong("useorg_id"));

	}

	/**
	 * 递归找到一级科目，返回其编码，找不到或超过递归层数时返回空串
	 */
	private String queryFirstAcct(long id, int index) {
		// Stops after about 21 lookups so that a cycle in the parent chain cannot recurse forever.
		// In that case it returns the empty string.
		if (index > 20) {
			return "";
		}
		QFilter fid = new QFilter("id", "=", id);
		long pid = 0;
		DataSet pacctSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
				"number, level, parent",
				new QFilter[]{fid}, null);
		for (Row row : pacctSet) {
			int level = row.getInteger("level");
			if (level == 1) {
				return row.getString("number");
			} else {
				pid = row.getLong("parent");
			}
		}
		index++;
		// When a parent id of 0 or no row is found, this returns empty, and the caller treats that
		// as "not found".
		return pid != 0 ? queryFirstAcct(pid, index) : "";
	}

	/**
	 * 返回是否是下级组织创建的科目
	 */
	public boolean isSubOrgCreateAcct(QFilter[] filters, long acctableId, long useOrgId) {
		Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(useOrgId, false);
		QFilter accTableFilter = new QFilter("accounttable", "=", acctableId);
		// Child orgs are queried in batches, each with the table filter and the caller's filters
		// added. Any row returned means a child org created a matching account.
		DataSet accountDt = BatchProcessUtil.batchQueryDataSet(childOrgIds, batchOrgs -> {
			List<QFilter> list = new ArrayList<>();
			QFilter createOrgsfilter = new QFilter("createorg_id", "in", batchOrgs);
			list.add(createOrgsfilter);
			list.add(accTableFilter);
			list.addAll(Arrays.asList(filters));
			return QueryServiceHelper.queryDataSet("kd.fi.bd.opplugin.AccountOpContext.getAccout", "bd_accountview",
					"number", list.toArray(new QFilter[0]),
					null);
		});
		return accountDt.hasNext();
	}
}
