/*
 * Switches the accounts referenced in gl_accedit documents of one organisation from old to new
 * ids, and switches them back. enable loads the documents whose accounts rows hold an old id,
 * replaces each such id with its mapped new id, and builds one update record per replaced row
 * through AcctUpdateUtil. disable queries bd_account_updaterecord for the same organisation, date
 * and new ids, puts reaccountid back into the row named by dataentryid, and deletes those records.
 * Each runs in its own new transaction that is rolled back and rethrown on failure; the two check
 * methods return a fresh CheckResult without inspecting anything.
 */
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
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * gl_accedit 中科目引用的替换与还原服务类
 */
public class GlAcceditImpl implements IAccountTableRefService {
    private static Log logger = LogFactory.getLog(GlAcceditImpl.class);

    @Override
    public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        // A new transaction means a failure here rolls back only these saves, not any transaction
        // of the caller.
        try (TXHandle h = TX.requiresNew("kd.bos.ext.fi.accountref.impl.GlAcceditImpl.enable")) {
            try {
                List<QFilter> filters = new ArrayList<>(2);
                filters.add(new QFilter("org.id", "=", orgId));
                // The keys of the old-to-new map are the old account ids; the query keeps this
                // organisation's documents that hold any of them in the accounts field.
                Set<Long> acctIds = accountIdRef.getAccountRef().getOldAndNewAccountRef().keySet();
                Map<Long, Long> oldAndNewAccountRef = accountIdRef.getAccountRef().getOldAndNewAccountRef();
                filters.add(new QFilter("entryentity.accounts.fbasedataid_id", "in", acctIds));
                Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache("gl_accedit",
                        filters.toArray(new QFilter[0]));
                // Returning here lets try-with-resources close the handle without marking
                // rollback, since nothing has been written.
                if (dataMap == null || dataMap.isEmpty())
                    return;

                List<DynamicObject> dyns = new ArrayList<>(dataMap.size());
                List<DynamicObject> updateRecords = new ArrayList<>(dataMap.size());
                for (DynamicObject dyn : dataMap.values()) {
                    DynamicObjectCollection entrys = dyn.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        DynamicObjectCollection baseentrys = entry.getDynamicObjectCollection("accounts");
                        for (DynamicObject baseentry : baseentrys) {
                            Long oldAcctId = baseentry.getLong("fbasedataid_id");
                            // Rows holding accounts outside the map are left as they are. Example:
                            // with map {101→201}, a row with 101 becomes 201 and a record is built
                            // from old 101, new 201, the row's primary key and enableDate; a row
                            // with 102 is untouched.
                            if (acctIds.contains(oldAcctId)) {
                                baseentry.set("fbasedataid_id", oldAndNewAccountRef.get(oldAcctId));
                                DynamicObject updateRecord = AcctUpdateUtil.buildUpdateRecord("gl_accedit", dyn.getLong("id"),
                                        Long.valueOf(baseentry.getPkValue() + ""), orgId, "accounts", oldAcctId, oldAndNewAccountRef.get(oldAcctId),"entryentity","acct",enableDate,"0");
                                updateRecords.add(updateRecord);
                            }
                        }
                    }
                    // Every loaded document is saved, whether or not one of its rows changed.
                    dyns.add(dyn);
                }
                SaveServiceHelper.save(dyns.toArray(new DynamicObject[0]));
                // Documents are saved before their update records, both inside the same
                // transaction.
                SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // Errors are logged at info level through AcctUpdateUtil.printError before the
                // rollback and rethrow.
                logger.info(AcctUpdateUtil.printError(e));
                h.markRollback();
                throw e;
            }
        }
    }

    @Override
    public CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        return new CheckResult();
    }

    @Override
    public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        try (TXHandle h = TX.requiresNew("kd.bos.ext.fi.accountref.impl.GlAcceditImpl.disable")) {
            try {
                // Of these fields only id, dataid, dataentryid and reaccountid are read below.
                String selectFields = "id,metadata,fieldtype,dataid,dataentryid,org,fieldname,entryname,reaccountid,afaccountid,versiondate,recordsource";
                List<QFilter> filters = new ArrayList<>(6);
                // 查询更新记录
                filters.add(new QFilter("metadata", "=", "gl_accedit"));
                filters.add(new QFilter("fieldtype", "=", "acct"));
                // Records match only when their version date equals disableDate exactly and
                // afaccountid is one of the new ids in the map.
                filters.add(new QFilter("versiondate", "=", disableDate));
                filters.add(new QFilter("org", "=", orgId));
                filters.add(new QFilter("afaccountid", "in", accountIdRef.getAccountRef().getOldAndNewAccountRef().values()));
                DynamicObjectCollection collection = QueryServiceHelper.query("bd_account_updaterecord", selectFields, filters.toArray(new QFilter[0]));
                List<Long> ids = new ArrayList<>(collection.size());
                Map<Long, DynamicObject> dyns = new HashMap<>(collection.size());
                for (DynamicObject dyn : collection) {
                    ids.add(Long.valueOf(dyn.getLong("id")));
                    // Each document is loaded once; all its update records restore rows of that copy.
                    DynamicObject dynamicObject = dyns.computeIfAbsent(dyn.getLong("dataid"), id -> BusinessDataServiceHelper.loadSingle(id, "gl_accedit"));
                    DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        DynamicObjectCollection baseEntrys = entry.getDynamicObjectCollection("accounts");
                        for (DynamicObject baseEntry : baseEntrys) {
                            // Row keys are compared as Long values built from the primary key's
                            // text, so only the row whose key equals the stored dataentryid is
                            // restored.
                            if (Long.valueOf(baseEntry.getPkValue() + "").equals(dyn.getLong("dataentryid"))) {
                                baseEntry.set("fbasedataid_id", Long.valueOf(dyn.getLong("reaccountid")));
                            }
                        }
                    }
                }
                SaveServiceHelper.save(dyns.values().toArray(new DynamicObject[0]));
                // Every queried record is deleted, including those whose row was not found in its
                // document.
                DeleteServiceHelper.delete("bd_account_updaterecord", new QFilter("id", "in", ids).toArray());
            } catch (Exception e) {
                logger.info(AcctUpdateUtil.printError(e));
                h.markRollback();
                throw e;
            }
        }
    }

    @Override
    public CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        // Returns a new CheckResult without checking anything, as enableCheck does.
        return new CheckResult();
    }
}
