/*
 * Rejects invalid saves of bd_accountview accounts by adding an error message to each failing
 * entity, working in three passes over dataEntities. The first pass runs validate and then
 * bussinessValidate on each entity that has a type, a table and a creating org, and stops at the
 * first message. A failed entity is removed from the id-keyed batch map, so later accounts that
 * name it as their parent no longer find it there. The second pass reports new accounts whose
 * parent is in neither the context's parent map nor that batch map; the third, editValidate,
 * compares each database-loaded entity not yet failed with its stored copy through doEditValidate.
 * Every pass reads lookups prepared by AccountOpContext.init, which must run first and is removed
 * at the end, while porgsMap and acctsMap cache superior orgs and their accounts for the validator
 * instance.
 */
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
import java.util.Calendar;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.Objects;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.fi.bd.consts.AccountType;
import kd.fi.bd.util.DebugTrace;
import java.util.Optional;
import kd.bos.ext.fi.util.DateUtils;
import kd.fi.bd.enums.PeriodStateEnum;
import kd.fi.bd.util.AccountVersionControlChecker;
import java.util.Collections;
import kd.bos.dataentity.Tuple;
import kd.fi.bd.consts.Account;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.AccountUtils;
import java.util.Collection;
import kd.bos.ext.fi.accountref.CheckAccountReferenceResult;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.util.BiTreeNode;

/**
 * Validates account view data on save: checks each account against its parent, its table,
 * its type, its number and its currency settings.
 */
public class AccountViewSaveValidator extends AbstractValidator {
	private static final Log LOGGER = LogFactory.getLog(AccountViewSaveValidator.class);

	/**
	 * Context setup comes first because parentMaps and most checks below read AccountOpContext.
	 * The removals from dataEntitiesMap in the loop must finish before checkParentExsit, so the
	 * parent pass sees failures from the whole batch. editValidate then skips entities listed by
	 * getFalseDataEntities, and AccountOpContext.remove() is the last step, after every reader of
	 * the context.
	 */
	@Override
	public void validate() {
		// Shared save parameters passed to both validate and editValidate; doEditValidate reads
		// its period-type lookups when it compares version dates.
		AccountSaveParam param = AccountSaveParam.getInstance();
		AccountOpContext.init(dataEntities, getOption());
		// Batch lookup of the accounts being saved, keyed by id. validate, bussinessValidate,
		// checkOrgControllevel and checkParentExsit fall back to it when a parent id is missing
		// from parentMaps, and an entry is removed as soon as its account fails.
		HashMap<Long, DynamicObject> dataEntitiesMap = BDUtil.getDynamicDatas(dataEntities);
		// Slot 0 holds the per-table, per-org number counter used to find duplicates inside this
		// batch. Slot 1 holds the stored copies of database-loaded accounts, or null when the
		// batch has only new accounts.
		Object[] prepareData = this.getPrepareData(dataEntities);
		Map<Object, DynamicObject> parentMaps = AccountOpContext.getContext().getParentAccounts();
		Map<String, Integer> numberMapInImportList = (Map<String, Integer>) prepareData[0];
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject account = entity.getDataEntity();
			// An account whose type, table or creating org id is zero gets no checks and no
			// message from this loop.
			if (validateEmpty(account)) {
				continue;
			}
			// The business checks run only when the basic checks return an empty string, so this
			// loop adds at most one message per account.
			String errorMesg = validate(param, account, dataEntitiesMap, numberMapInImportList, parentMaps);
			if (StringUtils.isEmpty(errorMesg)) {
				errorMesg = bussinessValidate(account, dataEntitiesMap, parentMaps, prepareData[1]);
			}
			// isNotBlank is used because validate returns an empty string on success while
			// bussinessValidate returns null.
			if (StringUtils.isNotBlank(errorMesg)) {
				addMessage(entity, errorMesg, ErrorLevel.Error);
				// Removing the failed account means a new child in the same batch that points at
				// it is reported by checkParentExsit, unless parentMaps still holds that parent.
				dataEntitiesMap.remove(account.get("id"));
			}
		}
		// Must run after the loop so that removals for failed accounts are already reflected in
		// dataEntitiesMap.
		checkParentExsit(dataEntities, parentMaps, dataEntitiesMap);
		long tick = System.currentTimeMillis();
		// Edit checks on stored accounts run after all basic checks and the parent pass; the
		// elapsed milliseconds are logged.
		editValidate(param);
		LOGGER.info("account_view_save validate cost: " + (System.currentTimeMillis() - tick));
		// Releases the context set up by init; no call to getContext may follow this line.
		AccountOpContext.remove();
	}

	/**
	 * True when the type, table or creating-org id is zero, which makes validate() pass over the
	 * account without a message.
	 */
	private boolean validateEmpty(DynamicObject account) {
		return account.getLong("accounttype_id") == 0 || account.getLong("accounttable_id") == 0
				|| account.getLong("createorg_id") == 0;
	}

	/**
	 * Looks only at accounts not loaded from the database that have a non-zero parent_id. The
	 * parent is taken from parentMaps first and then from the batch map; when both miss, the
	 * account gets an error and leaves the batch map, which can in turn make its own new children
	 * fail later in the same loop.
	 */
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

	/**
	 * Returns the first failing basic check as a message, or an empty string. The order is:
	 * underscore in the number, the parent checks (version, number, direction, and for new
	 * accounts strategy, dates, upper-org numbers, business and references), the type within the
	 * table, duplicate numbers, the table's coding rules, the currency entries, and the pairing of
	 * type code with pltype.
	 */
	private String validate(AccountSaveParam param, DynamicObject account, HashMap<Long, DynamicObject> dataEntitiesMap,
			Map<String, Integer> numberMapInImportList, Map<Object, DynamicObject> parentMaps) {
		// Uses the loaded table object when present and falls back to the raw accounttable_id
		// field, the same rule getPrepareData uses when it builds the counter keys; both must
		// agree or the counter lookup below misses.
		long curAcctTableId = account.getDynamicObject("accounttable") == null ? account.getLong("accounttable_id")
				: account.getDynamicObject("accounttable").getLong("id");
		// Repair and assign operations relax the accrual-direction rule below.
		boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());
		long parentId = account.getLong("parent_id");
		String number = account.getString("number");

		// Checked before anything else, so an underscore rejects the account even when its parent
		// cannot be found.
		if (number.contains("_")) {
			return String.format(ResManager.loadKDString("科目编码(%s)中不能包含特殊符号下划线。",
					"AccountViewSaveValidator_166", "fi-bd-opplugin"),
					number);
		}
		long createOrgId = account.getLong("createorg_id");

		if (parentId != 0) {
			DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId)
					: parentMaps.get(parentId);
			// A missing parent returns no error here and ends the checks early, so the type,
			// number, coding and currency checks are skipped for this account; checkParentExsit
			// reports it afterwards if the account is new.
			if (parent == null) {
				return "";
			}
			// The parent must be an open version: its enddate has to equal the open end date from
			// AccountVersionUtil.getEndDate(), otherwise the message asks the user to refresh the
			// list.
			if (0 != AccountVersionUtil.compareDate(parent.getDate("enddate"), AccountVersionUtil.getEndDate())) {
				return ResManager.loadKDString("上级科目不是最新版本科目，无法新增，请刷新科目列表后再点击新增。",
						"AccountViewSaveValidator_152", "fi-bd-opplugin");
			}
			String pnumber = parent.getString("number");
			if (number != null && number.equals(pnumber)) {
				return ResManager.loadKDString("科目编码不能与上级科目编码相同。", "AccountViewSaveValidator_1",
						"fi-bd-opplugin");
			}

			// Unless this is a repair or assign run, or the parent's direction is nocontrol, the
			// child must carry exactly the parent's accrualdirection string, so a child set to
			// nocontrol under a controlled parent fails as well.
			if (!isFromRepairOrAssignOp && !"nocontrol".equals(parent.get("accrualdirection")) && !parent
					.getString("accrualdirection").equals(account.getString("accrualdirection"))) {
				return ResManager.loadKDString("上级科目录入方向为借方（贷方），下级科目不能改为贷方（借方）或不控制。",
						"AccountVersionControlChecker_1", "fi-bd-opplugin");
			}
			// The remaining parent checks apply only to accounts that are not yet in the database.
			if (!account.getDataEntityState().getFromDatabase() && parent != null) {//新增科目
				// 判断上级科目的控制策略为共享则只能在上级科目的创建组织新增下级
				String pctrlstrategy = parent.getString("ctrlstrategy");
				// When the parent's ctrlstrategy is 5 or 6, a new child is allowed only in the
				// parent's creating org.
				if (createOrgId != parent.getLong("createorg_id") && ("5".equals(pctrlstrategy)
						|| "6".equals(pctrlstrategy))) {
					return ResManager.loadKDString("上级科目是共享策略，只能在上级科目的创建组织新增下级。", "AccountViewSaveValidator_2",
							"fi-bd-opplugin");
				}
				Date startDate = parent.getDate("startdate");
				Date curDate = account.getDate("startdate");
				LOGGER.info("AccountViewSaveValidator_validate_parentstartdate:" + startDate + " ,curDatestartdate:"
						+ curDate);
				// compareDate returning -1 means the new account starts before its parent version
				// does, which is rejected.
				if (-1 == AccountVersionUtil.compareDate(curDate, startDate)) {
					return ResManager.loadKDString("上级科目在后续期间已经进行过版本化，无法在历史期间新增科目。",
							"AccountViewSaveValidator_92", "fi-bd-opplugin");
				}

				// Outside assign runs, the context map indexed by table id and then by creating
				// org lists numbers that the new number must not match; a hit asks the user to
				// assign the account from above. A missing table or org entry skips the check.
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

				// A leaf parent means this account would become its first child, which is what the
				// business and reference checks below key on.
				boolean isFromVersionAddLeaf = parent.getBoolean("isleaf"); // 上级为末级，即新增的是其第一个下级

				boolean isExistonOrgDomain = false;
				if (isFromVersionAddLeaf) {
					// Business is checked from the new account's startdate onward; any hit rejects
					// adding a child directly under this parent.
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
				// Without the isversion option the check repeats with no date, so business in any
				// period blocks adding a child under a leaf parent.
				if (!isVersion && parent.getBoolean("isleaf")) {
					// 不是版本化界面，且上级科目在当前组织域已有业务数据
					boolean isExitBiz = BizHappenUtils.existsOnOrgDomain(parent.getLong("masterid"), createOrgId, null);
					if (isExitBiz) {
						// loadKDString receives the parent number as its format argument here,
						// unlike the String.format calls elsewhere.
						return ResManager.loadKDString("%s科目已做账，请通过版本化操作新增下级。", "AccountViewSaveValidator_109",
								"fi-bd-opplugin", parent.getString("number"));
					}
				}
				// Fills the flag with an undated business check when the dated one did not run or
				// found nothing; the cash-flag rule and the reference rule below both use it.
				if (!isExistonOrgDomain) {
					isExistonOrgDomain = BizHappenUtils.existsOnOrgDomain(parent.getLong("masterid"), createOrgId, null);
				}

				// 现金及现金等价物字段不可改
				boolean pIsLeaf = parent.getBoolean("isleaf");
				boolean isCashPropChange = isCashPropChange(account, parent);
				long masterId = parent.getLong("masterid");
				String pNumber = parent.getString("number");
				// A first child under a leaf parent may not differ from the parent in its bank,
				// cash or cash-equivalent flag when the parent has business or AccountService
				// reports it as the first versioned child for this table.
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
				// Only the first-child case consults the table-version reference check; the
				// message depends on whether a version run on an account with business is in
				// progress.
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

		// The table must offer the account's type; the table-to-types map comes from
		// AccountOpContext.init.
		Set<Long> typeIds = AccountOpContext.getContext().getTableIdTypeIds().get(curAcctTableId);
		if (!typeIds.contains(account.getLong("accounttype_id"))) {
			return String.format(
					ResManager.loadKDString("当前科目的科目表没有编码为%s的科目类型。", "AccountViewSaveValidator_94",
							"fi-bd-opplugin", new Object[0]),
					account.getDynamicObject("accounttype").getString("number"));
		}

		Set<String> numberList = AccountOpContext.getContext().getAccountNumbers(curAcctTableId, createOrgId);
		// The key joins table id, '+', org id and number with no separator after the org, so table
		// 10, org 20 and number 1001 give 10+201001. The count is read before it is incremented:
		// the first account with that key sees 0 and passes, and the second sees 1 and fails as a
		// duplicate inside this batch.
		int repiteNumCountInImportList =
				numberMapInImportList.get(curAcctTableId + "+" + createOrgId + number).intValue();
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
		// In the descurrency mode the currency entry needs at least one row and no currency may
		// appear twice.
		if ("descurrency".equals(acctcurrency)) {
			DynamicObjectCollection currencys = account.getDynamicObjectCollection("currencyentry");
			if (currencys.size() == 0) {
				return ResManager.loadKDString("币种为指定币种核算时，币种不能为空。", "AccountViewSaveValidator_134",
						"fi-bd-opplugin", new Object[0]);
			} else {
				// Duplicates are found by size: ids 7 and 7 give a list of 2 but a set of 1, and 1
				// < 2 fails.
				List<Long> currIdList = (List<Long>) currencys.stream().map(x -> x.getLong("currency.id"))
						.collect(Collectors.toList());
				Set<Long> currIdSet = new HashSet<>(currIdList);
				if (currIdSet.size() < currIdList.size()) {
					return ResManager.loadKDString("币种为指定币种核算时，币种不能重复。", "AccountViewSaveValidator_186",
							"fi-bd-opplugin", new Object[0]);
				}
			}
		}

		String accTypeProperty = account.getString("accounttype.accounttype");
		String pltypeValue = account.getString("pltype");
		// Type code 4 demands a pltype other than 0, and any other type code demands pltype 0;
		// together these make pltype 0 exactly when the type code is not 4.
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

	/**
	 * True when the account's bank, cash or cash-equivalent flag differs from the parent's in
	 * either direction.
	 */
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
		// Level-1 accounts are their own root; deeper accounts walk upward through queryFirstAcct.
		// An empty root number, from a broken chain or a walk that is too deep, makes the method
		// answer true without querying.
		if (account.getInt("level") == 1) {
			firstNumber = account.getString("number");
		} else {

			firstNumber = queryFirstAcct(account.getLong("id"), 0);
		}

		if (firstNumber.isEmpty()) {
			return true;
		}

		// The prefix match on longnumber covers the account itself and every account whose
		// longnumber starts with it; isSubOrgCreateAcct then looks for such accounts created by
		// child orgs of the use org in the same table.
		QFilter fnumber = new QFilter("longnumber", "like", account.getString("longnumber") + "%");

		QFilter[] filters = {fnumber};

		return isSubOrgCreateAcct(filters, account.getLong("accounttable_id"), account.getLong("useorg_id"));

	}

	/**
	 * 递归找到一级科目，返回其编码，找不到或超过递归层数时返回空串
	 */
	private String queryFirstAcct(long id, int index) {
		// Depth guard: calls with index 0 to 20 each run one query, so the walk stops after 21
		// lookups and returns an empty string.
		if (index > 20) {
			return "";
		}
		QFilter fid = new QFilter("id", "=", id);
		long pid = 0;
		DataSet pacctSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
				"number, level, parent",
				new QFilter[]{fid}, null);
		// A row at level 1 ends the walk with its number; otherwise its parent id is kept for the
		// next call. When no row comes back, pid stays 0 and the walk also ends with an empty
		// string.
		for (Row row : pacctSet) {
			int level = row.getInteger("level");
			if (level == 1) {
				return row.getString("number");
			} else {
				pid = row.getLong("parent");
			}
		}
		index++;
		return pid != 0 ? queryFirstAcct(pid, index) : "";
	}

	/**
	 * 返回是否是下级组织创建的科目
	 */
	public boolean isSubOrgCreateAcct(QFilter[] filters, long acctableId, long useOrgId) {
		// Child org ids of the use org come from BDUtil with the flag false. BatchProcessUtil
		// splits them into batches, each queried with the creating-org, table and caller filters,
		// and the combined DataSet has a row when any child org created a matching account.
		Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(useOrgId, false);
		QFilter accTableFilter = new QFilter("accounttable", "=", acctableId);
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

    /**
     * 判断会计科目副本的启用日期是否与会计科目的启用日期处于同一期间
     * 
     * @param param 校验器的通用参数
     * @param books 存在会计科目的会计账簿
     * @param startDate 会计科目开始使用日期
     * @param subAcctStartDate 会计科目副本开始使用日期
     * @return 处于同一期间（无账簿时为同一年月）返回true
     */
    private boolean isReversion(AccountSaveParam param, List<DynamicObject> books, Date startDate,
        Date subAcctStartDate) {
        // 账簿对应的【期间类型、期间】
        Map<String, List<DynamicObject>> periodTypeDatePeriodMap = param.getPeriodTypeDatePeriodMap();// 这里面的key是periodtypeId-startDate的毫秒数

        // 会计账本为空，且【会计科目】的启用日期与【会计科目副本】的启用日期年月相同则返回true
        if (books.isEmpty()) {// 会计账本为空
            // 时间转换
            Calendar c = Calendar.getInstance();
            // Year and month become one integer, the year times 100 plus the zero-based
            // Calendar.MONTH, so month index 4 of year Y gives Y*100+4; both dates use the same
            // encoding, so equal values mean the same calendar month. When there are no books and
            // the months differ, the loop below does not run and false is returned.
            c.setTime(startDate);
            int curTime = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);

            c.setTime(subAcctStartDate);
            int lastVersionTime = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
            // 当开始使用时间与起始版本使用时间年月相同
            if (curTime == lastVersionTime) {
                return true;
            }
        }

        // For each book, the periods of its period type that contain startDate are looked up once
        // per period type and start time and then cached in the param's map under the key
        // periodTypeId-startDate millis.
        for (DynamicObject book : books) {
            long periodTypeId = book.getLong("periodtype.id");

            String periodTypeDatePeriodMapkey =
                StringUtils.join(new Object[] {periodTypeId, startDate.getTime()}, '-');// 使用期间类型为该id且适用日期范围包含startDate的期间
            List<DynamicObject> periodLists = periodTypeDatePeriodMap.get(periodTypeDatePeriodMapkey);
            if (periodLists == null) {// 期间类型为该id且适用日期范围包含startDate的期间不在期间集合里，重新查找
                // The query takes periods with begindate <= startDate < enddate, so the period end
                // itself is excluded.
                QFilter qdate = new QFilter("begindate", "<=", startDate)
                    .and(new QFilter("enddate", ">", startDate));
                DynamicObjectCollection periodDyos = QueryServiceHelper.query("bd_period", "begindate,enddate",
                    new QFilter[] {new QFilter("periodtype", "=", periodTypeId), qdate}, "id desc");
                periodLists = new ArrayList<>(periodDyos);
                periodTypeDatePeriodMap.put(periodTypeDatePeriodMapkey, periodLists);
            }

            for (DynamicObject period : periodLists) {
                // The copy's start date counts as inside a period when it is on or after begindate
                // and on or before enddate, so a start equal to enddate is accepted here even
                // though the query above excludes it for startDate.
                if (!subAcctStartDate.before(period.getDate("begindate")) && ((subAcctStartDate.before(
                    period.getDate("enddate")) || subAcctStartDate.compareTo(period.getDate("enddate")) == 0))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 按科目表的设置校验科目编码
     *
     * @param account 科目
     * @param parentMaps 上级科目
     * @return 错误信息，校验通过返回空字符串
     */
    private String checkNumberByTable(DynamicObject account, Map<Object, DynamicObject> parentMaps) {
        // Reads the coding rules from the loaded table object: the separator, the international
        // flag, accountlevel as dash-separated digit counts per level, and the parent-prefix flag.
        DynamicObject accountTable = account.getDynamicObject("accounttable");
        boolean isinternational = accountTable.getBoolean("isinternational");
        boolean isextendpnum = accountTable.getBoolean("isextendpnum");
        String seperator = accountTable.getString("seperator");
        String number = account.getString("number");
        int level = account.getInt("level");
        String accountlevel = accountTable.getString("accountlevel");

        // 科目表未设置分隔符时，科目编码不允许包含分隔符；设置了分隔符时，非一级科目须包含分隔符
        if (StringUtils.isEmpty(seperator)) {
            if (number.contains(".")) {
                return ResManager.loadKDString("当前科目表未设置分隔符，科目不允许包含分隔符。", "AccountViewSaveValidator_135",
                    "fi-bd-opplugin", new Object[] {});
            }
        } else {
            if (level != 1 && !number.contains(seperator)) {
                return String.format(ResManager.loadKDString("当前科目表分隔符为“%s”，非一级科目请设置分隔符。",
                    "AccountViewSaveValidator_136", "fi-bd-opplugin", new Object[] {}), seperator);
            }
        }

        // International tables only cap the length of each segment; other tables require exact
        // lengths.
        if (isinternational) {
            String[] accountlevels = accountlevel.split("-");
            if (!StringUtils.isEmpty(seperator)) {

                // The separator is escaped with a backslash because split takes a regular
                // expression; an unescaped '.' would match every character.
                String[] splitNumbers = number.split("\\" + seperator);

                for (int i = 0; i < splitNumbers.length; i++) {
                    // Segment i is measured against the i-th level width: with accountlevel 4-2-2,
                    // the number 1001.123 fails because its second segment has 3 characters and
                    // the limit is 2.
                    if (splitNumbers[i].length() > Integer.parseInt(accountlevels[i])) {
                        return ResManager.loadKDString("国际准则下，每级科目编码设置不能超过对应级次的科目表级次设置。",
                            "AccountViewSaveValidator_11", "fi-bd-opplugin", new Object[] {});
                    }
                }
            }
        } else {
            String[] accountlevels = accountlevel.split("-");
            // 除去分隔符的科目编码
            String noneSplitNumber = number;
            if (!StringUtils.isEmpty(seperator)) {
                // Removes the separator, escaped the same way for replaceAll, so only code
                // characters are counted.
                noneSplitNumber = number.replaceAll("\\" + seperator, ""); // 替换分隔符
            }
            int curLength = noneSplitNumber.length();
            int rightLength = 0;

            // 添加考虑科目表级次数小于科目级次的情况
            if (accountlevels.length < level) {
                return String.format(ResManager.loadKDString("科目表设置的最大级次是%d级，当前科目编码超过该级次，请检查科目编码的设置。",
                    "AccountViewSaveValidator_137", "fi-bd-opplugin", new Object[] {}), accountlevels.length);
            }
            // The widths up to the account's level must add up to the stripped length:
            // accountlevel 4-2-2, level 2 and number 1001.01 give 4+2=6 against 100101 of length
            // 6, which passes.
            for (int i = 0; i < level; i++) {
                rightLength += Integer.parseInt(accountlevels[i]);
            }
            // 长度不等于当前科目级次对应的科目表长度
            if (rightLength != curLength) {
                return String.format(ResManager.loadKDString("当前科目表级次为'%1$s'，%2$d级科目编码位数不符合科目表的设置。",
                    "AccountViewSaveValidator_138", "fi-bd-opplugin", new Object[] {}), accountlevel,
                    level);
            }

            // 添加考虑外码大于总位数的情况
            int maxLength = 0;
            for (String perlevel : accountlevels) {
                maxLength += Integer.parseInt(perlevel);
            }
            // 实际科目长度超过了科目表的级次
            if (curLength > maxLength) {
                return String.format(ResManager.loadKDString("科目表设置的最大级次是%d级，当前科目编码超过该级次，请检查科目编码的设置。",
                    "AccountViewSaveValidator_137", "fi-bd-opplugin", new Object[] {}), accountlevels.length);
            }

            if (!StringUtils.isEmpty(seperator)) {

                // With a separator, each segment must match its width exactly: 100.101 at level 2
                // under 4-2-2 has the right total of 6 but fails because its first segment has 3
                // characters, not 4.
                String[] splitNumbers = number.split("\\" + seperator);
                for (int i = 0; i < splitNumbers.length; i++) {
                    if (splitNumbers[i].length() != Integer.parseInt(accountlevels[i])) {
                        return String.format(ResManager.loadKDString("当前科目表级次为'%1$s'，%2$d级科目编码位数不符合科目表的设置。",
                            "AccountViewSaveValidator_138", "fi-bd-opplugin", new Object[] {}), accountlevel, level);
                    }
                }
            }

        }

        // The prefix rule uses only parentMaps, not the batch map, so a parent that is new in the
        // same batch is not checked here; with isextendpnum set, 100101 under parent 1001 passes
        // and 200101 fails.
        DynamicObject parentAcct = account.getLong("parent_id") == 0 ? null : parentMaps.get(account.getLong("parent_id"));
        if (parentAcct != null && isextendpnum) {
            String parentNum = parentAcct.getString("number");
            if (!number.startsWith(parentNum)) {
                return ResManager.loadKDString("编码前缀与上级编码不一致。", "AccountViewSaveValidator_14", "fi-bd-opplugin",
                    new Object[] {});
            }
        }

        return "";
    }



    /**
     * Builds what validate() needs before its loop. Every account contributes its counter key with
     * the value 0, so duplicates in the batch share one key and the counting happens in
     * validate(). Database-loaded accounts are collected by id and their stored copies loaded,
     * leaving slot 1 null when there are none.
     */
    private Object[] getPrepareData(ExtendedDataEntity[] dataEntities) {
        Object[] result = new Object[2];

        Map<String, Integer> numberMapInImportList = new HashMap<>(); // 记录导入列表中的科目编码
        List<Long> idsInDB = new ArrayList<>();
        // 从导入列表中提取科目编码，为重复性校验做准备
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject acct = entity.getDataEntity();
            DynamicObject accttable = acct.getDynamicObject("accounttable");
            long accttableid = accttable == null ? acct.getLong("accounttable_id") : accttable.getLong("id");
            long createorgid = acct.getLong("createorg_id");
            String number = acct.getString("number");
            if (numberMapInImportList.get(accttableid + "+" + createorgid + number) == null) {
                numberMapInImportList.put(accttableid + "+" + createorgid + number, 0);
            }
            // 已存在于数据库中的科目，记录其id
            if (acct.getDataEntityState().getFromDatabase()) {
                idsInDB.add(acct.getLong("id"));
            }
        }
        result[0] = numberMapInImportList;

        // 加载数据库中已存在的科目
        if (!idsInDB.isEmpty()) {
            // loadFromCache returns a map keyed by primary key; bussinessValidate and
            // checkOrgControllevel look the stored copies up in it by account id.
            Map<Object, DynamicObject> acctsInDB = BusinessDataServiceHelper
                .loadFromCache(idsInDB.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
            result[1] = acctsInDB;
        }
        return result;
    }

    /**
     * 判断科目编码是否重复
     *
     * @param account 科目
     * @param numberList 科目所在的科目表的所有科目
     * @param repiteNumCountInImportList 导入列表中重复的科目编码计数
     * @return 错误信息，不重复返回空字符串
     */
    protected String isNumRepetition(DynamicObject account, Set<String> numberList, int repiteNumCountInImportList) {
        // Accounts with a non-zero masterid get an empty string without either check. For the
        // rest, the number is first checked against the numbers the context holds for the table
        // and org, then against the batch count passed in.
        String number = account.getString("number");
        long masterid = account.getLong("masterid");
        // 主科目才校验重复，副科目不用校验
        if (masterid == 0) {
            // 利用集合numberList判断是否存在该科目编码
            if (numberList.contains(number)) {
                return ResManager.loadKDString("编码已存在。", "AccountViewSaveValidator_15", "fi-bd-opplugin",
                    new Object[] {});
            }
            // 判断科目在导入列表中是否重复
            if (repiteNumCountInImportList != 0) {
                return ResManager.loadKDString("编码在导入列表中已存在。", "AccountViewSaveValidator_16", "fi-bd-opplugin",
                    new Object[] {});
            }
        }
        return "";
    }

    /**
     * 上级组织缓存
     */
    protected Map<Long, List<Long>> porgsMap = new HashMap<>();
    /**
     * 会计科目缓存
     */
    private Map<Long, Map<Long, List<Map<String, String>>>> acctsMap = new HashMap<>();

    /**
     * 从会计科目缓存中获取指定编码且控制层级最高的科目
     *
     * @param acctsMap 会计科目缓存
     * @param tableId 会计科目表id
     * @param useorgId 使用组织id
     * @param number 科目编码
     *
     * @return 对应的科目信息，不存在时返回null
     */
    protected Map<String, String> getCtrlAcct(Map<Long, Map<Long, List<Map<String, String>>>> acctsMap, Long tableId,
        Long useorgId, String number) {
        // Scans the cached list for the use org and returns the row with the given number and the
        // highest orgcontrollevel. Since the comparison is >=, a later row with an equal level
        // replaces an earlier one, so levels 1, 3, 3 return the second row with 3. The result is
        // null when the table or org is not cached or no number matches.
        Map<String, String> result = null;
        Map<Long, List<Map<String, String>>> tableAcctMap = acctsMap.get(tableId);
        if (tableAcctMap != null) {
            List<Map<String, String>> orgAcctList = tableAcctMap.get(useorgId);
            if (orgAcctList != null) {
                long maxOrgCtrlLevel = 0;
                for (Map<String, String> map : orgAcctList) {
                    String cnum = map.get("number");
                    if (cnum.equals(number)) {
                        long cctrllevel = Long.parseLong(map.get("orgcontrollevel"));
                        if (cctrllevel >= maxOrgCtrlLevel) {
                            maxOrgCtrlLevel = cctrllevel;
                            result = map;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 缓存并封装会计科目
     *
     * @param acctsMap 会计科目缓存
     * @param useorgId 使用组织id
     * @param accounttableId 会计科目表id
     */
    protected void cacheAccts(Map<Long, Map<Long, List<Map<String, String>>>> acctsMap, long useorgId,
        long accounttableId) {
        // Superior org ids are fetched once per use org and kept in porgsMap, and
        // checkOrgControllevel later reads that entry directly, so cacheAccts must run before it.
        // With no superior orgs nothing is cached and getCtrlAcct finds nothing.
        List<Long> porgIds = porgsMap.get(useorgId);
        if (porgIds == null) {
            porgIds = BDUtil.getAllSuperiorOrgIds(useorgId, false);
            porgsMap.put(useorgId, porgIds);
        }
        if (!porgIds.isEmpty()) {
            // The accounts for a table and use org are queried once and the list is stored even
            // when empty, so later calls for the same pair skip the query.
            Map<Long, List<Map<String, String>>> tableAcctMap =
                acctsMap.computeIfAbsent(accounttableId, f -> new HashMap<>());
            List<Map<String, String>> orgAcctList = tableAcctMap.get(useorgId);

            if (orgAcctList == null) {// 会计科目缓存里没有该使用组织的科目
                orgAcctList = new ArrayList<>();
                QFilter q1 = new QFilter("accounttable", "=", accounttableId);
                QFilter q2 = new QFilter("createorg", "in", porgIds);// 所有上级组织创建的科目
                // try-with-resources closes the DataSet once it has been read.
                try (
                    DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                        "id,masterid,number,createorg,isallowca,orgcontrollevel", new QFilter[] {q1, q2}, null)) {
                    // 记录科目编码、控制层级以及是否允许录入核算维度
                    Row row = null;
                    while (dt.hasNext()) {
                        row = dt.next();
                        Map<String, String> map = new HashMap<>();
                        map.put("number", row.getString("number"));
                        map.put("orgcontrollevel", row.getString("orgcontrollevel"));
                        // isallowca is stored in its string form so that Boolean.parseBoolean can
                        // read it back in checkOrgControllevel; orgcontrollevel stays a string and
                        // is parsed where it is compared.
                        map.put("isallowca", String.valueOf(row.get("isallowca")));
                        orgAcctList.add(map);
                    }
                }
                tableAcctMap.put(useorgId, orgAcctList);
            }
        }
    }
    /**
     * Two paths. For database-loaded accounts or assign runs, checks run only when isallowca or
     * orgcontrollevel is among the changed properties; they compare against the stored copy, and
     * then the method returns. For other accounts it checks who may create level-1 accounts, the
     * upper org's account with the parent's number, and whether an upper or lower org already
     * created accounts at this level under the parent.
     */
    private String checkOrgControllevel(DynamicObject account, Map<Long, DynamicObject> dataEntitiesMap, Map<Object, DynamicObject> parentMaps,
        Object acctsInDB, boolean isEdit) {
        boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());
        long parentId = account.getLong("parent_id");
        long masterid = account.getLong("masterid");
        long useorgId = account.getLong("useorg_id");
        long accounttableId = account.getLong("accounttable_id");
        long tableOrgId = account.getDynamicObject("accounttable").getLong("org_id");
        boolean isallowca = account.getBoolean("isallowca");
        int controllevel = Integer.parseInt(account.getString("orgcontrollevel"));
        Map<String, String> ctrlAcct = null;
        boolean isAssign = this.getOption().containsVariable("isassign");
        if (isEdit || isAssign) {
            Iterable<IDataEntityProperty> it = account.getDataEntityState().getBizChangedProperties();
            boolean checkFlag = false;
            // Stops at the first changed property that is isallowca or orgcontrollevel; other
            // changes leave checkFlag false, and the edit path returns an empty string.
            for (IDataEntityProperty iDataEntityProperty : it) {
                String changeKey = iDataEntityProperty.getName();
                if (changeKey.equals("isallowca") || changeKey.equals("orgcontrollevel")) {
                    checkFlag = true;
                    break;
                }
            }
            if (checkFlag) {
                long id = account.getLong("id");
                // The stored copy comes from the map that getPrepareData loaded, keyed by account
                // id.
                DynamicObject acctInDB = ((Map<Long, DynamicObject>) acctsInDB).get(id);
                boolean isallowcaDB = acctInDB.getBoolean("isallowca");
                // Only switching isallowca on is checked: the upper org's same-numbered account
                // and the parent must both allow it, except in repair or assign runs.
                if (isallowca && !isallowcaDB) {
                    cacheAccts(this.acctsMap, useorgId, accounttableId);
                    ctrlAcct = getCtrlAcct(this.acctsMap, accounttableId, useorgId, account.getString("number"));
                    if (ctrlAcct != null) {
                        boolean ctrlIsallowca = Boolean.parseBoolean(ctrlAcct.get("isallowca"));
                        if (!ctrlIsallowca && !isFromRepairOrAssignOp) {
                            return ResManager.loadKDString("上级组织不勾选允许公司增加下级科目时，下级组织也不能勾选。",
                                "AccountViewSaveValidator_22", "fi-bd-opplugin");
                        }
                    }
                    if (parentId != 0L) {
                        DynamicObject parent =
                            parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);
                        if (parent != null) {
                            boolean pisallowca = (boolean)parent.getBoolean("isallowca");
                            if (!pisallowca && !isFromRepairOrAssignOp) {
                                return ResManager.loadKDString("上级科目不勾选允许公司增加下级科目时，下级科目也不能勾选。",
                                    "AccountViewSaveValidator_23", "fi-bd-opplugin");
                            }
                        }
                    }
                }
                // Lowering the control level, for example from a stored 3 to 2, must stay at or
                // above the upper org's level for this number and the parent's level; raising it
                // is handled in the else branch.
                int controllevelDB = Integer.parseInt(acctInDB.getString("orgcontrollevel"));
                if (controllevel < controllevelDB) {
                    cacheAccts(this.acctsMap, useorgId, accounttableId);
                    ctrlAcct = getCtrlAcct(this.acctsMap, accounttableId, useorgId, account.getString("number"));
                    if (ctrlAcct != null) {
                        int ctrlcontrollevel = Integer.parseInt(ctrlAcct.get("orgcontrollevel"));
                        if (controllevel < ctrlcontrollevel) {
                            return ResManager.loadKDString("当前组织科目的控制级次必须大于等于上级组织该科目的控制级次。",
                                "AccountViewSaveValidator_141", "fi-bd-opplugin");
                        }
                    }
                    if (parentId != 0L) {
                        DynamicObject parent =
                            parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);
                        if (parent != null) {
                            int pcontrollevel = Integer.parseInt(parent.getString("orgcontrollevel"));
                            if (controllevel < pcontrollevel) {
                                return ResManager.loadKDString("当前科目的控制级次必须大于等于上级科目的控制级次。",
                                    "AccountViewSaveValidator_142", "fi-bd-opplugin");
                            }
                        }
                    }
                } else if(controllevel > controllevelDB) {
                    // Raising the level is blocked when a subordinate org or sub-account has a lower level
                    List<Long> subOrgIds = BDUtil.getAllSubordinateOrgs(useorgId, true);
                    boolean exist = false;
                    // try-with-resources closes the DataSet; the account's own row is skipped so
                    // that its stored level does not count.
                    try(DataSet ds = BDUtil.getAllSubAccts(account, new HashSet<>(subOrgIds))) {
                        for (Row row : ds) {
                            if (row.getLong("id") == account.getLong("id")) {
                                continue;
                            }
                            // A lower-org or sub-account row with a smaller controllevel, for
                            // example 2 when raising to 3, blocks the raise.
                            if (controllevel > Integer.parseInt(row.getString("controllevel"))) {
                                exist = true;
                                break;
                            }
                        }
                    }
                    if(exist) {
                        return ResManager.loadKDString("当前科目控制级次必须小于等于下级组织和下级科目的控制级次。",
                            "AccountViewSaveValidator_155", "fi-bd-opplugin");
                    }
                }
            }
            // Edit and assign runs end here, so the creation rules below apply only to new
            // accounts outside assign runs.
            return "";
        }
        // A new main level-1 account must be created in the table's own org.
        if (useorgId != tableOrgId && masterid == 0L && parentId == 0L) {
            return ResManager.loadKDString("一级科目只能由科目表的创建组织创建。", "AccountViewSaveValidator_17",
                "fi-bd-opplugin");
        }
        if (parentId != 0L) {
            DynamicObject parent =
                parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);
            if (parent != null) {
                // Fills porgsMap and acctsMap for this use org, then looks up the upper org's
                // account that has the parent's number.
                cacheAccts(this.acctsMap, useorgId, accounttableId);
                ctrlAcct = getCtrlAcct(this.acctsMap, accounttableId, useorgId, parent.getString("number"));
                if (ctrlAcct != null) {
                    // The flag, number and control level all come from the upper org's
                    // same-numbered account held in ctrlAcct.
                    boolean ctrlIsallowca = Boolean.parseBoolean(ctrlAcct.get("isallowca"));
                    if (!ctrlIsallowca) {
                        return String.format(
                            ResManager.loadKDString("上级组织%s科目勾选了'不允许下级组织增加科目'选项，下级组织不允许增加该科目的下级科目。",
                                "AccountViewSaveValidator_139", "fi-bd-opplugin"),
                            ctrlAcct.get("number"));
                    }
                    int ctrlOrgcontrollevel = Integer.parseInt(ctrlAcct.get("orgcontrollevel"));
                    int level = account.getInt("level");
                    // The new account must sit below the upper org's control level: with a control
                    // level of 3, a level-3 account is rejected and a level-4 account passes.
                    if (level <= ctrlOrgcontrollevel) {
                        return String.format(
                            ResManager.loadKDString("上级组织%1$s科目控制到%2$d级，当前科目级次为%3$d，不允许新增。",
                                "AccountViewSaveValidator_19", "fi-bd-opplugin"),
                            ctrlAcct.get("number"), Integer.parseInt(ctrlAcct.get("orgcontrollevel")),
                            account.getInt("level"));
                    }
                }
                // Outside assign runs, the parent's longnumber prefix and the new account's level
                // are matched against the accounts of superior orgs, read from porgsMap as filled
                // by cacheAccts above, and then against the accounts of lower orgs.
                if (!isAssign) {
                    int level = account.getInt("level");
                    List<Long> porgIds = this.porgsMap.get(useorgId);
                    QFilter forgId = new QFilter("org", "in", porgIds);
                    QFilter facctTableId = new QFilter("accounttable", "=", accounttableId);
                    QFilter fnumber = QFilter.like("longnumber", parent.getString("longnumber") + "%");
                    QFilter flevel = new QFilter("level", "=", level);
                    DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview", "id",
                        new QFilter[] {forgId, fnumber, flevel, facctTableId});
                    if (Objects.nonNull(dyn)) {
                        return String.format(ResManager.loadKDString("上级“组织”创建了%s级“科目”，当前“组织”不能再创建同级次“科目”。",
                            "AccountViewSaveValidator_173", "fi-bd-opplugin"), level, level);
                    }
                    // Lower orgs plus the use org itself are queried in batches, and the rows are
                    // split by whether they belong to the use org.
                    List<Long> subOrgIds = BDUtil.getAllSubordinateOrgs(useorgId, false);
                    subOrgIds.add(useorgId);
                    DataSet subOrgDs = BatchProcessUtil.batchQueryDataSet(subOrgIds, (batchOrgs) -> {
                        String algoKey = this.getClass() + ".add";
                        DataSet datas = QueryServiceHelper.queryDataSet(algoKey, "bd_accountview", "number,org.id",
                            new QFilter[] {new QFilter("org", "in", batchOrgs), fnumber, flevel, facctTableId}, null);
                        return datas;
                    });
                    // Numbers found only in subordinate orgs mean a lower org already created this level
                    Set<String> mid1 = new HashSet<>(10);
                    Set<String> mid2 = new HashSet<>(10);
                    for (Row row : subOrgDs) {
                        if (row.getLong("org.id") == useorgId) {
                            mid1.add(row.getString("number"));
                        } else {
                            mid2.add(row.getString("number"));
                        }
                    }
                    // Use org {100101} against lower orgs {100101, 100102} leaves {100102}, so the
                    // check fails.
                    mid2.removeAll(mid1);
                    if (!mid2.isEmpty()) {
                        return String.format(ResManager.loadKDString("下级组织创建了%s级科目，当前组织不能再创建同级次科目。",
                            "AccountViewSaveValidator_110", "fi-bd-opplugin"), level, level);
                    }
                    boolean pisallowca = (boolean)parent.getBoolean("isallowca");
                    int pcontrollevel = Integer.parseInt(parent.getString("orgcontrollevel"));
                    // A parent without isallowca forbids the child from setting it, except in
                    // repair or assign runs; when both allow it, the child's control level must be
                    // at least the parent's, so parent 2 and child 1 fails.
                    if ((!isFromRepairOrAssignOp && (!pisallowca && isallowca))) {
                        return ResManager.loadKDString("上级科目不允许公司增加下级科目时，下级科目也不允许。",
                            "AccountViewSaveValidator_20", "fi-bd-opplugin");
                    }
                    if (pisallowca && (isallowca && controllevel < pcontrollevel)) {
                        return ResManager.loadKDString("上级科目控制级次必须小于等于下级科目的控制级次。",
                            "AccountViewSaveValidator_140", "fi-bd-opplugin");
                    }
                }
            }
        }
        return "";
    }
    /**
     * Collects the number column of each row, in order.
     */
    private List<String> getNumber(DataSet ds) {
        List<String> list = new ArrayList<String>(10);
        for (Row row : ds) {
            list.add(row.getString("number"));
        }
        return list;
    }

    /**
     * fieldKeys and fieldNames are parallel arrays, with the name at index i labelling the
     * property at index i in messages, so both must keep the same order and length; entryFields
     * and entryFieldNames pair up the same way for dimension rows.
     */
    private static String[] fieldKeys = new String[] {"acnotice", "ischangecurrency", "bw", "isqty"};
    private static String[] fieldNames = new String[] {
        ResManager.loadKDString("往来通知", "AccountViewSaveValidator_26", "fi-bd-opplugin"),
        ResManager.loadKDString("期末调汇", "AccountViewSaveValidator_27", "fi-bd-opplugin"),
        ResManager.loadKDString("表外科目", "AccountViewSaveValidator_28", "fi-bd-opplugin"),
        ResManager.loadKDString("数量核算", "AccountViewSaveValidator_29", "fi-bd-opplugin")};
    protected static String[] entryFields = new String[] {"isrequire", "isdetail", "enaccheck"};
    private static String[] entryFieldNames = new String[] {ResManager.loadKDString("必录", "AccountViewSaveValidator_30", "fi-bd-opplugin"),
        ResManager.loadKDString("明细", "AccountViewSaveValidator_31", "fi-bd-opplugin"),
        ResManager.loadKDString("往来核算", "AccountViewSaveValidator_32", "fi-bd-opplugin")};

    /**
     * Direction markers that match the literal SUB and PAR strings passed to checkItems.
     */
    private static final String ITEMCHECK_SUB = "SUB";
    private static final String ITEMCHECK_PAR = "PAR";

    /**
     * Returns the first failing business rule as a message, or null when everything passes. Org
     * control levels run first, followed by flag combinations, type limits, units, dimension rows,
     * the currency mode, the settings inherited from the parent, and finally duplicate-dimension
     * detection across page rows and stored rows. acctsInDB is slot 1 of the prepared data and is
     * null when no account was loaded from the database.
     */
    private String bussinessValidate(DynamicObject dataEntity, Map<Long, DynamicObject> dataEntitiesMap, Map<Object, DynamicObject> parentMaps, Object acctsInDB) {
        boolean isEdit = dataEntity.getDataEntityState().getFromDatabase();
        boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());
        // A startdate needs at least one later cross period from BDUtil; an empty result means the
        // period for that date has not been set up.
        if (null != dataEntity.getDate("startdate") && BDUtil.getLaterCrossPeriods(dataEntity.getDate("startdate")).isEmpty()) {
            return ResManager.loadKDString("尚未维护版本化日期所属的会计期间，请前往【基础资料】-【会计期间】维护版本化日期所属的会计期间。", "AccountViewSaveValidator_165", "fi-bd-opplugin", new Object[0]);
        }
        // Control-level failures take precedence over every later rule.
        String controlresult = checkOrgControllevel(dataEntity, dataEntitiesMap, parentMaps, acctsInDB, isEdit);
        if (!controlresult.isEmpty()) {
            return controlresult;
        }
        long parentId = dataEntity.getLong("parent_id");
        // Counts the cash, bank and cash-equivalent flags; two or more set is rejected.
        int count = 0;
        boolean isCash = dataEntity.getBoolean("iscash");
        boolean isBank = dataEntity.getBoolean("isbank");
        boolean isCashQuivalent = dataEntity.getBoolean("iscashequivalent");
        boolean isAcNotice = dataEntity.getBoolean("acnotice");
        if (isCash) {
            count++;
        }
        if (isBank) {
            count++;
        }
        if (isCashQuivalent) {
            count++;
        }
        if (count > 1) {
            return ResManager.loadKDString("现金科目、银行科目和现金等价物只能勾选其中一项。", "AccountViewSaveValidator_33", "fi-bd-opplugin", new Object[0]);
        }
        boolean isJournal = dataEntity.getBoolean("isjournal");
        // Cash and bank accounts must also keep a journal.
        if ((isCash || isBank) && !isJournal) {
            return ResManager.loadKDString("现金、银行科目必须勾选“登日记账”。", "AccountViewSaveValidator_179", "fi-bd-opplugin", new Object[0]);
        }
        DynamicObject accounttype = dataEntity.getDynamicObject("accounttype");
        // The type rules need the loaded type object and are skipped without it. A type that
        // AccountType treats as a budget type forbids the cash flags, acnotice and accheck, and
        // separately isjournal; other types may set the cash flags only if AccountType allows
        // them, and may set bw only with type code 5.
        if (accounttype != null) {
            String t = accounttype.getString("accounttype");
            boolean isAccheck = dataEntity.getBoolean("accheck");
            boolean isBudGet = isCashQuivalent || isCash || isBank || isAcNotice || isAccheck;
            boolean isBudGetType = AccountType.isBudGetType(t);
            if (isBudGetType && isBudGet) {
                return ResManager.loadKDString("当科目类型为%s时，不能勾选或者开启现金科目、银行科目、现金等价物、往来通知、往来核算属性。", "AccountViewSaveValidator_171", "fi-bd-opplugin", new Object[]{accounttype.getString("name")});
            } else if (isBudGetType && dataEntity.getBoolean("isjournal")) {
                return ResManager.loadKDString("当科目类型为\"%s\"时，不能勾选登日记账属性。", "AccountViewSaveValidator_182", "fi-bd-opplugin", new Object[]{accounttype.getString("name")});
            } else {
                if (!AccountType.enableCheckCashPropByAccType(t) && (isCash || isBank || isCashQuivalent)) {
                    return ResManager.loadKDString("当科目类型不为“资产”或“共同”时，不能勾选现金科目、银行科目、现金等价物。", "AccountViewSaveValidator_34", "fi-bd-opplugin", new Object[0]);
                }
                if (!"5".equals(t) && dataEntity.getBoolean("bw")) {
                    return ResManager.loadKDString("非表外类型科目，不能勾选表外科目属性。", "AccountViewSaveValidator_174", "fi-bd-opplugin", new Object[0]);
                }
            }
        }
        boolean isqty = dataEntity.getBoolean("isqty");
        // Without quantity accounting, neither the measure unit nor the unit group may be filled.
        if (!isqty) {
            DynamicObject measureunitgroup = dataEntity.getDynamicObject("measureunitgroup");
            DynamicObject measureunit = dataEntity.getDynamicObject("measureunit");
            if (measureunitgroup != null || measureunit != null) {
                return ResManager.loadKDString("未勾选数量核算时，无法填写计量单位和计量单位分组。", "AccountViewSaveValidator_35", "fi-bd-opplugin", new Object[0]);
            }
        }
        boolean isbw = dataEntity.getBoolean("bw");
        if (isbw && isAcNotice) {
            return ResManager.loadKDString("当科目类型为表外科目时，不能勾选往来通知。", "AccountViewSaveValidator_36", "fi-bd-opplugin", new Object[0]);
        }
        List<Long> itemIds = new ArrayList<>();
        // acnotice needs at least one dimension row with an item set.
        if (isAcNotice) {
            DynamicObjectCollection checkitementry = dataEntity.getDynamicObjectCollection("checkitementry");
            for (DynamicObject item : checkitementry) {
                if (item.getDynamicObject("asstactitem") != null) {
                    itemIds.add(Long.valueOf(item.getDynamicObject("asstactitem").getLong("id")));
                }
            }
            if (itemIds.size() == 0) {
                return ResManager.loadKDString("当前科目为发送往来通知单科目，核算维度不能为空。", "AccountViewSaveValidator_37", "fi-bd-opplugin", new Object[0]);
            }
        }
        Map<Long, DynamicObject> checkitemMap = new HashMap<>();
        DynamicObjectCollection checkitementry = dataEntity.getDynamicObjectCollection("checkitementry");
        boolean isCashOrgBankSource = false;
        // Each row is checked on its own. An empty item must leave isrequire and isdetail null. A
        // filled item marks cash or bank sourcing, requires isrequire when enaccheck is set,
        // forbids enaccheck for valuetype 3, and is mapped by item id, with a later row
        // overwriting an earlier one for the same item.
        for (DynamicObject checkitem : checkitementry) {
            if (checkitem.getDynamicObject("asstactitem") == null) {
                if (checkitem.get("isrequire") != null || checkitem.get("isdetail") != null) {
                    return ResManager.loadKDString("核算维度为空时，必录、明细属性也应该为空。", "AccountViewSaveValidator_143", "fi-bd-opplugin", new Object[0]);
                }
            } else {
                DynamicObject assisItem = checkitem.getDynamicObject("asstactitem");
                String valuesourceId = assisItem.getString("valuesource_id");
                if ((valuesourceId.equals("cas_accountcash") || valuesourceId.equals("bd_accountbanks")) && !isCashOrgBankSource) {
                    isCashOrgBankSource = true;
                }
                boolean isrequire = checkitem.getBoolean("isrequire");
                boolean enaccheck = checkitem.getBoolean("enaccheck");
                if (enaccheck && !isrequire) {
                    return ResManager.loadKDString("勾选往来核算的核算维度必须必录。", "AccountViewSaveValidator_40", "fi-bd-opplugin", new Object[0]);
                }
                String valuetype = assisItem.getString("valuetype");
                if (enaccheck && "3".equals(valuetype)) {
                    return ResManager.loadKDString("值类型为手工输入的核算维度不允许勾选往来核算。", "AccountViewSaveValidator_41", "fi-bd-opplugin", new Object[0]);
                }
                checkitemMap.put(Long.valueOf(checkitem.getDynamicObject("asstactitem").getLong("id")), checkitem);
            }
        }
        // A journal account with no cash flag needs a dimension whose value source is
        // cas_accountcash or bd_accountbanks.
        if (!isCash && !isBank && !isCashQuivalent && !isCashOrgBankSource && isJournal) {
            return ResManager.loadKDString("登日记账的非现金类科目必须设置现金账户或银行账户核算维度。", "AccountViewSaveValidator_180", "fi-bd-opplugin", new Object[0]);
        }
        DynamicObject measureunitgroup = dataEntity.getDynamicObject("measureunitgroup");
        DynamicObject measureunit = dataEntity.getDynamicObject("measureunit");
        // When both are set, the unit's group id must equal the chosen group's primary key.
        if (!(measureunit == null || measureunitgroup == null)) {
            long unitgroupid = measureunit.getLong("group.id");
            long groupid = Long.parseLong(String.valueOf(measureunitgroup.getPkValue()));
            if (unitgroupid != groupid) {
                return ResManager.loadKDString("所选的计量单位分组里没有所选的计量单位。", "AccountViewSaveValidator_42", "fi-bd-opplugin", new Object[0]);
            }
        }
        String acctcurrency = dataEntity.getString("acctcurrency");
        DynamicObjectCollection curentry = dataEntity.getDynamicObjectCollection("currencyentry");
        // Currency rows are accepted only in the descurrency mode; allcurrency and nocurrency
        // require an empty entry.
        if (!curentry.isEmpty() && ("allcurrency".equals(acctcurrency) || "nocurrency".equals(acctcurrency))) {
            return ResManager.loadKDString("当不核算币种或者核算所有币种时，不需要增加币种分录明细。", "AccountViewSaveValidator_44", "fi-bd-opplugin", new Object[0]);
        }
        // These rules compare against the parent. A parent found in neither map ends the method
        // with an empty string, which also skips the duplicate-dimension checks below.
        if (parentId != 0) {
            DynamicObject parent = parentMaps.get(Long.valueOf(parentId)) == null ? dataEntitiesMap.get(Long.valueOf(parentId)) : parentMaps.get(Long.valueOf(parentId));
            if (parent == null) {
                return "";
            }
            long accounttypeId = dataEntity.getLong("accounttype_id");
            long parentaccounttypeId = parent.getLong("accounttype_id");
            if (accounttypeId != parentaccounttypeId) {
                return ResManager.loadKDString("科目类型和上级科目不一致。", "AccountViewSaveValidator_45", "fi-bd-opplugin", new Object[0]);
            }
            // Cash, bank and cash-equivalent are inherited one way: a flag set on the parent
            // forces the child's, while a child may set a flag its parent lacks.
            boolean parentIsCash = parent.getBoolean("iscash");
            boolean parentIsBank = parent.getBoolean("isbank");
            boolean parentIsCashequivalent = parent.getBoolean("iscashequivalent");
            if (!isCash && parentIsCash) {
                return ResManager.loadKDString("上级科目勾选现金科目时，下级科目必须与上级科目保持一致。", "AccountViewSaveValidator_46", "fi-bd-opplugin", new Object[0]);
            }
            if (!isBank && parentIsBank) {
                return ResManager.loadKDString("上级科目勾选银行科目时，下级科目必须与上级科目保持一致。", "AccountViewSaveValidator_184", "fi-bd-opplugin", new Object[0]);
            }
            if (parentIsCashequivalent && !isCashQuivalent) {
                return ResManager.loadKDString("上级科目勾选现金等价属性时，下级科目必须与上级科目保持一致。", "AccountViewSaveValidator_167", "fi-bd-opplugin", new Object[0]);
            }
            boolean parentismanual = parent.getBoolean("ismanual");
            // ismanual false on the parent forbids true on the child, except in repair or assign
            // runs.
            if (!parentismanual) {
                boolean ismanual = dataEntity.getBoolean("ismanual");
                if (parentismanual != ismanual && !isFromRepairOrAssignOp) {
                    return ResManager.loadKDString("当上级科目的手工录入属性为否时，下级不能为是。", "AccountViewSaveValidator_47", "fi-bd-opplugin", new Object[0]);
                }
            }
            // In repair or assign runs only bw is compared; otherwise every fieldKeys property
            // checked on the parent must also be checked on the child.
            for (int i = 0; i < fieldKeys.length; i++) {
                if (!isFromRepairOrAssignOp || fieldKeys[i].equals("bw")) {
                    boolean field = dataEntity.getBoolean(fieldKeys[i]);
                    boolean parentField = parent.getBoolean(fieldKeys[i]);
                    if (parentField && field != parentField) {
                        return String.format(ResManager.loadKDString("属性“%s”的勾选状态应该和上级科目保持一致。", "AccountViewSaveValidator_111", "fi-bd-opplugin", new Object[0]), fieldNames[i]);
                    }
                }
            }
            DynamicObjectCollection parentcheckitementry = parent.getDynamicObjectCollection("checkitementry");
            // Every parent dimension row must have an item, the child must carry that item too,
            // and each entryFields flag set on the parent's row must also be set on the child's
            // row.
            if (parentcheckitementry.size() != 0) {
                for (int i = 0; i < parentcheckitementry.size(); i++) {
                    if (((DynamicObject) parentcheckitementry.get(i)).getDynamicObject("asstactitem") == null) {
                        return ResManager.loadKDString("上级科目的核算项目分录中存在核算维度为空的行。", "AccountViewSaveValidator_50", "fi-bd-opplugin", new Object[0]);
                    }
                    DynamicObject assist = ((DynamicObject) parentcheckitementry.get(i)).getDynamicObject("asstactitem");
                    long parentasstactTypeId = assist.getLong("id");
                    if (!checkitemMap.containsKey(Long.valueOf(parentasstactTypeId))) {
                        return String.format(ResManager.loadKDString("下级科目必须包含上级科目的核算维度。上级科目有'%s'维度，当前科目也必须包含该维度。", "AccountViewSaveValidator_144", "fi-bd-opplugin", new Object[0]), assist.getString("name"));
                    }
                    DynamicObject parentItem = (DynamicObject) parentcheckitementry.get(i);
                    DynamicObject curItem = checkitemMap.get(Long.valueOf(parentasstactTypeId));
                    for (int t = 0; t < entryFields.length; t++) {
                        if (parentItem.getBoolean(entryFields[t]) && !curItem.getBoolean(entryFields[t])) {
                            return String.format(ResManager.loadKDString("当上级科目核算维度'%1$s'的'%2$s'属性勾选时，下级不能取消勾选。", "AccountViewSaveValidator_52", "fi-bd-opplugin", new Object[0]), curItem.getDynamicObject("asstactitem").getString("name"), entryFieldNames[t]);
                        }
                    }
                }
            }
            String pacctcurrency = parent.getString("acctcurrency");
            // Under a descurrency parent the child may not use allcurrency, may not list more
            // currencies than the parent, and may list only currencies the parent lists;
            // nocurrency passes all three checks.
            if ("descurrency".equals(pacctcurrency)) {
                if ("allcurrency".equals(acctcurrency)) {
                    return ResManager.loadKDString("上级科目核算指定币种,当前科目不能核算所有币种，下级科目核算的币种必须小于等于上级科目。", "AccountViewSaveValidator_145", "fi-bd-opplugin", new Object[0]);
                }
                DynamicObjectCollection pcurentry = parent.getDynamicObjectCollection("currencyentry");
                if (pcurentry.size() < curentry.size()) {
                    return ResManager.loadKDString("当前科目指定的核算币种数目必须小于等于上级科目的币种核算数目。", "AccountViewSaveValidator_146", "fi-bd-opplugin", new Object[0]);
                }
                Set<Long> pcurIds = new HashSet<>(pcurentry.size());
                for (DynamicObject row : pcurentry) {
                    DynamicObject cur = row.getDynamicObject("currency");
                    if (cur != null) {
                        pcurIds.add(Long.valueOf(cur.getLong("id")));
                    }
                }
                for (DynamicObject row : curentry) {
                    DynamicObject cur = row.getDynamicObject("currency");
                    if (cur != null) {
                        long curId = cur.getLong("id");
                        if (!pcurIds.contains(Long.valueOf(curId))) {
                            return ResManager.loadKDString("当前科目的核算币种必须小于等于上级科目的指定币种。", "AccountViewSaveValidator_147", "fi-bd-opplugin", new Object[0]);
                        }
                    }
                }
            }
            // Under a nocurrency parent the child must be nocurrency as well.
            if ("nocurrency".equals(pacctcurrency)) {
                if ("allcurrency".equals(acctcurrency) || "descurrency".equals(acctcurrency)) {
                    return ResManager.loadKDString("上级科目不核算外币时，当前科目也只能不核算外币。", "AccountViewSaveValidator_148", "fi-bd-opplugin", new Object[0]);
                }
            }
        }
        // Logged only when DebugTrace is enabled, to trace where duplicate dimension rows come
        // from.
        if (DebugTrace.enable()) {
            LOGGER.info("account_duplicate_assistitem debug, acc ID {}, number: {}, assist entries: {}", new Object[]{Long.valueOf(dataEntity.getLong("id")), dataEntity.getString("number"), checkitementry});
        }
        // entry ids that were loaded but are no longer on the page; their database rows are skipped below
        Set<Object> oids = new HashSet<>(10);
        // The snapshot records which dimension rows were loaded; their Oids for table
        // t_bd_accountasstactitem are gathered into one set.
        PkSnapshotSet pkSnapshot = dataEntity.getDynamicObjectType().getPkSnapshot(dataEntity);
        if (pkSnapshot != null) {
            oids = (Set) pkSnapshot.Snapshots.stream().filter(snapshot -> {
                return snapshot.TableName.equalsIgnoreCase("t_bd_accountasstactitem");
            }).map(snapshot -> {
                return snapshot.Oids;
            }).collect(() -> {
                return new HashSet<>(10);
            }, (x, y) -> {
                x.addAll(Arrays.asList(y));
            }, (l, f) -> {
                l.addAll(f);
            });
        }
        // Removing the current page row ids leaves the rows that were loaded but deleted on the
        // page, so loaded {11, 12} and page {11} give {12}.
        List<Long> nids = (List) checkitementry.stream().map(assistRow1 -> {
            return (Long) assistRow1.getPkValue();
        }).collect(Collectors.toList());
        oids.removeAll(nids);
        Map<Long, Set<Long>> dbAssistMap = new HashMap<>(10);
        Map<Long, String> assistNameMap = new HashMap<>(10);
        // Groups page rows by dimension id; a dimension that appears on two page rows fails at
        // once.
        for (DynamicObject assistRow : checkitementry) {
            DynamicObject assistObj = (DynamicObject) assistRow.get("asstactitem");
            long currAssistId = (Long) assistObj.getPkValue();
            if (!dbAssistMap.containsKey(Long.valueOf(currAssistId))) {
                Set<Long> entryIdSet = new HashSet<>(10);
                entryIdSet.add((Long) assistRow.getPkValue());
                dbAssistMap.put(Long.valueOf(currAssistId), entryIdSet);
            } else {
                return String.format(ResManager.loadKDString("核算维度“%s”重复,可能页面数据过期,请刷新页面。", "AccountViewSaveValidator_164", "fi-bd-opplugin", new Object[0]), assistObj.getString("name"));
            }
        }
        if (null != acctsInDB && isEdit) {
            // Keyed by the account pk; only an account loaded from the database (an edit) has a
            // stored copy there, new accounts of the same batch have none.
            DynamicObject acctInDB = (DynamicObject) ((Map) acctsInDB).get(dataEntity.getPkValue());
            DynamicObjectCollection dbCheckItementry = acctInDB.getDynamicObjectCollection("checkitementry");
            if (DebugTrace.enable()) {
                LOGGER.info("account_duplicate_assistitem debug, db assist entries: {}", dbCheckItementry);
            }
            // Stored rows not deleted on the page join the same groups; a stored row with the same
            // id as a page row adds nothing, because the set already holds that id.
            for (DynamicObject assistDb : dbCheckItementry) {
                DynamicObject assistObj = (DynamicObject) assistDb.get("asstactitem");
                assistNameMap.put((Long) assistObj.getPkValue(), assistObj.getString("name"));
                long assistId = (Long) assistObj.getPkValue();
                if (!oids.contains(assistDb.getPkValue())) {
                    if (dbAssistMap.containsKey(Long.valueOf(assistId))) {
                        dbAssistMap.get(Long.valueOf(assistId)).add((Long) assistDb.getPkValue());
                    } else {
                        Set<Long> entryIdSet = new HashSet<>(10);
                        entryIdSet.add((Long) assistDb.getPkValue());
                        dbAssistMap.put(Long.valueOf(assistId), entryIdSet);
                    }
                }
            }
        }
        // A group with more than one row id means two distinct rows hold the same dimension, for
        // example page row 11 and an undeleted stored row 12. The name comes from the stored rows,
        // which such a group must include, since page-only duplicates returned earlier.
        for (Map.Entry<Long, Set<Long>> assistEntryMap : dbAssistMap.entrySet()) {
            if (assistEntryMap.getValue().size() > 1) {
                return String.format(ResManager.loadKDString("核算维度“%s”重复，请刷新页面。", "AccountViewSaveValidator_163", "fi-bd-opplugin", new Object[0]), assistNameMap.get(assistEntryMap.getKey()));
            }
        }
        // Null signals success; validate() tests the result with isNotBlank.
        return null;
    }

	/**
	 * 科目修改校验
	 */
	private void editValidate(AccountSaveParam param) {
		// Collects the ids of database-loaded accounts that have no error yet and returns early
		// when there are none, so no load is made.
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

		// Loads the stored copies by id once for the whole batch; doEditValidate receives the copy
		// that matches each account.
		Map<Object, DynamicObject> accountDbMap = BusinessDataServiceHelper.loadFromCache(
				new ArrayList<>(accIds).toArray(), "bd_accountview");

		// The second loop applies the same filter, so the ids loaded and the accounts checked
		// match.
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
		// Runs the edit rules in a fixed order and returns the first message, or a null or empty
		// result when all pass, which editValidate treats as success. The context must be prepared
		// by initOrgRelated and initTableOrgPaccts before the parent-org, requirement and
		// lower-org checks read it. In version runs the account's startdate may be replaced by the
		// stored one.
		long useorgId = account.getLong("useorg_id");
		long createorgId = account.getLong("createorg_id");
		boolean isNameChanged = AccountVersionUtil.isNameChanged(account, acctInDB);
		String errorMesg = null;
		boolean isExistsBizOnOrgDomain = false;

		// Changes to the cash flags are checked first, against business and ownership.
		Optional<String> cashPropCheckRes = checkCashPropField(acctInDB, account);
		if (cashPropCheckRes.isPresent()) {
			return cashPropCheckRes.get();
		}

		// checkAccountTableRef returns a single space when nothing is wrong, which isNotBlank
		// treats as no error.
		String checkReferencRes = checkAccountTableRef(account, acctInDB);
		if (StringUtils.isNotBlank(checkReferencRes)) {
			return checkReferencRes;
		}

		// 版本化启用账簿对应日期，是否已有业务发生
		boolean isVersion = getOption().containsVariable("isversion");
		if (isVersion) {
			// The state compares the new and stored start dates against the books' periods. BOTH
			// is rejected; ALL_SAME resets the new startdate to the stored one, so every later
			// check in this method sees the stored date.
			PeriodStateEnum stateEnum = BDUtil.getCurVersionState(param.getPeriodTypeDatePeriodMap(),
					param.getPeriodTypeIds(), account.getDate("startdate"), acctInDB.getDate("startdate"));
			if (PeriodStateEnum.BOTH == stateEnum) {
				return ResManager.loadKDString("版本化日期对应多个会计期间，请调整版本化日期。", "AccountViewSaveValidator_181",
						"fi-bd-opplugin");
			} else if (PeriodStateEnum.ALL_SAME == stateEnum) {
				if (DebugTrace.enable()) {
					LOGGER.info("account is same period version curDate:{},dbDate:{}", account.get("startdate"),
							acctInDB.getDate("startdate"));
				}
				account.set("startdate", acctInDB.getDate("startdate"));
			}
			// Business from the possibly reset startdate onward blocks versioning.
			if (BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId,
					account.getDate("startdate"))) {
				return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能版本化。", "AccountViewSaveValidator_158",
						"fi-bd-opplugin");
			}
		}

		// Strategy codes 5 and 6 allow edits only in the creating org.
		if (useorgId != createorgId) {
			if ("5".equals(account.getString("ctrlstrategy")) || "6".equals(account.getString("ctrlstrategy"))) {
				return ResManager.loadKDString("共享的科目只能在创建组织进行修改。", "AccountViewSaveValidator_57", "fi-bd-opplugin");
			}
		}

		// 科目名称
		if (isNameChanged) {
			// A name change needs the latest version, a leaf account and, outside version runs, no
			// business from the stored startdate onward.
			if (!AccountVersionUtil.isLatestAccount(account, 0L)) {
				errorMesg = ResManager.loadKDString("当前科目不是最新版本科目，无法修改名称。", "AccountViewSaveValidator_58",
						"fi-bd-opplugin");
				return errorMesg;
			}

			if (!account.getBoolean("isleaf")) {
				return ResManager.loadKDString("当前版本，非明细科目不能修改名称。", "AccountViewSaveValidator_159", "fi-bd-opplugin");
			}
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
		// Reads the use org's parent org from the map that initOrgRelated has just filled;
		// initTableOrgPaccts then loads the upper-org accounts with this number, which later
		// checks read by table, parent org and number.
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
			// Applies the upper-org requirement rule only when some dimension was required in the
			// stored copy and is optional now.
			errorMesg = isRequireChange(account, tableId, porgId, useorgId);
			if (!StringUtils.isEmpty(errorMesg)) {
				return errorMesg;
			}
		}

		boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());

		// Outside repair or assign runs, the account's dimensions are checked against the
		// same-numbered accounts of the parent org; errorMesg is empty at this point, since every
		// earlier failure returned.
		if (!isFromRepairOrAssignOp) {
			errorMesg = this.checkParentAccts(account, useorgId);
		}
		if (!StringUtils.isEmpty(errorMesg)) {
			return errorMesg;
		}

		// isExistsBizOnOrgDomain is still false here, so checkControlField runs its own undated
		// business query when it needs one.
		errorMesg = this.checkControlField(useorgId, account, acctInDB, isNameChanged, isExistsBizOnOrgDomain);
		if (!StringUtils.isEmpty(errorMesg)) {
			return errorMesg;
		}

		// Outside repair and assign runs the version control checker is consulted; batch dimension
		// adding uses its narrower mode, and otherwise all check and property types are checked.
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
		// Upper-org copies created by the use org itself, and null entries, are skipped; the
		// others constrain manual entry, cash equivalent, journal and currency.
		for (DynamicObject parentOrgDyo : paccts) {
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
			// The cash-equivalent flag must match the upper org exactly, in both directions, and
			// this rule also holds in repair and assign runs.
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
			// nocurrency above forces nocurrency below; descurrency above with descurrency below
			// needs an equal or smaller subset; descurrency above forbids allcurrency below. An
			// allcurrency upper account imposes none of these.
			if ("nocurrency".equals(pacctcurrency) && !"nocurrency".equals(acctcurrency)) {
				return ResManager.loadKDString("上级组织不核算外币时,下级组织也应该不核算外币。", "AccountViewSaveValidator_64",
						"fi-bd-opplugin");
			} else if ("descurrency".equals(pacctcurrency) && "descurrency".equals(acctcurrency)) {
				DynamicObjectCollection pcurentry = parentOrgDyo.getDynamicObjectCollection("currencyentry");
				DynamicObjectCollection curentry = account.getDynamicObjectCollection("currencyentry");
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

		// Version-only rules: strategy codes 5 and 6 outside the creating org, stale versions,
		// backdated versions, and business after the version date.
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
			// The account is not the latest when its end date is not the open one, or when
			// getExcAcctidOrgIds lists this use org for this account id.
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
			// The version date may not go back before the stored version's start; when ALL_SAME
			// has reset it above, the two dates are equal and this passes.
			if (startDate.before(dbStartDate)) {
				return ResManager.loadKDString("当前科目在后续期间已经进行过版本化，无法在历史期间版本化。", "AccountViewSaveValidator_68",
						"fi-bd-opplugin");
			}

			// 科目在当前日期所属期间及以后期间已有业务时，不允许变更维度或修改名称
			if (BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, startDate)) {
				// With business on or after the version date, adding a dimension or changing one
				// (deletions count as changes here) is rejected, and so is a name change.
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
		// When accheck stays on, its dimension set may not partly change.
		if (isNewAcceck && isOldAcceck) {
			errorMesg = this.isAccFieldChanged(account, acctInDB, useorgId);
			if (!StringUtils.isEmpty(errorMesg)) {
				return errorMesg;
			}
		}

		// 往来属性由否改为是时，若之前版本为往来且已有业务发生，则不允许
		if (isNewAcceck && !isOldAcceck) {
			// Switching accheck back on fails when this use org created an earlier accheck version
			// of the same master and there is business from the stored startdate onward; the
			// message is kept in errorMesg and returned below.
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

		// May be null when no step above assigned a message; editValidate tests it with
		// isNotEmpty.
		return errorMesg;
	}

    /**
     * 批量增加核算维度时的科目版本控制校验
     */
    protected AccountVersionControlChecker.Result isBatchAddingAssist(DynamicObject account) {
        // When only validators work, the up, down, parent-org and child-org checks run first, with
        // their flags OR'ed into one mask and the OTHERS property type. The assist-property check
        // with the up and parent-org types runs only on success, or when that first step is
        // skipped.
        AccountVersionControlChecker.Result resultCheck = AccountVersionControlChecker.Result.success();
        if (AccountVersionOpVars.isOnlyValidatorWork(getOption())) {
            int mainCheckTypes = AccountVersionControlChecker.CheckType.ACC_UP.getValue()
                | AccountVersionControlChecker.CheckType.ACC_DOWN.getValue()
                | AccountVersionControlChecker.CheckType.PARTENT_ORG.getValue()
                | AccountVersionControlChecker.CheckType.CHILD_ORG.getValue();
            resultCheck = AccountVersionControlChecker.checkAccountControl(account, account.getLong("useorg_id"), false,
                    account.getLong("id"), mainCheckTypes, AccountVersionControlChecker.AccPropType.OTHERS.getValue(), getOption());
        }
        // 前面的校验通过后，再按核算维度属性校验
        if (AccountVersionControlChecker.Status.SUCCESS == resultCheck.getStatus()) {
            resultCheck = AccountVersionControlChecker.checkAccountControl(account, account.getLong("useorg_id"), false,
                    account.getLong("id"), AccountVersionControlChecker.CheckType.ACC_UP.getValue()
                            | AccountVersionControlChecker.CheckType.PARTENT_ORG.getValue(), AccountVersionControlChecker.AccPropType.ASSIST.getValue(), getOption());
        }
        return resultCheck;
    }

    protected String isAccFieldChanged(DynamicObject account, DynamicObject acctInDB, Long useorgId) {
        // Business is assumed for a versioned leaf; otherwise checkAcCheck looks for business
        // among the leaf accounts under this number in the child orgs BDUtil returns.
        boolean businessHappen = AccountVersionUtil.isAccountVersionalized(acctInDB) && acctInDB.getBoolean("isleaf");
        if (!businessHappen){
            businessHappen = checkAcCheck(account, useorgId);
        }
        if (businessHappen) {
            Set<String> newAcceckFields = getAcceckFlexFields(account);
            Set<String> oldAcceckFields = getAcceckFlexFields(acctInDB);
            boolean isAccFieldChanged = false;

            // Any difference between the flex fields of accheck-enabled rows counts as a change:
            // {f1, f2} against {f1} differs by size, and {f1, f2} against {f1, f3} differs by
            // content.
            if(newAcceckFields.size() == oldAcceckFields.size()) {
                for (String newAcceckField : newAcceckFields) {
                    if(!oldAcceckFields.contains(newAcceckField)){
                        isAccFieldChanged = true;
                        break;
                    }
                }
            }else {
                isAccFieldChanged = true;
            }
            if (isAccFieldChanged) {
                return String.format(
                    ResManager.loadKDString("%s科目只允许变更为非往来科目，不允许部分增加或减少往来核算维度。", "AccountViewSaveValidator_90", "fi-bd-opplugin", new Object[0]),
                    account.getString("number"));
            }
        }

        return "";
    }

    protected String isRequireChange(DynamicObject account,Long tableId, Long porgId, Long useorgId) {
        // Compares each upper-org copy not created by the use org; the first one with a required
        // dimension that the account now leaves optional produces the message, with the parent
        // org's number, the copy's number and the dimension number.
        Set<DynamicObject> paccts = getPAcct(account, tableId, porgId);
        if (paccts != null) {
            for (DynamicObject pacct : paccts) {
                if (useorgId.longValue() == pacct.getLong("createorg_id")){continue;}
                Tuple<String , Boolean> itemChanges = getAssistItemRequireChange(pacct, account);
                boolean isRequireChange = itemChanges.item2;
                if (isRequireChange) {
                    return String.format(
                        ResManager.loadKDString("上级组织%1$s的%2$s科目的%3$s核算维度设置为必录时，下级组织不能改为非必录。", "AccountViewSaveValidator_61", "fi-bd-opplugin",
                            new Object[0]),
                        AccountOpContext.getContext().getOrgNum(porgId.longValue()),pacct.getString("number"), itemChanges.item1);
                }
            }
        }
        return "";
    }

    protected Set<DynamicObject> getPAcct(DynamicObject account,Long tableId, Long porgId){
        // Reads the context map filled by initTableOrgPaccts; the table and parent-org levels must
        // be present there before this call.
        return AccountOpContext.getContext().getTableOrgPAccts().get(tableId).get(porgId).get(account.getString("number"));
    }

	/**
	 * 检查现金等价物属性字段的合法性
	 * @param acctInDB 旧科目动态对象
	 * @param account 新科目动态对象
	 * @return 检验结果文本：有值，则检验不通过
	 */
	protected java.util.Optional<String> checkCashPropField(DynamicObject acctInDB, DynamicObject account) {
		// Runs only when the bank, cash or cash-equivalent flag changed against the stored copy.
		// Business on the account in the use org's domain, at any date, rejects the change. Under
		// strategy codes 1 or 2 the account must also have been created by the use org, and
		// isAccountCustomizedByOrgs must report false.
		long useOrgId = account.getLong("useorg_id");		// 使用组织
		// 检查是否变更了现金等价物属性字段
		boolean isCashEquivalent = acctInDB.getBoolean("iscashequivalent") != account.getBoolean("iscashequivalent");
		boolean isCash = acctInDB.getBoolean("iscash") != account.getBoolean("iscash");
		boolean isBank = acctInDB.getBoolean("isbank") != account.getBoolean("isbank");
		if (isCashEquivalent || isCash || isBank) {	// 如果变更了“是否现金等价物”、“是现金科目”、“是银行账户”，则检查当前科目是否已有业务发生
			boolean isExistsBizOnOrgDomain =
			    BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useOrgId, null/*startDate*/);
			if (isExistsBizOnOrgDomain) {
				return java.util.Optional.of(ResManager.loadKDString("当前科目已有业务发生，不允许变更现金等价物属性。", "AccountViewSaveValidator_168",
			    	"fi-bd-opplugin", new Object[] {}));
			}
			DynamicObject accountTable = account.getDynamicObject("accounttable");		// 科目表
			String ctrlStrategy = account.getString("ctrlstrategy");					// 控制策略
			if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {
				// 校验是否是本组织创建，否则给出提示
				boolean isCreatedByCurrOrg = AccountVersionUtil.isCreatedByCurrOrg(account,
						accountTable.getLong("id"), useOrgId);
				if (!isCreatedByCurrOrg) {
					return java.util.Optional.of(ResManager.loadKDString("当前科目非当前组织创建，不支持对现金等价物属性进行变更。", "AccountViewSaveValidator_169",
					    "fi-bd-opplugin", new Object[] {}));
				}
				// 校验是否把科目版本化了，如果版本化了，给出提示
				if (AccountVersionUtil.isAccountCustomizedByOrgs(account.getLong("id"), Collections.emptyList())) {
					return java.util.Optional.of(ResManager.loadKDString("当前科目被下级组织做过版本化，请删除下级版本化记录。",
					    "AccountViewSaveValidator_170", "fi-bd-opplugin", new Object[] {}));
				}
			}
		}
		return java.util.Optional.empty();
	}

    protected boolean checkAcCheck(DynamicObject account, long useorgId) {
        AccountOpContext ctx = AccountOpContext.getContext();
        // The stored copy comes from the context's database objects keyed by primary key, so the
        // number used is the stored one rather than an edited one.
        DynamicObject dbObj = ctx.getDbDyos().get(account.getPkValue());
        String accountNumber = dbObj.getString("number");
        Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(useorgId, true);
        // Matches leaf accounts of the table whose number starts with this number, such as 1001
        // and 100101 for 1001, used in the child orgs BDUtil returns, and asks BizHappenUtils
        // whether any of them has business there.
        QFilter accFilter = new QFilter("accounttable", "=", account.get("accounttable_id"))
                .and("number", "like", accountNumber + "%")
                .and("isleaf", "=", Boolean.TRUE);
        Set<Long> acctIds = AccountVersionUtil.queryAllAccIdsByUseOrgs(childOrgIds, true, accFilter);
        return BizHappenUtils.batchExist(acctIds, childOrgIds);
    }

    /**
     * Works in two stages. When the caller adds all dimension groups, or the name, the quantity
     * flag or a dimension's accheck or requirement changed, lower-org versions block a rename and
     * business from the startdate blocks the change. Then, for a leaf or a real version run,
     * differing entries on an account referenced by table versioning are rejected.
     */
    private String checkControlField(long useorgId, DynamicObject account, DynamicObject acctInDB, boolean isNameChanged, boolean isExistsOnOrgDomain) {
        //是否勾选增加全部核算维度属性
        boolean isAddAllAssgrps = getOption().containsVariable("isAddAllAssgrps");
        //是否修改了数量核算
        boolean isUpdateQTY = acctInDB.getBoolean("isqty") != account.getBoolean("isqty");
        //是否变更往来核算或者核算维度必录性
        boolean isAssistItem = isAssistItemChange(acctInDB, account, true);

        //如果修改科目名称或者有修改数量核算或者变更往来核算或者增加全部核算维度，增加提示信息，否则不提示
        if (isAddAllAssgrps || isNameChanged || isUpdateQTY || isAssistItem){
            if (isSubOrgAcctVersion(account) && isNameChanged) {
                return ResManager.loadKDString("下级组织该科目已做过版本化，该科目不能修改名称。",
                    "AccountViewSaveValidator_113", "fi-bd-opplugin", new Object[]{});
            }

            // The checks run in the order add-all, name, quantity, dimension, so with several
            // changes the earliest one listed supplies the message.
            if (BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, account.getDate("startdate"))){
                if (isAddAllAssgrps) return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能新增核算维度。",
                    "AccountViewSaveValidator_116", "fi-bd-opplugin", new Object[]{});
                if (isNameChanged) return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能修改名称。",
                    "AccountViewSaveValidator_117", "fi-bd-opplugin", new Object[]{});
                if (isUpdateQTY) return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能修改数量核算。",
                    "AccountViewSaveValidator_118", "fi-bd-opplugin", new Object[]{});
                if (isAssistItem) return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能修改往来核算或核算维度必录性。",
                    "AccountViewSaveValidator_119", "fi-bd-opplugin", new Object[]{});
            }
        }

        // Fills the business flag with an undated query when the caller did not already know of
        // business.
        if (!isExistsOnOrgDomain) isExistsOnOrgDomain = BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, null);

        //是否为版本化操作
        boolean isVersion = getOption().containsVariable("isversion");
        //版本化操作且本组织已有业务发生时，视为真实版本化
        boolean isRealVerOfCurrOp = isVersion && isExistsOnOrgDomain;
        //不是真实版本化，并且是非叶子科目，直接返回
        if (!isRealVerOfCurrOp && !account.getBoolean("isleaf")) return "";

        // The reference check runs only when the entries differ from the stored copy.
        boolean accountPropEqual = AccountVersionControlChecker.compareAccountEntryIsEqual(account, acctInDB, true);
        if (!accountPropEqual &&
                AccountTableRefUtils.checkAccountTableReference(account, isRealVerOfCurrOp, account.getLong("id")))
            return (isRealVerOfCurrOp) ? String.format(
                ResManager.loadKDString("科目“%s”已被科目表版本化中的对照信息引用，请先删除对照信息后再进行版本化。", "AccountViewSaveValidator_178",
                    "fi-bd-opplugin", new Object[0]),
                account.getString("number"))
                : String.format(
                    ResManager.loadKDString("科目“%s”已被科目表版本化中的对照信息引用，请先删除对照信息后再修改。", "AccountViewSaveValidator_176",
                        "fi-bd-opplugin", new Object[0]),
                    account.getString("number"));
        return "";
    }

    protected Set<String> getAcceckFlexFields(DynamicObject account) {
        // Collects the flexfield names of dimension rows that have accheck enabled and an item
        // set; duplicates collapse in the set.
        Set<String> acceckFields = new HashSet<>(8);
        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
        for (DynamicObject assist : assistEntry) {
            if (!assist.getBoolean("enaccheck")){
                continue;
            }
            DynamicObject asstItem = assist.getDynamicObject("asstactitem");
            if (asstItem != null) {
                acceckFields.add(asstItem.getString("flexfield"));
            }
        }
        return acceckFields;
    }

    /**
     * Indexes open-version accounts by table, creating org and longnumber. Table keys come from
     * database-loaded accounts in the batch, and the query takes accounts in those tables with the
     * open end date whose longnumber starts with a root segment before the first underscore, such
     * as 1001 for 1001_01; a later account with the same longnumber replaces an earlier one.
     */
    private Map<Long, Map<Long, Map<String, DynamicObject>>> getPrepareData() {

        // 按科目表、创建组织、长编码组装当前有效的科目
        Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap = new HashMap<>();
        Set<String> numSet = new HashSet<>();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject account = entity.getDataEntity();
            if (account.getDataEntityState().getFromDatabase()) {
                long accounttableId = account.getLong(Account.getDotId("accounttable"));
                String longnumber = account.getString("longnumber");
                String rootNumber = longnumber.split("_")[0];
                numSet.add(rootNumber);
                Map<Long, Map<String, DynamicObject>> acctIdsMapOfTable = acctIdsMap.get(accounttableId);
                if (acctIdsMapOfTable == null) {
                    acctIdsMapOfTable = new HashMap<>();
                    acctIdsMap.put(accounttableId, acctIdsMapOfTable);
                }
            }
        }

        // The table ids come from the database-loaded accounts of the batch.
        QFilter qtable = new QFilter("accounttable", "in", acctIdsMap.keySet());
        QFilter qlongnumber = null;
        for(String lnum : numSet){
            if (qlongnumber == null){
                qlongnumber = new QFilter("longnumber", "like", lnum + "%");
            } else {
                // Root prefixes are OR'ed into one filter, with one like clause per distinct root.
                qlongnumber = qlongnumber.or(new QFilter("longnumber", "like", lnum + "%"));
            }
        }
        QFilter qdate = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        List<Object> acctIds = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[] {qtable, qlongnumber, qdate}, "longnumber asc", -1);
        DynamicObject[] accts = BusinessDataServiceHelper.load(acctIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
        for (DynamicObject acct : accts) {
            long accounttableId = acct.getLong("accounttable_id");
            long createorgId = acct.getLong("createorg_id");
            String longnumber = acct.getString("longnumber");
            Map<Long, Map<String, DynamicObject>> acctIdsMapOfTable = acctIdsMap.get(accounttableId);
            if (acctIdsMapOfTable == null) {
                acctIdsMapOfTable = new HashMap<>();
                acctIdsMap.put(accounttableId, acctIdsMapOfTable);
            }
            Map<String, DynamicObject> acctIdsMapOfOrg = acctIdsMapOfTable.get(createorgId);
            if (acctIdsMapOfOrg == null) {
                acctIdsMapOfOrg = new HashMap<>();
                acctIdsMapOfTable.put(createorgId, acctIdsMapOfOrg);
            }
            acctIdsMapOfOrg.put(longnumber, acct);
        }

        return acctIdsMap;
    }

    /**
     * Table and type are fixed after creation; a difference from the stored copy is rejected, with
     * the table checked first.
     */
    private String checkTableTypeChange(DynamicObject account, DynamicObject accountDB) {
        long tableId = account.getLong("accounttable_id");
        long tableIdDB = accountDB.getLong("accounttable_id");

        if (tableId != tableIdDB) {
            return ResManager.loadKDString("不能修改科目表。", "AccountViewSaveValidator_75", "fi-bd-opplugin", new Object[0]);
        }

        long typeId = account.getLong("accounttype_id");
        long typeIdDB = accountDB.getLong("accounttype_id");

        if (typeId != typeIdDB) {
            return ResManager.loadKDString("不能修改科目类型。", "AccountViewSaveValidator_76", "fi-bd-opplugin", new Object[0]);
        }
        return "";
    }

    /**
     * Takes the indexed open version for the account's table, creating org and longnumber, and
     * loads the account by id instead when none is indexed or the account's own enddate is not the
     * open end date.
     */
    private DynamicObject getAcctInDB(DynamicObject account, Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap) {
        long createorgId = account.getLong("createorg_id");
        String longnumber = account.getString("longnumber");
        long accounttableId = account.getLong("accounttable_id");
        DynamicObject acctInDB = null;
        Map<Long, Map<String, DynamicObject>> acctIdsMapOfTable = acctIdsMap.get(accounttableId);
        if (acctIdsMapOfTable != null) {
            Map<String, DynamicObject> acctIdsMapOfOrg = acctIdsMapOfTable.get(createorgId);
            if (acctIdsMapOfOrg != null) acctInDB = acctIdsMapOfOrg.get(longnumber);
        }

        if (acctInDB == null || account.getDate("enddate").compareTo(AccountVersionUtil.getEndDate()) != 0) {
            acctInDB = BusinessDataServiceHelper.loadSingle(account.get("id"), "bd_accountview");
        }
        return acctInDB;
    }

    /**
     * 检查上级组织同一科目勾选的核心属性，下级科目不允许取消勾选
     * 
     * @param useorgId
     * @param account
     * @param acctInDB
     * @return 校验失败信息，无失败时为空串
     */
    protected String checkPorgProperties(long useorgId, DynamicObject account, DynamicObject acctInDB) {
        // Collects every violation instead of stopping at the first: a fieldKeys flag unchecked in
        // this save while the upper-org copy has it, and a nocontrol direction under a controlled
        // upper-org copy. Copies created by the use org are skipped, and in repair or assign runs
        // only bw is checked and the direction is not.
        boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(this.getOption());
        AccountOpContext ctx = AccountOpContext.getContext();
        Long porgId = ctx.getOrgPorgs().get(account.getLong("useorg_id"));
        Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableOrgPAccts =
                AccountOpContext.getContext().getTableOrgPAccts();
        Map<Long, Map<String, Set<DynamicObject>>> orgPaccts = tableOrgPAccts.get(account.getLong("accounttable_id"));
        Map<String, Set<DynamicObject>> allpaccts = orgPaccts.get(porgId);
        Set<DynamicObject> paccts = allpaccts.get(account.getString("number"));
        StringBuilder result = new StringBuilder();
        for (DynamicObject pacct : paccts) {
            if (useorgId == pacct.getLong("createorg_id")) {
                // 跳过本使用组织创建的科目
                continue;
            }
            for (int i = 0; i < fieldKeys.length; i++) {
                if (isFromRepairOrAssignOp && !fieldKeys[i].equals("bw")) {
                    continue;
                }
                boolean field = account.getBoolean(fieldKeys[i]);
                boolean dbField = acctInDB.getBoolean(fieldKeys[i]);
                boolean pField = pacct.getBoolean(fieldKeys[i]);
                // Only a change from the stored value counts, so a flag that was already unchecked
                // before this save passes.
                if (field != dbField && pField && !field) {// 上级勾选，下级不能取消勾选
                    result.append(String.format(
                            ResManager.loadKDString("当上级组织%1$s的%2$s科目的%3$s属性勾选时，下级科目不允许取消勾选。",
                                    "AccountViewSaveValidator_77", "fi-bd-opplugin", new Object[0]),
                            ctx.getOrgNum(porgId), pacct.getString("number"), fieldNames[i]));
                    result.append("\n");
                }
            }
            // 校验录入方向
            String accrualdirection = account.getString("accrualdirection");
            String subaccrualdirection = pacct.getString("accrualdirection");
            if (!"nocontrol".equals(subaccrualdirection) && "nocontrol".equals(accrualdirection)
                    && !isFromRepairOrAssignOp) {
                result.append(String.format(ResManager.loadKDString(
                        "当上级组织“%1$s”的科目“%2$s”的录入方向为控制时，下级科目不允许改为不控制。",
                        "AccountViewSaveValidator_114", "fi-bd-opplugin", new Object[0]), ctx.getOrgNum(porgId),
                        pacct.getString("number"))).append("\n");
            }
        }
        // 去掉末尾的换行符
        return result.length() == 0 ? "" : result.substring(0, result.length() - 1);

    }

    /**
     * 检查下级组织同一科目未勾选的核心属性，当前科目不允许勾选
     * 
     * @param account
     * @param acctInDB
     * @return 校验失败信息，无失败时为空串
     */
    protected String checkChildorgProperties(DynamicObject account, DynamicObject acctInDB) {
        // For each account the context lists under this table, use org and number, a fieldKeys
        // flag newly checked here fails where that account lacks it; the messages are appended
        // with no separator between them.
        AccountOpContext ctx = AccountOpContext.getContext();
        Map<String, Set<DynamicObject>> allSubAccts = ctx.getTableOrgSubAccts().get(account.getLong("accounttable_id"))
                .get(account.getLong("useorg_id"));
        StringBuilder result = new StringBuilder();
        for (DynamicObject subAcct : allSubAccts.get(account.getString("number"))) {
            for (int i = 0; i < fieldKeys.length; i++) {
                if (AccountVersionOpVars.isFromRepairOrAssignView(this.getOption()) && !fieldKeys[i].equals("bw")) {
                    continue;
                }
                boolean field = account.getBoolean(fieldKeys[i]);
                boolean dbField = acctInDB.getBoolean(fieldKeys[i]);
                if (field && !dbField && !subAcct.getBoolean(fieldKeys[i])) {// 下级没有勾选，上级不能勾选
                    result.append(String.format(
                            ResManager.loadKDString("组织“%1$s”的科目“%2$s”的属性“%3$s”未勾选时，该科目不可以勾选。",
                                    "AccountViewSaveValidator_115", "fi-bd-opplugin", new Object[0]),
                            ctx.getOrgNumAndName(subAcct.getLong("createorg_id")), subAcct.getString("number"),
                            fieldNames[i]));
                }
            }

        }
        return result.length() == 0 ? "" : result.toString();
    }

    /**
     * 检查当前科目及下级科目（含下级组织）的核算维度和币别
     * 
     * @param account
     * @return 第一条校验失败信息，无失败时为空串
     */
    private String checkSubAccts(DynamicObject account, long useorgId, Map<Long, List<Object>> subOrgMap,
            Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap) {
        // Loads open versions of this account's number and of its deeper accounts, then runs
        // checkItems in the SUB direction and checkCurrency on each and returns the first message.
        // At the root org the search spans every org; elsewhere it runs per assigned lower org,
        // cached per use org in subOrgMap.
        boolean isAddAllAssgrps = this.getOption().containsVariable("isAddAllAssgrps");
        QFilter qtable = new QFilter("accounttable", "=", account.get("accounttable_id"));// 科目表
        QFilter qnumber = new QFilter("number", "=", account.get("number"));// 科目编码
        // Deeper accounts are those whose longnumber continues the account's own; the level filter
        // drops rows at the account's own level.
        QFilter qlongnumber = new QFilter("longnumber", "like", account.getString("longnumber") + "_%")
                .and(new QFilter("level", "!=", account.get("level")));// 下级科目
        QFilter qall = qnumber.or(qlongnumber);// 当前科目和下级科目
        QFilter qdate = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        // A useorgId equal to the root org id from OrgUnitServiceHelper takes the unscoped query
        // across orgs.
        if (useorgId == OrgUnitServiceHelper.getRootOrgId()) {// 根组织：校验所有组织的当前科目和下级科目
            List<Object> ids =
                    QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[] {qtable, qall, qdate}, null, -1);
            DynamicObject[] curSubAccts = BusinessDataServiceHelper.load(ids.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_accountview"));
            for (DynamicObject subAcct : curSubAccts) {
                String checkResult = checkItems(subAcct, useorgId, account, 0, "SUB", 0, isAddAllAssgrps);
                if (!StringUtils.isEmpty(checkResult)) {
                    return checkResult;
                }
                checkResult = checkCurrency(subAcct, useorgId, account, 0);
                if (!StringUtils.isEmpty(checkResult)) {
                    return checkResult;
                }

            }
        } else {// 其他组织：逐个校验分配到的下级组织
            String ctrlstrategy = account.getString("ctrlstrategy");
            List<Object> subOrgIds = subOrgMap.get(useorgId);
            // The assigned lower orgs are computed once per use org and kept in subOrgMap for the
            // caller's later accounts.
            if (subOrgIds == null) {
                subOrgIds = AccountVersionUtil.getObjAssignSubOrgIds(account.getPkValue(), useorgId, ctrlstrategy,
                        useorgId == account.getLong("createorg_id"), true);
                subOrgMap.put(useorgId, subOrgIds);
            }

            for (Object subOrgId : subOrgIds) {
                // Limits the query to accounts visible in the lower org through AccountUtils'
                // base-data filter.
                QFilter qids = AccountUtils.getBaseDataFilter(Long.parseLong(String.valueOf(subOrgId)));
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                        new QFilter[] {qids, qtable, qall, qdate}, null, -1);
                DynamicObject[] curSubAccts = BusinessDataServiceHelper.load(ids.toArray(),
                        EntityMetadataCache.getDataEntityType("bd_accountview"));
                for (DynamicObject subAcct : curSubAccts) {
                    String checkResult = checkItems(subAcct, useorgId, account, Long.parseLong(String.valueOf(subOrgId)),
                            "SUB", Long.parseLong(String.valueOf(subOrgId)), isAddAllAssgrps);
                    if (!StringUtils.isEmpty(checkResult)) {
                        return checkResult;
                    }
                    checkResult = checkCurrency(subAcct, useorgId, account, Long.parseLong(String.valueOf(subOrgId)));
                    if (!StringUtils.isEmpty(checkResult)) {
                        return checkResult;
                    }
                }
            }
        }
        return "";
    }

    /**
     * 校验币别，上级科目和上级组织的币别应包含下级科目和下级组织的币别
     * 
     * @param subAcct
     * @param useorgId
     * @param account
     */
    protected String checkCurrency(DynamicObject subAcct, long useorgId, DynamicObject account, long subOrgId) {
        // The account itself in its creating org, and the same number in the same org, are
        // skipped. For deeper accounts, the value Account.getCurtypevals gives this account's
        // currency mode must not be lower than the deeper account's; with descurrency on both,
        // every currency of the deeper account must appear on this one.
        if (useorgId == account.getLong("createorg_id") && subAcct.getLong("id") == account.getLong("id")) {
            return "";
        } else if (useorgId == subOrgId && subAcct.getString("number").equals(account.get("number"))) {
            return "";
        } else {
            String acctcurrency = account.getString("acctcurrency");
            String subacctcurrency = subAcct.getString("acctcurrency");
            if (account.getLong("id") != subAcct.getLong("id")) {// 子科目
                if (Account.getCurtypevals().get(acctcurrency) < Account.getCurtypevals().get(subacctcurrency)) {
                    return ResManager.loadKDString("上级组织和上级科目的币种核算类型应该包含下级组织和下级科目。",
                            "AccountViewSaveValidator_99", "fi-bd-opplugin", new Object[0]);
                }
            }
            if ("descurrency".equals(acctcurrency) && "descurrency".equals(subacctcurrency)) {// 上下级都为核算指定币别
                List<Long> acctcurIds = BDUtil
                        .getKeyFieldIdsInEntry(account.getDynamicObjectCollection("currencyentry"), "currency");
                List<Long> subacctcurIds = BDUtil
                        .getKeyFieldIdsInEntry(subAcct.getDynamicObjectCollection("currencyentry"), "currency");
                for (Long subCurId : subacctcurIds) {
                    if (!acctcurIds.contains(subCurId)) {
                        return ResManager.loadKDString(
                                "上级组织和上级科目核算的币种种类应该大于等于下级组织和下级科目指定的核算币种种类。",
                                "AccountViewSaveValidator_156", "fi-bd-opplugin", new Object[0]);
                    }
                }
            }
        }
        return "";
    }

    /**
     * 上级科目和上级组织的核算维度应该为下级科目和下级组织的核算维度的并集
     * 
     * @param subAcct
     * @param useorgId
     * @param account
     */
    private String checkItems(DynamicObject subAcct, long useorgId, DynamicObject account, long subOrgId,
            String checkdirection, long acctorgId, boolean isAddAllAssgrps) {
        // Compares the dimensions of two accounts in a direction: SUB means subAcct sits below
        // account, and PAR is used by checkParentAccts with the roles swapped, so account is the
        // upper-org copy. A dimension of account that subAcct lacks fails unless all groups are
        // being added; for shared dimensions, a flag set on account but not on subAcct fails. The
        // last failure found wins, and the checked account and org numbers are appended.
        String result = "";
        if (AccountVersionOpVars.isFromRepairOrAssignView(this.getOption())) {
            return result;
        }
        if (useorgId == account.getLong("createorg_id") && subAcct.getLong("id") == account.getLong("id")) {
            return result;
        }
        // 下级组织即当前组织的同一科目，无需校验
        if (useorgId == subOrgId && subAcct.getString("number").equals(account.get("number"))) {
            return result;
        }
        // isAssistItemAdd reports a dimension present on account but absent from subAcct and
        // returns that dimension as item2.
        if (AccountSaveParam.isAssistItemAdd(subAcct, account).item1 && !isAddAllAssgrps) {
            DynamicObject assp = AccountSaveParam.isAssistItemAdd(subAcct, account).item2;
            String title = ((assp.getString("name")) + "");
            if (checkdirection.equals("SUB")) {// 当前科目增加核算维度，需要下级科目和下级组织同一科目都有该维度
                result = String.format(
                        ResManager.loadKDString(
                                "非明细科目增加核算维度'%s'时，需要下级科目和下级组织同一科目都增加上该核算维度，请检查下级科目或者下级组织的是否有该维度。",
                                "AccountViewSaveValidator_151", "fi-bd-opplugin", new Object[0]),
                        title);
            } else {// 当前科目需要包含上级科目和上级组织的核算维度
                result = String.format(
                        ResManager.loadKDString(
                                "当前科目的核算维度，应该包含上级科目和上级组织的核算维度。上级组织同一科目有核算维度“%s”，当前组织科目也必须包含该维度。",
                                "AccountViewSaveValidator_120", "fi-bd-opplugin", new Object[0]),
                        title);
            }
        }

        Map<Long, Map<String, Object>> itemInfos = this.getEntryItemInfos(account);
        Map<Long, Map<String, Object>> subAcctitemInfos = this.getEntryItemInfos(subAcct);
        for (Map.Entry<Long, Map<String, Object>> entry : subAcctitemInfos.entrySet()) {
            long itemid = entry.getKey();
            Map<String, Object> subItemInfo = entry.getValue();
            Map<String, Object> itemInfo = itemInfos.get(itemid);
            if (itemInfo == null) {
                continue;
            }
            // 校验核算维度核心属性
            for (String field : entryFields) {
                // The break reports only the first failing flag of a dimension, but later
                // dimensions can still overwrite result.
                if ((!(boolean) subItemInfo.get(field)) && (boolean) itemInfo.get(field)) {
                    String title = subItemInfo.get("itemname") + "(" + subItemInfo.get("itemnum") + ")";
                    if (field.equals("isrequire")) {// 必录
                        if (checkdirection.equals("SUB")) {
                            result = String.format(
                                    ResManager.loadKDString(
                                            "下级组织和下级科目的%s核算维度设置为非必录时，上级组织和上级科目不能改为必录。",
                                            "AccountViewSaveValidator_80", "fi-bd-opplugin", new Object[0]),
                                    title);
                        } else {
                            result = String.format(
                                    ResManager.loadKDString(
                                            "上级组织和上级科目的%s核算维度设置为必录时，下级组织和下级科目不能改为非必录。",
                                            "AccountViewSaveValidator_101", "fi-bd-opplugin", new Object[0]),
                                    title);
                        }
                        break;
                    } else if (field.equals("isdetail")) {// 要求明细
                        if (checkdirection.equals("SUB")) {
                            result = String.format(
                                    ResManager.loadKDString(
                                            "下级组织和下级科目的核算维度“%s”设置为非明细时，上级组织和上级科目不能改为明细。",
                                            "AccountViewSaveValidator_126", "fi-bd-opplugin", new Object[0]),
                                    title);
                        } else {
                            result = String.format(
                                    ResManager.loadKDString(
                                            "上级组织和上级科目的%s核算维度设置为明细时，下级组织和下级科目不能改为非明细。",
                                            "AccountViewSaveValidator_102", "fi-bd-opplugin", new Object[0]),
                                    title);
                        }
                        break;
                    } else if (field.equals("enaccheck")) {// 往来核算
                        if (checkdirection.equals("SUB")) {
                            result = String.format(
                                    ResManager.loadKDString(
                                            "下级组织和下级科目的核算维度“%s”未勾选往来核算时，上级组织和上级科目不能改为往来核算。",
                                            "AccountViewSaveValidator_125", "fi-bd-opplugin", new Object[0]),
                                    title);
                        } else {
                            result = String.format(ResManager.loadKDString(
                                    "上级组织和上级科目的%s核算维度设置为往来时，下级组织和下级科目不能改为非往来。",
                                    "AccountViewSaveValidator_103", "fi-bd-opplugin", new Object[0]), title);
                        }
                        break;
                    }
                }
            }

        }
        if (result.length() != 0) {
            // SUB reports the lower account's number and PAR the current one's; the org number
            // comes from the context when acctorgId is set, and from the reported account's org
            // reference otherwise.
            result = result
                    + (checkdirection.equals("SUB") ? String.format(
                            ResManager.loadKDString("检查失败的科目编码“%1$s”，组织编码“%2$s”。",
                                    "AccountViewSaveValidator_105", "fi-bd-opplugin", new Object[0]),
                            subAcct.getString("number"),
                            acctorgId == 0 ? subAcct.getDynamicObject("org").getString("number")
                                    : AccountOpContext.getContext().getOrgNum(acctorgId))
                            : String.format(
                                    ResManager.loadKDString("检查失败的科目编码“%1$s”，组织编码“%2$s”。",
                                            "AccountViewSaveValidator_105", "fi-bd-opplugin", new Object[0]),
                                    account.getString("number"), acctorgId == 0
                                            ? account.getDynamicObject("org").getString("number")
                                            : AccountOpContext.getContext().getOrgNum(acctorgId)));
        }
        return result;
    }

    /**
     * 按上级组织中同编码的科目逐一校验核算项
     *
     * @param account 当前科目
     * @param useorgId 使用组织
     * @return 校验结果：空串或错误提示
     */
    private String checkParentAccts(DynamicObject account, long useorgId) {
        // Runs checkItems in the PAR direction against each same-numbered account of the parent
        // org from the context, with the current account in the lower role, and returns the first
        // failure.
        boolean isAddAllAssgrps = this.getOption().containsVariable("isAddAllAssgrps");
        Set<Long> pitems = new HashSet<>();
        DynamicObject parentAcctCurOrg = account.getDynamicObject("parent");
        if (parentAcctCurOrg != null) {
            pitems.addAll(BDUtil.getKeyFieldIdsInEntry(
                parentAcctCurOrg.getDynamicObjectCollection("checkitementry"), "asstactitem"));
        }
        Set<DynamicObject> pacctsPorgs = (Set) ((Map) ((Map) AccountOpContext.getContext().getTableOrgPAccts()
                .get(account.getLong("accounttable_id")))
                .get(AccountOpContext.getContext().getOrgPorgs().get(account.getLong("useorg_id"))))
                .get(account.getString("number"));
        for (DynamicObject pacct : pacctsPorgs) {
            String checkResult = this.checkItems(account, useorgId, pacct,
                0L, "PAR", (Long) AccountOpContext.getContext().getOrgPorgs().get(account.getLong("useorg_id")), isAddAllAssgrps);
            if (!StringUtils.isEmpty(checkResult)) {
                return checkResult;
            }
        }
        return "";
    }

    /**
     * 校验现金类属性、核算项、借贷方向及 acnotice 的修改是否允许：
     * 使用组织不是创建组织时不能修改现金类属性；上级科目具有的现金类属性下级不能去掉；
     * 叶子科目有业务发生时，增加或修改核算项需要通过版本化；
     * 非叶子科目的下级叶子科目有业务发生时不能修改现金类属性；
     * 被账簿协同的科目对照关系引用时不能修改现金类属性。
     *
     * @param account 设置的参数（科目）
     * @param acctInDB 数据库中的科目
     * @param useorgId 使用组织
     * @return 错误信息
     */
    private String checkLeafAcctOfBizUnitBussinessHappen(DynamicObject account, DynamicObject acctInDB, long useorgId) {
        // Gathers the current and stored cash flags, dc and acnotice, then applies ownership,
        // parent, business and reference rules when any of them, or the dimensions, changed.
        boolean isLeaf = account.getBoolean("isleaf");
        boolean isversion = this.getOption().containsVariable("isversion");
        long accountId = (Long) account.getPkValue();
        boolean isCash = account.getBoolean("iscash");
        boolean isBank = account.getBoolean("isbank");
        boolean isCashEquivalent = account.getBoolean("iscashequivalent");
        boolean dbIsCash = acctInDB.getBoolean("iscash");
        boolean dbIsBank = acctInDB.getBoolean("isbank");
        boolean dbIsCashEquivalent = acctInDB.getBoolean("iscashequivalent");

        String dc = account.getString("dc");
        String dcInDb = acctInDB.getString("dc");

        boolean acnotice = account.getBoolean("acnotice");
        boolean DBacnotice = acctInDB.getBoolean("acnotice");

        // 现金类属性是否发生变化
        boolean isCashRelateChange = isCash != dbIsCash || isBank != dbIsBank || isCashEquivalent != dbIsCashEquivalent;
        boolean isAssisItemChange = this.isAssistItemChange(acctInDB, account, false);
        boolean isAssistItemAdd = AccountSaveParam.isAssistItemAdd(acctInDB, account).item1;

        // 现金类属性变化、核算项变化、增加核算项、借贷方向变化或 acnotice 由是改为否
        if (isCashRelateChange || isAssisItemChange || isAssistItemAdd || !dc.equals(dcInDb) || (!acnotice && DBacnotice)) {

            // 使用组织不是创建组织时，不能修改现金类属性
            if (useorgId != acctInDB.getLong("createorg_id") && isCashRelateChange) {
                return ResManager.loadKDString("受管控的组织不能修改现金类属性。", "AccountViewSaveValidator_82",
                    "fi-bd-opplugin", new Object[]{});
            }

            // A parent flag missing on the account fails whenever any trigger above holds, even
            // when the cash flags themselves are unchanged.
            DynamicObject parent = account.getDynamicObject("parent");
            if (parent != null) {
                boolean parentIsCash = parent.getBoolean("iscash");
                boolean parentIsBank = parent.getBoolean("isbank");
                boolean parentIsCashEquivalent = parent.getBoolean("iscashequivalent");

                boolean isCashPropChange = this.isCashRelateChange(isCash, parentIsCash, isBank, parentIsBank, isCashEquivalent, parentIsCashEquivalent);
                if (isCashPropChange) {
                    return ResManager.loadKDString("下级科目不能修改现金类属性。", "AccountViewSaveValidator_83",
                        "fi-bd-opplugin", new Object[]{});
                }
            }

            // 叶子科目有业务发生时，增加或修改核算项需要通过版本化
            if (isLeaf) {
                // For a leaf, business at any date combined with a dimension change or addition
                // requires a version run.
                long accMasterId = account.getLong("masterid");
                boolean refExists = BizHappenUtils.existsOnOrgDomain(accMasterId, useorgId, null);
                if (refExists && (isAssisItemChange || isAssistItemAdd)) {
                        if (!isversion) {
                            return ResManager.loadKDString(
                                "当前科目有业务发生，请通过版本化来增加、删除核算维度或者修改往来属性。",
                                "AccountViewSaveValidator_86", "fi-bd-opplugin", new Object[] {});
                        }
                }
            } else {
                // 非叶子科目修改现金类属性时，检查下级叶子科目是否有业务发生
                if (isCashRelateChange) {
                    // For a non-leaf cash change, leaf accounts whose number starts with this one,
                    // used in the org ids collected from BDUtil's subtree for the use org, are
                    // gathered and checked for business in the use org's domain.
                    QFilter accFilter = new QFilter("accounttable", "=", account.get("accounttable" + "_id"))
                        .and(new QFilter("number", "like", account.getString("number") + "%"))
                        .and(new QFilter("isleaf", "=", Boolean.TRUE));
                    long queryAccIdTick = System.currentTimeMillis();
                    Collection<Long> childrenOrgIds = BDUtil.buildSubTreeByOrgId(Optional.of(useorgId))
                        .collect(BiTreeNode::getId);
                    Set<Long> acctIds = AccountVersionUtil.queryAllAccIdsByUseOrgs(childrenOrgIds, true, accFilter);
                    LOGGER.info("account_view_save query acc id cost:" + (System.currentTimeMillis() - queryAccIdTick));
                    if (!acctIds.isEmpty()) {
                        boolean refExists = BizHappenUtils.batchExistsOnOrgDomain(acctIds, useorgId);
                        if (refExists) {
                            return ResManager.loadKDString("当前科目的下级科目有业务发生，暂不支持更改指定科目属性：现金科目，银行科目，现金等价物。",
                                "AccountViewSaveValidator_87", "fi-bd-opplugin", new Object[] {});
                        }
                    }
                }
            }
        }
        // Cash changes are also blocked when account-mapping references exist for this account in
        // its use org.
        if (isCashRelateChange) {
            // 是否有科目对照关系
            Set<Long> useOrgIds = new HashSet<>(8);
            useOrgIds.add(account.getLong("useorg_id"));
            Set<Long> accIds = new HashSet<>(8);
            accIds.add(account.getLong("id"));
            Map<Long, CheckAccountReferenceResult> accountMappingRefMap = AccountTableRefUtils.checkAccountMappingRef(
                    account.getLong("accounttable_id"), useOrgIds, accIds);

            if (!CollectionUtils.isEmpty(accountMappingRefMap)) {
                return String.format(ResManager.loadKDString(
                        "该科目（%s）已被账簿协同的科目对照关系引用，请先删除科目对照关系后再修改。",
                        "AccountViewSaveValidator_177", "fi-bd-opplugin", new Object[] {}),
                        account.getString("number"));
            }
        }

        return "";
    }

    /**
     * 上级科目具有而当前科目没有的现金类属性
     * @param isCash 当前现金属性
     * @param parentIsCash 上级现金属性
     * @param isBank 当前银行属性
     * @param parentIsBank 上级银行属性
     * @param isCashEquivalent 当前现金等价物属性
     * @param parentIsCashEquivalent 上级现金等价物属性
     * @return 是否去掉了上级具有的现金类属性
     */
    private boolean isCashRelateChange(boolean isCash, boolean parentIsCash, boolean isBank, boolean parentIsBank, boolean isCashEquivalent, boolean parentIsCashEquivalent) {
        // Only flags the parent has and the account lacks count: a cash parent with a non-cash
        // account gives true, while a cash account under a non-cash parent gives false.
        boolean isCashPropChange = (!isCash && parentIsCash)
            || (!isBank && parentIsBank)
            || (!isCashEquivalent && parentIsCashEquivalent);
        return isCashPropChange;
    }

    /**
     * 获取分录行中信息
     * @param account  当前科目
     * @return 以核算项 id 为键的分录信息
     */
    protected Map<Long, Map<String, Object>> getEntryItemInfos(DynamicObject account) {
        // Keyed by dimension id and holding the entryFields flags plus number and name; rows
        // without an item are left out, and a later row for the same item replaces an earlier one.
        DynamicObjectCollection itemEntry = account.getDynamicObjectCollection("checkitementry");
        Map<Long, Map<String, Object>> infos = new HashMap<>();
        for (DynamicObject entryRow : itemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(3);
            for (String field : entryFields) {
                info.put(field, entryRow.getBoolean(field));
            }
            info.put("itemnum", item.getString("number"));
            info.put("itemname", item.getString("name"));
            infos.put(item.getLong("id"), info);
        }
        return infos;
    }

    /**
     * 核算项由必录改为非必录
     *
     * @param acctInDB 数据库中的科目
     * @param account 当前科目
     * @return 发生变化的核算项编码及是否发生变化
     */
    protected Tuple<String, Boolean> getAssistItemRequireChange(DynamicObject acctInDB, DynamicObject account) {
        // 获取当前和数据库中的核算项分录
        DynamicObjectCollection itemEntry = account.getDynamicObjectCollection("checkitementry");
        // Pairs stored and current rows by dimension id and skips deleted dimensions. The first
        // stored dimension, in map order, whose isrequire went from true to false is returned with
        // its number and true; otherwise the result is (null, false).
        DynamicObjectCollection DBitemEntry = acctInDB.getDynamicObjectCollection("checkitementry");
        Map<Object, DynamicObject> DBitemMap = new HashMap<>();
        for (DynamicObject entryRow : DBitemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            DBitemMap.put(item.getPkValue(), entryRow);
        }
        Map<Object, DynamicObject> itemMap = new HashMap<>();
        for (DynamicObject entryRow : itemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item != null) {
                itemMap.put(item.getPkValue(), entryRow);
            }
        }

        // 进行循环匹配
        for (Map.Entry<Object, DynamicObject> entry : DBitemMap.entrySet()) {
            Object DBitemId = entry.getKey();
            DynamicObject DBentryRow = entry.getValue();
            DynamicObject entryRow = itemMap.get(DBitemId);

            if (entryRow == null) {
                continue;
            }
            for (String field : entryFields) {
                if (field.equals("isrequire")) {
                    boolean DBValue = DBentryRow.getBoolean(field);
                    boolean value = entryRow.getBoolean(field);
                    if (DBValue && !value) {
                        return new Tuple<>(entryRow.getDynamicObject("asstactitem").getString("number"), true);
                    }
                }
            }
        }
        return new Tuple<>(null, false);
    }

    /**
     * 核算项是否有不允许的删除或修改
     *
     * @param acctInDB         数据库中的科目
     * @param account          当前科目
     * @param isAllowableDeleteAssist 是否允许删除核算项
     * @return 有不允许的变化时返回 true
     */
    protected boolean isAssistItemChange(DynamicObject acctInDB,
                                         DynamicObject account, boolean isAllowableDeleteAssist) {
        // 获取当前和数据库中的核算项分录
        DynamicObjectCollection itemEntry = account.getDynamicObjectCollection("checkitementry");
        // Only dimensions present in the stored copy are judged here; added dimensions are left to
        // isAssistItemAdd.
        DynamicObjectCollection DBitemEntry = acctInDB.getDynamicObjectCollection("checkitementry");
        Map<Object, DynamicObject> DBitemMap = new HashMap<>();
        for (DynamicObject entryRow : DBitemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            DBitemMap.put(item.getPkValue(), entryRow);
        }
        Map<Object, DynamicObject> itemMap = new HashMap<>();
        for (DynamicObject entryRow : itemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item != null) {
                itemMap.put(item.getPkValue(), entryRow);
            }
        }
        // 进行循环匹配
        for (Map.Entry<Object, DynamicObject> entry : DBitemMap.entrySet()) {
            Object DBitemId = entry.getKey();
            DynamicObject DBentryRow = entry.getValue();
            DynamicObject entryRow = itemMap.get(DBitemId);

            if (disableModifyAssitRow(isAllowableDeleteAssist, DBentryRow, entryRow)) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param isAllowableDeleteAssist 是否允许删除核算项
     * @param DBentryRow 核算项在数据库中的分录行
     * @param entryRow 当前的核算项分录行，已删除时为 null
     * @return true：表示不能改的
     */
    protected boolean disableModifyAssitRow(boolean isAllowableDeleteAssist, DynamicObject DBentryRow, DynamicObject entryRow) {
        // A deleted row is a change unless deletion is allowed, and then only when the stored row
        // had accheck. For a present row, an accheck flip or a switch from optional to required
        // counts; a switch from required to optional does not count here and is covered by
        // getAssistItemRequireChange.
        if (entryRow == null  && !isAllowableDeleteAssist) {
            return true;
        }
        if (entryRow == null) {
            return DBentryRow.getBoolean("enaccheck");
        }
        boolean DBValue = DBentryRow.getBoolean("enaccheck");
        boolean value = entryRow.getBoolean("enaccheck");
        if (DBValue != value) {
            return true;
        }

        boolean DBRequire = DBentryRow.getBoolean("isrequire");
        boolean currRequire = entryRow.getBoolean("isrequire");
        // 非必录改为必录
        if (!DBRequire && currRequire) {
            return true;
        }

        return false;
    }

    /**
     * 币别变化时检查科目表版本化及科目对照关系的引用
     *
     * @param account 当前科目
     * @param acctInDB 数据库中的科目
     * @return  错误提示信息，无错误时为一个空格
     */
    protected static String checkAccountTableRef(DynamicObject account, DynamicObject acctInDB) {
        /* 修改币别时，如果科目已被引用，判断引用方的币别核算范围是否仍被包含 */
        if (AccountVersionControlChecker.checkCurrencyChange(acctInDB, account)) {
            // Runs only when AccountVersionControlChecker reports a currency change; both
            // table-version references and account-mapping references must then still cover the
            // new currency range.
            Set<Long> useOrgIds = new HashSet<>(8);
            useOrgIds.add(account.getLong("useorg_id"));
            Set<Long> accIds = new HashSet<>(8);
            accIds.add(account.getLong("id"));

            long accountTableId = account.getLong("accounttable_id");

            Map<Long, CheckAccountReferenceResult> checkRes = AccountTableRefUtils.batchCheckAccountTableRef(
                accountTableId, useOrgIds, accIds, null);
            if (!CollectionUtils.isEmpty(checkRes) && AccountTableRefUtils.checkCurrency(checkRes, account)) {
                return String.format(
                    ResManager.loadKDString(
                        "该科目（编码：%s）已被“科目表版本化”引用，当前修改会导致“科目表版本化”中“目标科目币种”核算范围未包含“源科目币种”核算范围，请删除“科目表版本化”中的“对照信息分录”后再修改科目。",
                        "AccountViewSaveValidator_175", "fi-bd-opplugin", new Object[] {}),
                    account.getString("number"));
            }

            // 账簿协同-是否有科目对照关系
            Map<Long, CheckAccountReferenceResult> accountMappingRefMap = AccountTableRefUtils.checkAccountMappingRef(
                accountTableId, useOrgIds, accIds);
            if (!CollectionUtils.isEmpty(accountMappingRefMap)
                && AccountTableRefUtils.checkCurrency(accountMappingRefMap, account)) {
                return String.format(
                    ResManager.loadKDString("该科目（%s）已被账簿协同的科目对照关系引用，请先删除科目对照关系后再修改。",
                        "AccountViewSaveValidator_177", "fi-bd-opplugin", new Object[] {}),
                    account.getString("number"));
            }

        }
        // A single space rather than an empty string marks success, so callers must test the
        // result with isNotBlank, not isNotEmpty.
        return " ";
    }
}
