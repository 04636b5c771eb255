/*
 * Validates a chart-of-accounts mapping record and turns it into an AccountTableRef that links
 * each source account to a target account, with optional default dimension values.
 * castFromDynamicObject makes two passes over the mapping entries. The first pass collects the
 * source and target account ids and groups the entered default values by their data-source form.
 * The second pass runs after the accounts of both tables valid at the version date have been
 * loaded, and checks each row against them. Errors are gathered in one list and raised together
 * through throwKDBizException; a null DisableParam means enable mode, which turns on most of the
 * stricter checks.
 */
package kd.fi.bd.accounttableref;

import static kd.fi.bd.accounttableref.AccountTableRefConst.ASSIST_TYPE;
import static kd.fi.bd.accounttableref.AccountTableRefConst.CHECK_ACCOUNTTYPE;
import static kd.fi.bd.accounttableref.AccountTableRefConst.CREATE_ORG_ID;
import static kd.fi.bd.accounttableref.AccountTableRefConst.ENTRY_ASSGRP;
import static kd.fi.bd.accounttableref.AccountTableRefConst.ENTRY_MAPPING;
import static kd.fi.bd.accounttableref.AccountTableRefConst.ID;
import static kd.fi.bd.accounttableref.AccountTableRefConst.IS_CHANGE;
import static kd.fi.bd.accounttableref.AccountTableRefConst.NEW_ACT;
import static kd.fi.bd.accounttableref.AccountTableRefConst.NEW_ACT_TABLE;
import static kd.fi.bd.accounttableref.AccountTableRefConst.OLD_ACT;
import static kd.fi.bd.accounttableref.AccountTableRefConst.OLD_ACT_TABLE;
import static kd.fi.bd.accounttableref.AccountTableRefConst.SEQ;
import static kd.fi.bd.accounttableref.AccountTableRefConst.VALUE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.MasterBaseDataUtils;
import kd.fi.bd.util.QFBuilder;

/**
 * 科目表对照关系组装工具类
 *
 */
public class AccountTableRefCastUtils {

    private static final Log logger = LogFactory.getLog(AccountTableRefCastUtils.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call, so each message key is
     * resolved within this project.
     */
    private static final String FI_BD_COMMON = "fi-bd-common";
    /**
     * Property of a dimension item whose value becomes the key for that dimension's default in the
     * per-row map handed to AccountRef.
     */
    private static final String FLEXFIELD = "flexfield";

    private AccountTableRefCastUtils() {
    }

    private static final String[] ARG_FIELDS = {
            "iscash",
            "isbank",
            "iscashequivalent",
            "isqty"};

    /**
     * 校验科目表对照关系数据，并组装成科目表对照关系
     *
     * @param accountTableRefDO 科目表对照关系数据
     * @param versionDate       版本时间
     * @param orgId             组织id
     * @param disableParam      禁用参数
     * @return 科目表对照关系
     */
    protected static AccountTableRef castFromDynamicObject(DynamicObject accountTableRefDO, Date versionDate, long orgId,
                                                           DisableParam disableParam) throws KDBizException {
        // Ownership only changes the error text: non-owners get a prefix from throwKDBizException
        // and a different final message when source accounts are not fully mapped.
        boolean isOwner = orgId == accountTableRefDO.getLong(CREATE_ORG_ID);
        // Enable mode is signalled by a null disableParam. Only in enable mode is a target account
        // required, the default-value availability query run, and the account type, currency,
        // reciprocal and required-dimension checks applied.
        boolean isEnable = Objects.isNull(disableParam);
        // 是否部分禁用，否则就是全部禁用（删除）
        boolean isPartChange = !isEnable && !disableParam.isDeleteRecord() && disableParam.isRealDisable();

        // Both passes iterate this same collection, so row order determines the order of the error
        // messages.
        DynamicObjectCollection mappingEntries = accountTableRefDO.getDynamicObjectCollection(ENTRY_MAPPING);
        int size = mappingEntries.size();
        List<String> errorMsgs = new ArrayList<>(size);
        // Maps a data-source form id to the set of default value ids entered for it across all
        // rows; used to ask each form once which ids the org may use.
        Map<String, Set<Long>> flexValues = new HashMap<>(size);
        // 源科目
        Set<Long> srcAccountSet = new HashSet<>(8);
        // 目标科目
        Set<Long> targetAccountSet = new HashSet<>(8);
        // First pass: only required-field checks and collection. Nothing is queried yet, so the
        // cheap errors can be thrown before any database work.
        for (DynamicObject row : mappingEntries) {
            String seq = row.getString(SEQ);
            DynamicObject oldAccount = row.getDynamicObject(OLD_ACT);
            DynamicObject newAccount = row.getDynamicObject(NEW_ACT);

            // 源科目为空，记录错误并跳过
            if (Objects.isNull(oldAccount)) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行源科目未填写。",
                        "AccountTableRefCastUtils_0",
                        FI_BD_COMMON), seq));
                continue;
            }
            // The source id is added before the target check, so a row missing its target still
            // counts toward coverage of the source table at the later completeness check.
            srcAccountSet.add(oldAccount.getLong(ID));

            // In disable mode a row without a target is accepted here, and the second pass skips
            // it without mapping it.
            if (isEnable && Objects.isNull(newAccount)) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目未填写。",
                        "AccountTableRefCastUtils_1",
                        FI_BD_COMMON), seq));
                continue;
            }

            if (Objects.nonNull(newAccount)) {
                targetAccountSet.add(newAccount.getLong(ID));
            }

            // 遍历核算维度默认值，统计出各自值类型对应所需要查询的基础资料
            DynamicObjectCollection flexDefVals = row.getDynamicObjectCollection(ENTRY_ASSGRP);
            for (DynamicObject flexDefVal : flexDefVals) {
                // 分录默认值
                String value = flexDefVal.getString(VALUE);
                if (StringUtils.isBlank(value)) {
                    continue;
                }
                // 核算维度
                DynamicObject assistType = flexDefVal.getDynamicObject(ASSIST_TYPE);
                String entityId = null;
                // Value type "1" takes the form from the dimension's data source and "2" uses the
                // fixed assistant-data form; any other type leaves entityId null, so its value is
                // not collected for the availability query.
                String valueType = assistType.getString("valuetype");
                if ("1".equals(valueType)) {
                    // 基础资料类型，取数据源表单标识
                    entityId = assistType.getString("valuesource.number");
                } else if ("2".equals(valueType)) {
                    // 引用核算项，核算项档案固定为bos_assistantdata_detail表单
                    entityId = "bos_assistantdata_detail";
                }
                if (StringUtils.isNotBlank(entityId)) {
                    final String finalValue = value;
                    flexValues.compute(entityId, (k, v) -> {
                        if (Objects.isNull(v)) {
                            v = new HashSet<>(10);
                        }
                        // The value must parse as a long id; a non-numeric string makes
                        // Long.valueOf throw NumberFormatException out of this method.
                        v.add(Long.valueOf(finalValue));
                        return v;
                    });
                }
            }
        }
        // Throws if the first pass found rows without a source or, in enable mode, without a
        // target; otherwise the list is still empty and is reused by the second pass.
        throwKDBizException(errorMsgs, isOwner);

        QFBuilder qfBuilder = new QFBuilder();
        // 各数据源表单在当前组织可用的默认值
        Map<String, List<String>> curOrgCanUseFlexValues = new HashMap<>(flexValues.size());
        // 各数据源表单的默认值id到主数据id的映射
        Map<String, Map<String, Long>> entityIdMasterIdMap = new HashMap<>(flexValues.size());
        // In disable mode both maps stay empty, and the default-value branch later treats every
        // value as usable because !isEnable short-circuits the check.
        if (isEnable) {
            for (Map.Entry<String, Set<Long>> entry : flexValues.entrySet()) {
                Set<Long> values = entry.getValue();
                if (values.isEmpty()) {
                    continue;
                }
                String entityId = entry.getKey();

                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                // 没有基础资料过滤条件，则不需要查询
                if (Objects.isNull(baseDataFilter)) {
                    // A form that gets no org filter also gets no entry in curOrgCanUseFlexValues,
                    // and a missing entry is later treated as "all values usable".
                    continue;
                }
                qfBuilder.clear();
                qfBuilder.add(ID, "in", values);
                qfBuilder.add(baseDataFilter);
                // 对应值类型数据，当前组织可用的值
                List<Object> canUseValues = QueryServiceHelper.queryPrimaryKeys(entityId, qfBuilder.toArray(), null, -1);
                // 查询可用值对应的主数据id
                Map<Object, Long> idMasterIdMap = MasterBaseDataUtils.batchGetMasterIds(entityId, canUseValues.toArray());
                // Keys are converted to strings so they can be looked up directly with the raw
                // string value stored on each dimension row.
                if (!idMasterIdMap.isEmpty()) {
                    // 构建id对主数据id的映射
                    entityIdMasterIdMap.put(entityId, idMasterIdMap.entrySet()
                            .stream().collect(Collectors.toMap(x -> x.getKey().toString(), Map.Entry::getValue)));
                }
                // 记录当前组织可用的默认值
                curOrgCanUseFlexValues.put(entityId, canUseValues.stream()
                        .map(Object::toString).collect(Collectors.toList()));
            }
        }

        AccountRef accountRef = new AccountRef();

        // The source table id is read from the reference's "_id" column, and it goes both into the
        // account query and into the returned AccountTableRef.
        long oldTabId = accountTableRefDO.getLong(OLD_ACT_TABLE + "_id");
        // 获取源科目表科目
        List<DynamicObject> oldAccountDOs = AccountUtils.getAccountDOs(orgId, oldTabId, versionDate, null);
        if (oldAccountDOs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("源科目表当前启用日期没有可用的科目。",
                    "AccountTableRefCastUtils_2",
                    FI_BD_COMMON));
        }
        // 源科目表中的科目必须都在分录中出现，否则需要更新科目
        Set<Long> allSrcAccountSet = oldAccountDOs.stream().map(x -> x.getLong(ID)).collect(Collectors.toSet());
        // Set difference: table accounts not referenced by any row. For example, table {1,2,3}
        // with rows referencing {1,2} leaves {3}, and the exception asks for the accounts to be
        // updated. This check runs in both enable and disable mode.
        allSrcAccountSet.removeAll(srcAccountSet);
        if (!CollectionUtils.isEmpty(allSrcAccountSet)) {
            if (DebugTrace.enable()) {
                logger.info("currOrg allSrcAccountSet : {}", allSrcAccountSet);
                logger.info("currOrg srcAccountSet : {}", srcAccountSet);
            }
            throw new KDBizException(ResManager.loadKDString(
                    "当前组织源科目已发生增减变动，请点开科目表版本化方案，点击更新科目后维护对照信息。",
                    "AccountTableRefCastUtils_21",
                    FI_BD_COMMON));
        }
        // 源科目id到源科目的映射
        Map<Long, DynamicObject> oldMasterId2oldAccountDOs = oldAccountDOs.stream().collect(
                Collectors.toMap(x -> x.getLong(ID),
                        x -> x,
                        (oldVal, newVal) -> newVal));
        // 尚未对照的源科目id
        Set<Long> allOldMasterIds = new HashSet<>(oldMasterId2oldAccountDOs.keySet());

        long newTabId = accountTableRefDO.getLong(NEW_ACT_TABLE + "_id");
        // 获取目标科目表科目
        List<DynamicObject> newAccountDOs = AccountUtils.getAccountDOs(orgId, newTabId, versionDate, null);
        if (newAccountDOs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("目标科目表当前启用日期没有可用的科目。",
                    "AccountTableRefCastUtils_3",
                    FI_BD_COMMON));
        }
        // 目标科目表中的科目
        Set<Long> allTargetAccounts = newAccountDOs.stream().map(x -> x.getLong(ID)).collect(Collectors.toSet());
        // 目标科目id到目标科目的映射
        Map<Long, DynamicObject> newMasterId2oldAccountDOs = newAccountDOs.stream().collect(
                Collectors.toMap(x -> x.getLong(ID),
                        x -> x,
                        (oldVal, newVal) -> newVal));
        // 分录中的目标科目必须都在目标科目表中
        targetAccountSet.removeAll(allTargetAccounts);
        // After removing the table's ids, anything left is a target entered in a row that the
        // target table no longer has at versionDate.
        if (!CollectionUtils.isEmpty(targetAccountSet)) {
            if (DebugTrace.enable()) {
                logger.info("currOrg allTargetAccounts : {}", allTargetAccounts);
                logger.info("currOrg targetAccountSet : {}", targetAccountSet);
            }
            throw new KDBizException(ResManager.loadKDString(
                    "当前组织目标科目已发生版本变化，请点开科目表版本化方案，点击更新科目后维护对照信息。",
                    "AccountTableRefCastUtils_22",
                    FI_BD_COMMON));
        }

        // The record-level flag that decides whether source and target must share the same account
        // type value.
        boolean checkAccountType = accountTableRefDO.getBoolean(CHECK_ACCOUNTTYPE);
        // Cache of bd_accounttype rows keyed by id, filled on demand so rows that reuse the same
        // types do not query again.
        Map<Long, DynamicObject> accountTypeMap = new HashMap<>(10);
        // Second pass: validates each row against the loaded accounts, keeps adding to the same
        // error list, and adds each row that passes to accountRef.
        for (DynamicObject row : mappingEntries) {
            String seq = row.getString(SEQ);
            DynamicObject oldAccountDO = row.getDynamicObject(OLD_ACT);
            DynamicObject newAccountDO = row.getDynamicObject(NEW_ACT);

            // 上面的流程已检查了源科目和目标科目的必录
            if (Objects.isNull(oldAccountDO)) {
                continue;
            }

            long oldMasterId = oldAccountDO.getLong(ID);
            // A row whose source account is not among the org's accounts for the source table is
            // reported here.
            DynamicObject oldAccount = oldMasterId2oldAccountDOs.get(oldMasterId);
            if (Objects.isNull(oldAccount)) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行源科目找不到对应组织使用的科目。",
                        "AccountTableRefCastUtils_4",
                        FI_BD_COMMON), seq));
                continue;
            } else {
                allOldMasterIds.remove(oldMasterId);
            }

            if (Objects.isNull(newAccountDO)) {
                continue;
            }
            long newAccountId = newAccountDO.getLong(ID);
            DynamicObject newAccount = newMasterId2oldAccountDOs.get(newAccountId);
            if (Objects.isNull(newAccount)) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目找不到对应组织使用的科目。",
                        "AccountTableRefCastUtils_5",
                        FI_BD_COMMON), seq));
                continue;
            }

            // The target's long number is recorded as soon as the target resolves, before the
            // enable-mode checks below, so a row that fails later has already been recorded.
            accountRef.getAccountLongNumberRef().put(newAccountId, newAccountDO.getString("longnumber"));

            if (isEnable) {
                if (checkAccountType) {
                    // 启用需要检查科目类型是否一致
                    long oldAccountTypeId = oldAccount.getLong("accounttype_id");
                    long newAccountTypeId = newAccount.getLong("accounttype_id");
                    DynamicObject oldType = accountTypeMap.get(oldAccountTypeId);
                    DynamicObject newType = accountTypeMap.get(newAccountTypeId);
                    // If either type is missing from the cache, both ids are queried in one call
                    // and the cache is filled before the lookup is retried.
                    if (oldType == null || newType == null) {
                        // 查询科目类型
                        DynamicObjectCollection accountTypeColl =
                                QueryServiceHelper.query("bd_accounttype", "id,accounttype",
                                        new QFilter(ID, "in", Arrays.asList(oldAccountTypeId, newAccountTypeId)).toArray());
                        for (DynamicObject accountType : accountTypeColl) {
                            accountTypeMap.put(accountType.getLong(ID), accountType);
                        }
                        // 查询后重新取一次
                        oldType = accountTypeMap.get(oldAccountTypeId);
                        newType = accountTypeMap.get(newAccountTypeId);
                    }

                    // An account type that cannot be found counts as a mismatch, so the row is
                    // reported rather than failing on a null.
                    if (oldType == null || newType == null || !oldType.getString("accounttype").equals(newType.getString("accounttype"))) {
                        errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行源科目与目标科目科目类型不一致。",
                                "AccountTableRefCastUtils_8",
                                FI_BD_COMMON), seq));
                        continue;
                    }
                }

                // 启用时校验币种核算范围
                if (AccountVersionControlChecker.accountCurrencyControlCheck(oldAccount, newAccount)) {
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目币种核算范围未包含源科目币种核算范围。",
                            "AccountTableRefCastUtils_23",
                            FI_BD_COMMON), seq));
                    continue;
                }
            }

            DynamicObjectCollection oldAssgrpEntries = oldAccount.getDynamicObjectCollection("checkitementry");
            DynamicObjectCollection newAssgrpEntries = newAccount.getDynamicObjectCollection("checkitementry");
            // 启用，且新旧科目均启用了往来核算
            if (isEnable && oldAccount.getBoolean("accheck") && newAccount.getBoolean("accheck")) {
                // 新旧科目启用往来核算的核算维度id集合
                List<Long> oldAccountAcItems = oldAssgrpEntries.stream().filter(x -> x.getBoolean("enaccheck"))
                        .map(x -> x.getLong("asstactitem_id")).collect(Collectors.toList());
                List<Long> newAccountAcItems = newAssgrpEntries.stream().filter(x -> x.getBoolean("enaccheck"))
                        .map(x -> x.getLong("asstactitem_id")).collect(Collectors.toList());
                // Compares by count first, then by membership. For example, old [A,B] and new
                // [A,C] have equal size, but removeAll leaves [B], so the row is rejected.
                if (oldAccountAcItems.size() != newAccountAcItems.size()) {
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目往来核算维度不一致。",
                            "AccountTableRefCastUtils_24",
                            FI_BD_COMMON), seq));
                    continue;
                }
                oldAccountAcItems.removeAll(newAccountAcItems);
                if (!oldAccountAcItems.isEmpty()) {
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目往来核算维度不一致。",
                            "AccountTableRefCastUtils_17",
                            FI_BD_COMMON), seq));
                    continue;
                }
            }

            // 校验核算维度不能有重复设置
            long count = row.getDynamicObjectCollection(ENTRY_ASSGRP).stream().collect(Collectors.groupingBy(x -> x.getLong(ASSIST_TYPE + "_id")))
                    .values().stream().filter(x -> x.size() > 1).count();
            // Groups the row's dimension entries by dimension id and counts the groups with more
            // than one entry. This must run first, because the following toMap has no merge
            // function and would throw IllegalStateException on a repeated dimension id.
            if (count > 0) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行核算维度设置核算维度重复。",
                        "AccountTableRefCastUtils_19",
                        FI_BD_COMMON), seq));
                continue;
            }

            // 录入的核算维度默认值
            Map<Long, String> rowFlexValues = row.getDynamicObjectCollection(ENTRY_ASSGRP).stream()
                    .collect(Collectors.toMap(x -> x.getLong(ASSIST_TYPE + "_id"),
                            x -> x.getString(VALUE)));

            // 源科目核算维度 -> 是否必录
            Map<Long, Boolean> oldAssists2mustInput = oldAssgrpEntries.stream()
                    .collect(Collectors.toMap(x -> x.getLong("asstactitem_id"),
                            x -> x.getBoolean("isrequire"),
                            (oldVal, newVal) -> newVal));

            // Set to false by either inner failure so the row is not added, even though the loop
            // over its dimensions ends early with break.
            boolean isCheckPass = true;
            // Holds the converted defaults keyed by each target dimension's flexfield. Only
            // dimensions defined on the target account are visited, so defaults for other
            // dimensions are dropped.
            Map<String, Object> assgrpMap = new HashMap<>(rowFlexValues.size());
            for (DynamicObject newAssgrpEntry : newAssgrpEntries) {
                DynamicObject assistItem = newAssgrpEntry.getDynamicObject("asstactitem");
                if (Objects.isNull(assistItem)) {
                    continue;
                }
                long newAssistId = assistItem.getLong(ID);
                String value = rowFlexValues.get(newAssistId);
                if (StringUtils.isNotBlank(value)) {
                    String entityId = null;
                    String valueType = assistItem.getString("valuetype");
                    if ("1".equals(valueType)) {
                        // 基础资料类型，取数据源表单标识
                        entityId = assistItem.getString("valuesource.number");
                    } else if ("2".equals(valueType)) {
                        // 引用核算项，核算项档案固定为bos_assistantdata_detail表单
                        entityId = "bos_assistantdata_detail";
                    }

                    // No data-source form means the value is not an id-based reference, so the
                    // entered string is stored unchanged.
                    if (!StringUtils.isNotBlank(entityId)) {
                        // 维度值类型不是基础资料或者核算项维度类型数据，直接保留录入的值
                        assgrpMap.put(assistItem.getString(FLEXFIELD), value);
                        continue;
                    }

                    // 未启用或默认值在当前组织可用时，优先转换为主数据id
                    if (!isEnable || Objects.isNull(curOrgCanUseFlexValues.get(entityId)) ||
                            curOrgCanUseFlexValues.get(entityId).contains(value)) {
                        // Reached in disable mode, when the form had no org filter, or when the
                        // value is usable in this org; the value is then converted to a master id
                        // where possible.
                        Map<String, Long> idMasterIdMap = entityIdMasterIdMap.get(entityId);
                        if (idMasterIdMap != null) {
                            // A missing or zero master id falls back to the entered id parsed as a
                            // long, so the stored value is always a Long on this path.
                            Long masterId = idMasterIdMap.get(value);
                            // 没有主数据id时使用录入的值
                            if (masterId != null && masterId != 0L) {
                                assgrpMap.put(assistItem.getString(FLEXFIELD), masterId);
                                continue;
                            }
                            assgrpMap.put(assistItem.getString(FLEXFIELD), Long.valueOf(value));
                        } else {
                            assgrpMap.put(assistItem.getString(FLEXFIELD), Long.valueOf(value));
                        }
                    } else {
                        // The value exists but the current org may not use it. The row is reported
                        // with the dimension's name, and its remaining dimensions are not checked.
                        errorMsgs.add(String.format(ResManager.loadKDString("分录中第%1$s行“%2$s”核算维度默认值当前组织不可用。",
                                "AccountTableRefCastUtils_11",
                                FI_BD_COMMON), seq, assistItem.getString("name")));
                        isCheckPass = false;
                        break;
                    }
                } else if (isEnable) {
                    // 未设置默认值时，目标科目必录而源科目非必录的核算维度需要设置默认值
                    boolean newMustInput = newAssgrpEntry.getBoolean("isrequire");
                    Boolean oldMustInput = oldAssists2mustInput.get(newAssistId);
                    // For example, a dimension absent from the source (null) or optional there,
                    // but required on the target, with no default entered, gives an error.
                    if ((Objects.isNull(oldMustInput) || !oldMustInput) && newMustInput) {
                        errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行核算维度默认值未设置完成。",
                                "AccountTableRefCastUtils_12",
                                FI_BD_COMMON), seq));
                        isCheckPass = false;
                        break;
                    }
                }
            }

            // Enable mode and full disable add every row that passes; a partial disable adds only
            // the rows flagged as changed.
            if (isCheckPass) {
                // 部分禁用时只处理发生变化的分录
                if (!isPartChange || row.getBoolean(IS_CHANGE)) {
                    // The target id is passed first and the source id second, with that row's
                    // converted defaults.
                    accountRef.addAccountRef(newAccount.getLong(ID), oldAccount.getLong(ID), assgrpMap);
                }
            }
        }

        // Reports every second-pass error at once; only a row set with no errors reaches the
        // completeness check and the result.
        throwKDBizException(errorMsgs, isOwner);

        // Unmapped source accounts block only enabling; the message depends on whether the current
        // org created the record.
        if (isEnable && !allOldMasterIds.isEmpty()) {
            if (isOwner) {
                throw new KDBizException(ResManager.loadKDString("源科目未全部维护对照关系，请维护之后再点击启用。",
                        "AccountTableRefCastUtils_14",
                        FI_BD_COMMON));
            }
            throw new KDBizException(ResManager.loadKDString("源科目未完全对照，请点击“管理-维护个性化数据”按钮进行对照。",
                    "AccountTableRefCastUtils_15",
                    FI_BD_COMMON));
        }

        // Both table ids come from the record itself and the mappings are the rows that passed.
        return new AccountTableRef(oldTabId, newTabId, accountRef);
    }

    /**
     * Does nothing on an empty list. Otherwise it joins the messages with newlines into one
     * exception, putting the non-owner guidance first by inserting it at index 0 of the caller's
     * list.
     */
    private static void throwKDBizException(List<String> errorMsgs, boolean isOwner) {
        if (!errorMsgs.isEmpty()) {
            if (!isOwner) {
                errorMsgs.add(0, ResManager.loadKDString("非本组织创建的科目表版本化对照关系，请点击“管理-维护个性化数据”按钮进行处理：",
                        "AccountTableRefCastUtils_16",
                        FI_BD_COMMON));
            }
            throw new KDBizException(StringUtils.join(errorMsgs.toArray(), "\n"));
        }
    }
}
