package kd.fi.bd.opplugin;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.accountref.AccountTableRefUtils;
import kd.bos.ext.fi.accountref.CheckAccountReferenceResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BizHappenUtils;

/**
 * Checks whether saving an account view is allowed, covering cash and bank flags, assist items and
 * account references.
 */
public class AccountViewSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(AccountViewSaveValidator.class);

    protected static String[] entryFields = new String[]{"isrequire", "isdetail", "enaccheck"};

    /**
     * 按上级组织中同编码的科目逐一校验核算项
     *
     * @param account 当前科目
     * @param useorgId 使用组织
     * @return 校验结果：空串或错误提示
     */
    private String checkParentAccts(DynamicObject account, long useorgId) {
        boolean isAddAllAssgrps = this.getOption().containsVariable("isAddAllAssgrps");
        Set<Long> pitems = new HashSet<>();
        DynamicObject parentAcctCurOrg = account.getDynamicObject("parent");
        if (parentAcctCurOrg != null) {
            // Assist item ids of the parent account in the current organization; an account
            // without a parent leaves this set empty.
            pitems.addAll(BDUtil.getKeyFieldIdsInEntry(
                parentAcctCurOrg.getDynamicObjectCollection("checkitementry"), "asstactitem"));
        }
        // The lookup chain is table id, then the use organization's parent organization, then
        // account number; any missing level throws a NullPointerException, so the context must
        // already hold an entry for every account being checked.
        Set<DynamicObject> pacctsPorgs = (Set) ((Map) ((Map) AccountOpContext.getContext().getTableOrgPAccts()
                .get(account.getLong("accounttable_id")))
                .get(AccountOpContext.getContext().getOrgPorgs().get(account.getLong("useorg_id"))))
                .get(account.getString("number"));
        // Stops at the first parent-organization account whose assist items fail, so only one
        // message is reported even when several accounts conflict.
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

            DynamicObject parent = account.getDynamicObject("parent");
            if (parent != null) {
                boolean parentIsCash = parent.getBoolean("iscash");
                boolean parentIsBank = parent.getBoolean("isbank");
                boolean parentIsCashEquivalent = parent.getBoolean("iscashequivalent");

                // Compares against the parent, not the database: a child may add cash flags but
                // may not drop one the parent has, e.g. parent iscash true and child false blocks
                // the save.
                boolean isCashPropChange = this.isCashRelateChange(isCash, parentIsCash, isBank, parentIsBank, isCashEquivalent, parentIsCashEquivalent);
                if (isCashPropChange) {
                    return ResManager.loadKDString("下级科目不能修改现金类属性。", "AccountViewSaveValidator_83",
                        "fi-bd-opplugin", new Object[]{});
                }
            }

            // 叶子科目有业务发生时，增加或修改核算项需要通过版本化
            if (isLeaf) {
                long accMasterId = account.getLong("masterid");
                boolean refExists = BizHappenUtils.existsOnOrgDomain(accMasterId, useorgId, null);
                // With the isversion option set, assist item changes are allowed on a leaf with
                // business activity; without it they are rejected.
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
                    // Leaf accounts whose number starts with this number, so for number 1001 this
                    // also matches 100101 and 100102, and the account itself if it is a leaf.
                    QFilter accFilter = new QFilter("accounttable", "=", account.get("accounttable" + "_id"))
                        .and(new QFilter("number", "like", account.getString("number") + "%"))
                        .and(new QFilter("isleaf", "=", Boolean.TRUE));
                    long queryAccIdTick = System.currentTimeMillis();
                    // Collects the use organization and every organization below it, because
                    // business activity in any of them blocks the change.
                    Collection<Long> childrenOrgIds = BDUtil.buildSubTreeByOrgId(Optional.of(useorgId))
                        .collect(BiTreeNode::getId);
                    Set<Long> acctIds = AccountVersionUtil.queryAllAccIdsByUseOrgs(childrenOrgIds, true, accFilter);
                    LOGGER.info("account_view_save query acc id cost:" + (System.currentTimeMillis() - queryAccIdTick));
                    // An empty id set skips the activity query; there is nothing beneath to have
                    // activity.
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
        // This runs outside the change block above, so a cash-flag change is checked against
        // account mappings even when all earlier rules passed.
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
        // True when at least one flag the parent has is missing on the child; flags the child adds
        // on top of the parent are ignored.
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
        DynamicObjectCollection itemEntry = account.getDynamicObjectCollection("checkitementry");
        Map<Long, Map<String, Object>> infos = new HashMap<>();
        for (DynamicObject entryRow : itemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            // Three boolean flags from entryFields plus number and name; a duplicate item id keeps
            // only the last row.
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
        DynamicObjectCollection DBitemEntry = acctInDB.getDynamicObjectCollection("checkitementry");
        Map<Object, DynamicObject> DBitemMap = new HashMap<>();
        for (DynamicObject entryRow : DBitemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            // Rows with no assist item are skipped on both sides, so they never count as a change.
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
                // Only isrequire is compared, and only the change from required to optional is
                // reported; the first such item found is returned with its number.
                if (field.equals("isrequire")) {
                    boolean DBValue = DBentryRow.getBoolean(field);
                    boolean value = entryRow.getBoolean(field);
                    if (DBValue && !value) {
                        return new Tuple<>(entryRow.getDynamicObject("asstactitem").getString("number"), true);
                    }
                }
            }
        }
        // Null item number with false means no item was made optional.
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
        // A deleted row is always a blocking change unless deletion is allowed.
        if (entryRow == null  && !isAllowableDeleteAssist) {
            return true;
        }
        // When deletion is allowed, removing an item still blocks if it had enaccheck on in the
        // database.
        if (entryRow == null) {
            return DBentryRow.getBoolean("enaccheck");
        }
        boolean DBValue = DBentryRow.getBoolean("enaccheck");
        boolean value = entryRow.getBoolean("enaccheck");
        // Any change of enaccheck in either direction blocks the save.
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
            Set<Long> useOrgIds = new HashSet<>(8);
            useOrgIds.add(account.getLong("useorg_id"));
            Set<Long> accIds = new HashSet<>(8);
            accIds.add(account.getLong("id"));

            long accountTableId = account.getLong("accounttable_id");

            Map<Long, CheckAccountReferenceResult> checkRes = AccountTableRefUtils.batchCheckAccountTableRef(
                accountTableId, useOrgIds, accIds, null);
            // The version-control reference only blocks the save when checkCurrency reports that
            // the referencing side's currency range is no longer covered; a reference alone is
            // allowed.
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
            // Same rule as the version-control check: a mapping reference blocks only on a
            // currency mismatch, unlike the cash-flag path in
            // checkLeafAcctOfBizUnitBussinessHappen, which blocks on any mapping reference.
            if (!CollectionUtils.isEmpty(accountMappingRefMap)
                && AccountTableRefUtils.checkCurrency(accountMappingRefMap, account)) {
                return String.format(
                    ResManager.loadKDString("该科目（%s）已被账簿协同的科目对照关系引用，请先删除科目对照关系后再修改。",
                        "AccountViewSaveValidator_177", "fi-bd-opplugin", new Object[] {}),
                    account.getString("number"));
            }

        }
        // This returns a single space, not an empty string, when nothing is wrong, so callers that
        // test with isEmpty will treat a pass as an error text unless they trim it first.
        return " ";
    }

}
