/*
 * Checks whether given accounts are used by account-table reference relations or account mapping
 * relations in a set of orgs, and collects the findings per relation. batchCheckAccountTableRef
 * splits the orgs into batches for checkAccountTableRef. That method first gets the matching
 * relation ids from getOrgUseAccountTableRef and then reads their entry rows with SQL.
 * checkAccountMappingRef does the same over the DataSet from getOrgAccountMappingRef. Both pass
 * each row to checkExistRef, which fills one CheckAccountReferenceResult per relation id.
 * checkCurrency takes such a result map and runs the currency control check between an account and
 * its mapped partner.
 */
package kd.bos.ext.fi.accountref;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.business.service.cashitem.AccountCashFlowService;
import kd.fi.bd.business.vo.PresetCashFlowItemRelation;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.DebugTrace;

public class AccountTableRefUtils {
    private static final Log LOG = LogFactory.getLog(AccountCashFlowService.class);

    //查询存在的映射关系：按组织分批校验科目是否被科目表引用关系使用
    public static Map<Long, CheckAccountReferenceResult> batchCheckAccountTableRef(Long accountTableId, Set<Long> orgIds, Set<Long> accIds, Date enableDate) {
        Map<Long, CheckAccountReferenceResult> relMap = new HashMap<>(8);
        final long tick = System.currentTimeMillis();
        try {
            // Example: 2,500 org ids give batches of 1000, 1000 and 500, so checkAccountTableRef
            // runs three times. A null orgIds set throws here.
            List<List<Long>> orgList = Lists.partition(new ArrayList<>(orgIds), 1000);
            for (List<Long> batchOrg : orgList) {
                Map<Long, CheckAccountReferenceResult> checkRes = AccountTableRefUtils.checkAccountTableRef(accountTableId, batchOrg, accIds, enableDate);
                if (!CollectionUtils.isEmpty(checkRes)) {
                    // Keys are relation ids, so a relation found by two batches keeps the later
                    // batch's result.
                    relMap.putAll(checkRes);

                }
            }
        } finally {
            // The cost is logged from finally, so it is also logged when a batch throws, but only
            // while DebugTrace is enabled.
            if (DebugTrace.enable()) {
                LOG.info("batchCheckAccountTableRef_cost: {}, accTableId: {}, orgIds: {}", System.currentTimeMillis() - tick, accountTableId, orgIds);
            }
        }
        return relMap;
    }


    /**
     * 查询存在的映射关系：验证所有的账号是否有使用到新科目表的版本
     *
     * @return 引用表id与引用结果的映射，无引用时为空
     */
    public static Map<Long, CheckAccountReferenceResult> checkAccountTableRef(Long accountTableId, List<Long> orgIds, Set<Long> accIds, Date enableDate) {
        Set<Object> useAccountTableRefs = AccountTableRefUtils.getOrgUseAccountTableRef(accountTableId, orgIds, enableDate);
        // With no relation ids there is nothing to query, so an empty map is returned instead of
        // running an IN clause with no values.
        if (CollectionUtils.isEmpty(useAccountTableRefs)) {
            return new HashMap<>(8);
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select foldaccountid,fnewaccountid,fid from t_bd_accounttablerefentry ");
        // The three appendIn calls must stay in this order: the second one opens a parenthesis
        // that the trailing append closes, which gives fid in (...) and (old in accIds or new in
        // accIds).
        sqlBuilder.appendIn(" where fid ", useAccountTableRefs.toArray());
        sqlBuilder.appendIn(" and ( foldaccountid ", accIds.toArray());
        sqlBuilder.appendIn(" or fnewaccountid ", accIds.toArray()).append(");");

        Map<Long, CheckAccountReferenceResult> tableRefOldAndNewAccMap = new HashMap<>(8);
        try (DataSet dataSet = DB.queryDataSet("kd.fi.bd.util.AccountTableRefUtils.checkAccountTableRef", DBRoute.of("fi"), sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long oldaccountId = row.getLong("foldaccountid");
                Long newaccountId = row.getLong("fnewaccountid");
                Long accountTableRefId = row.getLong("fid");
                // Rows of the same relation accumulate into one result. The first row creates and
                // stores it, and later rows change the stored object in place, so it does not need
                // to be put back.
                if (tableRefOldAndNewAccMap.containsKey(accountTableRefId)) {
                    CheckAccountReferenceResult referenceInfo = tableRefOldAndNewAccMap.get(accountTableRefId);
                    if (Objects.isNull(referenceInfo)) {
                        referenceInfo = new CheckAccountReferenceResult();
                    }
                    checkExistRef(accIds, oldaccountId, newaccountId, referenceInfo);
                } else {
                    CheckAccountReferenceResult referenceInfo = new CheckAccountReferenceResult();
                    checkExistRef(accIds, oldaccountId, newaccountId, referenceInfo);
                    tableRefOldAndNewAccMap.put(accountTableRefId, referenceInfo);
                }
            }
        }
        return tableRefOldAndNewAccMap;
    }

    /**
     * Adds whichever side of the pair is among accIds to the referenced set, but records the
     * old-to-new pair even when only one side matches. Example: accIds {5} and row old 5, new 9
     * give referenced {5} and mapping 5 to 9. A later row with the same old id overwrites its
     * mapping.
     */
    private static void checkExistRef(Set<Long> accIds, Long oldaccountId, Long newaccountId, CheckAccountReferenceResult referenceInfo) {
        if (accIds.contains(oldaccountId)) {
            referenceInfo.getReferencedAccountSet().add(oldaccountId);
        }
        if (accIds.contains(newaccountId)) {
            referenceInfo.getReferencedAccountSet().add(newaccountId);
        }
        referenceInfo.getOldToNewAccounMappingMap().put(oldaccountId, newaccountId);
    }

    /**
     * 获取组织（含下级组织）使用的科目表引用关系
     */
    public static Set<Object> getOrgUseAccountTableRef(Long accountTableId, List<Long> orgIds, Date enableDate) {
        List<QFilter> useQFilters = new ArrayList<>(10);
        // Replaces the parameter with the org list plus subordinate orgs, so the relations used by
        // child orgs are found too. The caller's list is not changed.
        orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", orgIds, true);
        QFilter tableFilter = new QFilter("oldacttable", "=", accountTableId);
        tableFilter.or(new QFilter("newacttable", "=", accountTableId));
        // The org filter is added only when the helper returns one. Without it, the relations are
        // filtered by account table only.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", new ArrayList<>(orgIds), false);
        if (Objects.nonNull(orgFilter)) {
            useQFilters.add(orgFilter);
        }
        useQFilters.add(tableFilter);
        // With a date, only relations whose enable date is on or after it are kept. With null,
        // relations of any date qualify.
        if (Objects.nonNull(enableDate)) {
            useQFilters.add(new QFilter("enabledate", ">=", enableDate));
        }
        List<Object> accountTableRefs = QueryServiceHelper.queryPrimaryKeys("AccountTableRefUtils.getOrgUseAccountTableRef#", "bd_accounttableref", useQFilters.toArray(new QFilter[0]), null, -1);
        return CollectionUtils.isEmpty(accountTableRefs) ? new HashSet<>(8) : new HashSet<>(accountTableRefs);
    }

    // 判断是否为类型为预置现金流量项目关联关系 entity
    public static boolean isGl_presetcashflowitem(String entityNumber, boolean isAccTableVersion) {
        // The flag is tested first, so a null entity number is harmless when the flag is false and
        // throws when it is true.
        return isAccTableVersion && entityNumber.equals("gl_presetcashflowitem");
    }

    public static Optional<DynamicObject> dealPresetCashFlowEntry(Set<PresetCashFlowItemRelation> presetCashFlowItemRelations, DynamicObject entry, String accountLongNumber, long newAccountId) {
        // 保证结果不重
        String dc = entry.getString("dc");
        Long assgrpId = entry.getLong("assgrp_id");
        // De-duplication depends on the set treating relations built from the same long number, dc
        // and assgrp id as equal.
        PresetCashFlowItemRelation presetCashFlowItemRelation = new PresetCashFlowItemRelation(accountLongNumber, dc, assgrpId);
        // A null set records nothing; set add returns false for an already-seen relation, which
        // yields empty.
        if (presetCashFlowItemRelations == null || presetCashFlowItemRelations.add(presetCashFlowItemRelation)) {
            // A new entry is created and returned only for a relation not seen before in the
            // shared set.
            DynamicObject newEntry = AccountCashFlowService.createRelationShip(entry, presetCashFlowItemRelation, newAccountId);
            return Optional.of(newEntry);
        } else {
            return Optional.empty();
        }
    }

    //true-有引用；false-无引用
    public static boolean checkAccountTableReference(DynamicObject account, boolean isVersion, long accountIdForCheck) {
        Set<Long> accIds = new HashSet<>(8);
        accIds.add(accountIdForCheck);
        long accountTableId = account.getLong("accounttable_id");

        Set<Long> useOrgIds = new HashSet<>(8);
        useOrgIds.add(account.getLong("useorg_id"));
        Map<Long, CheckAccountReferenceResult> checkRes = new HashMap<>(8);
        if (isVersion) {
            checkRes = batchCheckAccountTableRef(accountTableId, useOrgIds, accIds, account.getDate("startdate"));
        } else {
            checkRes = batchCheckAccountTableRef(accountTableId, useOrgIds, accIds, null);
        }
        for (Map.Entry<Long, CheckAccountReferenceResult> referenceRes : checkRes.entrySet()) {
            CheckAccountReferenceResult res = referenceRes.getValue();
            // A relation whose referenced set is empty does not count as a reference, even if it
            // recorded mapping pairs.
            if (!CollectionUtils.isEmpty(res.getReferencedAccountSet())) {
                return true;
            }

        }
        return false;
    }

    /**
     * 查询映射关系中存在的映射关系：验证所有的账号是否有使用到新科目表的版本
     *
     * @return 映射关系id与引用结果的映射，无引用时为空
     */
    public static Map<Long, CheckAccountReferenceResult> checkAccountMappingRef(Long accountTableId, Set<Long> orgIds, Set<Long> accIds) {
        DataSet dataSet = getOrgAccountMappingRef(accIds, orgIds);
        if (dataSet == null) {
            return new HashMap<>(8);
        }
        Map<Long, CheckAccountReferenceResult> accountMappingMap = new HashMap<>(8);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long oldaccountId = row.getLong("mappinginfoentry.srcact");
                Long newaccountId = row.getLong("mappinginfoentry.goalact");
                Long accountMappingId = row.getLong("id");
                if (accountMappingMap.containsKey(accountMappingId)) {
                    CheckAccountReferenceResult referenceInfo = accountMappingMap.get(accountMappingId);
                    if (Objects.isNull(referenceInfo)) {
                        referenceInfo = new CheckAccountReferenceResult();
                    }
                    checkExistRef(accIds, oldaccountId, newaccountId, referenceInfo);
                } else {
                    CheckAccountReferenceResult referenceInfo = new CheckAccountReferenceResult();
                    checkExistRef(accIds, oldaccountId, newaccountId, referenceInfo);
                    accountMappingMap.put(accountMappingId, referenceInfo);
                }
            }
        } finally {
            // The DataSet is closed in finally because the query helper hands it over open.
            dataSet.close();
        }
        return accountMappingMap;
    }


    /**
     * 获取组织（含下级组织）中引用了指定科目的科目映射关系
     */
    public static DataSet getOrgAccountMappingRef(Set<Long> accountIds, Set<Long> orgIds) {
        List<QFilter> useQFilters = new ArrayList<>(10);
        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("10", new ArrayList<>(orgIds), true);
        useQFilters.add(new QFilter("mappingtype", "=", "0"));
        QFilter tableFilter = new QFilter("mappinginfoentry.srcact", "in", accountIds);
        tableFilter.or(new QFilter("mappinginfoentry.goalact", "in", accountIds));
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountmapping", new ArrayList<>(allSubordinateOrgs), false);
        if (Objects.nonNull(orgFilter)) {
            useQFilters.add(orgFilter);
        }
        useQFilters.add(tableFilter);
        DataSet dataSet = QueryServiceHelper.queryDataSet("checkAccountMappingRef",  "bd_accountmapping",
                "id,mappinginfoentry.srcact, mappinginfoentry.goalact", useQFilters.toArray(new QFilter[0]), null);
        return dataSet;
    }

    /**
     * Returns the currency check for the first mapping pair, in map iteration order, that has a
     * non-zero new account. That pair need not involve this account. Returns false when no pair
     * has one. Example: account 5 with pair 5 to 9 checks the account against view 9; pair 3 to 5
     * checks view 3 against the account.
     */
    public static boolean checkCurrency(Map<Long, CheckAccountReferenceResult> checkRes, DynamicObject account) {
        long accountId = account.getLong("id");
        for (Map.Entry<Long, CheckAccountReferenceResult> referenceResMap : checkRes.entrySet()) {
            CheckAccountReferenceResult result = referenceResMap.getValue();
            if (Objects.isNull(result))
                continue;
            Map<Long, Long> accountMappingInfo = result.getOldToNewAccounMappingMap();
            Set<Long> oldAndNewAccountIdSet = new HashSet<>(8);
            for (Map.Entry<Long, Long> entry : accountMappingInfo.entrySet()) {
                oldAndNewAccountIdSet.add(entry.getKey());
                Long newAccountId = entry.getValue();
                // A null or zero new id means the old account has no target, so nothing is loaded
                // for it.
                if (newAccountId != null && newAccountId != 0L) {
                    oldAndNewAccountIdSet.add(entry.getValue());
                }
            }
            if (CollectionUtils.isEmpty(oldAndNewAccountIdSet))
                continue;
            // All accounts of one result are loaded in one cache call before the pairs are
            // examined.
            Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache(oldAndNewAccountIdSet.toArray(), "bd_accountview");
            for (Map.Entry<Long, Long> accountMapping : accountMappingInfo.entrySet()) {
                long oldAccountId = accountMapping.getKey();
                Long newAccountId = accountMapping.getValue();
                if (newAccountId != null && newAccountId != 0L) {
                    if (accountId == oldAccountId) {
                        return AccountVersionControlChecker.accountCurrencyControlCheck(account, dynamicObjects.get(newAccountId));
                    } else {
                        return AccountVersionControlChecker.accountCurrencyControlCheck(dynamicObjects.get(oldAccountId), account);
                    }
                }
            }
        }
        return false;
    }
}
