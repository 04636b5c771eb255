/*
 * Finds the accounts of one account table that are assigned to one using organization and returns
 * them keyed by long number. The SQL step collects account ids through the usage join, then the
 * full bd_accountview objects are loaded by those ids and indexed.
 */
package kd.fi.bd.accounthealth.executor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DebugTrace;

public class BuildDataExecutor implements IAccountBuild {
    private static final Log log = LogFactory.getLog(BuildDataExecutor.class);

    @Override
    public Map<String, DynamicObject> build(long accountTable, long orgId) {
        return query(accountTable, orgId);
    }

    protected Map<String, DynamicObject> query(long accountTable, long orgId) {
        SqlBuilder sql = new SqlBuilder();
        // Selects a.fid under the alias id, which the row loop below reads back.
        sql.append(" select a.fid ", new Object[] {}).append("id", new Object[] {});
        sql.append("  from  t_bd_account_u u ", new Object[] {});
        sql.append(" inner join t_bd_account a ON u.fdataid=a.fid ", new Object[] {});
        sql.append(" where a.faccounttableid= ? ", new Object[] {accountTable});
        // Only account rows whose end date equals AccountVersionUtil.getEndDate() are kept.
        sql.append(" and a.fenddate= ? ", new Object[] {AccountVersionUtil.getEndDate()});
        sql.append(" and u.FUSEORGID =? ", new Object[] {orgId});

        // A set, so an account id that appears in several usage rows is loaded only once.
        Set<Long> ids = new HashSet(8);
        try (DataSet dataSet = DB.queryDataSet("BuildDataExecutor", DBRoute.of("fi"), sql);) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }

        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("bd_accountview");
        DynamicObject[] accounts = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);
        Map<String, DynamicObject> accountsNumMap = new HashMap(8);
        // If the load returns null or no objects, the returned map stays empty.
        if(accounts != null && accounts.length > 0) {
            for(DynamicObject account:accounts) {
                // The compute call always replaces the stored value, so when two loaded accounts
                // share a long number the one seen later is kept.
                accountsNumMap.compute(account.getString("longnumber"), (key,value) -> {
                    value = account;
                    return value;
                });
            }
        }
        // The whole map is logged only when debug tracing is enabled.
        if(DebugTrace.enable()) {
            log.info("build data org:{},acctTable:{},accountsNumMap:{}", orgId,accountTable,accountsNumMap);
        }
        return accountsNumMap;
    }
}
