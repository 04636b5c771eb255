/*
 * Builds and caches, per process, a table of every account book that has at least one extra local
 * currency configured, keyed by organization id and book type id, and answers batch lookups from
 * it. getAllMulLocalCurrency reads the enabled currency configs and checks them. It turns them
 * into select fields and an OR filter over gl_accountbook, then maps each returned row into an
 * AccountBookMCVO through buildAccountBookMCVO. The public batch queries each load that table and
 * pick the entries for the given organizations under one book type. removeCache drops the cached
 * table so the next call rebuilds it from current data.
 */
package kd.fi.bd.business.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.vo.AccountBookMCVO;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.enums.ConversionMethod;
import kd.fi.bd.exception.MCErrorCodes;
import kd.fi.bd.util.DebugTrace;

/**
 * 多币别
 */
public class LocalCurrencyQueryService {
    /**
     * 启用集团本位币标识
     */
    public static final String ENABLE_GROUP_LOCAL_CURRENCY = "enablegrplocalcur";

    /**
     * Cache key suffix used by both getAllMulLocalCurrency and removeCache; both go through
     * buildCacheKey, so the two always address the same entry.
     */
    private static final String ALL_MUL_LOCAL_CURRENCY_KEY = "allMulLocalCurrency";
    private static final Log LOG = LogFactory.getLog(LocalCurrencyQueryService.class);

    /**
     * 批量查询启用的币别
     */
    public static Map<Long, AccountBookMCVO> batchQueryEnabledCurDetails(Collection<Long> orgIds, long bookTypeId) {
        // Empty input returns an immutable empty map without loading the cached table, so callers
        // must not add to the result.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        // Organizations without a matching book are left out rather than mapped to null, so the
        // result can be smaller than orgIds.
        Map<Long, AccountBookMCVO> result = new HashMap<>(orgIds.size());
        Table<Long, Long, AccountBookMCVO> allMCAccountBooks = getAllMulLocalCurrency();
        orgIds.stream().forEach(orgId -> {
            // Row key is the organization, column key the book type; for example org 100 with book
            // type 5 yields that book's value object, or null when it has no configured currency.
            AccountBookMCVO accountBookMCVO = allMCAccountBooks.get(orgId, bookTypeId);
            if (Objects.nonNull(accountBookMCVO)) {
                result.put(orgId, accountBookMCVO);
            }
        });
        return result;
    }

    /**
     * 查询账簿启用的币别
     */
    public static Set<Long> queryUsedCurrency(Collection<Long> orgIds, long bookTypeId) {
        // 取所有已经使用的币别
        Set<AccountBookMCVO.Info> usedInfos = queryDistinctUsedInfos(orgIds, bookTypeId);
        // Two organizations sharing a currency contribute one id, since the ids are collected into
        // a set.
        return usedInfos.stream().map(AccountBookMCVO.Info::getCurrencyId).collect(Collectors.toSet());
    }

    /**
     * 查询账簿启用的汇率表
     */
    public static Set<Long> queryUsedExtRateTables(Collection<Long> orgIds, long bookTypeId) {
        // 取所有已经使用的汇率表
        Set<AccountBookMCVO.Info> usedInfos = queryDistinctUsedInfos(orgIds, bookTypeId);
        // buildAccountBookMCVO keeps an entry when either its currency or its rate table is
        // positive, so this set can hold a non-positive rate table id read from the row.
        return usedInfos.stream().map(AccountBookMCVO.Info::getExRateTableId).collect(Collectors.toSet());
    }

    /**
     * Shared by queryUsedCurrency and queryUsedExtRateTables: it gathers the currency infos of
     * every found book into one set, which each caller then projects to a single id.
     */
    private static Set<AccountBookMCVO.Info> queryDistinctUsedInfos(Collection<Long> orgIds, long bookTypeId) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptySet();
        }

        // 去重
        Set<AccountBookMCVO.Info> allEnabledCurs = new HashSet<>(3);

        Table<Long, Long, AccountBookMCVO> allMCAccountBooks = getAllMulLocalCurrency();
        orgIds.stream().forEach(
            orgId -> {
                AccountBookMCVO accountBookMCVO = allMCAccountBooks.get(orgId, bookTypeId);
                if (Objects.nonNull(accountBookMCVO)) {
                    Map<String, AccountBookMCVO.Info> enabledCurs = accountBookMCVO.getCurrencyInfoMap();
                    allEnabledCurs.addAll(enabledCurs.values());
                }
            }
        );
        return allEnabledCurs;
    }

    /**
     * 批量查询多币别
     */
    public static Table<Long, Long, Map<String, AccountBookMCVO.Info>> batchQueryMulCurrency(Collection<Long> orgIds, long bookTypeId) {
        // The table is created before the empty check so callers always get a mutable table, even
        // for empty input.
        Table<Long, Long, Map<String, AccountBookMCVO.Info>> mulCurrencyTable = HashBasedTable.create();
        if (CollectionUtils.isEmpty(orgIds)) {
            return mulCurrencyTable;
        }

        Table<Long, Long, AccountBookMCVO> allMCAccountBooks = getAllMulLocalCurrency();
        orgIds.stream().forEach(
            orgId -> {
                AccountBookMCVO accountBookMCVO = allMCAccountBooks.get(orgId, bookTypeId);
                if (Objects.nonNull(accountBookMCVO)) {
                    // The column is always bookTypeId, so the returned table has at most one
                    // column.
                    mulCurrencyTable.put(orgId, bookTypeId, accountBookMCVO.getCurrencyInfoMap());
                }
            }
        );
        return mulCurrencyTable;
    }


    public static Table<Long, Long, AccountBookMCVO> getAllMulLocalCurrency() {
        // 从缓存获取所有的启用多币别的账簿
        LocalCacheKey cacheKey = buildCacheKey(ALL_MUL_LOCAL_CURRENCY_KEY);
        Table<Long, Long, AccountBookMCVO> accountBookMCVOTable = LocalCacheHelper.get(cacheKey, Table.class);
        // Double-checked loading: the first read is lock-free and the lock is taken only when the
        // cache is empty.
        if (Objects.isNull(accountBookMCVOTable)) {
            // 查询启用多币别的账簿
            synchronized (LocalCurrencyQueryService.class) {
                // Re-read under the class lock because another thread may have filled the cache
                // while this one waited, which avoids a second database load.
                accountBookMCVOTable = LocalCacheHelper.get(cacheKey, Table.class);
                if (Objects.isNull(accountBookMCVOTable)) {
                    // An empty table is cached too when no config is enabled, so an unconfigured
                    // system does not query on every call.
                    accountBookMCVOTable = HashBasedTable.create();

                    // 查询启用的多币别配置
                    List<LocalCurrencyConfigVO> configVOList = LocalCurrencyConfigService.queryEnableCurrencies();
                    if (!configVOList.isEmpty()) {
                        // config validate first
                        if (!configVOList.stream().allMatch(LocalCurrencyConfigVO::validateSelf)) {
                            // One invalid config aborts the whole load; nothing is cached, so the
                            // next call tries again.
                            LOG.error("wrong config exists:" + configVOList.toString());
                            throw new KDBizException(MCErrorCodes.CONFIG_ERR, "config validate failed, please check log. ");
                        }

                        // org, bookstype and the accounting system's conversion method, aliased
                        // conversionmethod, are always selected because buildAccountBookMCVO reads
                        // them under these names.
                        StringBuilder selectFields = new StringBuilder("org,bookstype, accountingsys.conversionmethod conversionmethod");
                        // 构建查询语句sql
                        for (LocalCurrencyConfigVO configVO : configVOList) {
                            if ("gl_accountbook".equals(configVO.getControlEntityId())) {
                                // A book-level config reads its fields straight from
                                // gl_accountbook under their own names.
                                selectFields.append(",").append(configVO.getCurrencyField());
                                selectFields.append(",").append(configVO.getExRateField());
                            } else if ("bd_accountingsys".equals(configVO.getControlEntityId())) {
                                // A system-level config reads through the accountingsys reference
                                // and is aliased with that prefix and no dot; for example currency
                                // field X is selected as accountingsys.X under the alias
                                // accountingsysX, which buildAccountBookMCVO reads back.
                                selectFields.append(",").append("accountingsys").append(".").append(configVO.getCurrencyField()).append(" ").append("accountingsys").append(configVO.getCurrencyField());
                                selectFields.append(",").append("accountingsys").append(".").append(configVO.getExRateField()).append(" ").append("accountingsys").append(configVO.getExRateField());
                            }
                        }

                        if (DebugTrace.enable()) {
                            LOG.info("query mullocales select fields:" + selectFields);
                        }

                        // One condition per config, OR-ed together; for example a book config with
                        // field f1 and a system config with field f2 give f1 > 0 OR
                        // accountingsys.f2 > 0.
                        QFilter qFilter = null;
                        for (LocalCurrencyConfigVO configVO : configVOList) {
                            QFilter orFilter;
                            if ("gl_accountbook".equals(configVO.getControlEntityId())) {
                                orFilter = new QFilter(configVO.getCurrencyField(), ">", 0);
                            } else if ("bd_accountingsys".equals(configVO.getControlEntityId())) {
                                orFilter = new QFilter("accountingsys." + configVO.getCurrencyField(), ">", 0);
                            } else {
                                // An unsupported control entity stops the load before any query
                                // runs.
                                throw new KDBizException(MCErrorCodes.NOT_IMPLEMENTS, "Not support :" + configVO.getControlEntityId());
                            }
                            // The first condition starts the chain and each later one is OR-ed on.
                            qFilter = null == qFilter ? orFilter : qFilter.or(orFilter);
                        }

                        if (DebugTrace.enable()) {
                            LOG.info("query mullocales filters:" + qFilter);
                        }
                        // 批量查询数据集
                        DataSet ds = QueryServiceHelper.queryDataSet("mullocalquery", 
                        		"gl_accountbook", selectFields.toString(), qFilter == null ? null : qFilter.toArray(), null);
                        // Each row becomes one value object; a later row with the same
                        // organization and book type replaces the earlier entry in the table.
                        while (ds.hasNext()) {
                            Row accountBook = ds.next();
                            AccountBookMCVO accountBookMCVO = buildAccountBookMCVO(accountBook, configVOList);

                            accountBookMCVOTable.put(accountBookMCVO.getOrgId(), accountBookMCVO.getBookTypeId(), accountBookMCVO);
                        }
                    }
                    // The table is cached only after it is fully built and while the lock is still
                    // held.
                    LocalCacheHelper.put(cacheKey, accountBookMCVOTable);
                }
            }
        }
        return accountBookMCVOTable;
    }

    /**
     * Builds one info per config whose currency or rate table is set on the row, keyed by the
     * config number. Because the query filter requires a configured currency field above zero,
     * each row yields at least one entry.
     */
    private static AccountBookMCVO buildAccountBookMCVO(Row accountBookRow, List<LocalCurrencyConfigVO> configVOList) {
        // Map<number,Info>
        Map<String, AccountBookMCVO.Info> currencyInfoMap = new HashMap<>(8);

        for (LocalCurrencyConfigVO configVO : configVOList) {
            String number = configVO.getNumber();

            long currencyId, exRateTableId;
            ConversionMethod conversionMethod;

            if ("gl_accountbook".equals(configVO.getControlEntityId())) {
                currencyId = accountBookRow.getLong(configVO.getCurrencyField());
                exRateTableId = accountBookRow.getLong(configVO.getExRateField());
                // Book-level currencies always use the ORIGINAL conversion method.
                conversionMethod = ConversionMethod.ORIGINAL;
            } else if ("bd_accountingsys".equals(configVO.getControlEntityId())) {
                currencyId = accountBookRow.getLong("accountingsys" + configVO.getCurrencyField());
                exRateTableId = accountBookRow.getLong("accountingsys" + configVO.getExRateField());
                // 取准则上的折算方式
                conversionMethod = ConversionMethod.getConversionMethodByValue(accountBookRow.getString("conversionmethod"));
            } else {
                throw new KDBizException(MCErrorCodes.NOT_IMPLEMENTS, "Not support :" + configVO.getControlEntityId());
            }

            // For example, currency 7 with rate table 0 is kept, while both at 0 or below is
            // dropped.
            if (currencyId <= 0 && exRateTableId <= 0) {
                // 币别和汇率表均未设置时跳过
                continue;
            }

            AccountBookMCVO.Info info = new AccountBookMCVO.Info(
                currencyId, exRateTableId, conversionMethod
            );
            currencyInfoMap.put(number, info);
        }

        // The org and bookstype values become the row and column keys under which
        // getAllMulLocalCurrency stores the object.
        return new AccountBookMCVO(
            accountBookRow.getLong("org")
            , accountBookRow.getLong("bookstype")
            , currencyInfoMap
        );
    }

    private static LocalCacheKey buildCacheKey(String key) {
        // Namespaces the key under the BASE_CURRENCY prefix of the local cache.
        return LocalCacheKey.getCacheKey(CacheKeyPrefix.BASE_CURRENCY, key);
    }

    /**
     * After this call, the next getAllMulLocalCurrency call rebuilds the table from current
     * configs and books.
     */
    public static void removeCache() {
        LocalCacheHelper.remove(buildCacheKey(ALL_MUL_LOCAL_CURRENCY_KEY));
    }
}
