/*
 * Resolves which accounts of an account table an accounting organization may use, and returns them
 * as ids, entities, id filters or data sets. Most entry points reduce to queryAccountIds, which
 * merges globally shared audited accounts with accounts whose use range includes the given
 * organizations, through a local cache when only one organization and no filter is given. Version
 * date, enable and leaf conditions are either evaluated inside that id query or turned into an
 * id-in filter for a later load. Large id sets are read in batches and unioned into one DataSet.
 * The queryHistoryAcct methods issue raw SQL on the gl route and merge shared, created, assigned
 * and use-range accounts whose validity overlaps a date window.
 */
package kd.fi.bd.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 科目版本获取统一工具类
 *
 */
public class AccountUtils {

    /**
     * Used only to trace the built filter when DebugTrace is enabled.
     */
    private static final Log logger = LogFactory.getLog(AccountUtils.class);

    /**
     * Per-thread map from organization id to the Base64-serialized base data filter, filled lazily
     * by getBaseDataFilter.
     */
    private static final ThreadLocal<Map<Long, String>> ORG_FILTER_THL = ThreadLocals.create();

    private AccountUtils() {

    }

    /**
     * Single shared leaf-only condition comparing isleaf with the char '1'; the same instance is
     * added to every builder that asks for leaf accounts.
     */
    private static final QFilter LEAF_FILTER = new QFilter("isleaf", "=", '1');

    /**
     * Returns ids of enabled leaf accounts valid on date; a null date selects the version whose
     * enddate equals AccountVersionUtil.getEndDate().
     */
    public static List<Long> getLeafAccountIds(long orgId, long accountTableId, Date date) {
        return getAccountIds(orgId, accountTableId, date, LEAF_FILTER);
    }

    /**
     * Loads only the id field; the custom filter narrows the id query built in getAccountFilter,
     * and the list keeps the order returned by load.
     */
    public static List<Long> getAccountIds(long orgId, long accountTableId, Date date, QFilter customFilter) {
        return getAccountDOs(orgId, accountTableId, date, customFilter, "id").stream().map(x -> x.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Same lookup as getAccountIds but collected into a set, so order and repeats are dropped.
     */
    public static Set<Long> getAccountIdSet(long orgId, long accountTableId, Date date, QFilter customFilter) {
        return getAccountDOs(orgId, accountTableId, date, customFilter, "id").stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
    }

    public static List<DynamicObject> getLeafAccountDOs(long orgId, long accountTableId, Date date, QFilter customFilter, String... fields) {
        return getAccountDOs(orgId, accountTableId, date, true, customFilter, fields);
    }

    /**
     * Passes a null custom filter, which getAccountFilter skips.
     */
    public static List<DynamicObject> getLeafAccountDOs(long orgId, long accountTableId, Date date, String... fields) {
        return getLeafAccountDOs(orgId, accountTableId, date, null, fields);
    }

    /**
     * isOnlyLeaf is false here, so parent accounts are returned along with leaves.
     */
    public static List<DynamicObject> getAccountDOs(long orgId, long accountTableId, Date date, QFilter customFilter, String... fields) {
        return getAccountDOs(orgId, accountTableId, date, false, customFilter, fields);
    }

    /**
     * Builds an id-in filter from the date, enable, custom and leaf conditions, then loads
     * bd_accountview. With no fields it goes through loadFromCache and returns whole entities;
     * with fields it loads only those, joined by commas, e.g. {"id","number"} becomes "id,number".
     */
    @Deprecated
    public static List<DynamicObject> getAccountDOs(long orgId, long accountTableId, Date date, boolean isOnlyLeaf, QFilter customFilter, String... fields) {
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, date, isOnlyLeaf, customFilter);
        // The filter is rendered to text only when DebugTrace is enabled.
        if (DebugTrace.enable()) {
            logger.info("getAccountDOs getAccountFilter : {} ", DebugTraceHelper.toString(qfBuilder));
        }
        // A null array passed explicitly and an empty one both take the cached full-entity path.
        if ((Objects.isNull(fields) || fields.length == 0)) {
            return new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bd_accountview", qfBuilder.toArray()).values());
        }
        DynamicObject[] accountDOs = BusinessDataServiceHelper.load("bd_accountview", String.join(",", fields), qfBuilder.toArray());
        return (List<DynamicObject>) Stream.of(accountDOs).collect(Collectors.toList());
    }

    /**
     * Builds the same date, enable, custom and leaf conditions as getAccountFilter but passes them
     * to queryAccountDataSet as other filters, so they shape the id query and the rows come back
     * sorted by id. With no fields only id is selected.
     */
    @Deprecated
    public static DataSet getAccountDataSet(long orgId, long accountTableId, Date date, boolean isOnlyLeaf, QFilter customFilter, String... fields) {
        if (Objects.isNull(fields) || fields.length == 0) {
            fields = new String[]{"id"};
        }
        QFBuilder qfBuilder = new QFBuilder();
        // A null date selects the version whose enddate equals AccountVersionUtil.getEndDate();
        // otherwise the version covering date, start inclusive and end exclusive.
        if (Objects.isNull(date)) {
            qfBuilder.add("enddate", "=", AccountVersionUtil.getEndDate());
        } else {
            qfBuilder.add("startdate", "<=", date);
            qfBuilder.add("enddate", ">", date);
        }
        qfBuilder.add("enable", "=", "1");
        if (!Objects.isNull(customFilter)) {
            qfBuilder.add(customFilter);
        }
        if (isOnlyLeaf) {
            qfBuilder.add(LEAF_FILTER);
        }
        return queryAccountDataSet(orgId, accountTableId, String.join(",", fields), qfBuilder.toList(), "id");
    }

    /**
     * Collects the conditions, resolves them through queryAccountIds into the ids the organization
     * may use, and returns a new builder holding only that id-in filter. The list handed on is
     * never empty because enable is always added, so the registration cache in queryAccountIds is
     * not used here.
     */
    @Deprecated
    public static QFBuilder getAccountFilter(long orgId, long accountTableId, Date date, boolean isOnlyLeaf, QFilter customFilter) {
        QFBuilder qfBuilder = new QFBuilder();
        if (Objects.isNull(date)) {
            qfBuilder.add("enddate", "=", AccountVersionUtil.getEndDate());
        } else {
            // startdate <= date < enddate, so a version whose enddate equals date is excluded.
            qfBuilder.add("startdate", "<=", date);
            qfBuilder.add("enddate", ">", date);
        }
        qfBuilder.add("enable", "=", "1");
        if (!Objects.isNull(customFilter)) {
            qfBuilder.add(customFilter);
        }
        if (isOnlyLeaf) {
            qfBuilder.add(LEAF_FILTER);
        }
        QFilter accountDataFilter = AccountUtils.getAccountDataFilter(orgId, accountTableId, qfBuilder.toList());
        // Replacing the builder drops the raw conditions: they already went into the id query, and
        // only the resulting id list is passed back.
        qfBuilder = new QFBuilder();
        qfBuilder.add(accountDataFilter);
        return qfBuilder;
    }

    /**
     * 查询核算组织对应的基础资料权限过滤，按线程缓存
     */
    @SdkDeprecated
    @Deprecated
    public static QFilter getBaseDataFilter(long orgId) {
        Map<Long, String> filterMap = ORG_FILTER_THL.get();
        // The first call on a thread creates the map; later calls on that thread reuse it, so
        // entries stay for as long as the thread-local value does.
        if (filterMap == null) {
            filterMap = new HashMap<>(1);
            ORG_FILTER_THL.set(filterMap);
        }
        // The filter is kept serialized and deserialized on every call, so each caller gets its
        // own QFilter instance and changes to it do not reach the stored copy.
        String filterStr = filterMap.computeIfAbsent(orgId, k -> SerializationUtils.serializeToBase64(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)));
        return (QFilter) SerializationUtils.deSerializeFromBase64(filterStr);
    }

    /**
     * 查询核算组织对应的可用科目表范围过滤条件
     * 不考虑科目有效期，由外层自己拼接
     * 只支持id 字段，其他字段不支持
     *
     * @param orgId          核算组织id
     * @param accountTableId 科目表id
     * @return filter
     */
    public static QFilter getAccountDataFilter(long orgId, long accountTableId) {
        // Passes null filters, which for a single organization lets queryAccountIds use its cache
        // when enabled.
        return new QFilter("id", "in", queryAccountIds(orgId, accountTableId, null));
    }

    /**
     * Extra filters are applied inside the id query, so a non-empty list bypasses the cache.
     */
    public static QFilter getAccountDataFilter(long orgId, long accountTableId, List<QFilter> filters) {
        return new QFilter("id", "in", queryAccountIds(orgId, accountTableId, filters));
    }

    /**
     * 多个核算组织可用科目的id过滤条件
     *
     */
    public static QFilter getAccountDataFilter(Set<Long> orgIds, long accountTableId) {
        // Delegates with null filters; the cache applies only when the set holds exactly one
        // organization.
        return AccountUtils.getAccountDataFilter(orgIds, accountTableId, null);
    }

    /**
     * 多个核算组织可用科目的id过滤条件
     *
     */
    public static QFilter getAccountDataFilter(Set<Long> orgIds, long accountTableId, List<QFilter> filters) {
        return new QFilter("id", "in", queryAccountIds(orgIds, accountTableId, filters));
    }

    /**
     * 判断单个核算组织是否存在可用的满足条件的科目
     *
     */
    public static boolean existUseRangeAccountByOrg(long orgId, long accountTableId, List<QFilter> otherFilters) {
        // Wraps the organization in a set so the multi-organization rules, including the empty
        // check, apply.
        Set<Long> orgIds = new HashSet<>(1);
        orgIds.add(orgId);
        return existUseRangeAccountByOrg(orgIds, accountTableId, otherFilters);
    }

    /*
     * @Desc: 判断是否存在支持多核算组织的科目，多个核算组织只要有其中一个满足就返回true
     *  包括
     *  1、全局共享且已审核的科目
     *  2、使用范围包含这些组织的科目
     * @Param: [orgIds, accountTableId, otherFilters]
     * @Return: boolean
     */
    public static boolean existUseRangeAccountByOrg(Set<Long> orgIds, long accountTableId, List<QFilter> otherFilters) {
        // A null or empty set is rejected with a localized business exception before any query
        // runs.
        if (Objects.isNull(orgIds) || orgIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("查询“核算组织”不能为空。", "AccountUtils_1", "fi-bd-common", new Object[0]));
        }
        // Caller filters are copied, not modified, and are reused by both queries.
        List<QFilter> globalShareFilters = new ArrayList<>(10);
        if (Objects.nonNull(otherFilters) && !otherFilters.isEmpty()) {
            globalShareFilters.addAll(otherFilters);
        }
        globalShareFilters.add(new QFilter("accounttable", "=", accountTableId));
        // Strategy "5" with status "C" limits this first check; the use-range query below carries
        // no status condition.
        globalShareFilters.add(new QFilter("ctrlstrategy", "=", "5"));
        globalShareFilters.add(new QFilter("status", "=", "C"));
        //先判断全局共享且已审核的科目
        boolean exists = QueryServiceHelper.exists("bd_accountview", globalShareFilters.toArray(new QFilter[0]));
        // Returns at once so the join query runs only when no shared account matches.
        if (exists) {
            return exists;
        }

        List<QFilter> useRangeFilters = new ArrayList<>(10);
        if (Objects.nonNull(otherFilters) && !otherFilters.isEmpty()) {
            useRangeFilters.addAll(otherFilters);
        }
        useRangeFilters.add(new QFilter("accounttable", "=", accountTableId));
        // 连接使用范围
        useRangeFilters.add(QFilter.joinSQL("bd_accountview", "inner join t_bd_account_u u on u.fdataid=bd_accountview.fid and u.fuseorgid in " + QFilterBuilder.buildSQLParamHolder(orgIds.size()), orgIds.toArray()));
        //再判断其他组织创建，且支持当前组织使用的科目
        return QueryServiceHelper.exists("bd_accountview", useRangeFilters.toArray(new QFilter[0]));
    }

    /**
     * 查询核算组织可用的科目id
     * 不考虑科目有效期，由外层自己拼接
     *
     * @param orgId          核算组织id
     * @param accountTableId 科目表id
     * @param filters        条件
     * @return accountIds
     */
    public static Set<Long> queryAccountIds(long orgId, long accountTableId, List<QFilter> filters) {
        Set<Long> orgIds = new HashSet<>(1);
        orgIds.add(orgId);
        return queryAccountIds(orgIds, accountTableId, filters);
    }

    public static Set<Long> queryAccountIds(Set<Long> orgIds, long accountTableId, List<QFilter> filters) {
        // A null or empty set is rejected before the loader or the cache is touched.
        if (Objects.isNull(orgIds) || orgIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("查询“核算组织”不能为空。", "AccountUtils_1", "fi-bd-common", new Object[0]));
        }
        //构建加载科目策略，区分是否需要缓存，缓存只适用于当前科目表、单组织查询、并且不能 增加 filter 条件
        Supplier<Object> accountIdLoader = () -> {
            List<QFilter> globalShareFilters = new ArrayList<>(10);
            List<QFilter> useRangeFilters = new ArrayList<>(10);
            // Caller filters go into both lists so they restrict shared and use-range accounts
            // alike.
            if (Objects.nonNull(filters) && !filters.isEmpty()) {
                globalShareFilters.addAll(filters);
                useRangeFilters.addAll(filters);
            }
            globalShareFilters.add(new QFilter("accounttable", "=", accountTableId));
            globalShareFilters.add(new QFilter("ctrlstrategy", "=", "5"));
            globalShareFilters.add(new QFilter("status", "=", "C"));

            useRangeFilters.add(new QFilter("accounttable", "=", accountTableId));
            // 连接使用范围
            useRangeFilters.add(QFilter.joinSQL("bd_accountview", "inner join t_bd_account_u u on u.fdataid=bd_accountview.fid and u.fuseorgid in " + QFilterBuilder.buildSQLParamHolder(orgIds.size()), orgIds.toArray()));
            Set<Long> accountIds = new HashSet<>(10);
            // Each DataSet is closed by try-with-resources once its ids are copied into the set.
            try (DataSet globalShareDataSet = QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), "bd_accountview", "id", globalShareFilters.toArray(new QFilter[0]), null)) {
                for (Row row : globalShareDataSet) {
                    accountIds.add(row.getLong("id"));
                }
            }

            //再查其他组织创建，且支持当前组织使用的科目
            try (DataSet useRangeDataSet = QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), "bd_accountview", "id", useRangeFilters.toArray(new QFilter[0]), null)) {
                for (Row row : useRangeDataSet) {
                    accountIds.add(row.getLong("id"));
                }
            }

            return accountIds;
        };

        //缓存可由参数关闭
        boolean enableCache = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.bd.account.enableRegCache", true);

        // Caching is limited to one organization with no filters because the cache key encodes
        // only the table and the organization; any filter would make a stored set wrong for other
        // callers.
        if (enableCache && orgIds.size() == 1 && CollectionUtils.isEmpty(filters)) {
            // Expiry is read the same way, with 30 * 60 * 60 = 108000 passed as the fallback.
            int expireTime = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.account.regCacheExpireTime", 30 * 60 * 60);
            Long orgId = orgIds.iterator().next();
            // Key example: table 100 and organization 7 give "RegCache100-7"; on a miss the loader
            // runs and its set is kept for expireTime.
            return (Set<Long>) new EntityLocalCacheService<>("bd_accountview").getOrLoad("RegCache" + accountTableId + "-" + orgId.toString(), accountIdLoader,
                    expireTime);
        } else {
            // Without caching the loader runs on every call.
            return (Set<Long>) accountIdLoader.get();
        }

    }

    /**
     * 查询核算组织对应的可用科目，返回值是数据集，包含指定的字段
     * 不考虑科目有效期，由外层自己拼接
     *
     * @param orgId          核算组织id
     * @param accountTableId 科目表id
     * @param otherFilters   其他条件
     * @param selectFields   列表查询字段
     * @return accountDS
     */
    @SdkDeprecated
    public static DataSet queryAccountDataSet(long orgId, long accountTableId, String selectFields,
                                              List<QFilter> otherFilters) {
        // Passes a null order, so the rows keep the order of the batch union.
        return queryAccountDataSet(orgId, accountTableId, selectFields, otherFilters, null);
    }

    /**
     * 查询核算组织对应的可用科目，返回值是数据集，包含指定的字段
     * 不考虑科目有效期，由外层自己拼接
     *
     * @param orgId          核算组织id
     * @param accountTableId 科目表id
     * @param selectFields   列表查询字段
     * @param otherFilters   其他条件
     * @param orderBys       排序字段
     * @return accountDS
     */
    @SdkDeprecated
    public static DataSet queryAccountDataSet(long orgId, long accountTableId, String selectFields,
                                              List<QFilter> otherFilters, String orderBys) {
        Set<Long> orgIds = new HashSet<>(1);
        orgIds.add(orgId);
        return queryAccountDataSet(orgIds, accountTableId, selectFields, otherFilters, orderBys);
    }


    /**
     * 查询核算组织对应的可用科目，返回值是数据集，包含指定的字段
     * 不考虑科目有效期，由外层自己拼接
     * 科目id按每批1999个分批查询后合并
     *
     * @param orgIds         核算组织ids
     * @param accountTableId 科目表id
     * @param selectFields   列表查询字段
     * @param otherFilters   其他条件
     * @param orderBys       排序字段
     * @return accountDS
     */
    @SdkDeprecated
    public static DataSet queryAccountDataSet(Set<Long> orgIds, long accountTableId, String selectFields,
                                              List<QFilter> otherFilters, String orderBys) {
        // Empty select fields are rejected because every batch query needs a field list.
        if (Objects.isNull(selectFields) || selectFields.length() == 0) {
            throw new KDBizException(ResManager.loadKDString("查询字段不能为空。", "AccountUtils_2", "fi-bd-common", new Object[0]));
        }
        // Other filters shape only the id lookup; the batch queries below filter on id alone.
        Set<Long> accountIds = queryAccountIds(orgIds, accountTableId, otherFilters);
        DataSet accountDataSet = null;
        // Ids are queried in batches of at most 1999 and each batch is unioned onto the previous
        // result, e.g. 4500 ids give batches of 1999, 1999 and 502.
        for (List<Long> idList : Lists.partition(new ArrayList<>(accountIds), 1999)) {
            DataSet dataSet = QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), "bd_accountview",
                    selectFields, new QFilter[]{new QFilter("id", "in", idList)}, null);
            if (null == accountDataSet) {
                accountDataSet = dataSet;
            } else {
                accountDataSet = accountDataSet.union(dataSet);
            }
        }
        // Sorting runs once after all batches are unioned; orderBys is comma-separated, such as
        // "number,id".
        if (null != accountDataSet && StringUtils.isNotEmpty(orderBys)) {
            accountDataSet = accountDataSet.orderBy(orderBys.split(","));
        }
        // With no ids no batch runs, so an empty DataSet with no fields is returned instead of
        // null; it does not carry the requested columns.
        if (null == accountDataSet) {
            accountDataSet = Algo.create(AccountUtils.class.getName()).createDataSet(Collections.emptyIterator(), new RowMeta(new Field[0]));
        }
        return accountDataSet;
    }


    /**
     * 获得核算科目上级
     */
    public static Set<Long> getSuperAccIds(long orgId, Set<String> numbers, Long accountableId, Date endDate) {
        // Each number is split on underscores and every segment is collected, so "1001_100101"
        // adds both "1001" and "100101".
        Set<String> superNumbers = new HashSet<>(16);
        numbers.forEach(v -> {
            String[] split = v.split("_");
            superNumbers.addAll(Arrays.asList(split));
        });
        // Both bounds are inclusive here: the version must start on or before endDate and end on
        // or after it.
        QFilter atFilter = new QFilter("startdate", "<=", endDate);
        atFilter.and(new QFilter("enddate", ">=", endDate));
        atFilter.and(new QFilter("number", "in", superNumbers));
        // The filter list is non-empty, so the cached path of queryAccountIds is not taken.
        return queryAccountIds(orgId, accountableId, Collections.singletonList(atFilter));
    }

    /**
     * 获取自定义字段数据对象集合
     *
     */
    @Deprecated
    public static Map<Long, DynamicObject> loadAccounts(long orgId, long accttableId, boolean onlyLeaf, List<QFilter> filters, String[] fields) {
        // The leaf filter is appended to the caller's list, so the list must accept additions and
        // still holds the extra condition after the call.
        if (onlyLeaf) {
            filters.add(AccountUtils.LEAF_FILTER);
        }
        Set<Long> ids = AccountUtils.queryAccountIds(orgId, accttableId, filters);
        QFilter fids = new QFilter("id", "in", ids);
        // fields must include id because the map keys are read from it; Collectors.toMap throws if
        // two rows share an id.
        DynamicObjectCollection result = QueryServiceHelper.query("bd_accountview", String.join(",", fields), new QFilter[]{fids});
        Map<Long, DynamicObject> map = result.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
        return map;
    }

    /**
     * 获得长编码中包含指定编码的科目 id、masterid、parent.id parent、number、level、isleaf 等字段
     */
    public static DataSet getAllLeafAcct(Set<String> numbers, Long endPeriod, Long pOrg, Long accountableId) {
        Set<Long> ids = new HashSet<>(100);
        // With null master and account lists the base filter holds only the period date condition,
        // already resolved into an id-in filter of usable accounts.
        QFilter atFilter = getBaseAcctFilter(endPeriod, pOrg, accountableId, null, null);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#getAcctLongNumber",
                "bd_accountview", "id,longnumber",
                atFilter.toArray(), null)) {
            for (Row row : dataSet) {
                String longnumber = row.getString("longnumber");
                // A row matches when any underscore segment of its long number is in numbers, e.g.
                // longnumber "1001_100101" matches numbers {"1001"}; a row matching on two
                // segments is added once because ids is a set.
                String[] split = longnumber.split("_");
                for (String s : split) {
                    if (numbers.contains(s)) {
                        ids.add(row.getLong("id"));
                    }
                }
            }
            QFilter filter = new QFilter("id", "in", ids);
            // This DataSet is created before the first one is closed and is returned open, so the
            // caller must close it.
            return QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#getAllLeafAcct",
                    "bd_accountview", "id,masterid,parent.id parent,parent.number pnum,number," +
                            "level,isleaf,dc,isassist,isqty",
                    filter.toArray(), null);
        }
    }

    /**
     * 基础的过滤条件
     *
     * @param endPeriod
     * @param orgId
     * @param accountableId
     * @param masterIdSet
     * @param accountList
     * @return
     */
    public static QFilter getBaseAcctFilter(Long endPeriod, Long orgId, Long accountableId, Set<Long> masterIdSet,
                                            List<Long> accountList) {
        // The period's enddate is the reference date; account versions valid on it, with both
        // bounds inclusive, are kept.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter("id", "=", endPeriod).toArray());
        QFilter atFilter = new QFilter("startdate", "<=", period.getDate("enddate"));
        atFilter.and(new QFilter("enddate", ">=", period.getDate("enddate")));
        if (null != masterIdSet) {
            atFilter.and(new QFilter("id", "in", accountList));
        }
        // The date filter is evaluated inside queryAccountIds, and what comes back is an id-in
        // filter for the organization.
        return getAccountDataFilter(orgId, accountableId, Collections.singletonList(atFilter));
    }

    /**
     * 查询指定时间区间内以及时间区间前创建的科目以及跟组织有关的分配给组织的科目id
     *
     * @param orgId          核算组织id
     * @param accountTableId 科目表id
     * @param startDate      开始日期
     * @param endDate        结束日期
     * @return 科目id集合
     */
    public static Set<Long> queryHistoryAcctIds(long orgId, long accountTableId, Date startDate, Date endDate) {
        // Selects a.fid, and each row is read by the column name fid.
        String selectFields = "a.fid";
        Set<Long> actIds = new HashSet<>(16);
        // The merged DataSet is closed once its ids are copied.
        try (DataSet acctHisDataSet = queryHistoryAcct(orgId, accountTableId, startDate, endDate, selectFields, null)) {
            for (Row row : acctHisDataSet) {
                actIds.add(row.getLong("fid"));
            }
        }
        return actIds;
    }

    /**
     * 根据时间区间过滤出符合时间的科目记录
     *
     * @param orgId
     * @param accountTableId
     * @param startDate
     * @param endDate
     * @param selectFields
     * @param sql
     * @return
     */
    public static DataSet queryHistoryAcct(long orgId, long accountTableId, Date startDate, Date endDate,
                                           String selectFields, SqlBuilder sql) {
        SqlBuilder shareSql = new SqlBuilder();
        shareSql.append("SELECT ").append(selectFields);
        shareSql.append(" FROM t_bd_account a where a.fctrlstrategy = '5' AND a.fstatus = 'C' ");
        shareSql.append(" and a.faccounttableid = ?", accountTableId);
        // A version overlaps the window when it starts before endDate and ends on or after
        // startDate, so the window behaves as [startDate, endDate).
        shareSql.append(" and a.fstartdate < ? ", endDate);
        shareSql.append(" and a.fenddate >= ? ", startDate);
        // The caller's builder is appended right after the date condition with no connecting and,
        // so it must bring its own leading connector.
        shareSql.appendSqlBuilder(sql);
        //共享
        DataSet shareDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), shareSql);

        // 查询所有创建组织是指定核算组织的符合条件的科目id
        SqlBuilder createSql = new SqlBuilder();
        createSql.append("SELECT ").append(selectFields);
        createSql.append(" from t_bd_account a where ");
        createSql.append(" a.faccounttableid = ?", accountTableId);
        createSql.append(" and a.fcreateorgid = ?", orgId);
        createSql.append(" and a.fstartdate < ? ", endDate);
        createSql.append(" and a.fenddate >= ? ", startDate);
        createSql.appendSqlBuilder(sql);
        //创建
        DataSet createDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), createSql);

        // 查询分配给指定核算组织的符合条件的科目id
        SqlBuilder useregSql = new SqlBuilder();
        useregSql.append("SELECT ").append(selectFields);
        useregSql.append(
                " FROM t_bd_accountusereg as u inner join t_Bd_account as a on a.fid=u.fdataid  where ");
        useregSql.append(" a.faccounttableid = ?", accountTableId);
        useregSql.append(" and u.fuseorgid = ?", orgId);
        useregSql.append(" and a.fstartdate < ? ", endDate);
        useregSql.append(" and a.fenddate >= ? ", startDate);
        useregSql.appendSqlBuilder(sql);
        //发放
        DataSet useregDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), useregSql);
        //合并去掉相同记录
        return shareDataSet.union(createDataSet).union(useregDataSet).distinct();
    }

    /**
     * 根据时间区间过滤出符合时间的科目记录
     *
     * @param orgId
     * @param accountTableId
     * @param startDate
     * @param endDate
     * @param selectFields
     * @param filterBuilder
     * @return
     * @see 将历史科目查询封装，返回值包含共享、实际使用组织中符合条件的科目，以DataSet返回
     */
    public static DataSet queryHistoryAcct(List<Long> orgId, long accountTableId, Date startDate, Date endDate,
                                           String selectFields, SqlBuilder filterBuilder) {
        //共享
        SqlBuilder shareSql = new SqlBuilder();
        // Unlike the single-organization version, a null date drops its bound and a non-empty
        // filter builder is joined with " and " added here; the same builder is appended to all
        // four queries.
        shareSql.append("SELECT ").append(selectFields);
        shareSql.append(" FROM t_bd_account a ");
        shareSql.append(" where a.fctrlstrategy = '5' AND a.fstatus = 'C' ");
        shareSql.append(" and a.faccounttableid = ?", accountTableId);
        if (endDate != null) {
            shareSql.append(" and a.fstartdate < ? ", endDate);
        }
        if (startDate != null) {
            shareSql.append(" and a.fenddate >= ? ", startDate);
        }
        if (filterBuilder != null && !filterBuilder.isEmpty()) {
            shareSql.append(" and ").appendSqlBuilder(filterBuilder);
        }
        DataSet shareDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), shareSql);
        //创建
        SqlBuilder createSql = new SqlBuilder();
        createSql.append("SELECT ").append(selectFields);
        createSql.append(" from t_bd_account a ");
        createSql.append(" where ");
        createSql.append(" a.faccounttableid = ?", accountTableId);
        // appendIn expands the organization list into an in clause over fcreateorgid, so accounts
        // created by any listed organization match.
        createSql.appendIn(" and a.fcreateorgid ", orgId.toArray());
        if (endDate != null) {
            createSql.append(" and a.fstartdate < ? ", endDate);
        }
        if (startDate != null) {
            createSql.append(" and a.fenddate >= ? ", startDate);
        }
        if (filterBuilder != null && !filterBuilder.isEmpty()) {
            createSql.append(" and ").appendSqlBuilder(filterBuilder);
        }
        DataSet createDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), createSql);
        //发放
        SqlBuilder useregSql = new SqlBuilder();
        useregSql.append("SELECT ").append(selectFields);
        useregSql.append(
                " FROM t_bd_accountusereg as u inner join t_Bd_account as a on a.fid=u.fdataid ");
        useregSql.append(" where ");
        useregSql.append(" a.faccounttableid = ?", accountTableId);
        // Assigned accounts match when any listed organization appears in t_bd_accountusereg for
        // them.
        useregSql.appendIn(" and u.fuseorgid ", orgId.toArray());
        if (endDate != null) {
            useregSql.append(" and a.fstartdate < ? ", endDate);
        }
        if (startDate != null) {
            useregSql.append(" and a.fenddate >= ? ", startDate);
        }
        if (filterBuilder != null && !filterBuilder.isEmpty()) {
            useregSql.append(" and ").appendSqlBuilder(filterBuilder);
        }
        DataSet useregDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), useregSql);
        //使用范围
        SqlBuilder useSql = new SqlBuilder();
        useSql.append("SELECT ").append(selectFields);
        useSql.append(
                " FROM t_bd_account_u as u inner join t_Bd_account as a on a.fid=u.fdataid ");
        useSql.append(" where ");
        useSql.append(" a.faccounttableid = ?", accountTableId);
        useSql.appendIn(" and u.fuseorgid ", orgId.toArray());
        if (endDate != null) {
            useSql.append(" and a.fstartdate < ? ", endDate);
        }
        if (startDate != null) {
            useSql.append(" and a.fenddate >= ? ", startDate);
        }
        if (filterBuilder != null && !filterBuilder.isEmpty()) {
            useSql.append(" and ").appendSqlBuilder(filterBuilder);
        }
        DataSet useDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), useSql);
        // distinct over the four-way union removes rows found through more than one source.
        return shareDataSet.union(createDataSet).union(useregDataSet).union(useDataSet).distinct();
    }
}
