/*
 * Answers account queries against the bd_accountview entity for a set of organizations. Rows are
 * gathered separately per control strategy: globally shared accounts ('5') are taken without any
 * org condition, private accounts ('7', or '7','1','2' in the history queries) are matched by
 * createorg, and assigned strategies are matched by joining a use-org table. Org lists are split
 * into chunks of 1999 and the per-chunk DataSets are unioned. Three synchronized static helpers
 * cache in EntityLocalCacheService whether any account of strategy 5, 6 or 7 exists, and the
 * queries that call them skip a strategy branch when its flag is false. Other entry points build
 * on these results: they derive master ids from long-number segments, attach parent ids by
 * self-join, intersect account ids across assist-item batches, and count required check items.
 */
package kd.fi.bd.business.service.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.FlexUtils;

/**
 * 会计科目查询服务
 *
 */
public class AccountQueryServiceImpl implements IAccountQueryService {

    private static final Log LOG = LogFactory.getLog(AccountQueryServiceImpl.class);

    /**
     * Rejects an empty org set or empty select list, then copies the caller's filters into a fresh
     * list. The base table, status and period filter is appended to that list, so the caller's
     * list is never modified. The result comes from the share, private and assign branches of
     * queryAccountIdsByOrgs.
     */
    @Override
    public DataSet queryAccount(Collection<Long> orgIds, long endPeriodId, long accountTableId, List<QFilter> accountFilters,
                                String selectFields) {
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new IllegalArgumentException("param orgIds is empty");
        }
        if (StringUtils.isEmpty(selectFields)) {
            throw new IllegalArgumentException("param selectFields is empty");
        }

        // Null entries in accountFilters are dropped. Because the base filter is always added, the
        // list is never empty, which satisfies the non-empty check in queryAccountIdsByOrgs.
        List<QFilter> filters = new ArrayList<>(2);
        if (accountFilters != null) {
            accountFilters.stream().filter(x -> null != x).forEach(x -> filters.add(x));
        }

        QFilter baseFilter = buildAccountBaseFilter(endPeriodId, accountTableId);
        filters.add(baseFilter);

        // Copying into a HashSet removes duplicate org ids, so each id appears at most once in the
        // IN lists and placeholder lists built downstream.
        return queryAccountIdsByOrgs(filters, new HashSet<>(orgIds), selectFields);
    }

    /**
     * 查询核算主体包含的会计科目的masterid。
     */
    @Override
    @SuppressWarnings("Duplicates")
    public Set<Long> queryAccountMasterIds(Collection<Long> orgIds, long endPeriodId, long accountTableId,
                                           List<QFilter> accountFilters, boolean isIncludeParent) {
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new IllegalArgumentException("param orgIds is empty");
        }
        // Works in two phases. First it collects the numbers of accounts in the table that match
        // the caller's filters, plus every segment of their long numbers when parents are wanted.
        // Then it scans the accounts visible to the orgs and keeps the master ids of rows related
        // to those numbers. longnumber is only selected when parent segments are needed.
        String selFields = isIncludeParent ? "longnumber,number,masterid" : "number,masterid";
        Set<String> numbers = new HashSet<String>(8);
        Set<String> parentNumbers = new HashSet<>(8);
        try {
            ORM orm = ORM.create();
            // A clone of the cached metadata is registered on a new ORM instance. clone can throw
            // CloneNotSupportedException, which is turned into a KDBizException below.
            MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType("bd_accountview").clone();
            orm.setDataEntityType("bd_accountview", entityType);
            List<QFilter> accountNumberFilters = new ArrayList<>(2);
            if (accountFilters != null) {
                accountFilters.stream().filter(x -> null != x).forEach(x -> accountNumberFilters.add(x));
            }
            // This first phase applies only the caller's filters and the account table; no status,
            // period or org condition is added here.
            accountNumberFilters.add(new QFilter("accounttable", "=", accountTableId));
            try (DataSet ds = orm.queryDataSet(AccountQueryServiceImpl.class.getName(), "bd_accountview",
                    selFields, accountNumberFilters.toArray(new QFilter[accountNumberFilters.size()]), null, -1, WithDistinctable.get())) {
                for (Row row : ds) {
                    numbers.add(row.getString("number"));
                    if (isIncludeParent) {
                        // longnumber holds the chain of numbers joined by "_". For example,
                        // "1001_100101_10010101" adds all three segments, including the account's
                        // own number, to parentNumbers.
                        parentNumbers.addAll(Arrays.asList(row.getString("longnumber").split("_")));
                    }
                }
            }
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(e.getMessage());
        }
        //查询会计科目信息
        selFields = "longnumber,number,masterid";
        // The second phase passes null filters, so the caller's filters narrow only the first
        // phase. Here the rows are limited to the table, status C, the end period and the given
        // orgs.
        try (DataSet accountSet = queryAccount(new HashSet<>(orgIds), endPeriodId, accountTableId, null, selFields)) {
            Set<Long> masterid = new HashSet<>(10);
            if (accountSet != null) {
                for (Row row : accountSet) {
                    String longNumber = row.getString("longnumber");
                    // A row matches when any segment of its long number equals a first-phase
                    // number, which covers the account itself and its descendants. For example,
                    // with numbers = {"1001"}, the row "1001_100101" splits into "1001" and
                    // "100101", matches on the first segment, and the break stops further checks.
                    String[] split = longNumber.split("_");
                    for (String s : split) {
                        if (numbers.contains(s)) {
                            masterid.add(row.getLong("masterid"));
                            break;
                        }
                    }
                    // Also adds ancestors. If the first phase saw "1001_100101", then
                    // parentNumbers contains "1001", and the row whose number is "1001" is kept
                    // even though its own long number matched nothing.
                    if (isIncludeParent) {
                        String number = row.getString("number");
                        if (parentNumbers.contains(number)) {
                            masterid.add(row.getLong("masterid"));
                        }
                    }
                }
            }
            return masterid;
        }
    }


    /**
     * Returns the cached flag for whether any account with control strategy '5' exists. On a cache
     * miss it runs one exists query and stores the answer under "hasGlobalShareData". Being static
     * synchronized, it shares the class lock with the two sibling helpers, so only one of them
     * checks or fills the cache at a time.
     */
    private synchronized static boolean isHasGlobalShareData() {
        EntityLocalCacheService<Boolean> entityLocalCacheService = new EntityLocalCacheService<>("bd_accountview");
        Boolean isHasGlobalShareData = entityLocalCacheService.get("hasGlobalShareData");
        if (isHasGlobalShareData == null) {
            isHasGlobalShareData = QueryServiceHelper.exists("bd_accountview",
                    new QFilter[]{new QFilter("ctrlstrategy", "=", '5')});
            entityLocalCacheService.set("hasGlobalShareData", isHasGlobalShareData, 1);
        }
        return isHasGlobalShareData;
    }

    /**
     * Same caching pattern as isHasGlobalShareData, for control strategy '6' under the key
     * "hasControlScopeShareData".
     */
    private synchronized static boolean isHasControlScopeShareData() {
        EntityLocalCacheService<Boolean> entityLocalCacheService = new EntityLocalCacheService<>("bd_accountview");
        Boolean isHasControlScopeShareData = entityLocalCacheService.get("hasControlScopeShareData");
        if (isHasControlScopeShareData == null) {
            isHasControlScopeShareData = QueryServiceHelper.exists("bd_accountview",
                    new QFilter[]{new QFilter("ctrlstrategy", "=", '6')});
            entityLocalCacheService.set("hasControlScopeShareData", isHasControlScopeShareData, 1);
        }
        return isHasControlScopeShareData;
    }

    /**
     * Same caching pattern, for control strategy '7' under the key "hasPrivateData".
     */
    private synchronized static boolean isHasPrivateData() {
        EntityLocalCacheService<Boolean> entityLocalCacheService = new EntityLocalCacheService<>("bd_accountview");
        Boolean isHasPrivateData = entityLocalCacheService.get("hasPrivateData");
        if (isHasPrivateData == null) {
            isHasPrivateData = QueryServiceHelper.exists("bd_accountview",
                    new QFilter[]{new QFilter("ctrlstrategy", "=", '7')});
            entityLocalCacheService.set("hasPrivateData", isHasPrivateData, 1);
        }
        return isHasPrivateData;
    }

    /**
     * Returns one row per account and org pair, with id, masterid, number, longnumber, level and
     * org. When isIncludeParentIdField is true, the result instead carries a parent column holding
     * the id of the parent account visible to the same org, and longnumber is left out.
     */
    @Override
    @SuppressWarnings("Duplicates")
    public DataSet queryAccountUseRelation(Collection<Long> orgIds, long endPeriodId, long accountTableId,
                                           List<QFilter> accountFilters, boolean isIncludeParentIdField) {
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new IllegalArgumentException("param orgIds is empty");
        }
        List<QFilter> filters = new ArrayList<>(2);
        if (accountFilters != null) {
            accountFilters.stream().filter(x -> null != x).forEach(x -> filters.add(x));
        }

        QFilter baseFilter = buildAccountBaseFilter(endPeriodId, accountTableId);
        filters.add(baseFilter);
        // The selection must contain "id" because queryAccountInfoWithUseOrg rejects it otherwise.
        // The helper appends the org column after these five fields.
        DataSet accUseInfoDs = queryAccountInfoWithUseOrg(filters, new HashSet<>(orgIds), "id,masterid,number,longnumber,level");
        if (DebugTrace.enable()) {
            // Logs a copy, leaving accUseInfoDs itself unread for the steps below.
            DataSetHelper.logDataSet("accUseInfoDs_detail", accUseInfoDs.copy());
        }

        if (isIncludeParentIdField) {
            // The constant empty-string field exists only to give the row metadata a pnumber
            // column. Its real values are written per row in the loop below.
            accUseInfoDs = accUseInfoDs.addField("''", "pnumber");
            RowMeta resultMeta = accUseInfoDs.getRowMeta();
            DataSetBuilder resultDsBuilder = Algo.create(this.getClass().getName() + ".buildParentDS").createDataSetBuilder(resultMeta);

            int cols = resultMeta.getFieldCount();
            int longNumberColIndex = resultMeta.getFieldIndex("longnumber");
            int pNumberColIndex = resultMeta.getFieldIndex("pnumber");
            Object[] values;
            Row row;
            // Each row is rebuilt column by column, with pnumber replaced by the parent segment of
            // its long number. For example, "1001_100101" gives "1001", while the top-level "1001"
            // gives null.
            while (accUseInfoDs.hasNext()) {
                row = accUseInfoDs.next();

                values = new Object[cols];
                for (int i = 0; i < cols; i++) {
                    values[i] = row.get(i);
                }
                values[pNumberColIndex] = getParentNum(row.getString(longNumberColIndex));

                resultDsBuilder.append(RowFactory.createRow(resultMeta, values, false));
            }

            DataSet resultDs = resultDsBuilder.build();

            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("resultDs_with_pnumber_detail", resultDs.copy());
            }

            //parent
            DataSet parentDs = resultDs.select(true, new String[]{"number", "org", "id"}).addField("id", "parent");
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("parentDs_detail", parentDs.copy());
            }

            // Left join on pnumber = number within the same org, so a parent is found only among
            // accounts visible to that org. Top-level rows, and rows whose parent number is absent
            // for that org, get a null parent.
            resultDs = resultDs.leftJoin(parentDs)
                    .on("pnumber", "number")
                    .on("org", "org")
                    .select(new String[]{"id", "masterid", "number", "level", "org"},
                            new String[]{"parent"}).finish();

            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("resultDs_detail", resultDs.copy());
            }

            return resultDs;
        } else {
            return accUseInfoDs;
        }
    }

    /***
     * 长编码上父编码
     */
    private static String getParentNum(String longNumber) {
        // Null-safe: returns the second-to-last "_" segment of the long number, or null when there
        // is only one segment. For example, "1_11_111" gives "11".
        if (null == longNumber) {
            return null;
        }
        String[] numbers = longNumber.split("_");
        String parentNumber = null;
        if (numbers.length > 1) {
            parentNumber = numbers[numbers.length - 2];
            return parentNumber;
        } else {
            return null;
        }
    }

    /**
     * Finds accounts in the table that carry every assist item named by flexFields, restricted to
     * the given orgs, and returns the requested fields for them. The flex fields are mapped to
     * bd_asstacttype records, whose keys are the item ids. Only the accounttable filter is added
     * to the caller's filters, so no status or period condition applies.
     */
    @Override
    public DataSet queryAccountByAssistItems(String selectFields, Collection<Long> orgIds, long accountTableId,
                                             List<QFilter> accountFilters, Collection<String> flexFields) {
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new IllegalArgumentException("param orgIds is empty");
        }
        if (StringUtils.isEmpty(selectFields)) {
            throw new IllegalArgumentException("param selectFields is empty");
        }

        List<QFilter> filters = new ArrayList<>(2);
        if (accountFilters != null) {
            accountFilters.stream().filter(x -> null != x).forEach(x -> filters.add(x));
        }

        if (CollectionUtils.isEmpty(flexFields)) {
            throw new IllegalArgumentException("param flexFields is empty");
        }

        filters.add(new QFilter("accounttable", "=", accountTableId));
        // Only the keys of the returned map are used. They are the ids that later match
        // fasstactitemid in the per-item joins.
        Map<Object, DynamicObject> flexItems = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "flexfield",
                new QFilter("flexfield", "in", flexFields).toArray(), null);

        // Each batch becomes one query with one inner join per item, so a batch has at most five
        // joins. For example, 12 items give batches of 5, 5 and 2, and therefore three queries.
        List<List<Object>> flexFieldPartitions = Lists.partition(new ArrayList<>(flexItems.keySet()), 5);

        List<Set<Long>> accIdList = new ArrayList<>(flexFieldPartitions.size());
        for (List<Object> partition : flexFieldPartitions) {
            Set<Long> accIds = new HashSet<>();

            DataSet dataSet = queryAccountIdsByAssistItem(filters, new HashSet<>(orgIds), "id", partition);

            // A partition that returns no rows adds an empty set to accIdList, so the intersection
            // below is empty too: no account carries every item.
            if (Objects.nonNull(dataSet) && !dataSet.isEmpty()) {
                dataSet.forEachRemaining(row -> accIds.add(row.getLong("id")));
            }
            accIdList.add(accIds);
        }

        // Intersects the id sets of all batches, so an account survives only if it matched every
        // batch. For example, {1,2,3} ∩ {2,3} ∩ {3} gives {3}. When no item was found, accIdList
        // is empty and the result falls back to an empty set.
        Set<Long> resultAccIds = accIdList.stream()
                .reduce((s1, s2) -> {
                    Set<Long> result = new HashSet<>(s1);
                    result.retainAll(s2);
                    return result;
                })
                .orElseGet(() -> new HashSet<>(0));

        return QueryServiceHelper.queryDataSet("queryAccount", "bd_accountview", selectFields, new QFilter("id", "in", resultAccIds).toArray(), null);
    }

    /**
     * 查询各核算主体范围下的会计账簿科目DataSet，包括分配使用，独占使用/私有使用受控，共享所有受控。
     *
     * @param orgIds         组织ID集合
     * @param accountFilters   查询科目过滤条件
     * @return 会计科目DataSet
     */
    @SuppressWarnings("Duplicates")
    private static DataSet queryAccountIdsByOrgs(List<QFilter> accountFilters, Set<Long> orgIds, String selectFields) {
        // Both filter list and org set must be non-empty. The method never adds an org condition
        // to the shared branch; only the private and assigned branches are limited by org.
        if (CollectionUtils.isEmpty(accountFilters)) {
            throw new KDBizException("param accountFilter is empty");
        }
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new KDBizException("param orgIds is empty");
        }
        // The query on "1!=1" returns no rows but yields a DataSet with the selected columns. This
        // gives the later unions a base when the shared branch is skipped.
        DataSet allDs = QueryServiceHelper.queryDataSet("AccountQueryServiceImpl.queryAccountIdsByOrgs", "bd_accountview",
                selectFields, QFilter.of("1!=1").toArray(), null);
        boolean hasGlobalShareData = isHasGlobalShareData();
        // Shared accounts apply to every org, so this branch has no org condition and replaces the
        // empty base with its own result.
        if (hasGlobalShareData) {
            List<QFilter> shareFilters = new ArrayList<>(accountFilters);
            shareFilters.add(new QFilter("ctrlstrategy", "=", '5'));
            allDs = QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview",
                    selectFields, shareFilters.toArray(new QFilter[shareFilters.size()]), null);
        }

        boolean hasPrivateData = isHasPrivateData();
        if (hasPrivateData) {
            // Private accounts are matched by creating org. Orgs are chunked by 1999 to bound each
            // IN list; for example, 4500 orgs give chunks of 1999, 1999 and 502, and therefore
            // three queries.
            List<DataSet> privateDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream().map(orgSubList -> {
                List<QFilter> privateFilters = new ArrayList<>(accountFilters);
                privateFilters.add(new QFilter("createorg", "in", orgSubList));
                privateFilters.add(new QFilter("ctrlstrategy", "=", '7'));
                return QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview", selectFields,
                        privateFilters.toArray(new QFilter[privateFilters.size()]), null);
            }).collect(Collectors.toList());
            // When allDs already has rows, all chunk results are unioned onto it at once.
            // Otherwise they are folded one by one, starting from allDs, or from the first chunk
            // if allDs is null.
            if (allDs != null && !allDs.isEmpty()) {
                allDs = allDs.union(privateDsList.toArray(new DataSet[0]));
            } else {
                for (DataSet dataSet : privateDsList) {
                    allDs = Objects.isNull(allDs) ? dataSet : allDs.union(dataSet);
                }
            }
        }

        List<QFilter> otherFilters = new ArrayList<>(accountFilters);
        // Strategies 1, 2, 3, 4 and 6 are resolved through t_bd_account_u. An account is returned
        // when a use row links it (fdataid = fid) to one of the chunk's orgs.
        otherFilters.add(new QFilter("ctrlstrategy", "in", new String[]{"1", "2", "3", "4", "6"}));
        List<DataSet> assignDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream().map(orgSubList -> {
            List<QFilter> assignFilters = new ArrayList<>(otherFilters);
            StringBuilder joinSQL = new StringBuilder(
                    "inner join t_bd_account_u u on u.fdataid = bd_accountview.fid and u.fuseorgid in (");
            for (int i = 0; i < orgSubList.size(); i++) {
                // Writes one placeholder per org in the chunk. For example, three orgs produce
                // "?,?,?", bound positionally to orgSubList.
                joinSQL.append(i > 0 ? ",?" : "?");
            }
            joinSQL.append(") ");
            QFilter useOrgFilter = QFilter.joinSQL("bd_accountview",
                    joinSQL.toString(), orgSubList.toArray(new Object[0]));
            assignFilters.add(useOrgFilter);
            return QueryServiceHelper.queryDataSet("query_assign_account", "bd_accountview", selectFields,
                    assignFilters.toArray(new QFilter[assignFilters.size()]), null);
        }).collect(Collectors.toList());
        if (allDs != null && !allDs.isEmpty()) {
            allDs = allDs.union(assignDsList.toArray(new DataSet[0]));
        } else {
            for (DataSet dataSet : assignDsList) {
                allDs = Objects.isNull(allDs) ? dataSet : allDs.union(dataSet);
            }

        }
        // Guarantees a non-null, correctly shaped DataSet even if every branch left allDs null.
        if (allDs == null) {
            allDs = QueryServiceHelper.queryDataSet("query_assign_account", "bd_accountview", selectFields, QFilter.of("1!=1").toArray(), null);
        }
        return allDs;
    }


    /**
     * 查询会计科目中辅助项匹配的核算维度的科目id
     */
    private static DataSet queryAccountIdsByAssistItem(List<QFilter> accountFilters, Set<Long> orgIds,
                                                       String selectFields, Collection<Object> flexItems) {
        if (CollectionUtils.isEmpty(accountFilters)) {
            throw new KDBizException("param accountFilter is empty");
        }
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new KDBizException("param orgIds is empty");
        }
        if (CollectionUtils.isEmpty(flexItems)) {
            throw new IllegalArgumentException("param flexFields is empty");
        }

        // Each item id gets its own inner join alias: assist_x0, assist_x1 and so on. An account
        // passes only if T_BD_AccountAsstActItem has a row for every item in this batch. The same
        // join filters are added to all three branches below.
        List<QFilter> assistItemFilterSQLs = new ArrayList<>(2);
        int filterIndex = 0;
        for (Object flexItemId : flexItems) {
            String alias = "assist_x" + (filterIndex++);
            assistItemFilterSQLs.add(QFilter.joinSQL("bd_accountview",
                    String.format("inner join T_BD_AccountAsstActItem %1$s on %1$s.fid = bd_accountview.fid and %1$s.fasstactitemid=?", alias),
                    flexItemId));
        }
        // Rows-free base DataSet with the selected columns. It is replaced by the shared result
        // when shared accounts exist.
        DataSet allDs = QueryServiceHelper.queryDataSet("query_empty_account", "bd_accountview", selectFields, QFilter.of("1!=1").toArray(), null);
        boolean hasGlobalShareData = isHasGlobalShareData();
        if (hasGlobalShareData) {
            List<QFilter> shareFilters = new ArrayList<>(accountFilters);
            shareFilters.add(new QFilter("ctrlstrategy", "=", '5'));
            shareFilters.addAll(assistItemFilterSQLs);
            allDs = QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview", selectFields,
                    shareFilters.toArray(new QFilter[shareFilters.size()]), null);
        }

        boolean hasPrivateData = isHasPrivateData();
        if (hasPrivateData) {
            List<DataSet> privateDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream().map(orgSubList -> {
                List<QFilter> privateFilters = new ArrayList<>(accountFilters);
                privateFilters.add(new QFilter("createorg", "in", orgSubList));
                privateFilters.add(new QFilter("ctrlstrategy", "=", '7'));
                privateFilters.addAll(assistItemFilterSQLs);
                return QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview", selectFields,
                        privateFilters.toArray(new QFilter[privateFilters.size()]), null);
            }).collect(Collectors.toList());
            // Unlike queryAccountIdsByOrgs, the private chunk results are unioned directly onto
            // allDs without checking whether allDs is empty.
            allDs = allDs.union(privateDsList.toArray(new DataSet[0]));
        }


        List<QFilter> otherFilters = new ArrayList<>(accountFilters);
        otherFilters.add(new QFilter("ctrlstrategy", "in", new String[]{"1", "2", "3", "4", "6"}));
        List<DataSet> assignDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream().map(orgSubList -> {
            List<QFilter> assignFilters = new ArrayList<>(otherFilters);
            StringBuilder joinSQL = new StringBuilder(
                    "inner join t_bd_account_u u on u.fdataid = bd_accountview.fid and u.fuseorgid in (");
            for (int i = 0; i < orgSubList.size(); i++) {
                joinSQL.append(i > 0 ? ",?" : "?");
            }
            joinSQL.append(") ");
            QFilter useOrgFilter = QFilter.joinSQL("bd_accountview",
                    joinSQL.toString(), orgSubList.toArray(new Object[0]));
            assignFilters.add(useOrgFilter);
            assignFilters.addAll(assistItemFilterSQLs);

            return QueryServiceHelper.queryDataSet("query_assign_account", "bd_accountview", selectFields,
                    assignFilters.toArray(new QFilter[assignFilters.size()]), null);
        }).collect(Collectors.toList());

        if (allDs != null && !allDs.isEmpty()) {
            allDs = allDs.union(assignDsList.toArray(new DataSet[0]));
        } else {
            for (DataSet dataSet : assignDsList) {
                allDs = Objects.isNull(allDs) ? dataSet : allDs.union(dataSet);
            }

        }
        return allDs;
    }

    private DataSet queryAccountInfoWithUseOrg(List<QFilter> accountFilters, Set<Long> orgIds, String selectFields) {
        // Builds a DataSet with the select fields followed by an org column. Shared accounts are
        // repeated once per requested org, private accounts carry their createorg, and assigned
        // accounts carry each use org found in t_bd_account_u.
        if (CollectionUtils.isEmpty(accountFilters)) {
            throw new KDBizException("param accountFilter is empty");
        }
        // "id" is required because the assigned branch joins on it. The check splits on "," only,
        // so "id" must appear as an exact item without surrounding spaces.
        if (!Arrays.asList(selectFields.split(",")).contains("id")) {
            throw new IllegalArgumentException("selectFields must be include 'id'");
        }

        // Queried only for its row metadata. The "1!=1" condition returns no rows, and the DataSet
        // is closed once the metadata is taken.
        DataSet resultDsEmpty = QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview",
                selectFields, QFilter.of("1!=1").toArray(), null);

        // metaWithoutOrg and selectCols describe the selected columns alone. org is then appended
        // as the last column, at index resultCols - 1, where each branch writes its org value.
        RowMeta metaWithoutOrg = resultDsEmpty.getRowMeta();
        int selectCols = resultDsEmpty.getRowMeta().getFieldCount();
        resultDsEmpty = resultDsEmpty.addField("-1L", "org");
        RowMeta resultMeta = resultDsEmpty.getRowMeta();

        int resultCols = resultMeta.getFieldCount();
        DataSetBuilder resultDsBuilder = Algo.create(this.getClass().getName() + ".queryAccountIdsByOrgs").createDataSetBuilder(resultMeta);
        resultDsEmpty.close();

        boolean hasGlobalShareData = isHasGlobalShareData();
        if (hasGlobalShareData) {
            List<QFilter> shareFilters = new ArrayList<>(accountFilters);
            shareFilters.add(new QFilter("ctrlstrategy", "=", '5'));
            try (DataSet shareDs = QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview",
                    selectFields, shareFilters.toArray(new QFilter[shareFilters.size()]), null)) {
                while (shareDs.hasNext()) {
                    Row row = shareDs.next();
                    Object[] values = new Object[resultCols];
                    for (int i = 0; i < selectCols; i++) {
                        values[i] = row.get(i);
                    }
                    // Replicates each shared row per org. For example, 3 shared accounts and 4
                    // orgs produce 12 rows.
                    for (long orgId : orgIds) {
                        // Each appended row gets its own array, so setting the org on one copy
                        // leaves the others unchanged.
                        Object[] copy = Arrays.copyOf(values, values.length);
                        copy[values.length - 1] = orgId;
                        resultDsBuilder.append(RowFactory.createRow(resultMeta, copy, false));
                    }
                }
            }
        }

        boolean hasPrivateData = isHasPrivateData();

        if (hasPrivateData) {
            Lists.partition(new ArrayList<>(orgIds), 1999).forEach(orgSubList -> {
                List<QFilter> privateFilters = new ArrayList<>(accountFilters);
                privateFilters.add(new QFilter("createorg", "in", orgSubList));
                privateFilters.add(new QFilter("ctrlstrategy", "=", '7'));
                // createorg is selected after the select fields. This keeps the first selectCols
                // columns aligned with the result metadata while the org is read by name.
                try (DataSet privateDs = QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview",
                        selectFields + ",createorg",
                        privateFilters.toArray(new QFilter[privateFilters.size()]), null)) {
                    while (privateDs.hasNext()) {
                        Row row = privateDs.next();
                        Object[] values = new Object[resultCols];
                        for (int i = 0; i < selectCols; i++) {
                            values[i] = row.get(i);
                        }
                        values[values.length - 1] = row.getLong("createorg");
                        resultDsBuilder.append(RowFactory.createRow(resultMeta, values, false));
                    }
                }
            });
        }

        List<QFilter> otherFilters = new ArrayList<>(accountFilters);
        otherFilters.add(new QFilter("ctrlstrategy", "in", new String[]{"1", "2", "3", "4", "6"}));
        // No org condition applies here. The org restriction comes from the inner join with
        // use-table rows limited to the requested orgs.
        try (DataSet otherDs = QueryServiceHelper.queryDataSet("query_other_account", "bd_accountview",
                selectFields, otherFilters.toArray(new QFilter[otherFilters.size()]), null)) {
            if (otherDs.hasNext()) {
                // The copy keeps the full account rows for the join, while otherDs itself is
                // projected to ids for the use-table lookup.
                DataSet accountInfoDs = otherDs.copy();
                // The lambda turns each collection of ids it receives into a use-table query
                // against all requested orgs.
                DataSet accUseDs = DataSetHelper.partitionBuild(otherDs.select("id"), "id", 1999,
                        (ids) -> queryAccountUseDataSet(new ArrayList<>(ids), new ArrayList<>(orgIds)));
                // The inner join drops accounts with no use row for the requested orgs and takes
                // org from the use side. An account used by two of the orgs yields two rows.
                DataSet assignUseDs = accountInfoDs.join(accUseDs, JoinType.INNER).on("id", "id").select(
                        metaWithoutOrg.getFieldNames(), new String[]{"org"}).finish();
                while (assignUseDs.hasNext()) {
                    Row row = assignUseDs.next();
                    Object[] values = new Object[resultCols];
                    for (int i = 0; i < selectCols; i++) {
                        values[i] = row.get(i);
                    }
                    values[values.length - 1] = row.getLong("org");
                    resultDsBuilder.append(RowFactory.createRow(resultMeta, values, false));
                }
            }
        }

        return resultDsBuilder.build();
    }

    /**
     * Reads id and org pairs from t_bd_account_u for the given accounts and orgs on the "fi"
     * route. When either list is empty, it returns an empty DataSet instead of building SQL with
     * an empty IN list.
     */
    private static DataSet queryAccountUseDataSet(List<Object> ids, List<Long> orgIds) {
        if (!CollectionUtils.isEmpty(ids) && !CollectionUtils.isEmpty(orgIds)) {
            SqlBuilder usql = new SqlBuilder();
            usql.append("select fdataid id, fuseorgid org from t_bd_account_u where ");
            usql.appendIn("fdataid ", ids);
            usql.appendIn(" and fuseorgid ", new ArrayList(orgIds));
            return DB.queryDataSet("query_account_u", DBRoute.of("fi"), usql);
        } else {
            return DataSetHelper.createEmptyDataSet();
        }
    }

    /**
     * 获取上级编码
     *
     * @param longNum longNumber
     * @return 上级编码
     */
    static String getParentNumber(String longNum) {
        // Same result as getParentNum, but a null longNum throws NullPointerException at split.
        // For example, "1001_100101" gives "1001", and "1001" gives null.
        String[] numbers = longNum.split("_");
        String parentNumber = null;
        if (numbers.length > 1) {
            parentNumber = numbers[numbers.length - 2];
        }
        return parentNumber;
    }

    /**
     * Collects accounts of the table with status C whose validity overlaps the window: startdate <
     * endDate and enddate >= startDate. For example, with a window from 1 Jan to 1 Feb, an account
     * starting 15 Jan passes, while one starting 1 Feb fails. Results from the shared,
     * control-scope, private-related and use-register branches are unioned and made distinct at
     * the end.
     */
    @Override
    public DataSet queryHistoryAccount(String selectFields, Collection<Long> orgIds, long accountTableId,
                                       Date startDate, Date endDate, List<QFilter> accountFilters) {
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new IllegalArgumentException("param orgIds is empty");
        }
        if (StringUtils.isEmpty(selectFields)) {
            throw new IllegalArgumentException("param selectFields is empty");
        }
        if (null == startDate || endDate == null) {
            throw new IllegalArgumentException("param startDate or endDate is null");
        }

        List<QFilter> filters = new ArrayList<>(2);
        if (accountFilters != null) {
            accountFilters.stream().filter(x -> null != x).forEach(x -> filters.add(x));
        }

        filters.add(new QFilter("accounttable", "=", accountTableId)
                .and(new QFilter("status", "=", "C"))
                .and("startdate", "<", endDate)
                .and("enddate", ">=", startDate));

        DataSet allDs = QueryServiceHelper.queryDataSet("AccountQueryServiceImpl.queryHistoryAccount",
                "bd_accountview", selectFields, QFilter.of("1!=1").toArray(), null);

        boolean hasGlobalShareData = isHasGlobalShareData();
        if (hasGlobalShareData) {
            List<QFilter> shareFilters = new ArrayList<>(filters);
            shareFilters.add(new QFilter("ctrlstrategy", "=", '5'));
            allDs = QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview", selectFields,
                    shareFilters.toArray(new QFilter[shareFilters.size()]), null);
        }

        // Strategy '6' accounts are matched through t_bd_account_u for the requested orgs. The
        // branch runs only when the cached flag reports such accounts exist.
        boolean hasControlScopeShareData = isHasControlScopeShareData();
        if (hasControlScopeShareData) {
            List<QFilter> shareFilters = new ArrayList<>(filters);
            shareFilters.add(new QFilter("ctrlstrategy", "=", '6'));
            List<DataSet> assignDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream().map(orgSubList -> {
                List<QFilter> assignFilters = new ArrayList<>(shareFilters);
                StringBuilder joinSQL = new StringBuilder(
                        "inner join t_bd_account_u u on u.fdataid = bd_accountview.fid and u.fuseorgid in (");
                for (int i = 0; i < orgSubList.size(); i++) {
                    joinSQL.append(i > 0 ? ",?" : "?");
                }
                joinSQL.append(") ");
                QFilter useOrgFilter = QFilter.joinSQL("bd_accountview",
                        joinSQL.toString(), orgSubList.toArray(new Object[0]));
                assignFilters.add(useOrgFilter);
                return QueryServiceHelper.queryDataSet("query_assign_account", "bd_accountview", selectFields,
                        assignFilters.toArray(new QFilter[assignFilters.size()]), null);
            }).collect(Collectors.toList());
            allDs = allDs.union(assignDsList.toArray(new DataSet[0]));
        }

        // Unlike the current-period queries, this branch runs without a cache check and matches
        // strategies 7, 1 and 2 by creating org.
        List<DataSet> privateDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream().map(orgSubList -> {
            List<QFilter> privateFilters = new ArrayList<>(filters);
            privateFilters.add(new QFilter("createorg", "in", orgSubList));
            privateFilters.add(new QFilter("ctrlstrategy", "in", getPrivateRelatedStrategy()));
            return QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview", selectFields,
                    privateFilters.toArray(new QFilter[privateFilters.size()]), null);
        }).collect(Collectors.toList());
        allDs = allDs.union(privateDsList.toArray(new DataSet[0]));


        List<QFilter> otherFilters = new ArrayList<>(filters);
        otherFilters.add(new QFilter("ctrlstrategy", "in", new String[]{"1", "2", "3", "4", "6"}));
        // Assigned strategies are matched here through t_bd_accountusereg rather than
        // t_bd_account_u.
        List<DataSet> assignDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream().map(orgSubList -> {
            List<QFilter> assignFilters = new ArrayList<>(otherFilters);
            StringBuilder joinSQL = new StringBuilder(
                    "inner join t_bd_accountusereg r on r.fdataid = bd_accountview.fid and r.fuseorgid in (");
            for (int i = 0; i < orgSubList.size(); i++) {
                joinSQL.append(i > 0 ? ",?" : "?");
            }
            joinSQL.append(") ");
            QFilter regOrgFilter = QFilter.joinSQL("bd_accountview",
                    joinSQL.toString(), orgSubList.toArray(new Object[0]));
            assignFilters.add(regOrgFilter);
            return QueryServiceHelper.queryDataSet("query_usereg_account", "bd_accountview", selectFields,
                    assignFilters.toArray(new QFilter[assignFilters.size()]), null);
        }).collect(Collectors.toList());
        allDs = allDs.union(assignDsList.toArray(new DataSet[0]));

        // Strategy 6 is covered by both the control-scope branch and this one, and strategies 1
        // and 2 by both the private-related and use-register branches. distinct collapses rows
        // returned by more than one branch.
        return allDs.distinct();
    }

    /**
     * Same branches and window as queryHistoryAccount, but only ids are collected, into a set.
     * Branches run in order: shared, control scope, private-related, then use register.
     */
    @Override
    public Set<Long> queryHistoryAccountIds(Collection<Long> orgIds, long accountTableId, Date startDate,
                                            Date endDate, List<QFilter> accountFilters, int limit) {
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new IllegalArgumentException("param orgIds is empty");
        }
        if (null == startDate || endDate == null) {
            throw new IllegalArgumentException("param startDate or endDate is null");
        }
        Set<Long> accountIds = new HashSet<>(8);
        // A limit of 0 returns an empty set at once, and a negative limit disables the cap. A
        // positive limit stops once the set holds that many ids. For example, with limit 2, rows a
        // and b are added and row c triggers the return of {a, b}.
        if (limit == 0) {
            return accountIds;
        }
        List<QFilter> filters = new ArrayList<>(2);
        if (accountFilters != null) {
            accountFilters.stream().filter(x -> null != x).forEach(x -> filters.add(x));
        }
        filters.add(new QFilter("status", "=", "C"));
        // A non-positive accountTableId leaves the table unrestricted, unlike queryHistoryAccount,
        // which always filters by table.
        if (accountTableId > 0) {
            filters.add(new QFilter("accounttable", "=", accountTableId));
        }
        filters.add(new QFilter("enddate", ">=", startDate));
        filters.add(new QFilter("startdate", "<", endDate));

        boolean hasGlobalShareData = isHasGlobalShareData();
        if (hasGlobalShareData) {
            List<QFilter> shareFilters = new ArrayList<>(filters);
            shareFilters.add(new QFilter("ctrlstrategy", "=", '5'));
            try (DataSet ds = QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview",
                    "id", shareFilters.toArray(new QFilter[shareFilters.size()]), null)) {
                for (Row row : ds) {
                    if (limit > 0 && accountIds.size() >= limit) {
                        return accountIds;
                    } else {
                        accountIds.add(row.getLong(0));
                    }
                }
            }
        }
        // The org chunks are computed once and reused by the three org-bound branches.
        List<List<Long>> partition = Lists.partition(new ArrayList<>(orgIds), 1999);
        boolean hasControlScopeShareData = isHasControlScopeShareData();
        if (hasControlScopeShareData) {
            List<QFilter> shareFilters = new ArrayList<>(filters);
            shareFilters.add(new QFilter("ctrlstrategy", "=", '6'));
            for (List<Long> orgSubList : partition) {
                List<QFilter> assignFilters = new ArrayList<>(shareFilters);
                StringBuilder joinSQL = new StringBuilder(
                        "inner join t_bd_account_u u on u.fdataid = bd_accountview.fid and u.fuseorgid in (");
                for (int i = 0; i < orgSubList.size(); i++) {
                    joinSQL.append(i > 0 ? ",?" : "?");
                }
                joinSQL.append(") ");
                QFilter useOrgFilter = QFilter.joinSQL("bd_accountview",
                        joinSQL.toString(), orgSubList.toArray(new Object[0]));
                assignFilters.add(useOrgFilter);
                try (DataSet ds = QueryServiceHelper.queryDataSet("query_assign_account",
                        "bd_accountview", "id",
                        assignFilters.toArray(new QFilter[assignFilters.size()]), null)) {
                    for (Row row : ds) {
                        if (limit > 0 && accountIds.size() >= limit) {
                            return accountIds;
                        } else {
                            accountIds.add(row.getLong(0));
                        }
                    }
                }
            }
        }
        for (List<Long> orgSubList : partition) {
            List<QFilter> privateFilters = new ArrayList<>(filters);
            privateFilters.add(new QFilter("createorg", "in", orgSubList));
            privateFilters.add(new QFilter("ctrlstrategy", "in", getPrivateRelatedStrategy()));
            try (DataSet ds = QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview",
                    "id", privateFilters.toArray(new QFilter[privateFilters.size()]), null)) {
                for (Row row : ds) {
                    if (limit > 0 && accountIds.size() >= limit) {
                        return accountIds;
                    } else {
                        accountIds.add(row.getLong(0));
                    }
                }
            }
        }
        List<QFilter> otherFilters = new ArrayList<>(filters);
        otherFilters.add(new QFilter("ctrlstrategy", "in", new String[]{"1", "2", "3", "4", "6"}));

        for (List<Long> orgSubList : partition) {
            List<QFilter> assignFilters = new ArrayList<>(otherFilters);
            StringBuilder joinSQL = new StringBuilder(
                    "inner join t_bd_accountusereg r on r.fdataid = bd_accountview.fid and r.fuseorgid in (");
            for (int i = 0; i < orgSubList.size(); i++) {
                joinSQL.append(i > 0 ? ",?" : "?");
            }
            joinSQL.append(") ");
            QFilter regOrgFilter = QFilter.joinSQL("bd_accountview",
                    joinSQL.toString(), orgSubList.toArray(new Object[0]));
            assignFilters.add(regOrgFilter);
            try (DataSet ds = QueryServiceHelper.queryDataSet("query_usereg_account", "bd_accountview",
                    "id", assignFilters.toArray(new QFilter[assignFilters.size()]), null)) {
                for (Row row : ds) {
                    if (limit > 0 && accountIds.size() >= limit) {
                        return accountIds;
                    } else {
                        accountIds.add(row.getLong(0));
                    }
                }
            }
        }

        return accountIds;
    }

    /**
     * <pre>
     * 构建账户表的基础过滤条件。即账簿、已审核，指定结束期间时再加期间范围条件
     * 期间范围（包含结束期间的结束日期）
     * </pre>
     */
    private static QFilter buildAccountBaseFilter(long endPeriodId, long accountTableId) {
        // With endPeriodId 0, only the table and status C are filtered. Otherwise the period's end
        // date E is loaded, and accounts whose range contains E are kept: startdate <= E and
        // enddate >= E. For example, with E = 31 Mar, an account valid from 1 Jan to 31 Dec
        // passes, while one starting 1 Apr does not.
        if (0 == endPeriodId) {
            return new QFilter("accounttable", "=", accountTableId)
                    .and(new QFilter("status", "=", "C"));
        } else {
            DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, "bd_period", "enddate");
            return new QFilter("accounttable", "=", accountTableId)
                    .and(new QFilter("status", "=", "C"))
                    .and("startdate", "<=", periodDyn.getDate("enddate"))
                    .and("enddate", ">=", periodDyn.getDate("enddate"));
        }
    }

    @Override
    public boolean existsUnRequiredAccount(Set<String> flexFields, Set<Long> accountIdSet) {
        // Maps the flex fields to their property ids and counts check-item entries of the given
        // accounts that use those items with isrequire = "1". The method returns true when that
        // count differs from fields × accounts. For example, 2 fields and 3 accounts expect 6
        // rows; a count of 5 returns true.
        Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty(flexFields.toArray(new String[0]));
        QFilter qFilter = new QFilter("id", "in", accountIdSet);
        Set<Long> asstactitems = propInfos.values().stream().map(x -> x.getId()).collect(Collectors.toSet());
        qFilter.and(new QFilter("checkitementry.asstactitem", "in", asstactitems));
        qFilter.and(new QFilter("checkitementry.isrequire", "=", "1"));
        int count = ORM.create().count("existsUnRequiredAccount", "bd_accountview"
                , "id,checkitementry.asstactitem"
                , qFilter.toArray());
        boolean existsUnRequiredAccount = flexFields.size() * accountIdSet.size() != count;
        return existsUnRequiredAccount;
    }

    /**
     * Returns the union of audited shared accounts and accounts directly assigned to orgId, both
     * read by SQL on the "gl" route. No account-table or period filter applies. The method is
     * synchronized on this instance.
     */
    @Override
    public synchronized Set<Long> queryUseAccountIdsByOrgId(long orgId) {
        Set<Long> accountIds = new HashSet<>(8);
        accountIds.addAll(queryShareAccountId());
        accountIds.addAll(queryAccountDataId(orgId));
        return accountIds;
    }

    private Set<Long> queryAccountDataId(long orgId) {
        Set<Long> accountIds = new HashSet<>(8);
        // 获取科目分配中对组织直接可用的科目
        SqlBuilder sqlBuilder = new SqlBuilder();
        // orgId is bound as a parameter. Only direct rows in t_bd_account_u count; shared accounts
        // come from queryShareAccountId.
        sqlBuilder.append("select fdataid from t_bd_account_u where fuseorgid = ? ", orgId);
        DataSet accountDataSet = DB.queryDataSet(AccountQueryServiceImpl.class.getName() + "_queryAccountDataId", DBRoute.of("gl"), sqlBuilder);
        for (Row row : accountDataSet) {
            accountIds.add(row.getLong("fdataid"));
        }
        return accountIds;
    }

    private Set<Long> queryShareAccountId() {
        Set<Long> accountIds = new HashSet<>(8);
        // 获取控制策略为共享且已审核的会计科目
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_bd_account where fctrlstrategy = '5' AND fstatus = 'C'");
        DataSet accountDataSet = DB.queryDataSet(AccountQueryServiceImpl.class.getName() + "_queryShareAccountId", DBRoute.of("gl"), sqlBuilder);
        for (Row row : accountDataSet) {
            accountIds.add(row.getLong("fid"));
        }
        return accountIds;
    }

    /**
     * Builds a new fixed-size list of the strategies that both history queries match by createorg.
     */
    private static List<String> getPrivateRelatedStrategy() {
        return Arrays.asList("7", "1", "2");
    }
}
