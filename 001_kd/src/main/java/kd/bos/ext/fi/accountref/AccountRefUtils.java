/*
 * Maps accounts and assist-dimension combinations from one chart of accounts (account table) to
 * another, and finds the account version that applies to an org, book type and period. Mapping
 * lookups load one bd_accounttableref record, fill an AccountRef with new-to-old pairs plus
 * per-pair default dimension values, and keep the wrapping AccountTableRef in ThreadCache. There
 * are two keyings: concrete account ids resolved at the mapping's enable date, or masterids used
 * as stored. Book versions from gl_book_version are sorted, turned into BookVersionInfo bounds and
 * cached locally, so a period or date resolves to the account table in force. getCurVersionAccount
 * chains these steps, caching each resolved account per org, masterid and period, then rebuilds
 * the dimension combination through FlexService.
 */
package kd.bos.ext.fi.accountref;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holder of static helpers only; every cache it uses is keyed by the org and ids passed in, so
 * calls for different orgs or tables do not share entries.
 */
public class AccountRefUtils {
    public static final String ACCOUNTVERSION = "accountversion";
    /**
     * Error code carried by the KDBizException that getCurVersionAccount throws when no account
     * version can be resolved.
     */
    public final static String ERROR_ACCT_NOT_FOUND = "acct";
    private static Log logger = LogFactory.getLog(AccountRefUtils.class);
    /**
     * Entity holding dimension combinations: getAssgrpReplaceForDap loads it by id, and
     * createNewFlex clones its metadata.
     */
    private static final String FLEX_ENTITY_NUMBER = "gl_assist";
    /**
     * Property name that getAssgrpReplace reads and writes and that createNewFlex gives to the
     * value property it picks.
     */
    private static final String FLEX_ENTITY_VALUE_KEY = "value";
    private static final String FLEX_ENTITY_VALUE_ALIAS = "value";
    /**
     * Property that getAssgrpReplaceForDap reads the combination JSON from; createNewFlex renames
     * it to FLEX_ENTITY_VALUE_KEY when it is the property found.
     */
    private static final String FLEX_ENTITY_GL_VALUE_KEY = "assvals";

    /**
     * Throws so that no instance can be created even if this private constructor is reached.
     */
    private AccountRefUtils() {
        throw new IllegalStateException("illegal initial");
    }


    /**
     * 根据原科目ID获取新的科目ID，如果没有新的ID那么返回0
     *
     * @param orgId             组织ID
     * @param oldAccountTableId 原科目表ID
     * @param newAccountTableId 新科目表ID
     * @param oldAccountId      原科目ID
     * @return 如果没有新的ID，返回0L
     */
    @SdkDeprecated
    public static long getNewAccountId(long orgId, long oldAccountTableId, long newAccountTableId, long oldAccountId) {
        // Looks the mapping up twice; the id-keyed AccountTableRef is cached per thread, so both
        // calls read the same map. A missing mapping gives null, returned as 0, e.g. old id 5 with
        // no row gives 0.
        AccountTableRef accountTableRef = getAccountTableRef(orgId, oldAccountTableId, newAccountTableId);
        return accountTableRef.getNewAccountId(oldAccountId) == null ? 0L : accountTableRef.getNewAccountId(oldAccountId);
    }

    /**
     * 根据原科目ID获取新的科目masterId，如果没有新的masterId那么返回0
     *
     * @param orgId             组织ID
     * @param oldAccountTableId 原科目表ID
     * @param newAccountTableId 新科目表ID
     * @param oldAccountId      原科目ID
     * @return 如果没有新的ID，返回 0L
     */
    @SdkDeprecated
    public static long getNewAccountMasterId(long orgId, long oldAccountTableId, long newAccountTableId, long oldAccountId) {
        // Same as getNewAccountId but on the masterid-keyed map, so the ids passed and returned
        // are masterids.
        AccountTableRef accountTableRef = getMasterAccountTableRef(orgId, oldAccountTableId, newAccountTableId);
        return accountTableRef.getNewAccountId(oldAccountId) == null ? 0L : accountTableRef.getNewAccountId(oldAccountId);
    }

    /**
     * 根据新科目ID获取原科目ID,如果原科目为空，返回emptyset
     *
     * @param orgId             组织ID
     * @param oldAccountTableId 原科目表ID
     * @param newAccountTableId 新科目表ID
     * @param newAccountId      新科目ID
     * @return 如果没有对应的ID，返回emptyset
     */
    public static Set<Long> getOldAccountIds(long orgId, long oldAccountTableId, long newAccountTableId, long newAccountId) {
        // Reverse lookup on the id-keyed map; one new account can map back to several old
        // accounts, so a set is returned and null becomes an empty set.
        AccountTableRef accountTableRef = getAccountTableRef(orgId, oldAccountTableId, newAccountTableId);
        return accountTableRef.getOldAccountIds(newAccountId) == null ? Collections.emptySet() : accountTableRef.getOldAccountIds(newAccountId);
    }

    /**
     * 根据新科目masterId获取原科目masterId
     *
     * @param orgId             组织ID
     * @param oldAccountTableId 原科目表ID
     * @param newAccountTableId 新科目表ID
     * @param newAccountId      新科目ID
     * @return 如果没有对应的ID，返回emptyset
     */
    public static Set<Long> getOldAccountMasterIds(long orgId, long oldAccountTableId, long newAccountTableId, long newAccountId) {
        // Masterid form of getOldAccountIds; the new masterid may come from several old masterids.
        AccountTableRef accountTableRef = getMasterAccountTableRef(orgId, oldAccountTableId, newAccountTableId);
        return accountTableRef.getOldAccountIds(newAccountId) == null ? Collections.emptySet() : accountTableRef.getOldAccountIds(newAccountId);
    }

    /**
     * 根据原科目MasterId获取单个科目引用
     */
    public static SingleAccountRef getSingleAccountRefByOldAccountMasterId(long orgId, long oldAccountTableId,
                                                                           long newAccountTableId, long oldAccountMasterId) {

        // Forward lookup: the result holds the one old masterid as a singleton set and the new
        // masterid, or 0 when no entry maps it.
        AccountTableRef accountTableRef = getMasterAccountTableRef(orgId, oldAccountTableId, newAccountTableId);
        SingleAccountRef singleAccountRef = new SingleAccountRef();
        long newAccountMasterId = accountTableRef.getNewAccountId(oldAccountMasterId) == null ? 0L : accountTableRef.getNewAccountId(oldAccountMasterId);
        singleAccountRef.setOldAccountId(Collections.singleton(oldAccountMasterId));
        singleAccountRef.setNewAccountId(newAccountMasterId);
        // 新科目核算维度替换
        AssGrpDefaultVal newDefaultAssgrp = accountTableRef.getNewDefaultAssgrp(oldAccountMasterId);
        if (!Objects.isNull(newDefaultAssgrp)) {
            singleAccountRef.addAssGrpDefaultVals(oldAccountMasterId, newDefaultAssgrp);
        }
        return singleAccountRef;
    }

    /**
     * 根据新科目MasterId获取单个科目引用
     */
    public static SingleAccountRef getSingleAccountRefByNewAccountMasterId(long orgId, long oldAccountTableId,
                                                                           long newAccountTableId, long newAccountMasterId) {

        // Reverse lookup: every old masterid mapped to this new masterid is returned, and each
        // one's default dimension values are kept under its own old masterid.
        AccountTableRef accountTableRef = getMasterAccountTableRef(orgId, oldAccountTableId, newAccountTableId);
        SingleAccountRef singleAccountRef = new SingleAccountRef();
        Set<Long> oldAccountMasterIds = accountTableRef.getOldAccountIds(newAccountMasterId) == null ? Collections.emptySet() : accountTableRef.getOldAccountIds(newAccountMasterId);
        singleAccountRef.setOldAccountId(oldAccountMasterIds);
        singleAccountRef.setNewAccountId(newAccountMasterId);
        // 新科目核算维度替换
        for (Long oldAccountId : oldAccountMasterIds) {
            AssGrpDefaultVal newDefaultAssgrp = accountTableRef.getNewDefaultAssgrp(oldAccountId);
            if (!Objects.isNull(newDefaultAssgrp)) {
                singleAccountRef.addAssGrpDefaultVals(oldAccountId, newDefaultAssgrp);
            }
        }
        return singleAccountRef;
    }


    /**
     * 获取原科目表和新科目表的科目映射信息
     *
     * @param orgId             组织ID
     * @param oldAccountTableId 原科目表ID
     * @param newAccountTableId 新科目表ID
     * @return 科目映射信息，没有映射关系时映射为空
     */
    public static AccountTableRef getAccountTableRef(long orgId, long oldAccountTableId, long newAccountTableId) {

        // 先从线程缓存中获取
        return (AccountTableRef) ThreadCache.get(getThreadCacheKey(orgId, oldAccountTableId, newAccountTableId), () -> {
            // 查询原科目表到新科目表的上溯表
            QFilter oldTableFilter = new QFilter("oldacttable", "=", oldAccountTableId);

            // Together with the old-table filter this selects the mapping record for exactly this
            // pair of tables.
            QFilter newTableFilter = new QFilter("newacttable", "=", newAccountTableId);

            // Narrows bd_accounttableref to the records BaseDataServiceHelper's base-data filter
            // gives for orgId.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId);

            // Expects at most one mapping record for the table pair; null means no mapping exists
            // and leads to an empty AccountTableRef.
            DynamicObject accountTableRefDO = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttableref", new QFilter[]{oldTableFilter,
                    newTableFilter, baseDataFilter});

            // accountRef is wrapped first and filled below through the same reference, so both the
            // empty and the filled paths return the same shape of object.
            AccountRef accountRef = new AccountRef();
            AccountTableRef accountTableRef = new AccountTableRef(oldAccountTableId, newAccountTableId, accountRef);
            if (Objects.isNull(accountTableRefDO)) {
                return accountTableRef;
            }
            // 上溯表、转换历史-分录，原科目、新科目、核算维度组合
            DynamicObjectCollection refEntries = accountTableRefDO.getDynamicObjectCollection("mappingentry");

            // Masterids of both sides of every complete entry are gathered so that one query can
            // turn them all into concrete account ids.
            Set<Long> masterIds = new HashSet<>(refEntries.size());
            refEntries.forEach(x -> {
                DynamicObject oldAccount = x.getDynamicObject("oldaccount");
                DynamicObject newAccount = x.getDynamicObject("newaccount");
                if (oldAccount != null && newAccount != null) {
                    masterIds.add(oldAccount.getLong("masterid"));
                    masterIds.add(newAccount.getLong("masterid"));
                }
            });

            // 查询上溯表启用日期有效的科目，建立masterid到id的对应
            List<QFilter> filters = new ArrayList<>(4);
            // The account version in force on the mapping's enable date is the one with startdate
            // <= enabledate < enddate; e.g. versions valid [D0,D1) and [D1,D2) with enabledate D1
            // pick the second.
            Date date = accountTableRefDO.getDate("enabledate");
            filters.add(new QFilter("startdate", "<=", date));
            filters.add(new QFilter("enddate", ">", date));
            filters.add(new QFilter("masterid", "in", masterIds));
            filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
            Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bd_accountview",
                "id,masterid", filters.toArray(new QFilter[filters.size()]));
            // Built from the map values, whose order is not fixed; if two versions share a
            // masterid, the merge keeps whichever comes later.
            Map<Long, Long> masterIdAndId = accounts.values().stream()
                .collect(Collectors.toMap(x -> x.getLong("masterid"), x -> x.getLong("id"), (oldVal, newVal) -> newVal));


            for (DynamicObject refEntry : refEntries) {
                DynamicObject oldAccount = refEntry.getDynamicObject("oldaccount");
                DynamicObject newAccount = refEntry.getDynamicObject("newaccount");

                if (oldAccount != null && newAccount != null) {

                    long oldAccountMasterId = oldAccount.getLong("masterid");
                    long newAccountMasterId = newAccount.getLong("masterid");

                    Long oldAccountId = masterIdAndId.get(oldAccountMasterId);
                    Long newAccountId = masterIdAndId.get(newAccountMasterId);
                    // Entries where either side has no version valid at the enable date are
                    // dropped here, so the id-keyed map can hold fewer pairs than the
                    // masterid-keyed one.
                    if (oldAccountId == null || newAccountId == null) {
                        continue;
                    }

                    // Default dimension values of the entry, keyed by the assist type's flexfield;
                    // blank values are skipped, value types "1" and "2" are stored as Long (a
                    // non-numeric string throws NumberFormatException), other types as String.
                    DynamicObjectCollection assgrpEntries = refEntry.getDynamicObjectCollection("assgrpentry");
                    Map<String, Object> assgrpMap = new HashMap<>(assgrpEntries.size());
                    String valueType;
                    for (DynamicObject assgrpEntry : assgrpEntries) {
                        DynamicObject assistItem = assgrpEntry.getDynamicObject("assisttype");
                        if (Objects.isNull(assistItem)) {
                            continue;
                        }
                        String value = assgrpEntry.getString("value");
                        if (StringUtils.isNotBlank(value)) {
                            valueType = assistItem.getString("valuetype");
                            if ("1".equals(valueType) || "2".equals(valueType)) {
                                assgrpMap.put(assistItem.getString("flexfield"), Long.valueOf(value));
                            } else {
                                assgrpMap.put(assistItem.getString("flexfield"), value);
                            }
                        }
                    }
                    // Argument order is new id first, then old id, then the default values.
                    accountRef.addAccountRef(newAccountId, oldAccountId, assgrpMap);
                }
            }
            return accountTableRef;
        });
    }


    /**
     * 获取原科目主表ID和新对应科目主表ID的科目引用信息
     *
     * @param orgId             组织ID
     * @param oldAccountTableId 原科目表ID
     * @param newAccountTableId 新科目表ID
     * @param acctIds           原科目主表ID
     */
    public static AccountTableRef getMasterAccountTableRef(long orgId, long oldAccountTableId, long newAccountTableId, long... acctIds) {

        // 先从线程缓存中获取
        return (AccountTableRef) ThreadCache.get(getMasterThreadCacheKey(orgId, oldAccountTableId, newAccountTableId), () -> {
            // 查询原科目表到新科目表的上溯表
            QFilter oldTableFilter = new QFilter("oldacttable", "=", oldAccountTableId);
            QFilter newTableFilter = new QFilter("newacttable", "=", newAccountTableId);
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId);
            // With acctIds given, only a mapping record having an entry whose oldaccount is in
            // acctIds is loaded. The thread-cache key holds no acctIds, so within a thread the
            // first result for these three ids is returned to later calls whatever acctIds they
            // pass.
            if (acctIds.length > 0) {
                baseDataFilter.and(new QFilter("mappingentry.oldaccount", "in", acctIds));
            }

            DynamicObject accountTableRefDO = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttableref", new QFilter[]{oldTableFilter, newTableFilter, baseDataFilter});

            AccountRef accountRef = new AccountRef();
            AccountTableRef accountTableRef = new AccountTableRef(oldAccountTableId, newAccountTableId, accountRef);
            if (Objects.isNull(accountTableRefDO)) {
                return accountTableRef;
            }

            // 上溯表、转换历史-分录，原科目、新科目、核算维度组合
            DynamicObjectCollection refEntries = accountTableRefDO.getDynamicObjectCollection("mappingentry");
            for (DynamicObject refEntry : refEntries) {

                DynamicObject oldAccount = refEntry.getDynamicObject("oldaccount");
                DynamicObject newAccount = refEntry.getDynamicObject("newaccount");

                if (oldAccount != null && newAccount != null) {
                    // Unlike the id-keyed map, masterids are used directly with no date filter, so
                    // every entry with both accounts set is added.
                    long oldAccountId = oldAccount.getLong("masterid");
                    long newAccountId = newAccount.getLong("masterid");

                    DynamicObjectCollection assgrpEntries = refEntry.getDynamicObjectCollection("assgrpentry");
                    Map<String, Object> assgrpMap = new HashMap<>(assgrpEntries.size());
                    String valueType;
                    for (DynamicObject assgrpEntry : assgrpEntries) {
                        DynamicObject assistItem = assgrpEntry.getDynamicObject("assisttype");
                        if (Objects.isNull(assistItem)) {
                            continue;
                        }
                        String value = assgrpEntry.getString("value");
                        if (StringUtils.isNotBlank(value)) {
                            valueType = assistItem.getString("valuetype");
                            if ("1".equals(valueType) || "2".equals(valueType)) {
                                assgrpMap.put(assistItem.getString("flexfield"), Long.valueOf(value));
                            } else {
                                assgrpMap.put(assistItem.getString("flexfield"), value);
                            }
                        }
                    }
                    accountRef.addAccountRef(newAccountId, oldAccountId, assgrpMap);
                }
            }
            return accountTableRef;
        });
    }

    /**
     * Key such as "bos-ext-fi-getAccountTableRef-100-1-2"; the prefix differs from the masterid
     * form so the two maps never share a cache slot.
     */
    private static String getThreadCacheKey(final long orgId, final long oldAccountTableId, final long newAccountTableId) {
        return StringUtils.join(new Object[]{"bos-ext-fi-getAccountTableRef", orgId, oldAccountTableId, newAccountTableId}, "-");
    }

    /**
     * Key for the masterid-keyed map, e.g. "bos-ext-fi-getMasterAccountTableRef-100-1-2".
     */
    private static String getMasterThreadCacheKey(final long orgId, final long oldAccountTableId, final long newAccountTableId) {
        return StringUtils.join(new Object[]{"bos-ext-fi-getMasterAccountTableRef", orgId, oldAccountTableId, newAccountTableId}, "-");
    }

    /**
     * 获取对应期间的科目表
     *
     * @param orgId      组织ID
     * @param bookTypeId 核算类型ID
     * @param periodId   会计期间ID
     * @return 科目表ID 如果返回0 说明出错了
     */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {

        // The list is ordered by enable date, each item carrying the first period from which its
        // table no longer applies.
        List<BookVersionInfo> bookVersions = getAccountBookVersionsFromCache(orgId, bookTypeId);
        if (CollectionUtils.isEmpty(bookVersions)) {
            return 0;
        }

        int size = bookVersions.size();
        BookVersionInfo bookVersionInfo;
        for (int i = 0; i < size; i++) {
            bookVersionInfo = bookVersions.get(i);
            // First version whose disable period id is above periodId wins, comparing ids as
            // numbers. E.g. bounds [5 -> T0, 9 -> T1]: period 7 gives T1, period 5 gives T1,
            // period 12 gives 0.
            if (periodId < bookVersionInfo.getDisablePeriodId()) {
                return bookVersionInfo.getAccountTableId();
            }
        }
        return 0;
    }

    /**
     * 获取对应日期的科目表
     *
     * @param orgId      组织ID
     * @param bookTypeId 核算类型ID
     * @param date       核算日期
     * @return 科目表ID 如果返回0 说明出错了
     */
    public static long getCurDateAccountTableId(long orgId, long bookTypeId, Date date) {

        List<BookVersionInfo> bookVersions = getAccountBookVersionsFromCache(orgId, bookTypeId);
        if (CollectionUtils.isEmpty(bookVersions)) {
            return 0;
        }

        int size = bookVersions.size();
        BookVersionInfo bookVersionInfo;
        for (int i = 0; i < size; i++) {
            bookVersionInfo = bookVersions.get(i);
            // A date equal to a version's disable date falls through to the next version, since
            // only strictly earlier dates match.
            if (date.compareTo(bookVersionInfo.getDisableDate()) < 0) {
                return bookVersionInfo.getAccountTableId();
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static List<BookVersionInfo> getAccountBookVersionsFromCache(long orgId, long bookTypeId) {
        // The list for an org and book type is kept in LocalCacheHelper, so gl_book_version is
        // read only when the cache has no entry.
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, orgId, bookTypeId);
        List<BookVersionInfo> result = (List<BookVersionInfo>) LocalCacheHelper.get(cacheKey, List.class);
        if (Objects.isNull(result)) {
            QFilter qforg = new QFilter("org", "=", orgId);
            QFilter qfBooktype = new QFilter("booktype", "=", bookTypeId);
            // 根据核算组织+核算类型获取账簿版本记录
            Map<Object, DynamicObject> versionDOs = BusinessDataServiceHelper.loadFromCache("gl_book_version", new QFilter[]{qforg, qfBooktype});

            List<DynamicObject> versions = new ArrayList<>(versionDOs.values());
            result = new ArrayList<>(versions.size() + 1);
            if (versions.size() > 0) {
                // Sorting by enable date gives the bound order the period and date scans depend
                // on.
                versions.sort((x, y) -> x.getDate("enabledate").compareTo(y.getDate("enabledate")));
                // Before the first version the old table applied, so it is added with the first
                // version's enable date and enable period as its disable bound. E.g. version V
                // (enabled D1/P1, oldaccttab T0, accounttable T1, disabled D2/P2) yields
                // [(D1,T0,P1),(D2,T1,P2)].
                DynamicObject firstVersion = versions.get(0);
                long firstAccountTableId = firstVersion.getLong(BookVersion.id_("oldaccttab"));
                Date firstDisableDate = firstVersion.getDate("enabledate");
                long firstDisablePeriodId = firstVersion.getLong(BookVersion.id_("enableperiod"));
                result.add(new BookVersionInfo(firstDisableDate, firstAccountTableId, firstDisablePeriodId));
                for (DynamicObject versionDO : versions) {
                    result.add(new BookVersionInfo(versionDO.getDate("disabledate"),
                            versionDO.getLong(BookVersion.id_("accounttable")),
                            versionDO.getLong(BookVersion.id_("disableperiod"))));
                }
            } else {
                // With no version history the book's own table applies for every date up to
                // getEndDate and for every period id below the literal bound.
                AccountBookInfo bookInfo = AccountRefUtils.getBookFromAccSys(orgId, bookTypeId);
                if (!Objects.isNull(bookInfo)) {
                    result.add(new BookVersionInfo(AccountRefUtils.getEndDate(), bookInfo.getAccountTableId(), 99999999999L));
                }
            }
            // Stored even when empty (no versions and no book), so later calls for this key return
            // 0 without querying again while the entry stays.
            LocalCacheHelper.put(cacheKey, result);
        }
        return result;
    }

    public static Date getEndDate() {
        try {
            // A new formatter per call, since SimpleDateFormat keeps mutable state; the fixed
            // far-future literal serves as the open-ended end date in getCurAccount and the
            // no-version fallback.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            return dt.parse("2999-12-31");
        } catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString("日期解析异常", "AccountRefUtils_105", "fi-bd-opplugin"));
        }
    }


    /**
     * 从缓存中获取核算账簿
     *
     * @param org      核算组织
     * @param bookType 核算类型ID
     */
    public static AccountBookInfo getBookFromAccSys(long org, long bookType) {
        // Cached per thread; null when no gl_accountbook exists for the org and book type.
        return (AccountBookInfo) ThreadCache.get(ThreadCacheKey.getAccountBookKey(org, bookType), () -> {
            // 获取核算账簿ID
            Long bookId = AccountRefUtils.getBookIdFromCache(org, bookType);
            return bookId == null ? null : new AccountBookInfo(bookId);
        });
    }

    private static Long getBookIdFromCache(long org, long bookType) {
        return (Long) ThreadCache.get(ThreadCacheKey.getBookIdKey(org, bookType), () -> {
            // Distributed-cache key "org-bookType", e.g. "100-7", holding the book id as a string.
            String key = org + "-" + bookType;
            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.book);
            String bookIdStr = (String) cache.get(key);
            long result;
            // A miss falls back to querying gl_accountbook; only a found id is written to the
            // distributed cache, so a missing book is queried again on later threads.
            if (StringUtils.isEmpty(bookIdStr)) {
                QFilter orgF = new QFilter("org", "=", org);
                QFilter bookTypeF = new QFilter("bookstype", "=", bookType);
                DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id", new QFilter[]{orgF, bookTypeF});
                if (book == null) {
                    return null;
                } else {
                    result = book.getLong("id");
                    cache.put(key, String.valueOf(result));
                    return Long.valueOf(result);
                }
            } else {
                result = Long.parseLong(bookIdStr);
                return Long.valueOf(result);
            }
        });
    }


    /**
     * 已废弃!!
     * 获取当前版本的科目 (dap调用，如果科目是基础资料，且与源数据版本不同， 则根据原版本的科目去获取当前版本的科目)
     * 根据科目表、期间等参数获取科目（科目版本化处理）
     */
    @Deprecated
    public static DynamicObject getCurAccountForDap(AccountVersionReplaceParam accountVersionParam) {
        // Kept for existing callers; behaves exactly like getCurVersionAccount.
        return getCurVersionAccount(accountVersionParam);
    }


    /**
     * 获取当前版本的科目 (dap调用，如果科目是基础资料，且与源数据版本不同， 则根据原版本的科目去获取当前版本的科目)
     * 根据科目表、期间等参数获取科目（科目版本化处理）
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject getCurVersionAccount(AccountVersionReplaceParam accountVersionParam) {

        DynamicObject account = accountVersionParam.getAccount();
        if (!Objects.isNull(accountVersionParam.getAccount())) {
            // Reloads the full bd_accountview record by id, because the dates, accounttable_id,
            // createorg_id and masterid read below may be absent from the object passed in.
            account = BusinessDataServiceHelper.loadSingleFromCache(account.getLong("id"), "bd_accountview");
        }

        // 获取核算组织、核算类型、当前科目表
        long orgId = accountVersionParam.getOrgId();
        long bookTypeId = accountVersionParam.getBookTypeId();
        long curTableId = accountVersionParam.getCurAccountTableId();
        // 如果只传了期间，那么在这里获取对应的科目表
        if (0L == curTableId) {
            curTableId = getCurPeriodAccountTableId(orgId, bookTypeId, accountVersionParam.getPeriod().getLong("id"));
            accountVersionParam.setCurAccountTableId(curTableId);
        }
        long accountTableId = account.getLong("accounttable_id");
        // Recording the voucher's table lets the cross-table lookup use it as the old side of the
        // mapping.
        accountVersionParam.setVoucherAccountTableId(accountTableId);
        boolean tableVersion = false;
        if (curTableId != accountTableId) {
            tableVersion = true;
        }
        //获取期间期初科目,也处理了同表同版本科目
        DynamicObject period = accountVersionParam.getPeriod();
        Date startDate = account.getDate("startdate");
        Date endDate = account.getDate("enddate");
        // 不跨科目表，且期间截止日在科目的起止日期之间，则直接使用原科目
        DynamicObject accountInfo = null;
        // Fast path: same table, period end inside [startdate, enddate), and created by this org;
        // e.g. account valid [D0,D2) with period end D1 and matching createorg returns the account
        // unchanged and leaves the dimension id untouched.
        if (!tableVersion && (startDate.getTime()) <= period.getDate("enddate").getTime() && (endDate.getTime()) > period.getDate("enddate").getTime() && orgId == account.getLong("createorg_id")) {
            accountInfo = account;
        } else {
            // 将当前期间的科目缓存起来，
            Map<String, DynamicObject> accountReplaceMap = (Map<String, DynamicObject>) LocalCacheHelper.get(LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), Map.class);
            if (accountReplaceMap == null) {
                accountReplaceMap = new HashMap<>(16);
            }
            long acctMasterid = account.getLong("masterid");

            // Key such as "100&200&300" for org 100, masterid 200 and period 300; a hit skips both
            // lookups below.
            String key = AccountRefUtils.getVersonKey(orgId, acctMasterid, period.getLong("id"));
            accountInfo = accountReplaceMap.get(key);
            if (accountInfo == null) {
                if (tableVersion) {
                    // 处理跨科目表的情况
                    accountInfo = getCurAccountContainTable(accountVersionParam);
                } else {
                    // 不跨科目表，但是时间不在科目有效期内，那么需要找到其他版本化的科目
                    accountInfo = getCurAccount(accountVersionParam);
                }
                // Only found accounts are remembered, so a failed lookup is retried on the next
                // call.
                if (null != accountInfo) {
                    accountReplaceMap.put(key, accountInfo);
                }
            }

            if (accountInfo == null) {
                Optional<String> accNumber = getAccountNumber(accountVersionParam);
                // The error names the account number when one can be found, else the masterid.
                Object accountNumber = accNumber.isPresent() ? (Object) accNumber.get() : acctMasterid;
                throw new KDBizException(new ErrorCode(AccountRefUtils.ERROR_ACCT_NOT_FOUND, String.format(ResManager.loadKDString("该组织下找不到编码为“%s”的科目数据。", "AccountRefUtils_106", "fi-bd-common"), accountNumber)));
            }

            // Replaces the dimension combination to match the resolved account's check items; the
            // new id is handed back through the parameter.
            long assgrpId = getAssgrpReplaceForDap(accountVersionParam, accountInfo, orgId, acctMasterid);
            accountVersionParam.setAssgrpId(assgrpId);

            LocalCacheHelper.put(LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), accountReplaceMap);
        }
        return accountInfo;
    }

    /**
     * 获取当前版本的科目（单据科目跨表时）
     */
    public static DynamicObject getCurAccountContainTable(AccountVersionReplaceParam accountVersionParam) {
        // First tries the voucher table as the old side; a zero new masterid means no forward
        // mapping.
        SingleAccountRef accountRef = AccountRefUtils.getSingleAccountRefByOldAccountMasterId(accountVersionParam.getOrgId(),
                accountVersionParam.getVoucherAccountTableId(),
                accountVersionParam.getCurAccountTableId(),
                accountVersionParam.getAccountMasterid());
        long curAccountMasterId = accountRef.getNewAccountId();
        if (curAccountMasterId == 0) {
            // Then tries the reverse direction with the tables swapped: the voucher account is the
            // new side and the current-table accounts are its old ids. Only a single match is
            // accepted, since several candidates cannot be chosen between.
            accountRef = AccountRefUtils.getSingleAccountRefByNewAccountMasterId(accountVersionParam.getOrgId(),
                    accountVersionParam.getCurAccountTableId(),
                    accountVersionParam.getVoucherAccountTableId(),
                    accountVersionParam.getAccountMasterid());
            Set<Long> curAccountMasterIds = accountRef.getOldAccountId();
            if (curAccountMasterIds == null || curAccountMasterIds.size() != 1) {
                return null;
            }
            curAccountMasterId = curAccountMasterIds.iterator().next();
        }
        // Defaults are looked up under the voucher account's masterid, the key the forward lookup
        // used, and passed on for getAssgrpReplaceForDap.
        Map<Long, AssGrpDefaultVal> assGrpDefaultValsMap = accountRef.getAssGrpDefaultVals();
        AssGrpDefaultVal assgrpDefVal = assGrpDefaultValsMap.get(accountVersionParam.getAccountMasterid());
        accountVersionParam.setAssgrpDefVal(assgrpDefVal);
        // Both fields are overwritten before getCurAccount so it searches the current table with
        // the mapped masterid; reversing the order would search with the old masterid.
        accountVersionParam.setVoucherAccountTableId(accountVersionParam.getCurAccountTableId());
        accountVersionParam.setAccountMasterid(curAccountMasterId);
        return getCurAccount(accountVersionParam);
    }

    /**
     * 根据期间获取当前版本的科目（单据科目不跨表时）
     */
    @SdkDeprecated
    public static DynamicObject getCurAccount(AccountVersionReplaceParam accountVersionParam) {
        List<QFilter> qFilterList = new ArrayList<>(10);
        // Shared filters, copied into the number query below before the masterid filter is added,
        // so that query does not depend on the masterid.
        qFilterList.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", accountVersionParam.getOrgId()));

        if (accountVersionParam.getPeriod() != null) {
            // With a period, the version valid at the period end is wanted (startdate <= end <
            // enddate); without one, the version whose end date equals getEndDate.
            qFilterList.add(new QFilter("startdate", "<=", accountVersionParam.getPeriod().getDate("enddate")));
            qFilterList.add(new QFilter("enddate", ">", accountVersionParam.getPeriod().getDate("enddate")));
        } else {
            qFilterList.add(new QFilter("enddate", "=", AccountRefUtils.getEndDate()));
        }

        Long accountTableId = accountVersionParam.getCurAccountTableId();
        // Outside voucher editing, number plus current table is tried first, so an account found
        // by number wins over the masterid match.
        if (!accountVersionParam.getIsFromVoucherEdit()) {
            Optional<String> accountNumber = getAccountNumber(accountVersionParam);
            if (accountNumber.isPresent()) {
                List<QFilter> numberFilters = new ArrayList(8);
                numberFilters.addAll(qFilterList);
                //先通过科目表，科目编码查询，如果查询不到，在根据masterid查询,在masterid没有值的情况下，先按照科目编码查询，下面的逻辑才能走
                numberFilters.addAll(getNumberFilter(accountTableId, accountNumber.get()));
                numberFilters.addAll(accountVersionParam.getCustomAccountFilterList());
                // The first primary key returned is used; no order is requested, so with several
                // matches any one may be picked.
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", numberFilters.toArray(new QFilter[0]), null, -1);
                if (!CollectionUtils.isEmpty(ids)) {
                    return BusinessDataServiceHelper.loadSingleFromCache(ids.get(0), "bd_accountview");
                }
            }
        }
        // A zero masterid falls back to number plus table, using the number held on the parameter.
        if (accountVersionParam.getAccountMasterid() != 0L) {
            qFilterList.add(new QFilter("masterid","=", accountVersionParam.getAccountMasterid()));
        } else {
            qFilterList.addAll(getNumberFilter(accountTableId, accountVersionParam.getAccountNumber()));
        }

        qFilterList.addAll(accountVersionParam.getCustomAccountFilterList());
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", qFilterList.toArray(new QFilter[0]), null, -1);
        if (ids.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(ids.get(0), "bd_accountview");
    }

    /**
     * Both filters go into the same array and are applied together, so the number must exist in
     * that table.
     */
    private static List<QFilter> getNumberFilter(long accountTableId, String accountNumber) {
        List<QFilter> numberFilters = new ArrayList(8);
        numberFilters.add(new QFilter("number", "=", accountNumber));
        numberFilters.add(new QFilter("accounttable", "=", accountTableId));
        return numberFilters;
    }

    /**
     * 获取科目编码
     */
    public static Optional<String> getAccountNumber(AccountVersionReplaceParam accountVersionParam) {
        // Tries, in order, the number already on the parameter, the number of the parameter's
        // account, and a query of bd_accountview by id using the masterid value.
        String accountNumber = accountVersionParam.getAccountNumber();
        if (StringUtils.isNotBlank(accountNumber)) {
            return Optional.of(accountNumber);
        }
        DynamicObject account = accountVersionParam.getAccount();
        Optional<String> number = getAccountNumber(accountVersionParam, account);
        if (number.isPresent()) {
            return number;
        }
        account = QueryServiceHelper.queryOne("bd_accountview",
                "number",
                new QFilter("id", "=", accountVersionParam.getAccountMasterid()).toArray());
        return getAccountNumber(accountVersionParam, account);
    }

    /**
     * Writes the number found back into the parameter, so later calls return at the first check
     * without another query.
     */
    private static Optional<String> getAccountNumber(AccountVersionReplaceParam accountVersionParam, DynamicObject account) {
        if (Objects.nonNull(account)) {
            String accountNumber = account.getString("number");
            accountVersionParam.setAccountNumber(accountNumber);
            return Optional.of(accountNumber);
        }
        return Optional.empty();
    }

    /**
     * 供dap取数使用 分别对维度值替换 维度类型替换
     */
    @SuppressWarnings("unchecked")
    public static long getAssgrpReplaceForDap(
            AccountVersionReplaceParam param,
            DynamicObject accountInfo, long orgId, long acctMasterid) {
        /* 维度值替换 */
        long assgrpId = param.getAssgrpId();
        // Zero means no dimension combination, so nothing is replaced or cached.
        if (assgrpId == 0) {
            return 0;
        }
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE_DAP);
        // Map of replaced combination ids shared through the local cache and registered before
        // use; keys have the form org&masterid&assgrpId&periodId.
        Map<String, Long> assgrpReplaceMap = (Map<String, Long>) LocalCacheHelper.get(cacheKey, Map.class);
        if (assgrpReplaceMap == null) {
            assgrpReplaceMap = new HashMap<>(999);
            LocalCacheHelper.put(cacheKey, assgrpReplaceMap);
        }
        String assgrpKey = AccountRefUtils.getVersonKey(orgId, acctMasterid, assgrpId, param.getPeriod().getLong("id"));
        // Computed once per key: loads the combination's JSON, keeps each value whose flexfield is
        // a check item of the target account, and fills missing ones from the default values. E.g.
        // old {"a":1,"b":2}, account items a and c, default c=5 gives {"a":1,"c":5}, and b is
        // dropped.
        return assgrpReplaceMap.computeIfAbsent(assgrpKey, k -> {
            DynamicObject assgrp = BusinessDataServiceHelper.loadSingleFromCache(assgrpId, FLEX_ENTITY_NUMBER, FLEX_ENTITY_GL_VALUE_KEY);
            String assgrpJson = assgrp.getString(FLEX_ENTITY_GL_VALUE_KEY);
            Map<String, Object> assgrpMap = null;
            try {
                assgrpMap = JSONUtils.cast(assgrpJson, Map.class);
            } catch (IOException e) {
                // A combination whose JSON cannot be parsed stops the whole replacement with the
                // JSON in the message.
                throw new KDBizException(String.format(ResManager.loadKDString("版本化-核算维度解析失败：%s", "AccountRefUtils_104", "fi-bd-opplugin"), assgrpJson));
            }

            /* 维度类型替换 */
            AssGrpDefaultVal assgrpDefVal = param.getAssgrpDefVal();

            DynamicObjectCollection assistEntry = accountInfo.getDynamicObjectCollection("checkitementry");
            Map<String, Object> assgrpNew = new HashMap<>(assistEntry.size());
            for (DynamicObject assist : assistEntry) {
                DynamicObject assistDyn = assist.getDynamicObject("asstactitem");

                String assistId = assistDyn.getString("flexfield");
                Object assistValue = assgrpMap.get(assistId);
                if (assistValue != null) {
                    assgrpNew.put(assistId, assistValue);
                } else if (assgrpDefVal != null) {
                    assgrpNew.put(assistId, assgrpDefVal.getDefaultAssgrpId(assistId));
                }
            }
            // rebuildAssgrpId returns 0 for an empty map, so a result is always a non-null Long
            // and gets stored.
            return AccountRefUtils.rebuildAssgrpId(assgrpNew);
        });
    }

    /**
     * 维度值替换
     */
    @SdkDeprecated
    @SuppressWarnings("unchecked")
    public static void getAssgrpReplace(DynamicObject assgrp, DynamicObject accountInfo, long orgId, long acctMasterid, Map<String, DynamicObject> assgrpReplaceMap, AssGrpDefaultVal tableVersonDefaultAssgrp, long periodId) {
        // Id 0 means an empty combination, so no JSON is read and only defaults can fill the new
        // one.
        long assGrpId = assgrp.getLong("id");
        String assgrpJson = null;
        if (assGrpId != 0L)
            assgrpJson = assgrp.getString(FLEX_ENTITY_VALUE_KEY);
        String assgrpKey = AccountRefUtils.getVersonKey(orgId, acctMasterid, assGrpId, periodId);
        // A null map gets a local one, so nothing is remembered beyond this call.
        if (assgrpReplaceMap == null) {
            assgrpReplaceMap = new HashMap<>(999);
        }
        DynamicObject assgrpReplace = assgrpReplaceMap.get(assgrpKey);
        // Cache hit: the caller's object is updated in place with the stored id and JSON.
        if (assgrpReplace != null) {
            assgrp.set("id", assgrpReplace.getLong("id"));
            assgrp.set(FLEX_ENTITY_VALUE_ALIAS, assgrpReplace.getString(FLEX_ENTITY_VALUE_KEY));
            return;
        }
        // The cached copy is a separate object of the same type, so later changes to the caller's
        // object do not alter it.
        assgrpReplace = new DynamicObject(assgrp.getDynamicObjectType());

        Map<String, Object> assgrpMap = null;
        try {
            if (assgrpJson != null) {
                assgrpMap = JSONUtils.cast(assgrpJson, Map.class);
            } else {
                assgrpMap = new HashMap<>(1);
            }
        } catch (IOException e) {
            // A parse failure is only logged; assgrpMap stays null and every check item then takes
            // its default value, if any.
            logger.error(e);
        }
        /*维度类型替换*/
        DynamicObjectCollection assistEntry = accountInfo.getDynamicObjectCollection("checkitementry");
        Map<String, Object> assgrpNew = new HashMap<>(assistEntry.size());
        for (DynamicObject assist : assistEntry) {
            DynamicObject assistDyn = assist.getDynamicObject("asstactitem");

            String assistId = assistDyn.getString("flexfield");
            Object assistValue = null;
            if (null != assgrpMap)
                assistValue = assgrpMap.get(assistId);
            if (assistValue != null) {
                assgrpNew.put(assistId, assistValue);
            } else if (tableVersonDefaultAssgrp != null) {
                assgrpNew.put(assistId, tableVersonDefaultAssgrp.getDefaultAssgrpId(assistId));
            }
        }
        if (assgrpNew != null) {
            // An empty result map makes rebuildAssgrpId return 0.
            assGrpId = AccountRefUtils.rebuildAssgrpId(assgrpNew);
        }
        try {
            assgrpJson = JSONUtils.toString(assgrpNew);
        } catch (IOException e) {
            logger.error(e);
        }
        // Both the cached copy and the caller's object receive the new id and JSON, and the copy
        // is kept under the version key.
        assgrpReplace.set("id", assGrpId);
        assgrpReplace.set(FLEX_ENTITY_VALUE_KEY, assgrpJson);
        assgrp.set("id", assGrpId);
        assgrp.set(FLEX_ENTITY_VALUE_ALIAS, assgrpJson);
        assgrpReplaceMap.put(assgrpKey, assgrpReplace);
    }

    /**
     * 按科目的核算维度替换核算维度组合，返回替换后的核算维度组合ID，结果暂存在传入的map中
     */
    @SuppressWarnings("unchecked")
    public static Long getAssgrpReplaceId(long oldAssgrpId, String oldAssgrpJson, DynamicObject accountInfo, long orgId, long acctMasterid, Map<String, Long> assgrpReplaceMap, AssGrpDefaultVal tableVersonDefaultAssgrp, long periodId) {

        // Same replacement as getAssgrpReplace but returns only the id; results are cached in the
        // caller's map under org&masterid&assgrpId&periodId.
        String assgrpKey = AccountRefUtils.getVersonKey(orgId, acctMasterid, oldAssgrpId, periodId);
        if (assgrpReplaceMap == null) {
            assgrpReplaceMap = new HashMap<>(999);
        }

        Long replaceAssgrpId = assgrpReplaceMap.get(assgrpKey);
        if (replaceAssgrpId != null) {
            return replaceAssgrpId;
        }

        long newAssgrpId = 0L;
        Map<String, Object> assgrpMap;
        try {
            // Blank JSON is treated as an empty combination, while invalid JSON throws.
            if (StringUtils.isNotBlank(oldAssgrpJson)) {
                assgrpMap = JSONUtils.cast(oldAssgrpJson, Map.class);
            } else {
                assgrpMap = new HashMap<>(1);
            }
        } catch (IOException e) {
            throw new KDBizException("json parse error : " + oldAssgrpJson);
        }

        // An empty old combination returns 0 without caching, so defaults are never applied to it.
        if (assgrpMap.isEmpty()) {
            return newAssgrpId;
        }

        /*维度类型替换*/
        DynamicObjectCollection assistEntry = accountInfo.getDynamicObjectCollection("checkitementry");
        Map<String, Object> newAssgrpJsonMap = new HashMap<>(assistEntry.size());
        for (DynamicObject assist : assistEntry) {
            DynamicObject assistDyn = assist.getDynamicObject("asstactitem");

            String assistId = assistDyn.getString("flexfield");
            Object assistValue = assgrpMap.get(assistId);
            if (assistValue != null) {
                newAssgrpJsonMap.put(assistId, assistValue);
            } else if (tableVersonDefaultAssgrp != null) {
                newAssgrpJsonMap.put(assistId, tableVersonDefaultAssgrp.getDefaultAssgrpId(assistId));
            }
        }

        // No matching check item and no default leaves the id at 0, which is cached like any other
        // result.
        if (!newAssgrpJsonMap.isEmpty()) {
            newAssgrpId = AccountRefUtils.rebuildAssgrpId(newAssgrpJsonMap);
        }


        assgrpReplaceMap.put(assgrpKey, newAssgrpId);
        return newAssgrpId;
    }

    /**
     * Joins the parts with "&", e.g. (100, 200, 300) gives "100&200&300"; callers depend on the
     * same argument order to hit their caches.
     */
    public static String getVersonKey(Object... keyValues) {
        return StringUtils.join(keyValues, "&");
    }

    public static Long rebuildAssgrpId(Map<String, Object> flexFieldValueMap) {

        // Empty input returns 0 without touching the database.
        if (flexFieldValueMap.isEmpty()) {
            return 0L;
        }

        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        FlexEntireData flexEntireData = new FlexEntireData();
        for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
            String flexField = entry.getKey();
            Object value = entry.getValue();
            FlexEntireData.FlexData flexData = flexEntireData.new FlexData();
            // Long and Integer values are stored as LONG and String values as STRING; values of
            // other types get no db type set.
            if (value instanceof Long || value instanceof Integer) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            } else if (value instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            }
            flexData.setPropId(flexField);
            flexData.setValue(value);
            // Null values are skipped, so a map holding only nulls still reaches saveFlexData with
            // an empty list.
            if (value != null) {
                flexDatas.add(flexData);
            }
        }
        flexEntireData.setFlexDatas(flexDatas);
        // A minimal entity type giving only the table alias and route key that FlexService needs
        // to save the combination; the returned id identifies the stored combination.
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");

        return FlexService.saveFlexData(mainEntity, flexEntireData);
    }

    /**
     * @param date       上溯表启用日期的下限
     * @param accountIds 新科目ID List
     */
    @SdkDeprecated
    public static Map<Long, Boolean> isAccountTableRefEnabled(Date date, List<Long> accountIds) {
        // Every requested id starts as false, so ids without a match are still present; duplicate
        // ids collapse into one key.
        final Map<Long, Boolean> result = new HashMap<>(accountIds.size());
        for (Long accountId : accountIds) {
            result.put(accountId, false);
        }
        if (!accountIds.isEmpty()) {
            QFilter accountFilter = new QFilter("mappingentry.newaccount", "in", accountIds);
            QFilter enableDateFilter = new QFilter("enabledate", ">=", date);
            // The inner join keeps only mapping records that have a row in the record table, with
            // enable date on or after the given date.
            QFilter accountTableRefRecordFilter = QFilter.joinSQL("bd_accounttableref",
                    "inner join t_bd_accttabref_record record on record.faccountrefid = bd_accounttableref.fid");
            try (DataSet enabledAccounts = QueryServiceHelper.queryDataSet(AccountRefUtils.class.getName() + ".isAccountTabalRefEnabled",
                    "bd_accounttableref",
                    "mappingentry.newaccount account",
                    new QFilter[]{accountFilter, enableDateFilter, accountTableRefRecordFilter},
                    null).groupBy(new String[]{"account"}).finish()) {
                for (Row row : enabledAccounts) {
                    result.put(row.getLong("account"), true);
                }
            }
        }
        return result;
    }

    /**
     * 获取科目是否已在该组织下启用上溯表
     * @param accountIds 科目ID
     * @return 科目是否已启用上溯表
     */
    public static Map<Long, Boolean> isAccountTableRefEnabled(long orgId, List<Long> accountIds) {
        // Same false-by-default result as the date form, but matches the account on either side of
        // an entry and requires a record row for orgId.
        final Map<Long, Boolean> result = new HashMap<>(accountIds.size());
        for (Long accountId : accountIds) {
            result.put(accountId, false);
        }
        if (!accountIds.isEmpty()) {
            QFilter newAccountFilter = new QFilter("mappingentry.newaccount", "in", accountIds);
            QFilter oldAccountFilter = new QFilter("mappingentry.oldaccount", "in", accountIds);
            QFilter accountTableRefRecordFilter = QFilter.joinSQL("bd_accounttableref",
                    "inner join t_bd_accttabref_record record on record.faccountrefid = bd_accounttableref.fid and record.forgid = " + orgId);
            try (DataSet enabledAccounts = QueryServiceHelper.queryDataSet(AccountRefUtils.class.getName() + ".isAccountTabalRefEnabled",
                    "bd_accounttableref",
                    "mappingentry.newaccount newaccount,mappingentry.oldaccount oldaccount",
                    new QFilter[]{newAccountFilter.or(oldAccountFilter), accountTableRefRecordFilter},
                    null).groupBy(new String[]{"newaccount", "oldaccount"}).finish()) {
                // Both accounts of every matching entry are marked, so the result can gain keys
                // for partner accounts that were not in accountIds.
                for (Row row : enabledAccounts) {
                    result.put(row.getLong("newaccount"), true);
                    result.put(row.getLong("oldaccount"), true);
                }
            }
        }
        return result;
    }

    /**
     * 创建一个符合业务需要的核算维度所需的DynamicObject
     */
    @SdkDeprecated
    public static DynamicObject createNewFlex() {
        // Works on a clone so the cached gl_assist metadata is left unchanged.
        MainEntityType assistType = (MainEntityType) EntityMetadataCache.getDataEntityType(FLEX_ENTITY_NUMBER);
        try {
            MainEntityType cloneType = (MainEntityType) assistType.clone();
            DataEntityPropertyCollection properties = cloneType.getProperties();
            // Starts from the assvals property, so if the loop finds nothing that property is
            // still used.
            DynamicProperty valueType = (DynamicProperty) cloneType.getProperty(FLEX_ENTITY_GL_VALUE_KEY);
            for (IDataEntityProperty type : properties) {
                // The first property whose alias is value or whose name is assvals or value is
                // chosen.
                if (FLEX_ENTITY_VALUE_ALIAS.equals(type.getAlias()) ||
                        FLEX_ENTITY_GL_VALUE_KEY.equals(type.getName()) ||
                        FLEX_ENTITY_VALUE_KEY.equals(type.getName())) {
                    valueType = (DynamicProperty) type;
                    break;
                }
            }
            if (valueType != null) {
                // A property with another name is removed, renamed to value and registered again,
                // so instances expose the combination under value as getAssgrpReplace expects.
                if (!AccountRefUtils.FLEX_ENTITY_VALUE_KEY.equals(valueType.getName())) {
                    properties.remove(valueType);
                    valueType.setName(AccountRefUtils.FLEX_ENTITY_VALUE_KEY);
                    cloneType.registerSimpleProperty((DynamicSimpleProperty) valueType);
                }
                return (DynamicObject) cloneType.createInstance();
            } else {
                throw new KDBizException("gl_assist can't find value prop");
            }
        } catch (CloneNotSupportedException e) {
            throw new KDException(e, new ErrorCode("CREATE_NEW_FLEX", "create new flex error."));
        }
    }

    /**
     * 判断科目在期间截止日是否不在有效期内（生效日期晚于期间截止日，或失效日期不晚于期间截止日）
     *
     * @param account       科目
     * @param peridoEndDate 期间截止日
     */
    public static boolean checkDate(DynamicObject account, Date peridoEndDate) {
        // True when the account is not valid at the period end: it starts after it, or ends on or
        // before it. E.g. valid [D0,D2) with period end D2 gives true, with end D1 gives false.
        return (account.getDate("startdate")).getTime() > peridoEndDate.getTime() || (account.getDate("enddate")).getTime() <= peridoEndDate.getTime();
    }

}
