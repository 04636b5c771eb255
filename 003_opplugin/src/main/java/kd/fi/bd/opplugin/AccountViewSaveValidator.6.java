package kd.fi.bd.opplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.accountref.AccountTableRefUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.consts.Account;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BizHappenUtils;

/**
 * @Description 会计科目保存校验器
 */
public class AccountViewSaveValidator extends AbstractValidator {

    /**
     * 批量增加核算维度时的科目版本控制校验
     */
    protected AccountVersionControlChecker.Result isBatchAddingAssist(DynamicObject account) {
        AccountVersionControlChecker.Result resultCheck = AccountVersionControlChecker.Result.success();
        if (AccountVersionOpVars.isOnlyValidatorWork(getOption())) {
            // The four check types are bit flags OR-ed into one mask, so a single call covers
            // upward, downward, parent-org and child-org control.
            int mainCheckTypes = AccountVersionControlChecker.CheckType.ACC_UP.getValue()
                | AccountVersionControlChecker.CheckType.ACC_DOWN.getValue()
                | AccountVersionControlChecker.CheckType.PARTENT_ORG.getValue()
                | AccountVersionControlChecker.CheckType.CHILD_ORG.getValue();
            resultCheck = AccountVersionControlChecker.checkAccountControl(account, account.getLong("useorg_id"), false,
                    account.getLong("id"), mainCheckTypes, AccountVersionControlChecker.AccPropType.OTHERS.getValue(), getOption());
        }
        // 前面的校验通过后，再按核算维度属性校验
        if (AccountVersionControlChecker.Status.SUCCESS == resultCheck.getStatus()) {
            // The second pass runs with only upward and parent-org checks and the ASSIST property
            // type. It runs only if the first pass succeeded or was skipped, so the first failure
            // is the result returned.
            resultCheck = AccountVersionControlChecker.checkAccountControl(account, account.getLong("useorg_id"), false,
                    account.getLong("id"), AccountVersionControlChecker.CheckType.ACC_UP.getValue()
                            | AccountVersionControlChecker.CheckType.PARTENT_ORG.getValue(), AccountVersionControlChecker.AccPropType.ASSIST.getValue(), getOption());
        }
        return resultCheck;
    }

    protected String isAccFieldChanged(DynamicObject account, DynamicObject acctInDB, Long useorgId) {
        // A versionalized leaf is treated as having business without a query. Otherwise
        // checkAcCheck queries the leaves in the subtree across all child orgs, which is more
        // costly, so it runs only when needed.
        boolean businessHappen = AccountVersionUtil.isAccountVersionalized(acctInDB) && acctInDB.getBoolean("isleaf");
        if (!businessHappen){
            businessHappen = checkAcCheck(account, useorgId);
        }
        if (businessHappen) {
            Set<String> newAcceckFields = getAcceckFlexFields(account);
            Set<String> oldAcceckFields = getAcceckFlexFields(acctInDB);
            boolean isAccFieldChanged = false;

            // The sets are compared by size first and then by membership, so any addition, removal
            // or swap of enabled contact dimensions counts as a change. Order does not matter, and
            // duplicate flex fields collapse in the set.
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

        // An empty string means the check passed. Callers treat any non-empty text as the error
        // message.
        return "";
    }

    protected String isRequireChange(DynamicObject account,Long tableId, Long porgId, Long useorgId) {
        Set<DynamicObject> paccts = getPAcct(account, tableId, porgId);
        if (paccts != null) {
            for (DynamicObject pacct : paccts) {
                // Parent accounts created by the using org itself are skipped, so only
                // requirements set by a superior org constrain the lower org.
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
        // Each get assumes the context was filled for this table, parent org and number. An absent
        // table or org key throws NullPointerException, while an absent number yields null, which
        // the caller handles.
        return AccountOpContext.getContext().getTableOrgPAccts().get(tableId).get(porgId).get(account.getString("number"));
    }

	/**
	 * 检查现金等价物属性字段的合法性
	 * @param acctInDB 旧科目动态对象
	 * @param account 新科目动态对象
	 * @return 检验结果文本：有值，则检验不通过
	 */
	protected java.util.Optional<String> checkCashPropField(DynamicObject acctInDB, DynamicObject account) {
		long useOrgId = account.getLong("useorg_id");		// 使用组织
		// 检查是否变更了现金等价物属性字段
		boolean isCashEquivalent = acctInDB.getBoolean("iscashequivalent") != account.getBoolean("iscashequivalent");
		boolean isCash = acctInDB.getBoolean("iscash") != account.getBoolean("iscash");
		boolean isBank = acctInDB.getBoolean("isbank") != account.getBoolean("isbank");
		// Any flip of a cash, bank or cash-equivalent flag is refused once business exists
		// anywhere in the org domain. A null start date means no period restriction.
		if (isCashEquivalent || isCash || isBank) {	// 如果变更了“是否现金等价物”、“是现金科目”、“是银行账户”，则检查当前科目是否已有业务发生
			boolean isExistsBizOnOrgDomain =
			    BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useOrgId, null/*startDate*/);
			if (isExistsBizOnOrgDomain) {
				return java.util.Optional.of(ResManager.loadKDString("当前科目已有业务发生，不允许变更现金等价物属性。", "AccountViewSaveValidator_168",
			    	"fi-bd-opplugin", new Object[] {}));
			}
			DynamicObject accountTable = account.getDynamicObject("accounttable");		// 科目表
			String ctrlStrategy = account.getString("ctrlstrategy");					// 控制策略
			// Only strategies "1" and "2" add the creating-org and lower-version checks. Other
			// strategies skip them.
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
        // This relies on the context holding the database copy under the same primary key. A
        // missing entry throws NullPointerException at getString.
        DynamicObject dbObj = ctx.getDbDyos().get(account.getPkValue());
        String accountNumber = dbObj.getString("number");
        Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(useorgId, true);
        // The "like number%" filter covers the account and every descendant, but only leaves are
        // checked, because business is recorded on leaf accounts.
        QFilter accFilter = new QFilter("accounttable", "=", account.get("accounttable_id"))
                .and("number", "like", accountNumber + "%")
                .and("isleaf", "=", Boolean.TRUE);
        Set<Long> acctIds = AccountVersionUtil.queryAllAccIdsByUseOrgs(childOrgIds, true, accFilter);
        return BizHappenUtils.batchExist(acctIds, childOrgIds);
    }

    private String checkControlField(long useorgId, DynamicObject account, DynamicObject acctInDB, boolean isNameChanged, boolean isExistsOnOrgDomain) {
        //是否勾选增加全部核算维度属性
        boolean isAddAllAssgrps = getOption().containsVariable("isAddAllAssgrps");
        //是否修改了数量核算
        boolean isUpdateQTY = acctInDB.getBoolean("isqty") != account.getBoolean("isqty");
        //是否变更往来核算或者核算维度必录性
        boolean isAssistItem = isAssistItemChange(acctInDB, account, true);

        //如果修改科目名称或者有修改数量核算或者变更往来核算或者增加全部核算维度，增加提示信息，否则不提示
        if (isAddAllAssgrps || isNameChanged || isUpdateQTY || isAssistItem){
            // The lower-version rule is checked before the business query, so the name-change
            // message for versioned children wins even when business also exists.
            if (isSubOrgAcctVersion(account) && isNameChanged) {
                return ResManager.loadKDString("下级组织该科目已做过版本化，该科目不能修改名称。",
                    "AccountViewSaveValidator_113", "fi-bd-opplugin", new Object[]{});
            }

            // Business is counted from the account's start date onward here. Only one message is
            // returned, in the priority order: add all, name, quantity, then contact/required.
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

        // The caller's flag is reused when true. Otherwise it is recomputed with no start date,
        // meaning business in any period.
        if (!isExistsOnOrgDomain) isExistsOnOrgDomain = BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, null);

        //是否为版本化操作
        boolean isVersion = getOption().containsVariable("isversion");
        //版本化操作且本组织已有业务发生时，视为真实版本化
        boolean isRealVerOfCurrOp = isVersion && isExistsOnOrgDomain;
        //不是真实版本化，并且是非叶子科目，直接返回
        if (!isRealVerOfCurrOp && !account.getBoolean("isleaf")) return "";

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
        // Only entries with enaccheck set and a non-null item contribute their flex field, so
        // unchecked or blank rows are ignored.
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

    private Map<Long, Map<Long, Map<String, DynamicObject>>> getPrepareData() {

        // 按科目表、创建组织、长编码组装当前有效的科目
        Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap = new HashMap<>();
        Set<String> numSet = new HashSet<>();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject account = entity.getDataEntity();
            if (account.getDataEntityState().getFromDatabase()) {
                long accounttableId = account.getLong(Account.getDotId("accounttable"));
                String longnumber = account.getString("longnumber");
                // Only the root segment of the long number is kept, so one prefix query per root
                // fetches the whole subtree. For example, "1001_01_02" adds "1001", and "1001%"
                // also matches "1001_01".
                String rootNumber = longnumber.split("_")[0];
                numSet.add(rootNumber);
                Map<Long, Map<String, DynamicObject>> acctIdsMapOfTable = acctIdsMap.get(accounttableId);
                if (acctIdsMapOfTable == null) {
                    acctIdsMapOfTable = new HashMap<>();
                    acctIdsMap.put(accounttableId, acctIdsMapOfTable);
                }
            }
        }

        // Tables with no saved account in the batch never get a key, so "in" receives only tables
        // that need lookup. If numSet is empty, qlongnumber stays null and is passed as-is inside
        // the filter array.
        QFilter qtable = new QFilter("accounttable", "in", acctIdsMap.keySet());
        QFilter qlongnumber = null;
        for(String lnum : numSet){
            if (qlongnumber == null){
                qlongnumber = new QFilter("longnumber", "like", lnum + "%");
            } else {
                qlongnumber = qlongnumber.or(new QFilter("longnumber", "like", lnum + "%"));
            }
        }
        // Restricting to the shared end date keeps only currently effective versions, so each long
        // number maps to at most one row per table and creating org.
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
            // Rows are keyed by long number within table and creating org. If two rows share all
            // three keys, the later one in "longnumber asc" order replaces the earlier.
            acctIdsMapOfOrg.put(longnumber, acct);
        }

        return acctIdsMap;
    }

    private String checkTableTypeChange(DynamicObject account, DynamicObject accountDB) {
        long tableId = account.getLong("accounttable_id");
        long tableIdDB = accountDB.getLong("accounttable_id");

        // The table is compared before the type, so when both differ only the table message is
        // reported.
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

        // Fall back to loading by id when the cached row is missing or when this account is not
        // the current open-ended version (its enddate differs from the shared end date). The cache
        // only holds current versions keyed by long number, so a historical version would
        // otherwise be matched against the wrong row.
        if (acctInDB == null || account.getDate("enddate").compareTo(AccountVersionUtil.getEndDate()) != 0) {
            acctInDB = BusinessDataServiceHelper.loadSingle(account.get("id"), "bd_accountview");
        }
        return acctInDB;
    }

}
