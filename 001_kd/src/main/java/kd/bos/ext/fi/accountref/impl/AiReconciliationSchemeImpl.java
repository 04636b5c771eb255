/*
 * Moves reconciliation schemes of one organization from an old account table and old accounts to
 * new ones when a version is enabled, and moves them back when it is disabled. enable runs in its
 * own new transaction; if the tables differ it first rewrites each scheme's account table, then
 * rewrites account ids in three places: the modularentryentity rows, the assistentry rows, and the
 * assistacct sub-rows under basedataentry. Every change is written as a bd_account_updaterecord
 * that stores the scheme id, row id, old and new id, entry name, field type and version date.
 * disable, also in a new transaction, queries those records by organization and date, writes the
 * old values back and deletes the records, so it relies on enable having recorded them.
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
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对账规则
 */
public class AiReconciliationSchemeImpl implements IAccountTableRefService {

    /**
     * Used only to log the stack text of a failure before the transaction is rolled back.
     */
    private static Log logger = LogFactory.getLog(AiReconciliationSchemeImpl.class);


    /**
     * 设置启用版本时执行：替换科目表及科目
     *
     * @param orgId
     * @param enableDate
     * @param accountIdRef
     */
    @Override
    public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        // requiresNew gives the table and account replacement a transaction of its own, so both
        // steps commit or roll back together whatever the caller is doing.
        try (TXHandle handle = TX.requiresNew("kd.bos.ext.fi.accountref.impl.AiReconciliationSchemeImpl.enable")) {
            // 1. 科目表替换
            try {
                // The table step runs only when the old and new table ids differ; the account step
                // below runs in both cases.
                if (accountIdRef.getOldAccountTableId() != (accountIdRef.getNewAccountTableId())) {
                    replaceAccountTableId(orgId, enableDate, accountIdRef);
                }
                // 2. 核算项切换
                replaceAccountId(orgId, enableDate, accountIdRef);
            } catch (Exception e) {
                // Logs the error, marks the transaction for rollback so no partial scheme or
                // record save is committed, then rethrows so the caller sees the failure.
                logger.info(AcctUpdateUtil.printError(e));
                handle.markRollback();
                throw e;
            }
        }
    }


    /**
     * 替换科目数据
     *
     * @param orgId
     * @param enableDate
     * @param accountIdRef
     */
    private void replaceAccountId(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        // Schemes are selected by organization and by any of the three account fields holding an
        // old account id; the old-to-new map's key set is that set of old ids.
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("createorg.id", "=", orgId));
        Set<Long> acctIds = accountIdRef.getAccountRef().getOldAndNewAccountRef().keySet();
        Map<Long, Long> oldAndNewAccountRef = accountIdRef.getAccountRef().getOldAndNewAccountRef();
        // The three conditions are joined with or, so a scheme is loaded if any one of its rows
        // refers to an old account.
        filters.add(
                new QFilter("modularentryentity.account.id", "in", acctIds)
                        .or(new QFilter("assistentry.tab1_account.id", "in", acctIds))
                        .or("basedataentry.assistacct.fbasedataid_id", "in", acctIds)// 核算维度：辅助核算项目 分录页
        );
        // Loads full scheme objects, with their entry collections, keyed by primary key.
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(
                "ai_reconciliation_scheme",
                filters.toArray(new QFilter[0])
        );
        // With no matching scheme, nothing is saved and no update record is written.
        if (dataMap != null && !dataMap.isEmpty()) {
            List<DynamicObject> dyns = new ArrayList<>(dataMap.size());
            List<DynamicObject> updateRecords = new ArrayList<>(dataMap.size());
            for (DynamicObject dyn : dataMap.values()) {
                // Rows of modularentryentity hold the account directly; each row whose account is
                // an old id gets its mapped new id, e.g. account 100 mapped to 200 becomes 200 and
                // a record of 100 to 200 is kept for that row.
                DynamicObjectCollection entrys = dyn.getDynamicObjectCollection("modularentryentity");
                // 核算维度：科目
                for (DynamicObject entry : entrys) {
                    Long oldAcctId = entry.getLong("account_id");
                    if (acctIds.contains(oldAcctId)) {
                        entry.set(
                                "account_id",
                                oldAndNewAccountRef.get(oldAcctId)
                        );
                        // Records scheme id, row primary key, organization, field name, old and
                        // new account, entry name, type acct and the version date; disable uses
                        // the entry name to find the collection again and the row key to find the
                        // row.
                        DynamicObject updateRecord = AcctUpdateUtil.buildUpdateRecord(
                                "ai_reconciliation_scheme",
                                dyn.getLong("id"),
                                Long.valueOf(entry.getPkValue() + ""),
                                orgId,
                                "account",
                                oldAcctId,
                                oldAndNewAccountRef.get(oldAcctId),
                                "modularentryentity",
                                "acct",
                                enableDate,
                                "0"
                        );
                        updateRecords.add(updateRecord);
                    }
                }
                // 科目页签页  核算维度：辅助核算项目
                entrys = dyn.getDynamicObjectCollection("assistentry");
                // Same swap for the account field on the assistentry rows, with its own field and
                // entry names in the record.
                for (DynamicObject entry : entrys) {
                    Long oldAcctId = entry.getLong("tab1_account_id");
                    if (acctIds.contains(oldAcctId)) {
                        entry.set(
                                "tab1_account_id",
                                oldAndNewAccountRef.get(oldAcctId)
                        );
                        DynamicObject updateRecord = AcctUpdateUtil.buildUpdateRecord(
                                "ai_reconciliation_scheme",
                                dyn.getLong("id"),
                                Long.valueOf(entry.getPkValue() + ""),
                                orgId,
                                "tab1_account",
                                oldAcctId,
                                oldAndNewAccountRef.get(oldAcctId),
                                "assistentry",
                                "acct",
                                enableDate,
                                "1"
                        );
                        updateRecords.add(updateRecord);
                    }
                }
                // 分录页  核算维度：辅助核算项目
                entrys = dyn.getDynamicObjectCollection("basedataentry");
                for (DynamicObject entry : entrys) {
                    // Each basedataentry row holds a collection of assistacct values; the swap and
                    // the record are made per sub-row, so the recorded row key is the sub-row's
                    // key, not the parent row's.
                    DynamicObjectCollection baseentrys = entry.getDynamicObjectCollection("assistacct");
                    for (DynamicObject baseentry : baseentrys) {
                        Long oldAcctId = baseentry.getLong("fbasedataid_id");
                        if (acctIds.contains(oldAcctId)) {
                            baseentry.set(
                                    "fbasedataid_id",
                                    oldAndNewAccountRef.get(oldAcctId)
                            );
                            // The entry name stored is basedataentry, which disable uses to search
                            // the assistacct sub-rows of every basedataentry row.
                            DynamicObject updateRecord = AcctUpdateUtil.buildUpdateRecord(
                                    "ai_reconciliation_scheme",
                                    dyn.getLong("id"),
                                    Long.valueOf(baseentry.getPkValue() + ""),
                                    orgId,
                                    "assistacct",
                                    oldAcctId,
                                    oldAndNewAccountRef.get(oldAcctId),
                                    "basedataentry",
                                    "acct",
                                    enableDate,
                                    "1"
                            );
                            updateRecords.add(updateRecord);
                        }
                    }
                }
                // Every loaded scheme is saved, since the query only returned schemes with at
                // least one matching reference.
                dyns.add(dyn);
            }
            // Schemes are saved before their update records; both saves share the enable
            // transaction, so a failure in either undoes both.
            SaveServiceHelper.save(dyns.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 替换科目表
     *
     * @param orgId
     * @param enableDate
     * @param accountIdRef
     */
    private void replaceAccountTableId(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        // Only schemes of this organization that still point at the old account table are changed.
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("createorg.id", "=", orgId));
        filters.add(new QFilter("accounttable.id", "=", accountIdRef.getOldAccountTableId()));
        // Loads just the id and account table fields, which is all this step sets and saves.
        DynamicObject[] dyns = BusinessDataServiceHelper.load(
                "ai_reconciliation_scheme",
                "id,accounttable",
                filters.toArray(new QFilter[0])
        );
        if (dyns != null && dyns.length > 0) {
            List<DynamicObject> updateRecords = new ArrayList<>(dyns.length);
            for (DynamicObject dyn : dyns) {
                // Points the scheme at the new table; its rows are handled separately by
                // replaceAccountId.
                dyn.set("accounttable_id", accountIdRef.getNewAccountTableId());
                // The table is a header field, so the row key is 0 and there is no entry name;
                // field type accttable keeps these records apart from the per-account records
                // during disable.
                DynamicObject updateRecord = AcctUpdateUtil.buildUpdateRecord(
                        "ai_reconciliation_scheme",
                        dyn.getLong("id"),
                        0L,
                        orgId,
                        "accounttable",
                        accountIdRef.getOldAccountTableId(),
                        accountIdRef.getNewAccountTableId(),
                        null,
                        "accttable",
                        enableDate,
                        "1"
                );
                updateRecords.add(updateRecord);
            }
            // Saves the changed schemes first, then the records that let disable restore the old
            // table.
            SaveServiceHelper.save(dyns);
            SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 返回本单据检查的结果。
     *
     * @param orgId
     * @param effDate
     * @param accountIdRef
     * @return
     */
    @Override
    public CheckResult enableCheck(long orgId, Date effDate, AccountTableRef accountIdRef) {
        // Returns a fresh CheckResult without examining any scheme, so enabling is never blocked
        // here.
        return new CheckResult();
    }

    /**
     * 当前版本停用时的处理：恢复科目表及科目
     *
     * @param orgId
     * @param currEffDate
     * @param accountIdRef
     */
    @Override
    public void disable(long orgId, Date currEffDate, AccountTableRef accountIdRef) {
        // Runs both restore steps in one new transaction, so a failure in the account step also
        // undoes the table restore.
        try (TXHandle handle = TX.requiresNew("kd.bos.ext.fi.accountref.impl.AiReconciliationSchemeImpl.disable")) {
            // 1. 科目表恢复
            try {
                // Selects every record column, although only id, dataid, dataentryid, entryname
                // and reaccountid are read below.
                String selectFields = "id,metadata,fieldtype,dataid,dataentryid,org,fieldname,entryname,reaccountid,afaccountid,versiondate,recordsource";
                List<QFilter> filters = new ArrayList<>(6);
                filters.add(new QFilter("metadata", "=", "ai_reconciliation_scheme"));
                filters.add(new QFilter("fieldtype", "=", "accttable"));
                filters.add(new QFilter("versiondate", "=", currEffDate));
                filters.add(new QFilter("org", "=", orgId));
                // Matches only table records made for this exact old and new table pair on this
                // date and organization; if none exist, no scheme is changed.
                filters.add(new QFilter("reaccountid", "=", accountIdRef.getOldAccountTableId()));
                filters.add(new QFilter("afaccountid", "=", accountIdRef.getNewAccountTableId()));


                DynamicObjectCollection collection = QueryServiceHelper.query(
                        "bd_account_updaterecord",
                        selectFields,
                        filters.toArray(new QFilter[0])
                );
                List<Long> ids = new ArrayList<>(collection.size());
                List<Long> dataIds = new ArrayList<>(collection.size());
                for (DynamicObject dyn : collection) {
                    ids.add(dyn.getLong("id"));
                    dataIds.add(dyn.getLong("dataid"));
                }
                // Loads the full schemes named by the records and sets each one back to the old
                // table.
                DynamicObject[] dyns = BusinessDataServiceHelper.load(
                        dataIds.toArray(new Long[0]),
                        MetadataServiceHelper.getDataEntityType("ai_reconciliation_scheme")
                );
                for (DynamicObject dyn : dyns) {
                    dyn.set("accounttable_id", accountIdRef.getOldAccountTableId());
                }
                // Saves the restored schemes before deleting their records, so a failed save
                // leaves the records in place for another attempt.
                SaveServiceHelper.save(dyns);
                // 删除变更记录
                DeleteServiceHelper.delete(
                        "bd_account_updaterecord",
                        new QFilter("id", "in", ids).toArray()
                );


                // 2. 核算项恢复
                filters.clear();
                // Both lists are reused; ids must be emptied because the table records it held are
                // already deleted.
                ids.clear();

                filters.add(new QFilter("metadata", "=", "ai_reconciliation_scheme"));
                filters.add(new QFilter("fieldtype", "=", "acct"));
                filters.add(new QFilter("versiondate", "=", currEffDate));
                filters.add(new QFilter("org", "=", orgId));
                // 启用时候reaccountid是旧值 afaccountid是新值
                filters.add(new QFilter(
                        "afaccountid",
                        "in",
                        accountIdRef.getAccountRef().getOldAndNewAccountRef().values()
                ));
                // Finds account records whose new value is one of the new account ids for this
                // organization and date, covering all three entry types in one query.
                collection = QueryServiceHelper.query("bd_account_updaterecord", selectFields, filters.toArray(new QFilter[0]));
                // Holds one loaded scheme per scheme id, so several records for the same scheme
                // all change one copy that is saved once.
                Map<Long, DynamicObject> datas = new HashMap<>(collection.size());
                for (DynamicObject dyn : collection) {
                    ids.add(dyn.getLong("id"));
                    String entryname = dyn.getString("entryname");
                    // Each scheme is loaded once; all its update records restore rows of that copy.
                    // A scheme is saved even when the entry name matches none of the three
                    // branches below; its record is still deleted.
                    DynamicObject dynamicObject = datas.computeIfAbsent(
                            dyn.getLong("dataid"),
                            id -> BusinessDataServiceHelper.loadSingle(id, "ai_reconciliation_scheme")
                    );
                    // 核算维度：科目
                    if ("modularentryentity".equals(entryname)) {
                        // For a modularentryentity record the row with the recorded key gets the
                        // old account back; e.g. dataentryid 5 with reaccountid 100 sets row 5's
                        // account to 100.
                        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("modularentryentity");
                        for (DynamicObject entry : entrys) {
                            // Row keys are compared by turning the primary key into a string and
                            // parsing it as a Long; a non-numeric key would throw and roll back
                            // the transaction.
                            if (Long.valueOf(entry.getPkValue() + "").equals(dyn.getLong("dataentryid"))) {
                                entry.set("account_id", dyn.getLong("reaccountid"));
                            }
                        }
                        // 科目页签页  核算维度：辅助核算项目
                    } else if ("assistentry".equals(entryname)) {
                        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("assistentry");
                        for (DynamicObject entry : entrys) {
                            if (Long.valueOf(entry.getPkValue() + "").equals(dyn.getLong("dataentryid"))) {
                                entry.set("tab1_account_id", dyn.getLong("reaccountid"));
                            }
                        }
                        // 分录页  核算维度：辅助核算项目
                    } else if ("basedataentry".equals(entryname)) {
                        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("basedataentry");
                        for (DynamicObject entry : entrys) {
                            DynamicObjectCollection baseentrys = entry.getDynamicObjectCollection("assistacct");
                            for (DynamicObject baseentry : baseentrys) {
                                // Searches the assistacct sub-rows of every basedataentry row,
                                // since the record keeps the sub-row key but not its parent row.
                                if (Long.valueOf(baseentry.getPkValue() + "").equals(dyn.getLong("dataentryid"))) {
                                    baseentry.set("fbasedataid_id", dyn.getLong("reaccountid"));
                                }
                            }
                        }
                    }
                }
                // Saves each scheme touched by any record before deleting the account records.
                SaveServiceHelper.save(datas.values().toArray(new DynamicObject[0]));
                // 删除变更记录
                DeleteServiceHelper.delete(
                        "bd_account_updaterecord",
                        new QFilter("id", "in", ids).toArray()
                );
            } catch (Exception e) {
                // Same rollback handling as enable: log, mark rollback, rethrow.
                logger.info(AcctUpdateUtil.printError(e));
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 返回本单据检查的结果。
     *
     * @param orgId
     * @param disableDate
     * @param accountIdRef
     * @return
     */
    @Override
    public CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        // Returns a fresh CheckResult without examining any data, so disabling is never blocked
        // here.
        return new CheckResult();
    }
}
