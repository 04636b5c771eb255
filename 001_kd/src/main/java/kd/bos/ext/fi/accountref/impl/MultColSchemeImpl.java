/*
 * Moves one org's multi-column settings (gl_multcol_scheme) from old accounts to new ones when an
 * account mapping is enabled, and moves them back when it is disabled. In enable, if the account
 * table stays the same, the header account and each entry's accountnum are rewritten in place, and
 * one update record is saved per changed field. If the table changes, the org's schemes on the new
 * table are deleted and replaced by remapped clones of the old-table schemes. In disable, the
 * same-table case goes through returnAccountId, which reads those update records back. The
 * different-table case only deletes the clones. Each public method runs in its own new
 * transaction, which is rolled back when an exception occurs.
 */
package kd.bos.ext.fi.accountref.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核算项目多列设置
 */
public class MultColSchemeImpl implements IAccountTableRefService {
	private static Log logger = LogFactory.getLog(MultColSchemeImpl.class);


    @Override
    public void enable(long orgId, java.util.Date enableDate, AccountTableRef accountIdRef) {
        // requiresNew opens a transaction separate from the caller's. Closing the handle at the
        // end of the try-with-resources commits the work unless markRollback was called.
        try (TXHandle handle = TX.requiresNew("kd.bos.ext.fi.accountref.impl.MultColSchemeImpl.enable")) {
            try {
                List<QFilter> qfilters = new ArrayList<>(3);
                Long newAccountTableId = accountIdRef.getNewAccountTableId();
                Long oldAccountTableId = accountIdRef.getOldAccountTableId();
                // Keys are the account ids being replaced and values are their replacements. Ids
                // that are not keys are left as they are.
                Map<Long, Long> map = accountIdRef.getAccountRef().getOldAndNewAccountRef();
                map.values();

                qfilters.add(new QFilter("org.id", "=", orgId));
                qfilters.add(new QFilter("accounttable.id", "=", oldAccountTableId));

                // Loads every scheme of this org on the old table, keyed by primary key. An empty
                // result makes both branches save nothing.
                Map<Object, DynamicObject> mapdyns = BusinessDataServiceHelper.loadFromCache("gl_multcol_scheme", qfilters.toArray(new QFilter[] {}));
                List<DynamicObject> updateRecords = new ArrayList<>(mapdyns.size());

                //会计科目表相同
                if (newAccountTableId.equals(oldAccountTableId)) {
                    DynamicObject updateRecord;
                    // Example: with map {100→200}, a header account 100 becomes 200 and gets a
                    // record with entry id 0L and 100→200. Each entry row holding 100 gets its own
                    // record carrying that row's primary key.
                    for (DynamicObject dyn : mapdyns.values()) {
                        Long accountId = dyn.getLong("account_id");
                        if (map.containsKey(accountId)) {
                            dyn.set("account_id", map.get(accountId));
                            dyn.set("number", dyn.getString("account.number"));
                            // Entry id 0L marks a header-level record, and returnAccountId uses
                            // dataentryid == 0 to route it back to account_id rather than to an
                            // entry row.
                            updateRecord = AcctUpdateUtil.buildUpdateRecord("gl_multcol_scheme",
                                    dyn.getLong("id"), 0L, orgId, "account", accountId, map.get(accountId), null, "acct", enableDate, "1");
                            updateRecords.add(updateRecord);
                        }

                        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entity : entryentity) {
                            Long accountnumId = entity.getLong("accountnum_id");
                            if (map.containsKey(accountnumId)) {
                                entity.set("accountnum_id", map.get(accountnumId));
                                updateRecord = AcctUpdateUtil.buildUpdateRecord("gl_multcol_scheme",
                                        dyn.getLong("id"), Long.valueOf(entity.getPkValue() + ""), orgId, "accountnum", accountnumId, map.get(accountnumId), null, "acct", enableDate, "1");
                                updateRecords.add(updateRecord);
                            }
                        }
                    }

                    // Both saves happen in one transaction, so if the scheme save fails, the
                    // update records saved just before it are rolled back too.
                    SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[] {}));

                    SaveServiceHelper.save(mapdyns.values().toArray(new DynamicObject[] {}));
                } else {
                    // The schemes are cloned rather than edited, so the rows on the old table keep
                    // their old accounts. For that reason this branch writes no update records.
                    CloneUtils util = new CloneUtils(true, true);
                    //删除新会计科目表数据
                    DeleteServiceHelper.delete("gl_multcol_scheme", new QFilter[] {new QFilter("org.id", "=", orgId),
                            new QFilter("accounttable.id", "=", newAccountTableId)});

                    // Deleting the new table's schemes first means a repeated enable replaces the
                    // earlier copies instead of adding a second set.
                    List<DynamicObject> list = new ArrayList<>(mapdyns.size());

                    for (DynamicObject dyn : mapdyns.values()) {
                        DynamicObject dynamicObject = (DynamicObject) util.clone(dyn);
                        // Clearing the id makes the save insert a new scheme instead of
                        // overwriting the original it was cloned from.
                        dynamicObject.set("id", null);
                        dynamicObject.set("accounttable_id", newAccountTableId);

                        Long accountId = dyn.getLong("account_id");
                        dynamicObject.set("account_id", map.get(accountId));
                        dynamicObject.set("number", dynamicObject.getString("account.number"));

                        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entity : entryentity) {
                            System.out.println();
                            Long accountnumId = entity.getLong("accountnum_id");
                            entity.set("accountnum_id", map.get(accountnumId));
                        }

                        list.add(dynamicObject);
                    }
                    SaveServiceHelper.save(list.toArray(new DynamicObject[] {}));
                }
            } catch (Exception e) {
                // The error text is logged, the transaction is marked for rollback, and the
                // exception is rethrown, so the caller sees the failure and nothing from this run
                // is kept.
                logger.info(AcctUpdateUtil.printError(e));
                handle.markRollback();
                throw e;
            }
        }
    }

	@Override
	public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		try (TXHandle handle = TX.requiresNew("kd.bos.ext.fi.accountref.impl.MultColSchemeImpl.disable")) {
			try {
				Long oldAccountTableId = accountIdRef.getOldAccountTableId();
				Long newAccountTableId = accountIdRef.getNewAccountTableId();

				//会计科目表相同
				if (oldAccountTableId.equals(newAccountTableId)) {
					// Same table: the schemes were changed in place, so the accounts must be
					// restored from the update records written by enable.
					returnAccountId(orgId, disableDate, accountIdRef);
				} else {
					// Different table: enable only added clones on the new table, so deleting them
					// is enough to undo it.
					QFilter[] filters = new QFilter[] { new QFilter("org.id", QCP.equals, orgId),
							new QFilter("accounttable.id", QCP.equals, newAccountTableId) };
					DeleteServiceHelper.delete("gl_multcol_scheme", filters);
				}

			} catch (Exception e) {
				logger.info(AcctUpdateUtil.printError(e));
				handle.markRollback();
				throw e;
			}
		}
	}

	private void returnAccountId(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		// reaccountid holds the account before the change, and dataid and dataentryid locate the
		// scheme and entry row it belongs to.
		String selectFields = "id,metadata,fieldtype,dataid,dataentryid,org,fieldname,entryname,reaccountid,afaccountid,versiondate,recordsource";
		List<QFilter> filters = new ArrayList<>(5);
		filters.add(new QFilter("metadata", QCP.equals, "gl_multcol_scheme"));
		filters.add(new QFilter("fieldtype", QCP.equals, "acct"));
		// Only records whose version date equals the disable date are restored. Records written by
		// enable carry the enable date, so the two dates must match for this method to find them.
		filters.add(new QFilter("versiondate", QCP.equals, disableDate));
		// Records are matched on afaccountid against the new account ids in the map, within this org.
		filters.add(new QFilter("afaccountid", QCP.in, accountIdRef.getAccountRef().getOldAndNewAccountRef().values()));
		filters.add(new QFilter("org", QCP.equals, orgId));

		//查询更新记录 需要更新主表会计科目与分录  所以dataid与dataentryid 都要查询
		DynamicObjectCollection collection = QueryServiceHelper.query("bd_account_updaterecord", selectFields,
				filters.toArray(new QFilter[] {}));
		List<Long> ids = new ArrayList<>(collection.size());
		List<Long> dataIds = new ArrayList<>(collection.size());
		// Header and entry restorations are kept apart because both use the same reaccountid field
		// but land in different columns.
		Map<Long, Long> headerOldIds = new HashMap<>(collection.size());
		Map<Long, Long> entryOldIds = new HashMap<>(collection.size());

		for (DynamicObject dyn : collection) {
			ids.add(dyn.getLong("id"));
			dataIds.add(dyn.getLong("dataid"));
			// Example: records (dataid 5, entry 0, re 100) and (dataid 5, entry 9, re 100) give
			// headerOldIds {5→100} and entryOldIds {9→100}.
			if (dyn.getLong("dataentryid") == 0L) {
				headerOldIds.put(dyn.getLong("dataid"), dyn.getLong("reaccountid"));
			} else {
				entryOldIds.put(dyn.getLong("dataentryid"), dyn.getLong("reaccountid"));
			}
		}

		//查询对应的多列设置
		DynamicObject[] dyns = BusinessDataServiceHelper.load(dataIds.toArray(new Long[] {}),
				MetadataServiceHelper.getDataEntityType("gl_multcol_scheme"));

		for (DynamicObject dyn : dyns) {
			Long schemeId = dyn.getLong("id");
			if (headerOldIds.containsKey(schemeId)) {
				dyn.set("account_id", headerOldIds.get(schemeId));

				// The number is re-read from the restored account. If that account cannot be
				// loaded, the scheme keeps its current number.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(headerOldIds.get(schemeId), "bd_accountview");
				if(dynamicObject != null){
					dyn.set("number", dynamicObject.getString("number"));
				}
			}

			DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
			for (DynamicObject entity : entryentity) {
				// Entry primary keys are converted to Long through their string form so they can
				// match the keys in entryOldIds.
				Long entryId = Long.valueOf(entity.getPkValue() + "");
				if (entryOldIds.containsKey(entryId)) {
					entity.set("accountnum_id", entryOldIds.get(entryId));
				}
			}
		}
		//将修改后的数据保存到数据库
		SaveServiceHelper.save(dyns);

		//删除更新记录
		DeleteServiceHelper.delete("bd_account_updaterecord", new QFilter("id", QCP.in, ids).toArray());
	}
}
