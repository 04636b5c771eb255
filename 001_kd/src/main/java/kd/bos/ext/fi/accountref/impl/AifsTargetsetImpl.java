/*
 * Re-points target-set records (aifs_targetset) from an old account table and old accounts to new
 * ones, and later puts them back. On enable, each changed record gets a bd_account_updaterecord
 * row that holds the record id, the before and after ids, a field type and the enable date as its
 * version date. Disable looks up those rows by the disable date, restores the before ids and
 * deletes the rows. This only works when disable is given the same date that enable was. Neither
 * enable nor disable uses the org id, and both check methods pass everything.
 */
package kd.bos.ext.fi.accountref.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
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

public class AifsTargetsetImpl implements IAccountTableRefService{
	
	/**
	 * Used only to log the error text of a failed enable or disable before it rolls back.
	 */
	private static Log logger = LogFactory.getLog(AifsTargetsetImpl.class);
	
	@Override
	public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
		
		// Runs all saves of this call in a new transaction, so the target changes and their update
		// records commit or roll back together.
		try (TXHandle handle = TX.requiresNew(
				"kd.bos.ext.fi.accountref.impl.AifsTargetsetImpl.enable")) {
			try {
				// Moving the table is skipped when both ids match, and no "accttable" records are
				// written for it.
				if(accountIdRef.getNewAccountTableId() != accountIdRef.getOldAccountTableId()) {
					DynamicObject[] dyns = BusinessDataServiceHelper.load("aifs_targetset", "id,accounttable.id accounttableid", new QFilter("accounttable", QCP.equals, accountIdRef.getOldAccountTableId()).toArray());
					List<DynamicObject> updateRecords = new ArrayList<>(dyns.length);
					for (DynamicObject dyn : dyns) {
						dyn.set("accounttable_id", accountIdRef.getNewAccountTableId());
						// The record's "accttable" field type, its before and after table ids and
						// its enableDate version date are exactly what disable filters on to undo
						// this change.
						DynamicObject updateRecord = AcctUpdateUtil.buildUpdateRecord("aifs_targetset", dyn.getLong("id"), 0L, 0L, "accounttable", accountIdRef.getOldAccountTableId(), accountIdRef.getNewAccountTableId(), null, "accttable", enableDate, "1");
						updateRecords.add(updateRecord);
					}
					SaveServiceHelper.save(dyns);
					SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[0]));
				}
				
				// Maps old account ids to new ones: the keys pick which targets to change here,
				// and disable looks up the values.
				Map<Long, Long> map = accountIdRef.getAccountRef().getOldAndNewAccountRef();
				// Only targets whose account field is one of the map's keys are loaded. For
				// example, with the map {101→201}, a target on account 101 is loaded and one on
				// 300 is not.
				DynamicObject[] dyns = BusinessDataServiceHelper.load("aifs_targetset", "id,accountfield.id accountfieldid", new QFilter("accountfield.id", "in", map.keySet()).toArray());
				List<DynamicObject> updateRecords = new ArrayList<>(dyns.length);
				for (DynamicObject dyn : dyns) {
					// The record is built while the field still holds the old account.
					DynamicObject updateRecord = AcctUpdateUtil.buildUpdateRecord("aifs_targetset", dyn.getLong("id"), 0L, 0L, "accountfield", dyn.getLong("accountfield.id"), map.get(dyn.getLong("accountfield.id")), null, "acct", enableDate, "1");
					// The target now holds the mapped new id, for example 201.
					dyn.set("accountfield_id", map.get(dyn.getLong("accountfield.id")));
					updateRecords.add(updateRecord);
				}
				SaveServiceHelper.save(dyns);
				SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[0]));
			}catch (Exception e) {
				logger.info(AcctUpdateUtil.printError(e));
				handle.markRollback();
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
		try (TXHandle handle = TX.requiresNew(
				"kd.bos.ext.fi.accountref.impl.AifsTargetsetImpl.disable")) {
			try {
				// Enable writes table records only when the tables differ, so with equal tables the
				// table revert finds nothing and only the accounts are restored.
					String selectFields = "id,metadata,fieldtype,dataid,dataentryid,org,fieldname,"
							+ "entryname,reaccountid,afaccountid,versiondate,recordsource";
					
					List<QFilter> filters = new ArrayList<QFilter>(5);  
					
					filters.add(new QFilter("metadata", QCP.equals, "aifs_targetset"));
					filters.add(new QFilter("fieldtype", QCP.equals, "accttable"));
					// An exact match on version date means only the records written by an enable
					// with this same date are undone.
					filters.add(new QFilter("versiondate", QCP.equals, disableDate));
					filters.add(new QFilter("reaccountid", QCP.equals, accountIdRef.getOldAccountTableId()));
					filters.add(new QFilter("afaccountid", QCP.equals, accountIdRef.getNewAccountTableId()));
					
					DynamicObjectCollection collection = QueryServiceHelper.query("bd_account_updaterecord", selectFields, filters.toArray(new QFilter[0]));
					List<Long> ids = new ArrayList<Long>(collection.size());
					List<Long> dataIds = new ArrayList<Long>(collection.size());
					for (DynamicObject dyn : collection) {
						ids.add(dyn.getLong("id"));
						dataIds.add(dyn.getLong("dataid"));
					}
					// Loads the full target records named by the records' dataid, so their table
					// can be set back.
					DynamicObject[] dyns = BusinessDataServiceHelper.load(dataIds.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("aifs_targetset"));
					for (DynamicObject dyn : dyns) {
						dyn.set("accounttable_id", accountIdRef.getOldAccountTableId());
					}
					SaveServiceHelper.save(dyns);
					// The records that were used are deleted, so running disable again for the
					// same date finds nothing.
					DeleteServiceHelper.delete("bd_account_updaterecord", new QFilter("id", QCP.in, ids).toArray());
					
					filters.clear();
					ids.clear();
					dataIds.clear();
					filters.add(new QFilter("metadata", QCP.equals, "aifs_targetset"));
					filters.add(new QFilter("fieldtype", QCP.equals, "acct"));
					filters.add(new QFilter("versiondate", QCP.equals, disableDate));
					// Matches records whose after id is one of the new account ids from the
					// mapping.
					filters.add(new QFilter("afaccountid", QCP.in, accountIdRef.getAccountRef().getOldAndNewAccountRef().values()));
					
					collection = QueryServiceHelper.query("bd_account_updaterecord", selectFields, filters.toArray(new QFilter[0]));
					Map<Long, Long> newAndOldIds = new HashMap<Long, Long>(collection.size());
					for (DynamicObject dyn : collection) {
						ids.add(dyn.getLong("id"));
						dataIds.add(dyn.getLong("dataid"));
						// Keyed by target id and giving the old id, so targets sharing a new id
						// each get back their own old id.
						newAndOldIds.put(dyn.getLong("dataid"), dyn.getLong("reaccountid"));
					}
					dyns = BusinessDataServiceHelper.load(dataIds.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("aifs_targetset"));
					for (DynamicObject dyn : dyns) {
						// The target id is the key for finding the old account id.
						dyn.set("accountfield_id", newAndOldIds.get(dyn.getLong("id")));
					}
					SaveServiceHelper.save(dyns);
					DeleteServiceHelper.delete("bd_account_updaterecord", new QFilter("id", QCP.in, ids).toArray());
			}catch (Exception e) {
				logger.info(AcctUpdateUtil.printError(e));
				handle.markRollback();
				throw e;
			}
			
		}
	}

	@Override
	public CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		return new CheckResult();
	}
	
	

}
