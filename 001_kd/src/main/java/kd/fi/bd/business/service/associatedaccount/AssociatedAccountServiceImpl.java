/*
 * Resolves, for each requested organization, the descriptive flex id (fdescflexesid) that
 * bd_associated_account links to each account in the account's table. queryAssociatedAccounts
 * finds the table from the first account and reads every account's long number. For each
 * organization it then loads a map from account number to flex id, cached in
 * EntityLocalCacheService under an organization-and-table key. That map comes from
 * getAssociatedAccountInfo, which unions the enabled rows of the organization itself (strategy 7)
 * with the enabled global rows (strategy 5). matchFlex walks each long number from the child
 * segment up to the parent and takes the first number found in the map, or 0 if none is found.
 */
package kd.fi.bd.business.service.associatedaccount;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;
import kd.fi.bd.util.BatchProcessUtil;

public class AssociatedAccountServiceImpl implements IAssociatedAccountService {

    /**
     * Entity name used in two places: it selects the cached entity type for the cache service in
     * queryAssociatedAccounts, and it is the entity queried by existAssociatedAccount.
     */
    private static String ENITY = "bd_associated_account";

    /**
     * Passed as the time-to-live argument of each per-organization cache load; 3600 seconds is one
     * hour.
     */
    private int TIME_OUT_SECONDS = 3600;

    @Override
    public Map<Long, Long> queryAssociatedAccounts(long orgId, Set<Long> accountIds) {

        // An org id of 0 or an empty account set returns an empty map before any query runs.
        if (orgId == 0 || CollectionUtils.isEmpty(accountIds)) {
            return new HashMap<>(8);

        }
        // 1.调用多个组织的接口,item:orgId,value:map<accountId,descflexId>
        Map<Long, Map<Long, Long>> associatedAccounts = queryAssociatedAccounts(Collections.singleton(orgId), accountIds);
        if (CollectionUtils.isEmpty(associatedAccounts)) {
            return new HashMap<>(8);
        }
        // The multi-org call puts an entry for every org id it is given, so this returns the
        // per-account map for orgId.
        return associatedAccounts.get(orgId);
    }

    /**
     * Cached per thread by account id, so repeated calls in one thread read bd_accountview once
     * per account; the value is the id of the account table that holds the account.
     */
    private long getAccountTableByAccId(long accountId) {
        String key = "AssociatedAccountService_getAccountTableId_" + accountId;
        return (long) ThreadCache.get(key, () -> {
            DynamicObject accountDy = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", "accounttable_id", new QFilter("id", "=", accountId).toArray());
            return accountDy.getLong("accounttable_id");
        });
    }

    @Override
    public synchronized Map<Long, Map<Long, Long>> queryAssociatedAccounts(Set<Long> orgIds, Set<Long> accountIds) {
        Map<Long, Map<Long, Long>> resultMap = new HashMap<>(8);
        if (CollectionUtils.isEmpty(orgIds) || CollectionUtils.isEmpty(accountIds)) {
            return resultMap;
        }

        // Only the first id's account table is looked up, and it is then used for every account
        // and every organization, so all accountIds are expected to belong to one account table.
        long accountId = accountIds.iterator().next();
        // 1.获取科目表
        long accountTableId = getAccountTableByAccId(accountId);
        // 2.根据科目ID获取科目长编码,item:accoundId, value:longnumber
        Map<Long, String> accIdToLongNumberMap = getAccLongNumberById(accountIds);
        // 3.通过组织+科目表获取核算科目,item:accNumber, value:flexesId
        EntityLocalCacheService<Map<String, Long>> cacheService = new EntityLocalCacheService<>(ENITY);
        for (Long orgId : orgIds) {
            String cacheKey = buildKey(orgId, accountTableId);
            // getOrLoadSync runs the loader only when no map is cached for this org and table;
            // concurrent callers with the same key wait on a per-key lock and then read the stored
            // map.
            Map<String, Long> accNumTODescFlexMap = cacheService.getOrLoadSync(cacheKey, () -> {
                // item:accNumber, value:flexesId
                Map<String, Long> accNumToDescFlex = new HashMap<>(8);
                // The DataSet holds this org's own rows plus the table's global rows and is closed
                // by try-with-resources; if an account number appears in both, the row read last
                // overwrites the earlier one.
                try (DataSet dataSet = getAssociatedAccountInfo(Collections.singletonList(orgId), accountTableId)) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        String accNumber = row.getString("accNumber");
                        long descFlexes = row.getLong("fdescflexesid");
                        accNumToDescFlex.put(accNumber, descFlexes);
                    }
                }
                return accNumToDescFlex;
            }, TIME_OUT_SECONDS);
            // 4.根据层级带出核算科目
            Map<Long, Long> associatedAccounts = matchFlex(accountIds, accNumTODescFlexMap, accIdToLongNumberMap);
            resultMap.put(orgId, associatedAccounts);
        }
        return resultMap;
    }

    @Override
    public synchronized boolean existAssociatedAccount(long orgId, long accountTableId) {
        // or() is attached to the org filter, so the query checks (createorg = orgId or
        // ctrlstrategy = 5) and accounttable = accountTableId.
        QFilter accountFilter = new QFilter("createorg", "=", orgId);
        // 增加集团可用的数据
        accountFilter.or("ctrlstrategy", "=", "5");
        QFilter tableFilter = new QFilter("accounttable", "=", accountTableId);
        return QueryServiceHelper.exists(ENITY, new QFilter[]{accountFilter, tableFilter});
    }

    @Override
    public DataSet getAssociatedAccountInfo(Collection<Long> orgIds, long accountTableId) {
        // An empty org list is rejected with a business exception, so the IN clause below is never
        // built without values.
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new KDBizException(ResManager.loadKDString("查询核算组织或科目不能为空。", "AssociatedAccountServiceImpl_0",
                    "fi-bd-common", new Object[0]));
        }
        // b.fnumber is the plain account number, aliased accNumber; queryAssociatedAccounts
        // matches it against single segments of an account's long number, not against the whole
        // long number.
        String selectFields = "a.forgid, a.fdescflexesid, b.fnumber \"accNumber\", a.fctrlstrategy";
        // 获取个性化的数据
        SqlBuilder sqlBuilder = getPrivateSql(selectFields, accountTableId, orgIds);
        DataSet selfDataSet = DB.queryDataSet("getSelfAssociatedAccount", DBRoute.of("fi"), sqlBuilder);
        // 获取全局可用的数据
        SqlBuilder globalSqlBuilder = getGlobalSql(selectFields, accountTableId);
        DataSet globalDataSet = DB.queryDataSet("getGlobalAssociatedAccount", DBRoute.of("fi"), globalSqlBuilder);
        // The union is returned open; the caller owns it and must close it, as
        // queryAssociatedAccounts does with try-with-resources.
        return selfDataSet.union(globalDataSet);
    }

    private SqlBuilder getPrivateSql(String selectFields, long accountTableId, Collection<Long> orgIds) {
        SqlBuilder selfSqlBuilder = new SqlBuilder();
        selfSqlBuilder.append("select", new Object[0]).append(selectFields, new Object[0]);
        selfSqlBuilder.append("from t_bd_associated_account a inner join t_bd_account b on a.faccountid = b.fid where ",
                new Object[0]);
        selfSqlBuilder.append(" b.faccounttableid = ? ", new Object[]{accountTableId});
        selfSqlBuilder.append(" and a.fenable = ? ", new Object[]{"1"});
        // Only this query is limited to the given orgs; appendIn binds each org id as a parameter.
        selfSqlBuilder.appendIn(" and a.forgid ", orgIds.toArray());
        selfSqlBuilder.append(" and a.fctrlstrategy = ? ", new Object[]{"7"});
        return selfSqlBuilder;
    }

    private SqlBuilder getGlobalSql(String selectFields, long accountTableId) {
        SqlBuilder selfSqlBuilder = new SqlBuilder();
        selfSqlBuilder.append("select", new Object[0]).append(selectFields, new Object[0]);
        selfSqlBuilder.append("from t_bd_associated_account a inner join t_bd_account b on a.faccountid = b.fid where ",
                new Object[0]);
        selfSqlBuilder.append(" b.faccounttableid = ? ", new Object[]{accountTableId});
        selfSqlBuilder.append(" and a.fenable = ? ", new Object[]{"1"});
        // No org condition here: strategy 5 rows apply to every organization that uses this
        // account table.
        selfSqlBuilder.append(" and a.fctrlstrategy = ? ", new Object[]{"5"});
        return selfSqlBuilder;
    }

    @Override
    public Map<Long, Set<Long>> getDescAssTyeGroupByDescFlexId(Set<Long> descFlexs) {
        Map<Long, Set<Long>> flexToGroupMap = new HashMap<>(8);
        QFilter descFlexFilter = new QFilter("id", "in", descFlexs);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getDescAssTyeGroupByDescFlexId", "bd_desc_flexes", "entry.descasstype,id", descFlexFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long descFlexId = row.getLong("id");
                long descAssTypeId = row.getLong("entry.descasstype");
                // Each row is one entry of a flex record, so a flex with three entries gives three
                // rows that collect into one set of descasstype ids under that flex id.
                flexToGroupMap.computeIfAbsent(descFlexId, k -> new HashSet<>(8)).add(descAssTypeId);
            }
        }
        return flexToGroupMap;
    }

    private Map<Long, String> getAccLongNumberById(Set<Long> accountIds) {
        // 查询科目longnumber，拆成多个层级
        Map<Long, String> idToLongNumberMap = new HashMap<>(8);
        // 科目查询
        try (DataSet accountDataSet = BatchProcessUtil.batchQueryDataSet(accountIds, batchAccountIds -> {
            // BatchProcessUtil runs this query once per batch of ids; accounts not found in
            // bd_accountview get no entry in the returned map.
            QFilter accountFilter = new QFilter("id", "in", batchAccountIds);
            return QueryServiceHelper.queryDataSet("idTranAccLongNumberId", "bd_accountview", "id, longnumber", accountFilter.toArray(), null);
        })) {
            while (accountDataSet.hasNext()) {
                Row row = accountDataSet.next();
                long accountId = row.getLong("id");
                String longNumber = row.getString("longnumber");
                idToLongNumberMap.put(accountId, longNumber);
            }
        }
        return idToLongNumberMap;
    }

    private Map<Long, Long> matchFlex(Set<Long> accountIds, Map<String, Long> accLongNumToDescFlexIdMap, Map<Long, String> accIdToLongNumMap) {
        Map<Long, Long> resultMap = new HashMap<>(8);
        // accLongNumToDescFlexIdMap: accNumber -> descFlexId
        for (Long accountId : accountIds) {
            // getDescFlex splits this value, so every id needs an entry from getAccLongNumberById.
            String accLongNumber = accIdToLongNumMap.get(accountId);
            long descFlexId = getDescFlex(accLongNumber, accLongNumToDescFlexIdMap);
            resultMap.put(accountId, descFlexId);
        }
        return resultMap;
    }

    /**
     * 从子级到父级匹配核算科目
     * 
     * @param accLongNumber  accLongNumber
     * @param accLongNumToDescFlexIdMap accLongNumToDescFlexIdMap
     * @return result
     */
    private long getDescFlex(String accLongNumber, Map<String, Long> accLongNumToDescFlexIdMap) {
        // For a long number 1001_100101_10010101 the loop tries 10010101, then 100101, then 1001,
        // so the most specific level that has an associated record wins; 0 is returned when no
        // segment matches.
        String[] numbers = accLongNumber.split("_");
        for (int i = numbers.length - 1; i >= 0; i--) {
            String accNumber = numbers[i];
            if (accLongNumToDescFlexIdMap.containsKey(accNumber)) {
                return accLongNumToDescFlexIdMap.get(accNumber);
            }
        }
        return 0;
    }

    /**
     * 构建缓存key
     * 
     * @param orgId orgId
     * @param accountTable accountTable
     * @return key
     */
    private String buildKey(long orgId, long accountTable) {
        // For org 10 and table 20 this gives getAssociateAccount_10_20, so each org and table pair
        // has its own cached map.
        return "getAssociateAccount_" + orgId + "_" + accountTable;
    }
}
