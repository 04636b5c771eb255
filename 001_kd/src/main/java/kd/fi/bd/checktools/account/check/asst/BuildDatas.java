/*
 * Loads the accounts that belong to one org in the current account table and stores them, grouped
 * by account number, on the org's context for later check steps. process picks how accounts are
 * matched to the org. For a father context it looks up account ids through the usage table
 * t_bd_account_u by use org; otherwise it matches the account's creating org. queryDatas adds the
 * account-table and end-date filters that both paths share and loads bd_accountview records. It
 * returns false when none match, which process passes back as its result.
 */
package kd.fi.bd.checktools.account.check.asst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * 根据入参组装科目参数部分
 */
public class BuildDatas extends AbstractAccountCheckSubscribe {

    @Override
    protected boolean process(AccountCheckEvent accountCheckEvent) throws Exception {
        boolean doNext = true;

        OrgSingleAccountCtx orgSingleAccountCtx = accountCheckEvent.getAccountChecker().getOrgSingleAccountCtx();

        if (orgSingleAccountCtx.isFather()) {
            doNext = queryDatas(orgSingleAccountCtx, f -> {
                SqlBuilder sql = new SqlBuilder();
                // The alias "id" appended right after "a.fid" names the column that
                // row.getLong("id") reads below.
                sql.append(" select a.fid ", new Object[0]).append("id", new Object[0]);
                sql.append(" from  t_bd_account_u u ", new Object[0]);
                sql.append(" inner join t_bd_account a ON u.fdataid=a.fid ", new Object[0]);
                // The two parameters bind in order to the two placeholders: the context's account
                // table id, then this org's id.
                sql.append(" where a.faccounttableid= ? ", new Object[]{f.getCtx().getAccountTableId()});
                sql.append(" and u.FUSEORGID = ? ", new Object[]{f.getOrgId()});
                List<Long> objs = new ArrayList<>(10);
                DataSet dataSet = DB.queryDataSet("LongNumberCheckSubscribeServiceImpl", DBRoute.of("fi"), sql);
                try {
                    for (Row row : dataSet) {
                        objs.add(row.getLong("id"));
                    }
                } finally {
                    // The data set is closed in finally so its cursor is released even if reading
                    // a row throws.
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
                List<QFilter> qFilterList = new ArrayList<>(1);
                qFilterList.add(new QFilter("id", "in", objs));
                return qFilterList;
            });
        } else {
            doNext = queryDatas(orgSingleAccountCtx, f -> {
                List<QFilter> qFilterList = new ArrayList<>(1);
                qFilterList.add(new QFilter("createorg.id", "=", f.getOrgId()));
                return qFilterList;
            });
        }
        return doNext;
    }

    /**
     * func supplies the org-specific filters; they are joined here with the shared ones, and all
     * filters are applied together.
     */
    private boolean queryDatas(OrgSingleAccountCtx orgSingleAccountCtx, Function<OrgSingleAccountCtx, List<QFilter>> func) {
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.addAll(func.apply(orgSingleAccountCtx));
        qFilterList.add(new QFilter("accounttable.id", "=", orgSingleAccountCtx.getCtx().getAccountTableId()));
        // Only account versions whose end date equals AccountVersionUtil.getEndDate() are loaded.
        qFilterList.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));

        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("bd_accountview");
        Map<Object, DynamicObject> accountsIdMap = BusinessDataServiceHelper.loadFromCache(dataEntityType, qFilterList.toArray(new QFilter[0]));
        if (accountsIdMap == null || accountsIdMap.size() == 0){
            return false;
        }

        Map<String, Set<OrgAccount>> accountsNumMap = new HashMap<>(accountsIdMap.size());
        for (Map.Entry<Object, DynamicObject> accountsIdMapEntry : accountsIdMap.entrySet()) {
            DynamicObject accountObj = accountsIdMapEntry.getValue();
            // Groups accounts by number: two records numbered 1001 end up as one key holding a set
            // of two OrgAccount entries, while entries that OrgAccount.equals treats as equal,
            // because they hold equal account objects, collapse into one.
            accountsNumMap.compute(accountObj.getString("number"), (k, v) -> {
                if (v == null) {
                    v = new HashSet<>(10);
                }
                v.add(new OrgAccount(accountObj));
                return v;
            });
        }
        // The new map replaces whatever the context held before.
        orgSingleAccountCtx.setAccounts(accountsNumMap);
        return true;
    }

}
