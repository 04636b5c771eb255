/*
 * Answers whether group, second or third local currencies are in use and looks up local currency
 * settings for each org and book type. Every answer is kept in the local cache under the
 * base-currency prefix. The three boolean checks each run one existence query. The settings
 * lookups need at least one of those checks to be true before they read a table of account-book
 * settings, which is built on first use. Both caches are filled by checking, locking on the class
 * monitor and checking again, and removeMulLocalCurrencyCache drops all four keys so the next call
 * queries again.
 */
package kd.fi.bd.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.enums.ConversionMethod;
import kd.fi.bd.vo.MulLocalCurrencyVO;

/**
 * @Description 本位币工具类
 */
public class LocalCurrencyUtil {

    /**
     * Property names shared with callers: the accounting-system flag and group currency, plus the
     * rate table and conversion method, which are read through the account book's accounting
     * system (the rate table is also read on the account book itself).
     */
    public static final String ENABLE_GROUP_LOCAL_CURRENCY = "enablegrplocalcur";
    public static final String GROUP_LOCAL_CURRENCY = "grplocalcur";
    public static final String EXCHANGE_RATE_TABLE = "exratetable";
    public static final String CONVERSION_METHOD = "conversionmethod";

    private static final String DELIMITER = ",";
    /**
     * Local-cache key suffixes; removeMulLocalCurrencyCache clears each one used here, so a
     * settings change is seen only after that call.
     */
    private static final String USE_GROUP_CURRENCY_KEY = "useGroupLocalCurrency";
    private static final String USE_SECOND_CURRENCY_KEY = "useSecondLocalCurrency";
    private static final String USE_THIRD_CURRENCY_KEY = "useThirdLocalCurrency";
    private static final String ALL_MUL_LOCAL_CURRENCY_KEY = "allMulLocalCurrency";
    private static final String MUL_LOCAL_CURRENCY_GROUP = "bd_mulcurconfig";
    /**
     * Account-book property names; the _ID forms name the same references with the _id suffix and
     * are read as plain longs when the value object is built.
     */
    private static final String SECOND_LOCAL_CURRENCY = "seclocalcur";
    private static final String SECOND_LOCAL_CURRENCY_ID = "seclocalcur_id";
    private static final String SECOND_EXRATE_TABLE = "secexratetable";
    private static final String SECOND_EXRATE_TABLE_ID = "secexratetable_id";
    private static final String THIRD_LOCAL_CURRENCY = "trdlocalcur";
    private static final String THIRD_LOCAL_CURRENCY_ID = "trdlocalcur_id";
    private static final String THIRD_EXRATE_TABLE = "trdexratetable";
    private static final String THIRD_EXRATE_TABLE_ID = "trdexratetable_id";

    /**
     * 判断单据是否使用集团本位币，本方法使用唯一性查询，结果为true时认为使用了集团本位币
     *
     * @return boolean true使用集团本位币，否则false
     */
    @Deprecated
    public static boolean isUseGroupLocalCurrency() {
        // Checks accounting systems, not account books: true once any accounting system has the
        // group currency enabled.
        return queryUseMulLocalCurrency(USE_GROUP_CURRENCY_KEY, "bd_accountingsys", new QFilter[]{new QFilter(ENABLE_GROUP_LOCAL_CURRENCY, "=", true)});
    }

    /**
     * 判断单据是否使用第二本位币，结果为true时认为使用了第二本位币
     *
     * @return boolean true使用第二本位币，否则false
     */
    @Deprecated
    public static boolean isUseSecondLocalCurrency() {
        // True when any account book has a nonzero second local currency; a 0 reference means none
        // is set.
        return queryUseMulLocalCurrency(USE_SECOND_CURRENCY_KEY, "gl_accountbook", new QFilter[]{new QFilter("seclocalcur", "!=", 0L)});
    }

    /**
     * 判断单据是否使用第三本位币，结果为true时认为使用了第三本位币
     *
     * @return boolean true使用第三本位币，否则false
     */
    @Deprecated
    public static boolean isUseThirdLocalCurrency() {
        // Same test as for the second currency, applied to the third-currency reference.
        return queryUseMulLocalCurrency(USE_THIRD_CURRENCY_KEY, "gl_accountbook", new QFilter[]{new QFilter("trdlocalcur", "!=", 0L)});
    }

    /**
     * 判断单据是否使用多本位币，本方法使用唯一性查询，结果为true时认为使用了多本位币
     *
     * @return boolean true使用多本位币，否则false
     */
    @Deprecated
    public static boolean isUseMulLocalCurrency() {
        // Short-circuits, so later checks (and their queries on a cold cache) run only while the
        // earlier ones are false.
        return isUseGroupLocalCurrency() || isUseSecondLocalCurrency() || isUseThirdLocalCurrency();
    }

    /**
     * Returns the cached answer for cacheKey, or runs one existence query on entityName with
     * qFilters and caches its result. The result, false included, stays cached until it is
     * removed.
     */
    private static boolean queryUseMulLocalCurrency(String cacheKey, String entityName, QFilter[] qFilters) {
        LocalCacheKey localCacheKey = buildCacheKey(cacheKey);
        Boolean useMulLocalCurrency = LocalCacheHelper.get(localCacheKey, Boolean.class);
        if (Objects.isNull(useMulLocalCurrency)) {
            synchronized (LocalCurrencyUtil.class) {
                // Re-reads inside the lock so threads that waited on the first miss reuse the
                // value just stored instead of querying again.
                useMulLocalCurrency = LocalCacheHelper.get(localCacheKey, Boolean.class);
                if (Objects.isNull(useMulLocalCurrency)) {
                    useMulLocalCurrency = QueryServiceHelper.exists(entityName, qFilters);
                    LocalCacheHelper.put(localCacheKey, useMulLocalCurrency);
                }
            }
        }
        return useMulLocalCurrency;
    }

    /**
     * 获取指定核算组织、账簿类型对应单个本位币信息
     *
     * @param orgId      核算组织Id
     * @param bookTypeId 账簿类型Id
     * @return 单个本位币信息
     */
    @Deprecated
    public static Optional<MulLocalCurrencyVO> getMulLocalCurrency(long orgId, long bookTypeId) {
        // Without any of the three flags the table is never built and the result is empty.
        if (isUseMulLocalCurrency()) {
            // Example: orgId 100 and bookTypeId 7 return the settings of the account book for that
            // pair, or empty when no enabled book has that pair.
            MulLocalCurrencyVO mulLocalCurrencyVO = getAllMulLocalCurrency().get(orgId, bookTypeId);
            if (Objects.nonNull(mulLocalCurrencyVO)) {
                return Optional.of(mulLocalCurrencyVO);
            }
        }
        return Optional.empty();
    }

    /**
     * 获取指定核算组织、账簿类型对应多个本位币信息
     *
     * @param orgIds      核算组织Id集合
     * @param bookTypeIds 账簿类型Id集合
     * @return 批量本位币信息
     */
    @Deprecated
    public static Optional<Table<Long, Long, MulLocalCurrencyVO>> getMulLocalCurrencyTable(Collection<Long> orgIds, Collection<Long> bookTypeIds) {
        if (isUseMulLocalCurrency()) {
            Table<Long, Long, MulLocalCurrencyVO> allMulLocalCurrencyTable = getAllMulLocalCurrency();
            // Keeps cells whose org is in orgIds and whose book type is in bookTypeIds, so orgIds
            // {1,2} with bookTypeIds {9} keep (1,9) and (2,9) but drop (1,8).
            Set<Table.Cell<Long, Long, MulLocalCurrencyVO>> mulLocalCurrencyCellSet = allMulLocalCurrencyTable.cellSet().stream()
                    .filter(cell -> orgIds.contains(cell.getRowKey()) && bookTypeIds.contains(cell.getColumnKey())).collect(Collectors.toSet());
            // An empty match gives Optional.empty rather than an empty table.
            if (CollectionUtils.isNotEmpty(mulLocalCurrencyCellSet)) {
                // Copies the matches into a new table, so callers receive their own table rather
                // than the cached one.
                Table<Long, Long, MulLocalCurrencyVO> mulLocalCurrencyTable = HashBasedTable.create();
                mulLocalCurrencyCellSet.forEach(cell -> {
                    MulLocalCurrencyVO vo = mulLocalCurrencyTable.put(cell.getRowKey(), cell.getColumnKey(), cell.getValue());
                });
                return Optional.of(mulLocalCurrencyTable);
            }
        }
        return Optional.empty();
    }

    /**
     * 获取全部本位币信息
     *
     * @return 全部本位币信息
     */
    private static Table<Long, Long, MulLocalCurrencyVO> getAllMulLocalCurrency() {
        LocalCacheKey cacheKey = buildCacheKey(ALL_MUL_LOCAL_CURRENCY_KEY);
        Table<Long, Long, MulLocalCurrencyVO> mulLocalCurrencyTable = LocalCacheHelper.get(cacheKey, Table.class);
        // Builds the table only on a cache miss, with the same check, lock and recheck as the flag
        // queries.
        if (Objects.isNull(mulLocalCurrencyTable)) {
            synchronized (LocalCurrencyUtil.class) {
                mulLocalCurrencyTable = LocalCacheHelper.get(cacheKey, Table.class);
                if (Objects.isNull(mulLocalCurrencyTable)) {
                    mulLocalCurrencyTable = HashBasedTable.create();
                    // Loads account books whose accounting system enables the group currency or
                    // which enable multiple local currencies. It selects only the fields that
                    // buildMulLocalCurrencyVO reads, three of them through the accountingsys
                    // reference.
                    Map<Object, DynamicObject> mulLocalCurrencyMap = BusinessDataServiceHelper.loadFromCache("gl_accountbook", String.join(DELIMITER, "org", "bookstype", "accountingsys", "basecurrency", EXCHANGE_RATE_TABLE, SECOND_LOCAL_CURRENCY,
                            SECOND_EXRATE_TABLE, THIRD_LOCAL_CURRENCY, THIRD_EXRATE_TABLE, "accountingsys" + "." + GROUP_LOCAL_CURRENCY, "accountingsys" + "." + EXCHANGE_RATE_TABLE,
                            "accountingsys" + "." + CONVERSION_METHOD), new QFilter[]{new QFilter("accountingsys.enablegrplocalcur", "=", true).or(new QFilter("enablemullocalcur", "=", true))});
                    Collection<DynamicObject> mulLocalCurrencys = mulLocalCurrencyMap.values();
                    for (DynamicObject mulLocalCurrency : mulLocalCurrencys) {
                        MulLocalCurrencyVO mulLocalCurrencyVO = buildMulLocalCurrencyVO(mulLocalCurrency);
                        // Keyed by org, then book type; a later book with the same pair replaces
                        // the earlier one.
                        mulLocalCurrencyTable.put(mulLocalCurrencyVO.getOrgId(), mulLocalCurrencyVO.getBookTypeId(), mulLocalCurrencyVO);
                    }
                    // Stored even when empty, so having no enabled books does not cause a reload
                    // on every call.
                    LocalCacheHelper.put(cacheKey, mulLocalCurrencyTable);
                }
            }
        }
        return mulLocalCurrencyTable;
    }

    /**
     * 判断是否具有多本位币使用权限
     *
     * @param enableMulLocalCurrency 是否启用多本位币功能
     * @return 是否可使用多本位币功能
     */
    public static boolean canUseMulLocalCurrency(boolean enableMulLocalCurrency) {
        // True when the feature is off; otherwise the answer comes from the licence check.
        return !enableMulLocalCurrency || haveMulLocalCurrencyLicense();
    }

    /**
     * 判断是否具有多本位币许可证
     *
     * @return 是否可使用多本位币功能
     */
    public static boolean haveMulLocalCurrencyLicense() {
        return true;
    }

    /**
     * 清除多币制缓存
     */
    public static void removeMulLocalCurrencyCache() {
        // Clears the settings table and all three flags together so that none of them keeps
        // answering from before a change.
        LocalCacheHelper.remove(buildCacheKey(ALL_MUL_LOCAL_CURRENCY_KEY));
        LocalCacheHelper.remove(buildCacheKey(USE_GROUP_CURRENCY_KEY));
        LocalCacheHelper.remove(buildCacheKey(USE_SECOND_CURRENCY_KEY));
        LocalCacheHelper.remove(buildCacheKey(USE_THIRD_CURRENCY_KEY));
    }

    private static LocalCacheKey buildCacheKey(String key) {
        // Every key in this class shares the base-currency prefix.
        return LocalCacheKey.getCacheKey(CacheKeyPrefix.BASE_CURRENCY, key);
    }

    private static MulLocalCurrencyVO buildMulLocalCurrencyVO(DynamicObject mulLocalCurrency) {
        // Reference fields are read as their _id longs; accounting-system fields come through the
        // dotted path, e.g. accountingsys.grplocalcur_id.
        long orgId = mulLocalCurrency.getLong("org_id");
        long bookTypeId = mulLocalCurrency.getLong(getIdName("bookstype"));
        long accountingSysId = mulLocalCurrency.getLong(getIdName("accountingsys"));
        long baseCurrencyId = mulLocalCurrency.getLong("basecurrency_id");
        long exchangeRateTableId = mulLocalCurrency.getLong(getIdName(EXCHANGE_RATE_TABLE));
        long groupLocalCurrencyId = mulLocalCurrency.getLong(getIdName("accountingsys" + "." + GROUP_LOCAL_CURRENCY));
        long groupExchangeRateTableId = mulLocalCurrency.getLong(getIdName("accountingsys" + "." + EXCHANGE_RATE_TABLE));
        // The conversion method is stored as a string and mapped to the enum by its value.
        ConversionMethod conversionMethod = ConversionMethod.getConversionMethodByValue(mulLocalCurrency.getString("accountingsys" + "." + CONVERSION_METHOD));
        long secondLocalCurrencyId = mulLocalCurrency.getLong(SECOND_LOCAL_CURRENCY_ID);
        long secondExchangeRateTableId = mulLocalCurrency.getLong(SECOND_EXRATE_TABLE_ID);
        long thirdLocalCurrencyId = mulLocalCurrency.getLong(THIRD_LOCAL_CURRENCY_ID);
        long thirdExchangeRateTableId = mulLocalCurrency.getLong(THIRD_EXRATE_TABLE_ID);
        return new MulLocalCurrencyVO(orgId, bookTypeId, accountingSysId, baseCurrencyId, exchangeRateTableId, groupLocalCurrencyId, groupExchangeRateTableId, conversionMethod, secondLocalCurrencyId, secondExchangeRateTableId, thirdLocalCurrencyId, thirdExchangeRateTableId);
    }

    private static String getIdName(String fieldName) {
        // For example, bookstype becomes bookstype_id.
        return fieldName + "_id";
    }
}
