/*
 * Reads local-currency configurations from bd_mulcurconfig into LocalCurrencyConfigVO objects and
 * enables new ones. initSpecificLocalCur is the write path: it checks the config and validates it.
 * Then, under a JVM monitor and a distributed lock, it redeploys the new config together with all
 * enabled ones, checks the deployment, sets the enable flag and clears caches. Enabled configs are
 * cached as one list by queryEnableCurrencies and rebuilt lazily after removeMulCurConfigCache.
 * The org/book-type overloads intersect that list with the currency numbers enabled on matching
 * books in LocalCurrencyQueryService's table.
 */
package kd.fi.bd.business.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.mulcur.MulLocalDeployServiceHelper;
import kd.fi.bd.business.vo.AccountBookMCVO;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.exception.MCErrorCodes;

import org.apache.commons.collections4.list.UnmodifiableList;

public class LocalCurrencyConfigService {

    private static final Log LOG = LogFactory.getLog(LocalCurrencyConfigService.class);
    /**
     * These are the only fields the loads here request; any field read in
     * tranToLocalCurrencyConfig must be listed, with entry fields given their "entryentity."
     * prefix.
     */
    private static final String SELECT_FIELDS = String.join(",",
                    "number", "name",
                    "controlmetadata", "curfieldname", "curdbname",
                    "exratetablefieldname", "exratetabledbname",
                    "enable",
                    addEntryEntityPrefix("subcontrolmetadata"), addEntryEntityPrefix("fieldtype"),
                    addEntryEntityPrefix("fieldname"), addEntryEntityPrefix("dbname"));

    /**
     * Cache key suffix for the list of enabled configs, used by both queryEnableCurrencies and
     * removeMulCurConfigCache.
     */
    private static final String ENABLE_MUL_CUR_KEY = "queryEnableCurrencies";


    /**
     * 初始化本币配置并创建关联扩展字段，更新bd_mulcurconfig启用标识位，保证每个币别一个线程进行初始化
     *
     * @param localNum
     * @return
     */
    public static boolean initSpecificLocalCur(final String localNum) {
        // Throws CONFIG_ERR when no config has this number, so the rest of the method always has a
        // config.
        LocalCurrencyConfigVO config = getCurrencyConfig(localNum);
        // An already enabled currency returns true without taking any lock.
        if (config.isEnabled()) {
            LOG.info("mullocal:" + localNum + " had been enabled. ");
            return true;
        }

        // validate the config before deploying
        if (!config.validateSelf()) {
            // Validation runs before any lock is taken, so a broken config fails fast without
            // blocking other threads.
            throw new KDBizException(MCErrorCodes.CONFIG_ERR, new Object[]{" please contact developer. "});
        }

        // The class monitor serializes initialization within this JVM; the DLock below extends
        // this across nodes. The same monitor also guards the cache rebuild in
        // queryEnableCurrencies.
        synchronized (LocalCurrencyConfigService.class) {
            // refresh cache value
            config = LocalCurrencyConfigService.getCurrencyConfig(localNum);
            if (config.isEnabled()) {
                return true;
            }

            // Waits at most 3000 ms for the lock and throws MUTUX_INIT_CONFIG if it is held
            // elsewhere; try-with-resources releases it on every exit path.
            try (DLock dlock = DLock.create("fi/bd/mulcurrency/deploy").fastMode()) {
                if (!dlock.tryLock(3000L)) {
                    throw new KDBizException(MCErrorCodes.MUTUX_INIT_CONFIG, new Object[0]);
                }

                // refresh cache value
                config = LocalCurrencyConfigService.getCurrencyConfig(localNum);
                // Another node may have finished enabling while this thread waited for the lock.
                if (config.isEnabled()) {
                    return true;
                }

                // The new config comes first, then every currently enabled one, so deployAll
                // receives the full set of configs rather than just the new one.
                List<LocalCurrencyConfigVO> allEnableConfigVOList = new ArrayList<>(8);
                allEnableConfigVOList.add(config);
                allEnableConfigVOList.addAll(LocalCurrencyConfigService.queryEnableCurrencies());
                MulLocalDeployServiceHelper.deployAll(allEnableConfigVOList.toArray(new LocalCurrencyConfigVO[0]));

                // Only the new config is checked after deployment; a failure throws, and the
                // enable flag is never set, so a later call starts over.
                boolean isValid = MulLocalDeployServiceHelper.validateAfterDeployed(config);
                if (!isValid) {
                    throw new KDBizException(MCErrorCodes.FAILED_INIT_ERR, new Object[0]);
                }

                // enabled the local currency config
                LocalCurrencyConfigService.enabledLocalConfig(config.getNumber());

            }
            // Any path that does not throw ends with true.
            return true;
        }
    }


    /**
     * 获取配置信息
     *
     * @param currencyNumber
     * @return
     */
    public static LocalCurrencyConfigVO getCurrencyConfig(String currencyNumber) {
        // Always reads the database rather than the cache, which is why the re-checks in
        // initSpecificLocalCur see other threads' updates.
        DynamicObject mulCurConfig = BusinessDataServiceHelper.loadSingle("bd_mulcurconfig"
                , SELECT_FIELDS, new QFilter[]{new QFilter("number", "=", currencyNumber)});
        LocalCurrencyConfigVO configVO = LocalCurrencyConfigService.tranToLocalCurrencyConfig(mulCurConfig);
        if (Objects.nonNull(configVO)) {
            return configVO;
        }

        // Reached when loadSingle found no row, since the conversion returns null for a null
        // object.
        throw new KDBizException(MCErrorCodes.CONFIG_ERR, new Object[]{"config number is " + currencyNumber + " not exist"});
    }

    /**
     * 启用配置并更新缓存
     *
     * @param currencyNumber
     */
    public static void enabledLocalConfig(String currencyNumber) {
        // The update joins or opens a transaction; any exception marks rollback and is rethrown,
        // so the flag update is undone if a cache removal fails.
        try (TXHandle tx = TX.required()) {
            try {
                // The flag is written as the character '1', matching the enable filter used when
                // querying.
                DB.execute(DBRoute.of("fi"), "update t_bd_mulcurconfig set fenable = ? where fnumber = ? ",
                        new Object[]{Character.valueOf('1'), currencyNumber});
                // remove cached config values.
                removeMulCurConfigCache();

                // remove query service cache.
                LocalCurrencyQueryService.removeCache();

            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }

        }
    }

    /**
     * Returns every config bound to this control entity, enabled or not, straight from the
     * database; the list is empty when none match.
     */
    public static List<LocalCurrencyConfigVO> getCurrencyConfigByEntityId(String controlEntityId) {
        List<LocalCurrencyConfigVO> configVOList = new ArrayList<>(8);
        final DynamicObject[] mulCurConfigs = BusinessDataServiceHelper.load("bd_mulcurconfig"
                , SELECT_FIELDS, new QFilter[]{new QFilter("controlmetadata", "=", controlEntityId)});
        for (DynamicObject mulCurConfig : mulCurConfigs) {
            LocalCurrencyConfigVO configVO = LocalCurrencyConfigService.tranToLocalCurrencyConfig(mulCurConfig);
            if (Objects.nonNull(configVO)) {
                configVOList.add(configVO);
            }
        }

        return configVOList;
    }

    /**
     * 查询所有已启用的本币配置
     *
     * @return 本币集合，不可修改
     */
    public static UnmodifiableList<LocalCurrencyConfigVO> queryEnableCurrencies() {
        // Double-checked lookup: the first read is lock-free, and the second read inside the
        // monitor stops several threads from loading the same list.
        LocalCacheKey cacheKey = buildCacheKey(ENABLE_MUL_CUR_KEY);
        List<LocalCurrencyConfigVO> localCurConfigVOList = LocalCacheHelper.get(cacheKey, List.class);
        if (Objects.isNull(localCurConfigVOList)) {
            synchronized (LocalCurrencyConfigService.class) {
                localCurConfigVOList = LocalCacheHelper.get(cacheKey, List.class);
                if (Objects.isNull(localCurConfigVOList)) {
                    localCurConfigVOList = new ArrayList<>(8);
                    final DynamicObject[] mulCurConfigs = BusinessDataServiceHelper.load("bd_mulcurconfig",
                            SELECT_FIELDS, new QFilter[]{new QFilter("enable", "=", true)});
                    for (final DynamicObject mulCurConfig : mulCurConfigs) {
                        final LocalCurrencyConfigVO localCurrencyConfigVO = tranToLocalCurrencyConfig(mulCurConfig);
                        if (Objects.nonNull(localCurrencyConfigVO)) {
                            LocalCacheHelper.put(buildCacheKey("getCurrencyConfig#" +
                                    localCurrencyConfigVO.getNumber()), localCurrencyConfigVO);
                            localCurConfigVOList.add(localCurrencyConfigVO);
                        }
                    }
                    // An empty list is cached too, so with no enabled currencies later calls do
                    // not query again until the cache is cleared.
                    LocalCacheHelper.put(cacheKey, localCurConfigVOList);
                }
            }
        }
        // The cached list is wrapped, so callers cannot change the shared cached instance through
        // the result.
        return new UnmodifiableList<>(localCurConfigVOList);
    }

    /**
     * 获取会计主体组织，所启用的所有本币配置
     *
     * @param orgId
     * @return
     */
    public static Collection<LocalCurrencyConfigVO> queryEnableCurrencies(long orgId, long bookTypeId) {
        // query all
        AccountBookMCVO accountBookMCVO = LocalCurrencyQueryService.getAllMulLocalCurrency().get(orgId, bookTypeId);
        // The table is keyed by (org id, book type id). A missing entry gives an empty list;
        // otherwise the result keeps the enabled configs whose number is a key of the book's
        // currency map, in cached-list order.
        if (Objects.nonNull(accountBookMCVO)) {
            Map<String, AccountBookMCVO.Info> enabledCurs = accountBookMCVO.getCurrencyInfoMap();
            return Collections.unmodifiableCollection(
                    queryEnableCurrencies().stream()
                            .filter(x -> enabledCurs.containsKey(x.getNumber())).collect(Collectors.toList()));
        }

        return Collections.emptyList();
    }

    /**
     * <p> 批量查询会计核算体系本位币设置</p>
     *
     * @param orgIds     会计主体
     * @param bookTypeId 核算体系
     * @return 每个组织对应的币别设置
     */
    public static Map<Long, Collection<LocalCurrencyConfigVO>> batchQueryEnableCurrencies(Collection<Long> orgIds, long bookTypeId) {
        // Null or empty ids give the shared empty map, which cannot be modified.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.EMPTY_MAP;
        } else {
            Map<Long, Collection<LocalCurrencyConfigVO>> result = new HashMap<>(orgIds.size());
            // The table and enabled list are fetched once, before the loop, rather than once per
            // org.
            Table<Long, Long, AccountBookMCVO> allMCAccountBooks = LocalCurrencyQueryService.getAllMulLocalCurrency();
            List<LocalCurrencyConfigVO> enableCurs = queryEnableCurrencies();
            orgIds.stream().forEach((orgId) -> {
                AccountBookMCVO accountBookMCVO = allMCAccountBooks.get(orgId, bookTypeId);
                // Orgs with no book for this book type are left out of the map rather than mapped
                // to an empty collection.
                if (Objects.nonNull(accountBookMCVO)) {
                    Map<String, AccountBookMCVO.Info> enabledCurs = accountBookMCVO.getCurrencyInfoMap();
                    Collection<LocalCurrencyConfigVO> enableConfigs = Collections.unmodifiableCollection(enableCurs.stream()
                            .filter(x -> enabledCurs.containsKey(x.getNumber())).collect(Collectors.toList()));
                    result.put(orgId, enableConfigs);
                }

            });

            return result;
        }
    }

    /**
     * Returns the union over all orgs, each config at most once, e.g. org A enabling X and org B
     * enabling X and Y gives [X, Y] in enabled-list order.
     */
    public static Collection<LocalCurrencyConfigVO> queryEnableCurrencies(Collection<Long> orgIds, long bookTypeId) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyList();
        } else {
            Table<Long, Long, AccountBookMCVO> allMCAccountBooks = LocalCurrencyQueryService.getAllMulLocalCurrency();
            // A set, so a currency enabled on several orgs is counted once.
            Set<String> enableCurNums = new HashSet<>(3);
            orgIds.stream().forEach((orgId) -> {
                AccountBookMCVO accountBookMCVO = allMCAccountBooks.get(orgId, bookTypeId);
                if (Objects.nonNull(accountBookMCVO)) {
                    Map<String, AccountBookMCVO.Info> enabledCurs = accountBookMCVO.getCurrencyInfoMap();
                    enableCurNums.addAll(enabledCurs.keySet());
                }

            });

            List<LocalCurrencyConfigVO> enableCurs = queryEnableCurrencies();
            // Configs whose number no org enables are dropped, even when they are enabled
            // globally.
            return enableCurs.stream().filter(x -> enableCurNums.contains(x.getNumber())).collect(Collectors.toList());
        }
    }

    /**
     * Converts one loaded config row, returning null for a null row; every text field is trimmed
     * before use.
     */
    private static LocalCurrencyConfigVO tranToLocalCurrencyConfig(DynamicObject mulCurConfig) {
        if (Objects.nonNull(mulCurConfig)) {

            // control field
            MetaField controlMetaField = new MetaField(mulCurConfig.getString("controlmetadata").trim(),
                    mulCurConfig.getString("curfieldname").trim(), mulCurConfig.getString("curdbname").trim(),
                    "currency");

            // exrate field
            MetaField exrateTableField = new MetaField(mulCurConfig.getString("controlmetadata").trim(),
                    mulCurConfig.getString("exratetablefieldname").trim(),
                    mulCurConfig.getString("exratetabledbname").trim(),
                    "exratetable");

            // entry fields
            DynamicObjectCollection entryFields = mulCurConfig.getDynamicObjectCollection("entryentity");
            // Entry fields are indexed by sub-entity id and field kind; two rows with the same
            // entity and the same MCT value leave only the later one.
            Table<String, MCT, MetaField> allFields = HashBasedTable.create();
            for (DynamicObject entryField : entryFields) {
                MetaField metaField = new MetaField(entryField.getString("subcontrolmetadata").trim(),
                        entryField.getString("fieldname").trim(),
                        entryField.getString("dbname").trim(),
                        entryField.getString("fieldtype").trim());
                // The field kind comes from the row's trimmed fieldtype text through MCT.of.
                MCT mct = MCT.of(metaField.getFieldTag());
                allFields.put(metaField.getEntityId(), mct, metaField);
            }
            // The enabled flag is taken from the row, which is what isEnabled checks in
            // initSpecificLocalCur.
            return new LocalCurrencyConfigVO(mulCurConfig.getBoolean("enable"),
                    mulCurConfig.getString("number"), mulCurConfig.getLocaleString("name"),
                    controlMetaField, exrateTableField, allFields);
        }
        return null;
    }

    /**
     * remove the cache of mulcur config
     */
    public static void removeMulCurConfigCache() {
        // Only the enabled-list entry is cleared; the next queryEnableCurrencies call reloads it
        // from the database.
        LocalCacheHelper.remove(buildCacheKey(ENABLE_MUL_CUR_KEY));
    }

    private static String addEntryEntityPrefix(String fieldName) {
        // For example, "fieldname" becomes "entryentity.fieldname".
        return "entryentity." + fieldName;
    }

    private static LocalCacheKey buildCacheKey(String key) {
        // All keys here share the BASE_CURRENCY prefix, with the given string as the only key
        // part.
        return LocalCacheKey.getCacheKey(CacheKeyPrefix.BASE_CURRENCY, new Object[]{key});
    }

}
