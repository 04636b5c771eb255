/*
 * Looks up exchange rates from the rate table entity between one target currency and its original
 * currencies, then adds each currency's rate type (direct or indirect) and precision from the rate
 * configuration record. batchGetExchangeRate calls innerBatchGetExchangeRate, which queries
 * forward rows (original currency in orgcur, target in cur) and, for currencies still missing,
 * reversed rows whose two rate values are swapped. It merges both, sets rate types through
 * batchGetRateType, and adds the target currency itself at rate one. Configured precisions are
 * applied last. Both config objects and the indirect-rate switch are kept in ThreadCache under
 * fixed keys, so each is built once per cache scope.
 */
package kd.fi.bd.rate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.accountref.ThreadCacheKey;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 汇率表服务类
 * <p>
 * <strong style="color:red">该类中已添加缓存，控制好相关缓存参数，防止内存泄露！</strong>
 *
 */
public class RateServiceHelper {
    /**
     * <strong style="color:red">默认精度8</strong>
     */
    private static final int DEFAULT_PRECISION = 8;

    /**
     * 汇率表实体
     */
    private static final String BD_EXRATE_TREE = "bd_exrate_tree";
    /**
     * 直接汇率动态属性
     */
    private static final String EXCVAL = "excval";
    /**
     * 间接汇率动态属性
     */
    private static final String INDIRECTEXRATE = "indirectexrate";
    /**
     * Field names on rate table rows; orgcur and cur are currency references read through their
     * ".id" subfield in getRateMap.
     */
    private static final String EFFECTDATE = "effectdate";
    private static final String ORGCUR = "orgcur";
    private static final String EXCTABLE = "exctable";
    private static final String CUR = "cur";
    private static final String ENABLE = "enable";
    private static final String ID = "id";
    /**
     * 汇率的精度
     */
    private static final String PRECISION = "precision";

    /**
     * 汇率配置实体
     */
    private static final String BD_EXRATE_CONFIG = "bd_exrate_config";
    /**
     * Field names of the config entries read by loadIndirectRateConfigs; each entry gives a
     * source/target pair, a start date and an indirect flag.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String EFFECTIVEDATE = "effectivedate";
    private static final String SOURCECUR = "sourcecur";
    private static final String TARGETCUR = "targetcur";
    private static final String ISINDIRECT = "isindirect";

    private RateServiceHelper() {
    }

    /**
     * 批量获取汇率
     *
     * @param originalCurrencyIds 待获取汇率集合，历史兼容参数，可不传
     * @param targetCurrencyId    本币
     * @param rateTableId         汇率表
     * @param effectDate          汇率生效日期
     * @return 汇率集合
     */
    public static Map<Long, ExchangeRate> batchGetExchangeRate(Collection<Long> originalCurrencyIds, Long targetCurrencyId,
                                                               Long rateTableId, Date effectDate) {
        // The inner call may remove entries from originalCurrencyIds, so the caller's collection
        // must be mutable and is changed afterwards.
        Map<Long, ExchangeRate> exchangeRateMap = innerBatchGetExchangeRate(originalCurrencyIds, targetCurrencyId, rateTableId, effectDate);

        if (!exchangeRateMap.isEmpty()) {
            // Precision is looked up for every currency in the result, including the target
            // currency added at rate one.
            Map<Long, Integer> precisionConfigs = loadPrecisionConfigs().batchFindPrecisionConfig(exchangeRateMap.keySet(), targetCurrencyId);
            for (Map.Entry<Long, Integer> precisionEntry : precisionConfigs.entrySet()) {
                // A configured precision overrides the one copied from the rate row in getRateMap.
                exchangeRateMap.get(precisionEntry.getKey()).setPrecision(precisionEntry.getValue());
            }
        }
        return exchangeRateMap;
    }

    /**
     * 批量查询
     *
     * @param originalCurrencyIds 原币
     * @param targetCurrencyId    目标币
     * @param rateTableId         汇率表
     * @param effectDate          生效日期
     * @return 汇率集合
     */
    private static Map<Long, ExchangeRate> innerBatchGetExchangeRate(Collection<Long> originalCurrencyIds, Long targetCurrencyId,
                                                                     Long rateTableId, Date effectDate) {
        /*
          originalCurrencyIds 原币
          targetCurrencyId 目标(即本币)
          1. 查询间接汇率确定配置：null
          2. 直接加载所有可用的汇率数据（直接从关联原币的配置查询）：rateDynList
          3. 直接取执行汇率率（这里虽然可能没有满足目标币种条件的原币，但是下面会补充）：rateMap

         */
        // 查询间接汇率确定配置
        Map<Long, RateType> rateTypeMap = null;
        //1. 查询间接汇率确定配置：当originalCurrencyIds为空时在后面按查询到的原币加载
        if (originalCurrencyIds != null && !originalCurrencyIds.isEmpty()) {
            // Computed before removeAll below shrinks the collection, so it covers every requested
            // currency, not just the ones that later need a reverse lookup.
            rateTypeMap = batchGetRateType(originalCurrencyIds, targetCurrencyId, effectDate);
        }

        // 正向查询汇率，直接关联原币
        // isSwap false
        //bd_exrate_tree 正向的目标币关联原币的数据列表
        List<DynamicObject> rateDynList = batchLoadExchangeRateDyn(originalCurrencyIds, targetCurrencyId, rateTableId, effectDate, Boolean.FALSE);
        //从汇率表中取汇率
        Map<Long, ExchangeRate> rateMap = getRateMap(rateDynList, Boolean.FALSE);

        // 校验原币是否都存在汇率
        if (originalCurrencyIds != null && !originalCurrencyIds.isEmpty()) {
            // Leaves only currencies with no forward rate, which narrows the reverse query. For
            // example, requesting {A, B} where only A has a forward row leaves {B}.
            originalCurrencyIds.removeAll(rateMap.keySet());
            if (originalCurrencyIds.isEmpty()) {
                //当汇率表中都存在汇率的时候直接返回
                if (rateTypeMap != null) {
                    // 补充汇率类型
                    for (Map.Entry<Long, RateType> entry : rateTypeMap.entrySet()) {
                        // Every requested currency already has a rate here, but computeIfAbsent
                        // still keeps a type whose key is missing from the map.
                        ExchangeRate exchangeRate = rateMap.computeIfAbsent(entry.getKey(), k -> new ExchangeRate());
                        exchangeRate.setRateType(entry.getValue());
                    }
                }
                // Maps the target currency to itself at 1/1, replacing any row found for it; the
                // reverse path below does the same.
                rateMap.put(targetCurrencyId, getDefaultOne()); //目标币种和原币相同
                return rateMap;
            }
        }

        // 反向查询正向未取到汇率的原币
        List<DynamicObject> rateDynListSwap = batchLoadExchangeRateDyn(originalCurrencyIds, targetCurrencyId, rateTableId, effectDate, Boolean.TRUE);
        //反向的目标币关联原币的数据列表
        Map<Long, ExchangeRate> rateMapSwap = getRateMap(rateDynListSwap, Boolean.TRUE);
        // 合并结果
        rateMapSwap.putAll(rateMap);

        // 间接汇率逻辑，完善汇率类型
        if (rateTypeMap == null) {
            // 取全部的汇率数据中的原币值，查询原币和目标币之间的汇率类型
            Set<Long> oriCurIdSet = rateMapSwap.keySet();
            // With no requested ids, types are resolved for whatever currencies the two queries
            // actually returned.
            rateTypeMap = batchGetRateType(oriCurIdSet, targetCurrencyId, effectDate);

            // 统一赋值汇率类型
            for (Map.Entry<Long, ExchangeRate> entry : rateMapSwap.entrySet()) {
                // Currencies that have no type configured default to direct.
                entry.getValue().setRateType(rateTypeMap.getOrDefault(entry.getKey(), RateType.DIRECT_RATE));
            }
        } else {
            for (Map.Entry<Long, RateType> entry : rateTypeMap.entrySet()) {
                // A currency with a configured type but no rate row in either direction still gets
                // an entry, holding only its rate type.
                ExchangeRate exchangeRate = rateMapSwap.computeIfAbsent(entry.getKey(), k -> new ExchangeRate());
                exchangeRate.setRateType(entry.getValue());
            }
        }
        // 添加目标币默认设置正向1，反向1
        rateMapSwap.put(targetCurrencyId, getDefaultOne());

        // Forward rates win over reverse ones because rateMap was put over rateMapSwap.
        return rateMapSwap;
    }

    /**
     * 批量获取汇率类型
     *
     * @param originalCurrencyIds 原币
     * @param targetCurrencyId    目标币
     * @param effectDate          生效日期
     * @return 汇率类型
     */
    public static Map<Long, RateType> batchGetRateType(Collection<Long> originalCurrencyIds, Long targetCurrencyId, Date effectDate) {
        // 是否开启间接汇率
        if (isEnableIndirectRateConversion()) {
            // 加载间接汇率配置
            return loadIndirectRateConfigs().batchFindIndirectRateConfig(originalCurrencyIds, targetCurrencyId, effectDate);
        }
        // 默认是直接汇率
        return originalCurrencyIds.stream().collect(Collectors.toMap(x -> x, x -> RateType.DIRECT_RATE));
    }

    /**
     * 加载间接汇率设置
     *
     * @return 间接汇率配置
     */
    private static IndirectRateConfigs loadIndirectRateConfigs() {
        // The supplier runs only when the key is absent, so config changes made later in the same
        // thread-cache scope are not seen.
        return ThreadCache.get(RateServiceHelper.class.getName() + "#loadIndirectRateConfigs", () -> {
            IndirectRateConfigs configs = IndirectRateConfigs.empty();
            // The config entity is read as a single record with no filter; if it is missing, the
            // empty configs are cached and returned.
            DynamicObject configDyn = BusinessDataServiceHelper.loadSingleFromCache(BD_EXRATE_CONFIG, new QFilter[0]);
            if (configDyn != null) {
                // The switch comes from the cached isEnableIndirectRateConversion, not from this
                // record.
                configs.setEnableIndirectRateConversion(isEnableIndirectRateConversion());
                if (configs.isEnableIndirectRateConversion()) {
                    //这里Table中是第一个Long代表的是原币，第二个Long代表的是目标币，TreeMap的Key是日期
                    Table<Long, Long, TreeMap<Date, RateType>> table = HashBasedTable.create();
                    DynamicObjectCollection indirectConfigEntries = configDyn.getDynamicObjectCollection(ENTRYENTITY);
                    // 按原币、目标币分组，按生效日期记录汇率类型
                    for (DynamicObject entry : indirectConfigEntries) {
                        DynamicObject oriCurDyn = entry.getDynamicObject(SOURCECUR);
                        DynamicObject tarCurDyn = entry.getDynamicObject(TARGETCUR);
                        // A blank source or target currency is stored under id 0.
                        long oriCurId = oriCurDyn != null ? oriCurDyn.getLong(ID) : 0;
                        long tarCurId = tarCurDyn != null ? tarCurDyn.getLong(ID) : 0;
                        Date date = entry.getDate(EFFECTIVEDATE);
                        // An entry whose indirect flag is off records DIRECT_RATE, so a
                        // later-dated entry can turn indirect conversion back off for a pair.
                        RateType rateType = entry.getBoolean(ISINDIRECT) ? RateType.INDIRECT_RATE : RateType.DIRECT_RATE;
                        // 组织数据到 table 中
                        TreeMap<Date, RateType> treeMap = table.get(oriCurId, tarCurId);
                        if (treeMap == null) {
                            treeMap = new TreeMap<>();
                            treeMap.put(date, rateType);
                            table.put(oriCurId, tarCurId, treeMap);
                        } else {
                            treeMap.put(date, rateType);
                        }
                    }
                    // The table is attached only when indirect conversion is on; otherwise the
                    // configs stay as created by empty().
                    configs.setConfigTable(table);
                }
            }
            return configs;
        });
    }

    /**
     * 加载汇率精度设置
     *
     * @return 汇率精度设置
     */
    private static PrecisionConfigs loadPrecisionConfigs() {
        return ThreadCache.get(RateServiceHelper.class.getName() + "#loadPrecisionConfigs", () -> {
            PrecisionConfigs configs = PrecisionConfigs.empty();
            DynamicObject configDyn = BusinessDataServiceHelper.loadSingleFromCache(BD_EXRATE_CONFIG, new QFilter[0]);
            if (configDyn != null) {
                // When precision control is off, no default precision or table is set on the
                // configs.
                configs.setEnablePrecisionControl(configDyn.getBoolean("precisioncontrol"));
                if (configs.isEnablePrecisionControl()) {
                    String defaultPrecision = configDyn.getString("defaultprecision");
                    if (StringUtils.isNotEmpty(defaultPrecision)) {
                        // A non-numeric default precision string makes Integer.valueOf throw
                        // NumberFormatException inside the cache supplier.
                        configs.setDefaultPrecision(Integer.valueOf(defaultPrecision));
                    }
                    Table<Long, Long, Integer> table = HashBasedTable.create();
                    DynamicObjectCollection precisionEntries = configDyn.getDynamicObjectCollection("int_precision_entry");
                    for (DynamicObject precisionEntry : precisionEntries) {
                        // Keyed by currency1 then currency2; a repeated pair keeps the last
                        // entry's precision.
                        table.put(precisionEntry.getLong("currency1.id"),
                                precisionEntry.getLong("currency2.id"),
                                precisionEntry.getInt("precision"));
                    }
                    configs.setConfigTable(table);
                }
            }
            return configs;
        });
    }

    /**
     * 是否开启间接汇率
     *
     * @return TRUE：开启；FALSE：未开启
     */
    public static boolean isEnableIndirectRateConversion() {
        // Caches the base-data switch per thread-cache scope; loadIndirectRateConfigs and
        // batchGetRateType both read it through here.
        return ThreadCache.get(RateServiceHelper.class.getName() + "#isEnableIndirectRateConversion", BaseDataServiceHelper::isEnableIndirectRateConversion);
    }

    /**
     * 切换汇率查询方向
     *
     * @param rateDynList 待切换方向的汇率
     * @param swap        状态
     * @return 切换方向完成之后的汇率
     */
    private static Map<Long, ExchangeRate> getRateMap(List<DynamicObject> rateDynList, boolean swap) {
        //处理同一个原币有多条值的情况
        Map<Long, ExchangeRate> rateMap = new HashMap<>(rateDynList.size());
        // Input arrives sorted by effect date, newest first, so the first row seen for a currency
        // is the one in force.
        for (DynamicObject rateDyn : rateDynList) {
            // 是否交换方向
            String oriCurField = swap ? CUR : ORGCUR;
            // In reversed rows the target sits in orgcur, so the other currency is read from cur.
            long oriCurId = rateDyn.getLong(oriCurField + ".id");
            // 已按日期降序，保留最新一条
            if (rateMap.containsKey(oriCurId)) {
                // Example: rows for the same currency dated the 10th and the 1st keep only the
                // 10th.
                continue;
            }

            // A stored precision of 0 is treated as unset and replaced by DEFAULT_PRECISION (8).
            int precision = getRateDisplayPrecision(rateDyn);
            BigDecimal directRate = rateDyn.getBigDecimal(EXCVAL);
            BigDecimal indirectRate = rateDyn.getBigDecimal(INDIRECTEXRATE);
            ExchangeRate exchangeRate = new ExchangeRate();
            // A reversed row quotes the target against the original currency, so its indirect
            // value is the direct rate the caller wants. A row with excval 0.14 and indirectexrate
            // 7.1 yields direct 7.1 and indirect 0.14.
            if (swap) {
                exchangeRate.setDirectRate(indirectRate);
                exchangeRate.setIndirectRate(directRate);
            } else {
                exchangeRate.setDirectRate(directRate);
                exchangeRate.setIndirectRate(indirectRate);
            }
            exchangeRate.setPrecision(precision);
            exchangeRate.setEffectDate(rateDyn.getDate(EFFECTDATE));
            rateMap.put(oriCurId, exchangeRate);
        }
        return rateMap;
    }

    // 批量查询
    private static List<DynamicObject> batchLoadExchangeRateDyn(Collection<Long> originalCurrencyIds,
                                                                Long targetCurrencyId, Long rateTableId, Date effectDate,
                                                                boolean swap) {
        // 构造过滤条件
        Optional<QFBuilder> qfBuilder = buildQueryRateFilter(originalCurrencyIds, targetCurrencyId, rateTableId, effectDate, swap);
        if (qfBuilder.isPresent()) {
            // 查询字段
            String selectProperties = String.join(",",
                    ID,
                    EXCVAL,
                    INDIRECTEXRATE,
                    PRECISION,
                    ORGCUR,
                    CUR,
                    EFFECTDATE);
            // The cached load returns a map keyed by id with no defined order, so rows are sorted
            // by effect date afterwards for getRateMap.
            Map<Object, DynamicObject> rateDynMap = BusinessDataServiceHelper.loadFromCache(BD_EXRATE_TREE,
                    selectProperties,
                    qfBuilder.get().toArray());
            // 日期降序排序
            return rateDynMap.values()
                    .stream()
                    .sorted((o1, o2) -> o2.getDate(EFFECTDATE).compareTo(o1.getDate(EFFECTDATE)))
                    .collect(Collectors.toList());
        } else {
            // Reached when the target currency or rate table id is null, so the caller gets empty
            // maps rather than an error.
            return Collections.emptyList();
        }
    }

    /**
     * 构造查询条件
     *
     * @param originalCurrencyIds 原币
     * @param targetCurrencyId    目标币
     * @param rateTableId         汇率表
     * @param effectDate          生效日期
     * @param swap                状态
     * @return 查询条件
     */
    private static Optional<QFBuilder> buildQueryRateFilter(Collection<Long> originalCurrencyIds,
                                                            Long targetCurrencyId,
                                                            Long rateTableId,
                                                            Date effectDate,
                                                            boolean swap) {
        // Only the target currency and rate table are required; original currencies and date are
        // optional filters.
        boolean nonNull = BDUtil.checkArgumentNonNull(targetCurrencyId, rateTableId);
        if (!nonNull) {
            return Optional.empty();
        }
        QFBuilder qfBuilder = new QFBuilder();
        // With no original ids given, every currency that has a rate against the target matches.
        if (originalCurrencyIds != null && !originalCurrencyIds.isEmpty()) {
            if (swap) {
                qfBuilder.add(CUR, "in", originalCurrencyIds);
            } else {
                qfBuilder.add(ORGCUR, "in", originalCurrencyIds);
            }
        }
        // The reverse query swaps roles: the target must be the row's orgcur instead of its cur.
        if (swap) {
            qfBuilder.add(ORGCUR, "=", targetCurrencyId);
        } else {
            qfBuilder.add(CUR, "=", targetCurrencyId);
        }
        qfBuilder.add(EXCTABLE, "=", rateTableId);
        // A null date puts no bound on effect dates, so the newest row overall is used.
        if (effectDate != null) {
            qfBuilder.add(EFFECTDATE, "<=", effectDate);
        }
        // Disabled rate rows are never returned.
        qfBuilder.add(ENABLE, "=", Boolean.TRUE);
        return Optional.of(qfBuilder);
    }

    /**
     * 查询汇率类型
     *
     * @param originalCurrencyId 原币标识
     * @param targetCurrencyId   目标币标识
     * @param effectDate         生效日期
     * @return 汇率类型
     */
    public static RateType getRateType(long originalCurrencyId, long targetCurrencyId, Date effectDate) {
        // A currency converted to itself is always direct, without reading the config.
        if (originalCurrencyId == targetCurrencyId) {
            return RateType.DIRECT_RATE;
        }
        // Wraps the id in a one-element list so the batch lookup is reused.
        return batchGetRateType(Collections.singletonList(originalCurrencyId), targetCurrencyId, effectDate).get(originalCurrencyId);
    }

    /**
     * 获取两个币别间的汇率
     *
     * @param originalCurrencyId 原币
     * @param targetCurrencyId   本币
     * @param rateTableId        汇率表
     * @param effectDate         汇率生效日期
     * @return 汇率信息
     */
    @SdkDeprecated
    public static ExchangeRate getExchangeRate(Long originalCurrencyId, Long targetCurrencyId,
                                               Long rateTableId, Date effectDate) {
        // Returns null rather than throwing when any id is null; effectDate may be null.
        boolean nonNull = BDUtil.checkArgumentNonNull(originalCurrencyId, targetCurrencyId, rateTableId);
        if (!nonNull) {
            return null;
        }
        // Same currency returns a fresh 1/1 rate and skips the cache and the query.
        if (originalCurrencyId.longValue() == targetCurrencyId.longValue()) {
            return getDefaultOne();
        }
        // The cache key includes the table and date, so each combination is queried once per
        // thread-cache scope.
        return ThreadCache.get(ThreadCacheKey.getExRateCacheKey(originalCurrencyId, targetCurrencyId, rateTableId, effectDate), () -> {
            // Uses a mutable list because the batch path calls removeAll on it.
            List<Long> originalCurrencyIds = new ArrayList<>(1);
            originalCurrencyIds.add(originalCurrencyId);
            return batchGetExchangeRate(originalCurrencyIds, targetCurrencyId, rateTableId, effectDate).get(originalCurrencyId);
        });

    }

    /**
     * 获取一个默认的配置
     *
     * @return 汇率配置信息
     */
    public static ExchangeRate getDefaultOne() {
        // Builds a new object on each call, so callers can change it without affecting other
        // results. Precision is left at ExchangeRate's own default.
        ExchangeRate exchangeRate = new ExchangeRate();
        exchangeRate.setDirectRate(BigDecimal.ONE);
        exchangeRate.setIndirectRate(BigDecimal.ONE);
        return exchangeRate;
    }

    /**
     * 获取汇率设置的精度
     *
     * @param originalCurrencyId 原币
     * @param targetCurrencyId   本币
     * @param rateTableId        汇率表
     * @param effectDate         汇率生效日期
     * @return 精度
     */
    public static int getRatePrecision(Long originalCurrencyId, Long targetCurrencyId, Long rateTableId, Date effectDate) {
        // 汇率精度设置
        Optional<Integer> precisionConfig = loadPrecisionConfigs().findPrecisionConfig(originalCurrencyId, targetCurrencyId);
        // A configured precision for the pair takes priority over the rate row.
        if (precisionConfig.isPresent()) {
            return precisionConfig.get();
        }
        // 如果不存在，则查询原汇率反馈的精度
        ExchangeRate exchangeRate = getExchangeRate(originalCurrencyId, targetCurrencyId, rateTableId, effectDate);
        // Falls back to 8 when no rate can be obtained, for example when an id is null.
        return exchangeRate == null ? DEFAULT_PRECISION : exchangeRate.getPrecision();
    }

    /**
     * 获取汇率的显示精度
     *
     * @param rateDyn 汇率数据集合
     * @return 精度
     */
    private static int getRateDisplayPrecision(DynamicObject rateDyn) {
        // 防止汇率表该字段未录入
        return rateDyn.getInt(PRECISION) == 0 ? DEFAULT_PRECISION : rateDyn.getInt(PRECISION);
    }
}
