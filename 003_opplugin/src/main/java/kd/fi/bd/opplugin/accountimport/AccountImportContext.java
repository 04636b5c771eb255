/*
 * Per-batch state for updating accounts by import. The constructor takes the account table from
 * the first row and loads that table's creating org and its org subtree. It counts how often each
 * use-org, table and number key occurs in the batch. It then queries the latest-version accounts
 * for the batch's numbers, which fills the control-strategy map as a side effect. The static
 * dealImportAccount copies imported values onto a stored account for an update and builds the save
 * options in both cases.
 */
package kd.fi.bd.opplugin.accountimport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;

/**
 * 科目更新导入一个批次的上下文：科目表、科目表创建组织及其组织树、本批次编码计数、
 * 已有科目及其控制策略
 */
public class AccountImportContext {

    /** 更新导入时从导入数据覆盖到库中科目的字段 */
    private static final String[] UPDATE_FIELDS = {"name", "accrualdirection", "orgcontrollevel", "isallowca",
            "ismanual", "iscash", "isbank", "iscashequivalent", "acnotice", "ischangecurrency", "isqty", "acctcurrency",
            "dc", "isassist", "accheck"};

    /**
     * Fields copied for each row of the check-item entry when an account is updated.
     */
    private static final String[] ASSIST_ENTRY_FIELDS = {"asstactitem", "isrequire", "isdetail", "enaccheck"};

    private static final String[] CURRENCY_ENTRY_FIELDS = {"currency"};

    private final long accTableId;

    /**
     * Set to 0 when the account table is not found in the cache.
     */
    private final long accTableOrgId;

    private final BiTreeNode<Long, OrgVO> accTableOrgTreeNode;

    /** 使用组织+科目表编码+科目编码 -> 本批次中的条数 */
    private final Map<String, Integer> numberCountMap = new HashMap<>(8);

    /** 科目id -> (控制策略, 控制级次) */
    private final Map<Long, Tuple<String, Integer>> accCtrlStrategyMap = new HashMap<>(8);

    /** (科目表, 使用组织, 科目编码) -> 科目id */
    private final Map<AccountKeyVO, Long> currOrgAccountMap;

    /**
     * 一个批次只导入一个科目表的科目，科目表取第一条数据的科目表
     */
    public AccountImportContext(ExtendedDataEntity[] dataEntities) {
        // Requires at least one entity; an empty array throws ArrayIndexOutOfBoundsException.
        DynamicObject first = dataEntities[0].getDataEntity();
        this.accTableId = first.getLong("accounttable_id");
        DynamicObject accTable = BusinessDataServiceHelper.loadSingleFromCache(accTableId, "bd_accounttable");
        this.accTableOrgId = accTable == null ? 0L : accTable.getLong("org_id");
        this.accTableOrgTreeNode = BDUtil.buildSubTreeByOrgId(10, Optional.of(accTableOrgId));

        Set<String> numbers = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject account = dataEntity.getDataEntity();
            String number = account.getString("number");
            numbers.add(number);
            DynamicObject table = account.getDynamicObject("accounttable");
            // The key parts are concatenated with no separator: use org 100, table T1 and number
            // 1001 give "100T11001". A missing table adds "".
            String key = account.getLong("useorg_id") + (table == null ? "" : table.getString("number")) + number;
            // merge starts each key at 1 and adds 1 per repeat, so a count above 1 marks a key
            // that occurs more than once in the batch.
            numberCountMap.merge(key, 1, Integer::sum);
        }
        // The use-org-to-accounts map is created here and not kept. Only the returned key map and
        // the filled strategy map are stored.
        this.currOrgAccountMap = AccountImportUtil.getCurrOrgAccount(accTableId, numbers, new HashMap<>(8),
                accCtrlStrategyMap);
    }

    /**
     * 组装键，各部分以下划线连接
     */
    public static String buildKey(Object... keys) {
        // Each part goes through String.valueOf, so a null part becomes "null". For example,
        // buildKey(1, "A") gives "1_A".
        return Stream.of(keys).map(String::valueOf).collect(Collectors.joining("_"));
    }

    /**
     * 处理导入的科目，返回保存时使用的操作选项
     *
     * @param isNew 是否新增
     * @param dbAccount 库中科目，更新时导入的值写入此科目
     * @param importAccount 导入的科目
     * @return 保存科目的操作选项
     */
    public static OperateOption dealImportAccount(boolean isNew, DynamicObject dbAccount, DynamicObject importAccount) {
        OperateOption option = OperateOption.create();
        // Every option carries viewsave=1. New accounts also get the add-new flag.
        option.setVariableValue("viewsave", "1");
        if (isNew) {
            option.setVariableValue(AccountVersionUtil.ISADDNEW, "1");
            // 新增下级科目，保存后需把下级组织的上级科目改为非明细
            if (importAccount.getDynamicObject("parent") != null) {
                option.setVariableValue("isimportaddleaf", "1");
            }
        } else {
            // Each field is overwritten, including when the imported value is null.
            for (String field : UPDATE_FIELDS) {
                dbAccount.set(field, importAccount.get(field));
            }
            copyEntry(importAccount, dbAccount, "checkitementry", ASSIST_ENTRY_FIELDS);
            copyEntry(importAccount, dbAccount, "currencyentry", CURRENCY_ENTRY_FIELDS);
        }
        return option;
    }

    private static void copyEntry(DynamicObject from, DynamicObject to, String entryKey, String[] fields) {
        DynamicObjectCollection target = to.getDynamicObjectCollection(entryKey);
        // Clearing first drops target rows that are absent from the import. The target ends with
        // the source's row count, each row holding only the listed fields.
        target.clear();
        for (DynamicObject row : from.getDynamicObjectCollection(entryKey)) {
            DynamicObject newRow = target.addNew();
            for (String field : fields) {
                newRow.set(field, row.get(field));
            }
        }
    }

    public long getAccTableId() {
        return accTableId;
    }

    public long getAccTableOrgId() {
        return accTableOrgId;
    }

    public BiTreeNode<Long, OrgVO> getAccTableOrgTreeNode() {
        return accTableOrgTreeNode;
    }

    public Map<String, Integer> getNumberCountMap() {
        return numberCountMap;
    }

    public Map<Long, Tuple<String, Integer>> getAccCtrlStrategyMap() {
        return accCtrlStrategyMap;
    }

    public Map<AccountKeyVO, Long> getCurrOrgAccountMap() {
        return currOrgAccountMap;
    }
}
