package kd.bos.ext.fi.accountref.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>会计科目版本化："银行科目对应"版本化<p>
 */
public class AccountMappingVersionImpl implements IAccountTableRefService {

    private static Log logger = LogFactory.getLog(AccountMappingVersionImpl.class);

    @Override
    public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        // Opens a new transaction independent of the caller's; any exception marks it for rollback
        // and is rethrown so the caller still sees the failure.
        try (TXHandle handle = TX.requiresNew("kd.bos.ext.fi.accountref.impl.ReciprocalSchemeImpl.enable")) {
            try {
                long oldAccountTableId = accountIdRef.getOldAccountTableId();
                QFilter orgF = new QFilter("createorg", "=", orgId);
                QFilter sourceTableF = new QFilter("srcacttable", "=", oldAccountTableId);
                // 查询"银行科目对应"引用点
                DynamicObject[] accountMappings = BusinessDataServiceHelper.load(
                        "bd_accountmapping",
                        "",
                        new QFilter[]{orgF, sourceTableF}
                );
                // The loaded mappings are only read here and nothing is changed or saved, so
                // enabling leaves "bd_accountmapping" data untouched.
                for (DynamicObject accountMapping : accountMappings) {
                    accountMapping.getLong("srcacttable_id");//原科目表
                }
            } catch (Exception e) {
                logger.info(AcctUpdateUtil.printError(e));
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 查找科目控制
     *
     * @param accountIds
     * @return
     */
    private Map<Long, Boolean> getAcheckAccountIds(Set<Long> accountIds) {
        // Accounts missing from the cache lookup get no entry, so callers must treat a null from
        // get as unknown rather than false.
        Map<Long, Boolean> map = new HashMap<>(accountIds.size());
        Map<Object, DynamicObject> dyns = BusinessDataServiceHelper.loadFromCache("bd_accountview",
                new QFilter("id", "in", accountIds).toArray());
        for (DynamicObject row : dyns.values()) {
            map.put(row.getLong("id"), row.getBoolean("accheck"));
        }
        return map;
    }

    /**
     * 科目表版本化停用处理
     *
     * @param orgId
     * @param disableDate
     * @param accountIdRef
     */
    @Override
    public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        // 1. 如果新旧科目表为同一个表，恢复同步的历史数据
        Long oldAccountTableId = accountIdRef.getOldAccountTableId();
        Long newAccountTableId = accountIdRef.getNewAccountTableId();
        // Uses equals on boxed Long values; comparing with == would test object identity and could
        // fail for ids outside the small cached range.
        if (oldAccountTableId.equals(newAccountTableId)) {
            // Same table: only mapping rows this service recorded (source 1) are mapped back; enable
            // records none, and rows the common replacement changed (source 0) are restored by it.
            // Different tables: rows for the new table are deleted outright.
            returnAccountId(orgId, disableDate, accountIdRef);
        } else {
            // 删除新科目表对应的数据
            DeleteServiceHelper.delete(
                    "bd_accountmapping",
                    new QFilter[]{
                            new QFilter("createorg", "=", orgId),
                            new QFilter("srcacttable", "=", newAccountTableId)
                    }
            );
        }
    }

    /**
     * 停用时由新的科目恢复为旧的科目，并删除变更记录
     *
     * @param accountIdRef
     * @param orgId
     * @param disableDate
     */
    private void returnAccountId(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        String selectFields = "id,metadata,fieldtype,dataid,dataentryid,org,fieldname,entryname,reaccountid,afaccountid,versiondate,recordsource";
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("metadata", "=", "bd_accountmapping"));
        filters.add(new QFilter("fieldtype", "=", "acct"));
        filters.add(new QFilter("recordsource", "=", "1"));
        filters.add(new QFilter("versiondate", "=", disableDate));
        // Restricts restore to update records whose original account is one of the old keys in the
        // current mapping, and only for records stamped with the disable date.
        Set<Long> oldIds = accountIdRef.getAccountRef().getOldAndNewAccountRef().keySet();
        //启用的时候生成的记录，reaccountid是旧的科目
        filters.add(new QFilter("reaccountid", "in", oldIds));
        DynamicObjectCollection collection = QueryServiceHelper.query(
                "bd_account_updaterecord",
                selectFields,
                filters.toArray(new QFilter[0])
        );
        List<Long> ids = new ArrayList<>(collection.size());
        List<Long> dataIds = new ArrayList<>(collection.size());
        // Maps account row id to the original account recorded for that row.
        Map<Long, Long> newAndOldIds = new HashMap<>(collection.size());
        for (DynamicObject dyn : collection) {
            ids.add(dyn.getLong("id"));
            dataIds.add(dyn.getLong("dataid"));
            newAndOldIds.put(dyn.getLong("dataentryid"), dyn.getLong("reaccountid"));
        }
        // Loads each mapping by the data id taken from the records. Duplicate data ids from several
        // changed rows on one mapping are passed through as they are.
        DynamicObject[] dyns = BusinessDataServiceHelper.load(
                dataIds.toArray(new Long[0]),
                MetadataServiceHelper.getDataEntityType("bd_accountmapping")
        );
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection accounts = dyn.getDynamicObjectCollection("account");
            for (DynamicObject account : accounts) {
                Long rowId = Long.valueOf(account.getPkValue() + "");
                if (newAndOldIds.containsKey(rowId)) {
                    account.set("fbasedataid_id", newAndOldIds.get(rowId));
                }
            }
        }
        // Saves the restored mappings before deleting the change records, so a save failure still
        // leaves the records available for another restore.
        SaveServiceHelper.save(dyns);
        // 删除变更记录
        DeleteServiceHelper.delete(
                "bd_account_updaterecord",
                new QFilter("id", "in", ids).toArray()
        );
    }
}
