/*
 * Wraps the view and data model of the account table reference edit page and performs the data
 * changes for the mapping entry. It loads source accounts, matches target accounts, and rebuilds
 * each row's accounting-dimension sub-entry, fixed-value description and full-mapping flag. Every
 * model.setValue call here runs inside withoutPropertyChanged, which clears propertyChanged for
 * its duration so a plugin reading getPropertyChanged can tell these writes from user edits. Full
 * accounts with their check item entries are cached in cacheManager: getNumberAccounts,
 * loadAccounts and getAccount fill it, and the dimension methods read it. After a target account
 * changes, updateAssgrpSubEntry runs before updateAssgrpDesc, because the description is built
 * from the rebuilt sub-entry.
 */
package kd.fi.bd.formplugin.accounttableref;

import static kd.fi.bd.accounttableref.AccountTableRefConst.ASSGRP_DESC;
import static kd.fi.bd.accounttableref.AccountTableRefConst.ASSIST_TYPE;
import static kd.fi.bd.accounttableref.AccountTableRefConst.CREATE_ORG;
import static kd.fi.bd.accounttableref.AccountTableRefConst.ENABLE_DATE;
import static kd.fi.bd.accounttableref.AccountTableRefConst.ENTRY_ASSGRP;
import static kd.fi.bd.accounttableref.AccountTableRefConst.ENTRY_MAPPING;
import static kd.fi.bd.accounttableref.AccountTableRefConst.ID;
import static kd.fi.bd.accounttableref.AccountTableRefConst.IS_MAPPING;
import static kd.fi.bd.accounttableref.AccountTableRefConst.MUST_INPUT;
import static kd.fi.bd.accounttableref.AccountTableRefConst.NAME;
import static kd.fi.bd.accounttableref.AccountTableRefConst.NEW_ACT;
import static kd.fi.bd.accounttableref.AccountTableRefConst.NEW_ACT_TABLE;
import static kd.fi.bd.accounttableref.AccountTableRefConst.NUMBER;
import static kd.fi.bd.accounttableref.AccountTableRefConst.OLD_ACT;
import static kd.fi.bd.accounttableref.AccountTableRefConst.OLD_ACT_TABLE;
import static kd.fi.bd.accounttableref.AccountTableRefConst.SEQ;
import static kd.fi.bd.accounttableref.AccountTableRefConst.VALUE;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.QFBuilder;

/**
 * 科目表版本化方案编辑界面的数据管理：源/目标科目的加载与对照、核算维度子分录及其“固定”内容。
 * 管理器自己改写字段值时关闭值变更联动（getPropertyChanged为false），插件据此忽略这些变更。
 */
public class AccountTableRefEditManager {

    private static final String ACCOUNT_ENTITY = "bd_accountview";

    private static final String RECORD_ENTITY = "bd_accttabref_record";

    /**
     * Key prefix in cacheManager; an account with id 1001 is stored under "account_1001".
     */
    private static final String CACHE_ACCOUNT = "account_";

    private final IFormView view;

    private final IDataModel model;

    /**
     * 已加载的科目（含核算维度分录），key为 CACHE_ACCOUNT + 科目id
     */
    private final Map<String, Object> cacheManager = new HashMap<>(16);

    /**
     * True except while withoutPropertyChanged runs. The previous value is restored afterwards, so
     * nested calls keep it false until the outermost call ends.
     */
    private boolean propertyChanged = true;

    public AccountTableRefEditManager(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    // region 表头

    public long getCreateOrgId() {
        // getId gives 0 when the field is empty, which callers treat as "not set".
        return getId(model.getValue(CREATE_ORG));
    }

    /**
     * 使用组织，未设置时为创建组织
     */
    public long getUseOrgId() {
        long useOrgId = getId(model.getValue("useorg"));
        // 0 means useorg is empty, so the result falls back to the create org.
        return useOrgId == 0 ? getCreateOrgId() : useOrgId;
    }

    public long getMasterId() {
        return model.getDataEntity().getLong("masterid");
    }

    public long getOldAccountTableId() {
        return getId(model.getValue(OLD_ACT_TABLE));
    }

    public long getNewAccountTableId() {
        return getId(model.getValue(NEW_ACT_TABLE));
    }

    public Date getDate() {
        return (Date) model.getValue(ENABLE_DATE);
    }

    public void setName(String name) {
        withoutPropertyChanged(() -> model.setValue(NAME, name));
    }

    public void setNumber(String number) {
        withoutPropertyChanged(() -> model.setValue(NUMBER, number));
    }

    /**
     * 当前使用组织已启用（启用状态C或E）该方案
     */
    public boolean isEnable() {
        long masterId = getMasterId();
        // No record can match master id 0, so the query is skipped.
        if (masterId == 0) {
            return false;
        }
        QFBuilder qfBuilder = new QFBuilder("accountref.masterid", "=", masterId);
        qfBuilder.add("org", "=", getUseOrgId());
        qfBuilder.add("enablestatus", "in", new String[]{"C", "E"});
        return QueryServiceHelper.exists(RECORD_ENTITY, qfBuilder.toArray());
    }

    /**
     * 方案存在启用记录
     */
    public boolean existsRecord() {
        long masterId = getMasterId();
        // Short-circuits on master id 0. Unlike isEnable, any record counts here, whatever its org
        // or enable status.
        return masterId != 0
                && QueryServiceHelper.exists(RECORD_ENTITY, new QFBuilder("accountref.masterid", "=", masterId).toArray());
    }

    /**
     * 非创建组织维护的个性化数据
     */
    public boolean isPersonalizedModify() {
        // False when useorg is empty, because getUseOrgId then returns the create org itself.
        return getCreateOrgId() != getUseOrgId();
    }

    public boolean getPropertyChanged() {
        return propertyChanged;
    }

    /**
     * 方案已有启用记录时，目标科目的修改需检查启用日期后的凭证
     */
    public boolean getCheckVoucher() {
        return existsRecord();
    }

    /**
     * 原目标科目在启用了方案的组织中、启用日期后没有凭证或期初数据时可修改
     */
    public boolean getNewAccountModifyEnable(DynamicObject originalNewAccount) {
        // Without an original target account or an enable date there is nothing to check against,
        // so modification is allowed.
        if (Objects.isNull(originalNewAccount) || Objects.isNull(getDate())) {
            return true;
        }
        // Blocked when BizHappenUtils reports data for that account id in any org that has an
        // enable record, from the enable date on. getRecordOrgIds queries the record entity on
        // every call.
        return !BizHappenUtils.existOnLaterPeriods(originalNewAccount.getLong(ID), getRecordOrgIds(), getDate());
    }

    /**
     * 分录中原目标科目表的科目都可修改时，原目标科目表可修改
     */
    public boolean getNewTabModifyEnable(DynamicObject originalNewTab) {
        if (Objects.isNull(originalNewTab)) {
            return true;
        }
        // Checks the target accounts of the current entry rows and stops at the first one that
        // cannot be modified. Rows without a target account are ignored.
        for (DynamicObject row : getEntries()) {
            DynamicObject newAccount = row.getDynamicObject(NEW_ACT);
            if (Objects.nonNull(newAccount) && !getNewAccountModifyEnable(newAccount)) {
                return false;
            }
        }
        return true;
    }

    public void rollBackValue(String key, Object value) {
        // The value is written with propertyChanged false, so the plugin's change handling skips
        // this write.
        withoutPropertyChanged(() -> model.setValue(key, value));
    }

    public void rollBackValue(String key, Object value, int rowIndex) {
        withoutPropertyChanged(() -> model.setValue(key, value, rowIndex));
    }

    public Map<String, Object> getCacheManager() {
        // Returns the live map, so callers share and modify the same account cache.
        return cacheManager;
    }

    // endregion

    // region 分录

    public DynamicObjectCollection getEntries() {
        return model.getEntryEntity(ENTRY_MAPPING);
    }

    public DynamicObject getOldAccount(int rowIndex) {
        return (DynamicObject) model.getValue(OLD_ACT, rowIndex);
    }

    /**
     * 按源科目表在启用日期的可用科目更新分录：编码已不存在的行删除，版本变化的行换为当前版本，缺少的科目新增行
     */
    public void loadOldAccounts() {
        long tableId = getOldAccountTableId();
        Date date = getDate();
        withoutPropertyChanged(() -> {
            // Without a source table or an enable date, all mapping rows are deleted.
            if (tableId == 0 || Objects.isNull(date)) {
                model.deleteEntryData(ENTRY_MAPPING);
                return;
            }
            Map<String, DynamicObject> numberAccounts = getNumberAccounts(tableId, date);
            DynamicObjectCollection entries = getEntries();
            Set<String> existNumbers = new HashSet<>(entries.size());
            // Walks from the last row down, so deleting row i does not shift the indexes still to
            // be visited.
            for (int i = entries.size() - 1; i >= 0; i--) {
                DynamicObject oldAccount = entries.get(i).getDynamicObject(OLD_ACT);
                String number = Objects.isNull(oldAccount) ? null : oldAccount.getString(NUMBER);
                DynamicObject current = Objects.isNull(number) ? null : numberAccounts.get(number);
                // A row is deleted when its source account is empty, when its number is not
                // available at the date, or when the number was already seen. Because the loop
                // runs backwards, of two rows both numbered 1001 the one with the lower index is
                // deleted.
                if (Objects.isNull(current) || !existNumbers.add(number)) {
                    model.deleteEntryRow(ENTRY_MAPPING, i);
                } else if (current.getLong(ID) != oldAccount.getLong(ID)) {
                    model.setValue(OLD_ACT, current, i);
                }
            }
            // Numbers not held by any kept row get a new row appended, in numberAccounts order.
            // sortOldAccounts can order the rows afterwards.
            for (Map.Entry<String, DynamicObject> numberAccount : numberAccounts.entrySet()) {
                if (!existNumbers.contains(numberAccount.getKey())) {
                    int rowIndex = model.createNewEntryRow(ENTRY_MAPPING);
                    model.setValue(OLD_ACT, numberAccount.getValue(), rowIndex);
                }
            }
        });
    }

    /**
     * 分录按源科目编码排序，没有源科目的行排在最后
     */
    public void sortOldAccounts() {
        DynamicObjectCollection entries = getEntries();
        // Natural String order compares character by character, so "1002" sorts before "101". Rows
        // without a source account sort last.
        entries.sort(Comparator.comparing(x -> {
            DynamicObject oldAccount = x.getDynamicObject(OLD_ACT);
            return Objects.isNull(oldAccount) ? null : oldAccount.getString(NUMBER);
        }, Comparator.nullsLast(Comparator.naturalOrder())));
        for (int i = 0; i < entries.size(); i++) {
            // sort only reorders the collection, so SEQ is rewritten here to match the new
            // positions. These direct writes do not go through model.setValue.
            entries.get(i).set(SEQ, i + 1);
        }
        view.updateView(ENTRY_MAPPING);
    }

    /**
     * 按目标科目表在启用日期的可用科目更新已填的目标科目：编码已不存在的清空，版本变化的换为当前版本
     */
    public void loadNewAcccounts() {
        long tableId = getNewAccountTableId();
        Date date = getDate();
        // With no target table or no date an empty map is used, so every filled target account is
        // cleared below.
        Map<String, DynamicObject> numberAccounts = tableId == 0 || Objects.isNull(date)
                ? new HashMap<>(0) : getNumberAccounts(tableId, date);
        withoutPropertyChanged(() -> {
            DynamicObjectCollection entries = getEntries();
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject newAccount = entries.get(i).getDynamicObject(NEW_ACT);
                if (Objects.isNull(newAccount)) {
                    continue;
                }
                DynamicObject current = numberAccounts.get(newAccount.getString(NUMBER));
                // The row is left alone when its number still resolves to the same account id.
                if (Objects.nonNull(current) && current.getLong(ID) == newAccount.getLong(ID)) {
                    continue;
                }
                // current may be null, which clears the target. In either case the row's
                // sub-entry, description and mapping flag are recomputed from the new target.
                model.setValue(NEW_ACT, current, i);
                updateAssgrpSubEntry(i);
                updateAssgrpDesc(i);
                updateIsMapping(i);
            }
        });
    }

    /**
     * 按编码（其次名称）为源科目匹配目标科目表的科目；源科目为明细科目时只匹配明细科目
     *
     * @param isRemapping 是否重新对照已填的目标科目
     */
    public void autoMapping(boolean isRemapping) {
        long tableId = getNewAccountTableId();
        Date date = getDate();
        // Nothing can be matched without a target table and a date. In that case the view is not
        // refreshed either.
        if (tableId == 0 || Objects.isNull(date)) {
            return;
        }
        Map<String, DynamicObject> numberAccounts = getNumberAccounts(tableId, date);
        Map<String, DynamicObject> nameAccounts = new HashMap<>(numberAccounts.size());
        for (DynamicObject account : numberAccounts.values()) {
            // putIfAbsent keeps the first account per name in numberAccounts order, so when two
            // targets share a name, the earlier one is used.
            nameAccounts.putIfAbsent(account.getString(NAME), account);
        }
        withoutPropertyChanged(() -> {
            DynamicObjectCollection entries = getEntries();
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject row = entries.get(i);
                DynamicObject oldAccount = row.getDynamicObject(OLD_ACT);
                // Rows without a source account are skipped. Rows that already have a target are
                // kept unless isRemapping is true.
                if (Objects.isNull(oldAccount) || (!isRemapping && Objects.nonNull(row.getDynamicObject(NEW_ACT)))) {
                    continue;
                }
                // Number matching takes precedence: source 6601 maps to target 6601 even if
                // another target has the same name as the source.
                DynamicObject target = numberAccounts.get(oldAccount.getString(NUMBER));
                if (Objects.isNull(target)) {
                    target = nameAccounts.get(oldAccount.getString(NAME));
                }
                // A leaf source is never mapped to a non-leaf target. A non-leaf source may map to
                // either kind.
                if (Objects.isNull(target) || (oldAccount.getBoolean("isleaf") && !target.getBoolean("isleaf"))) {
                    continue;
                }
                model.setValue(NEW_ACT, target, i);
                updateAssgrpSubEntry(i);
                loadNewAssgrpInfo(i);
                updateAssgrpDesc(i);
                updateIsMapping(i);
            }
        });
        // The entry is refreshed once, after the whole loop.
        view.updateView(ENTRY_MAPPING);
    }

    // endregion

    // region 核算维度

    public void loadOldAssgrpInfo(int rowIndex) {
        // loadAccounts fetches only ids not yet in cacheManager. The All variants pass -1 to take
        // every row.
        loadAccounts(getRowAccounts(OLD_ACT, rowIndex));
    }

    public void loadNewAssgrpInfo(int rowIndex) {
        loadAccounts(getRowAccounts(NEW_ACT, rowIndex));
    }

    public void loadAllOldAssgrpInfo() {
        loadAccounts(getRowAccounts(OLD_ACT, -1));
    }

    public void loadAllNewAssgrpInfo() {
        loadAccounts(getRowAccounts(NEW_ACT, -1));
    }

    /**
     * 按目标科目的核算维度重建子分录，同一核算维度保留已录的值。
     * 目标科目必录而源科目非必录的核算维度需录入默认值（mustinput）。
     */
    public void updateAssgrpSubEntry(int rowIndex) {
        DynamicObject row = model.getEntryRowEntity(ENTRY_MAPPING, rowIndex);
        if (Objects.isNull(row)) {
            return;
        }
        DynamicObjectCollection assgrpEntries = row.getDynamicObjectCollection(ENTRY_ASSGRP);
        // Entered values are kept by dimension id, so a dimension on both the old and the new
        // target keeps its value. Values for dimensions the new target lacks are dropped.
        Map<Long, Object> oldValues = new HashMap<>(assgrpEntries.size());
        for (DynamicObject assgrpEntry : assgrpEntries) {
            DynamicObject assistType = assgrpEntry.getDynamicObject(ASSIST_TYPE);
            if (Objects.nonNull(assistType)) {
                oldValues.put(assistType.getLong(ID), assgrpEntry.get(VALUE));
            }
        }
        // The sub-entry is cleared and rebuilt in the target account's check item order. If the
        // row has no target account, it stays empty.
        assgrpEntries.clear();
        DynamicObject newAccount = getAccount(row.getDynamicObject(NEW_ACT));
        if (Objects.nonNull(newAccount)) {
            Map<Long, Boolean> oldMustInputs = getAssistMustInputs(getAccount(row.getDynamicObject(OLD_ACT)));
            for (DynamicObject checkItem : newAccount.getDynamicObjectCollection("checkitementry")) {
                DynamicObject assistType = checkItem.getDynamicObject("asstactitem");
                if (Objects.isNull(assistType)) {
                    continue;
                }
                long assistId = assistType.getLong(ID);
                DynamicObject assgrpEntry = assgrpEntries.addNew();
                assgrpEntry.set(ASSIST_TYPE, assistType);
                // True only when the target requires the dimension and the source does not. A
                // source that lacks the dimension gives null, which Boolean.TRUE.equals treats as
                // false, so the result is true. When both require it, the result is false.
                assgrpEntry.set(MUST_INPUT, checkItem.getBoolean("isrequire")
                        && !Boolean.TRUE.equals(oldMustInputs.get(assistId)));
                assgrpEntry.set(VALUE, oldValues.get(assistId));
                // Uses the size after addNew, so the first dimension gets 1.
                assgrpEntry.set(SEQ, assgrpEntries.size());
            }
        }
        row.set(ENTRY_ASSGRP, assgrpEntries);
    }

    /**
     * “固定”内容：已录默认值的核算维度，形如“部门：销售部；客户：A公司”
     */
    public void updateAssgrpDesc(int rowIndex) {
        DynamicObject row = model.getEntryRowEntity(ENTRY_MAPPING, rowIndex);
        if (Objects.isNull(row)) {
            return;
        }
        List<String> descs = new ArrayList<>(8);
        for (DynamicObject assgrpEntry : row.getDynamicObjectCollection(ENTRY_ASSGRP)) {
            DynamicObject assistType = assgrpEntry.getDynamicObject(ASSIST_TYPE);
            String value = assgrpEntry.getString(VALUE);
            // Dimensions with a blank value are left out. If none have a value, the description
            // becomes an empty string.
            if (Objects.isNull(assistType) || StringUtils.isBlank(value)) {
                continue;
            }
            // Each part is the dimension name, a full-width colon and the value's display name.
            // Parts are joined with a full-width semicolon.
            descs.add(assistType.getString(NAME) + "：" + getValueName(assistType, value));
        }
        withoutPropertyChanged(() -> model.setValue(ASSGRP_DESC, String.join("；", descs), rowIndex));
    }

    public void loadAllAssgrpDesc() {
        // The row count is read once; updateAssgrpDesc neither adds nor removes rows.
        int rowCount = getEntries().size();
        for (int i = 0; i < rowCount; i++) {
            updateAssgrpDesc(i);
        }
    }

    /**
     * 源科目与目标科目的核算维度完全一致时为完全对照
     */
    public void updateIsMapping(int rowIndex) {
        DynamicObject row = model.getEntryRowEntity(ENTRY_MAPPING, rowIndex);
        if (Objects.isNull(row)) {
            return;
        }
        DynamicObject oldAccount = getAccount(row.getDynamicObject(OLD_ACT));
        DynamicObject newAccount = getAccount(row.getDynamicObject(NEW_ACT));
        // Only the sets of dimension ids are compared, and must-input flags are ignored. A source
        // with department required and a target with department optional still counts as mapped. A
        // missing source or target gives false.
        boolean isMapping = Objects.nonNull(oldAccount) && Objects.nonNull(newAccount)
                && getAssistMustInputs(oldAccount).keySet().equals(getAssistMustInputs(newAccount).keySet());
        withoutPropertyChanged(() -> model.setValue(IS_MAPPING, isMapping, rowIndex));
    }

    // endregion

    // region 辅助方法

    private void withoutPropertyChanged(Runnable runnable) {
        // The previous value is restored in finally, so both nested calls and exceptions leave the
        // flag as it was.
        boolean old = propertyChanged;
        propertyChanged = false;
        try {
            runnable.run();
        } finally {
            propertyChanged = old;
        }
    }

    private long getId(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            // The primary key is converted through its string form. A null key or a value that is
            // not a DynamicObject gives 0.
            return Objects.isNull(pk) ? 0L : Long.parseLong(pk.toString());
        }
        return 0L;
    }

    /**
     * 使用组织在启用日期可用的科目，编码 -> 科目
     */
    private Map<String, DynamicObject> getNumberAccounts(long accountTableId, Date date) {
        // LinkedHashMap keeps the order of getAccountDOs. If two accounts share a number, the
        // later one replaces the earlier in the map, but both are cached by id.
        Map<String, DynamicObject> numberAccounts = new LinkedHashMap<>(64);
        for (DynamicObject account : AccountUtils.getAccountDOs(getUseOrgId(), accountTableId, date, null)) {
            numberAccounts.put(account.getString(NUMBER), account);
            // Caching here means later getAccount or loadAccounts calls for these accounts do not
            // load them again.
            cacheManager.put(CACHE_ACCOUNT + account.getLong(ID), account);
        }
        return numberAccounts;
    }

    /**
     * 指定行（rowIndex小于0为全部行）的科目id
     */
    private Set<Long> getRowAccounts(String key, int rowIndex) {
        Set<Long> accountIds = new HashSet<>(8);
        DynamicObjectCollection entries = getEntries();
        for (int i = 0; i < entries.size(); i++) {
            // A non-negative rowIndex keeps only that row. An index past the last row yields an
            // empty set.
            if (rowIndex >= 0 && i != rowIndex) {
                continue;
            }
            DynamicObject account = entries.get(i).getDynamicObject(key);
            if (Objects.nonNull(account)) {
                accountIds.add(account.getLong(ID));
            }
        }
        return accountIds;
    }

    private void loadAccounts(Set<Long> accountIds) {
        // Modifies the passed set: cached ids are removed, and the rest are loaded in one batch.
        accountIds.removeIf(x -> cacheManager.containsKey(CACHE_ACCOUNT + x));
        if (accountIds.isEmpty()) {
            return;
        }
        for (DynamicObject account : BusinessDataServiceHelper.loadFromCache(accountIds.toArray(), ACCOUNT_ENTITY).values()) {
            cacheManager.put(CACHE_ACCOUNT + account.getLong(ID), account);
        }
    }

    /**
     * 含核算维度分录的完整科目，未加载时加载并缓存
     */
    private DynamicObject getAccount(DynamicObject accountRef) {
        if (Objects.isNull(accountRef)) {
            return null;
        }
        long accountId = accountRef.getLong(ID);
        Object account = cacheManager.get(CACHE_ACCOUNT + accountId);
        if (Objects.isNull(account)) {
            // On a cache miss the account is loaded singly. A null result is not cached, so it is
            // looked up again on the next call.
            account = BusinessDataServiceHelper.loadSingleFromCache(accountId, ACCOUNT_ENTITY);
            if (Objects.nonNull(account)) {
                cacheManager.put(CACHE_ACCOUNT + accountId, account);
            }
        }
        return (DynamicObject) account;
    }

    /**
     * 科目的核算维度id -> 是否必录
     */
    private Map<Long, Boolean> getAssistMustInputs(DynamicObject account) {
        Map<Long, Boolean> mustInputs = new LinkedHashMap<>(8);
        if (Objects.isNull(account)) {
            return mustInputs;
        }
        for (DynamicObject checkItem : account.getDynamicObjectCollection("checkitementry")) {
            DynamicObject assistType = checkItem.getDynamicObject("asstactitem");
            if (Objects.nonNull(assistType)) {
                mustInputs.put(assistType.getLong(ID), checkItem.getBoolean("isrequire"));
            }
        }
        return mustInputs;
    }

    /**
     * 核算维度值的显示名称：基础资料（值类型1）与辅助资料（值类型2）取名称，其他取录入的值
     */
    private String getValueName(DynamicObject assistType, String value) {
        String valueType = assistType.getString("valuetype");
        String entityId = null;
        // Value type 1 takes the entity number from the dimension's value source, and type 2 uses
        // the assistant data entity. Any other type has no entity, so the raw value is returned.
        if ("1".equals(valueType)) {
            entityId = assistType.getString("valuesource.number");
        } else if ("2".equals(valueType)) {
            entityId = "bos_assistantdata_detail";
        }
        if (StringUtils.isBlank(entityId)) {
            return value;
        }
        // For types 1 and 2 the stored value must be a numeric id, since Long.valueOf throws
        // NumberFormatException otherwise. If no record is found, the raw value is shown.
        DynamicObject valueDO = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(value), entityId, NAME);
        return Objects.isNull(valueDO) ? value : valueDO.getString(NAME);
    }

    /**
     * 已有启用记录的组织
     */
    private Set<Long> getRecordOrgIds() {
        Set<Long> orgIds = new HashSet<>(8);
        // Takes the org of every enable record for this master id, whatever its enable status.
        for (DynamicObject record : QueryServiceHelper.query(RECORD_ENTITY, "org",
                new QFBuilder("accountref.masterid", "=", getMasterId()).toArray())) {
            orgIds.add(record.getLong("org"));
        }
        return orgIds;
    }

    // endregion
}
