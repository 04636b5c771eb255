/*
 * Carries an organisation's financial report definitions over to a new account mapping and undoes
 * that. When the old and new account tables are the same, enable rewrites the account ids in the
 * entries of the balance-sheet and income formula records in place. It writes one
 * bd_account_updaterecord row per changed entry, and disable uses these rows to restore the old
 * ids. When the tables differ, enable copies the org's balance-sheet, income, cash-flow and
 * formula records and its tax-assignment rows into the new table, first deleting any existing
 * copies there. Disable then deletes every such row for the new table. Both directions run in a
 * new transaction that rolls back and rethrows on any exception.
 */
package kd.bos.ext.fi.accountref.impl;

import java.util.ArrayList;
import java.util.Collection;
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

public class AnasysReportUtilImpl implements IAccountTableRefService {
	
	private static Log logger = LogFactory.getLog(AnasysReportUtilImpl.class);


	@Override
	public void enable(long orgId,Date enableDate, AccountTableRef accountIdRef) {
		
		// Every delete, copy and update done by enable happens in this one new transaction.
		try (TXHandle handle = TX.requiresNew(
				"kd.bos.ext.fi.accountref.impl.AnasysReportUtilImpl.enable")) {
			try {
				Long oldAccountTableId = accountIdRef.getOldAccountTableId();
				Long newAccountTableId = accountIdRef.getNewAccountTableId();
				// Equal table ids mean accounts are swapped within one table; any other pair means
				// the whole report set is copied.
				if(oldAccountTableId.equals(newAccountTableId)) {
					replaceDynamicObject( orgId, enableDate, accountIdRef);
				}else {
					copyDynamictObject(orgId, accountIdRef);
				}

			}catch (Exception e) {
				logger.info(AcctUpdateUtil.printError(e));
				handle.markRollback();
				throw e;
			}
			
		}
	
	}
	
	/**
	 * 替换报表公式中的科目
	 * @param orgId
	 * @param enableDate
	 * @param accountIdRef
	 */
	private void replaceDynamicObject( long orgId,Date enableDate, AccountTableRef accountIdRef) {
		
		   Long oldAccountTableId = accountIdRef.getOldAccountTableId();
		   Map<Long, Long> map = accountIdRef.getAccountRef().getOldAndNewAccountRef();
		   List<QFilter> filters = new ArrayList<>(3);
		   filters.add(new QFilter("org", QCP.equals, orgId));
		   filters.add(new QFilter("accounttable.id", QCP.equals, oldAccountTableId));
		   // Matches only formula records that have at least one entry using an old account from
		   // the map.
		   filters.add(new QFilter("entryentity.project.id", QCP.in, map.keySet()));
		   List<DynamicObject> updateRecords = new ArrayList<>(100);
		   Map<Object, DynamicObject> balanceMap = BusinessDataServiceHelper.loadFromCache("gl_balancesheetexpression", filters.toArray(new QFilter[0]));
		   for(DynamicObject dyn : balanceMap.values()) {
			   DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
			   for(DynamicObject entity : entryentity) {
				   Long accountId = entity.getLong("project.id");
				   // An entry whose account has no mapping is left unchanged and gets no record.
				   if(map.containsKey(accountId)) {
					   entity.set("project_id", map.get(accountId));
					   // Each record stores the formula id, the entry id, the org, the before and
					   // after account ids, type "acct" and enableDate. returnAccountId later
					   // finds the record by these values and restores the entry through its entry
					   // id.
					   DynamicObject updateRecord = AcctUpdateUtil.buildUpdateRecord("gl_balancesheetexpression", dyn.getLong("id"), Long.valueOf(entity.getPkValue()+""), orgId, "project", accountId, map.get(accountId), "entryentity","acct", enableDate, "1");
					   updateRecords.add(updateRecord);
				   }
			   }
		   }
		   
		   // The same filter list, on org, old table and mapped accounts, is applied again to the
		   // income formulas.
		   Map<Object, DynamicObject> incomeexpressionMap = BusinessDataServiceHelper.loadFromCache("gl_incomeexpression", filters.toArray(new QFilter[0]));
		   for(DynamicObject dyn : incomeexpressionMap.values()) {
			   DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
			   for(DynamicObject entity : entryentity) {
				   Long accountId = entity.getLong("project.id");
				   if(map.containsKey(accountId)) {
					   entity.set("project_id", map.get(accountId));
					   DynamicObject updateRecord = AcctUpdateUtil.buildUpdateRecord("gl_incomeexpression", dyn.getLong("id"), Long.valueOf(entity.getPkValue()+""), orgId, "project", accountId, map.get(accountId), "entryentity","acct", enableDate, "1");
					   updateRecords.add(updateRecord);
				   }
			   }
		   }
		   
		   // The changed formulas are written before their update records, in the same
		   // transaction.
		   SaveServiceHelper.update(balanceMap.values().toArray(new DynamicObject[0]));
		   SaveServiceHelper.update(incomeexpressionMap.values().toArray(new DynamicObject[0]));
		   SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[0]));
		
	}
	
	/**
	 * 复制对象
	 * @param orgId
	 * @param accountIdRef
	 */
	private void copyDynamictObject(long orgId, AccountTableRef accountIdRef) {
		// Balance sheets have no type filter, so an empty type is passed and ignored.
		copyIncomeDynamicObject("gl_balancesheetedit",orgId, accountIdRef,"");
		
		// Income reports are copied in two passes, "income" and "taxshow". Each pass deletes only
		// its own type in the new table, so the second pass keeps the first pass's copies.
		copyIncomeDynamicObject("gl_incomeedit",orgId, accountIdRef,"income");
		copyIncomeDynamicObject("gl_incomeedit",orgId, accountIdRef,"taxshow");
		
		copyIncomeDynamicObject("gl_cashflowedit",orgId, accountIdRef,"cashflow");
		
		copyTaxassigntable(orgId, accountIdRef);
	}
	
	
	
	/**
	 * 复制gl_taxassigntable到新科目表
	 * @param orgId
	 * @param accountIdRef
	 */
	private void copyTaxassigntable(long orgId, AccountTableRef accountIdRef) {
		// Existing rows for the org in the new table are deleted first, so repeating enable
		// replaces them instead of adding duplicates.
		DeleteServiceHelper.delete("gl_taxassigntable", new QFilter[] {new QFilter("useorg.id", QCP.equals, orgId),new QFilter("accounttable.id", QCP.equals , accountIdRef.getNewAccountTableId())});
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("useorg.id", QCP.equals, orgId));
		qFilters.add(new QFilter("accounttable.id", QCP.equals , accountIdRef.getOldAccountTableId()));
		DynamicObject[] dyns = BusinessDataServiceHelper.loadFromCache("gl_taxassigntable", qFilters.toArray(new QFilter[0])).values().toArray(new DynamicObject[0]);
		List<DynamicObject> list = new ArrayList<>(dyns.length);
		CloneUtils util = new CloneUtils(true, true);
		for(DynamicObject dyn : dyns) {
			DynamicObject sheet = (DynamicObject) util.clone(dyn);
			// The clone's id is cleared and its table set to the new one, so the saved copy does
			// not carry the source row's key.
			sheet.set("id", null);
			sheet.set("accounttable_id", accountIdRef.getNewAccountTableId());
			list.add(sheet);
		}
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}
	
	/**
	 * 复制报表及其公式到新科目表
	 * @param entityName
	 * @param orgId
	 * @param accountIdRef
	 * @param type
	 */
	private void copyIncomeDynamicObject(String entityName,long orgId, AccountTableRef accountIdRef,String type) {
		long oldAccountTableId = accountIdRef.getOldAccountTableId();
		long newAccountTableId = accountIdRef.getNewAccountTableId();
		List<QFilter> filters = new ArrayList<>(3);
		filters.add(new QFilter("org.id", QCP.equals, orgId));
		filters.add(new QFilter("accounttable.id", QCP.equals , oldAccountTableId));
		
		// Every entity except the balance sheet is split by type, so both the load filter and the
		// delete of earlier copies are limited to that type.
		if(!"gl_balancesheetedit".equals(entityName)) {
			filters.add(new QFilter("type", QCP.equals, type));
			DeleteServiceHelper.delete(entityName, new QFilter[] {new QFilter("org.id", QCP.equals, orgId),new QFilter("accounttable.id", QCP.equals , newAccountTableId), new QFilter("type", QCP.equals, type)});
		}else {
			DeleteServiceHelper.delete(entityName, new QFilter[] {new QFilter("org.id", QCP.equals, orgId),new QFilter("accounttable.id", QCP.equals , newAccountTableId)});
		}
		
		
		// Still filters on the old table, because the copies are taken from it.
		Map<Object, DynamicObject> balancesheets = BusinessDataServiceHelper.loadFromCache(entityName, filters.toArray(new QFilter[0]));
		
		List<DynamicObject> sheets = new ArrayList<>(balancesheets.size());
		CloneUtils util = new CloneUtils(true, true);		
		Collection<DynamicObject> values = balancesheets.values();
		for(DynamicObject  balancesheet : values) {
			DynamicObject dyn = (DynamicObject) util.clone(balancesheet);
			dyn.set("id", null);
			dyn.set("accounttable_id", newAccountTableId);
			sheets.add(dyn);
		}
		SaveServiceHelper.save(sheets.toArray(new DynamicObject[0]));
		
		Map<Long, Long> map = accountIdRef.getAccountRef().getOldAndNewAccountRef();  
		// After the reports, their formulas are copied: balance sheets use
		// gl_balancesheetexpression, and both income types and cash flow use gl_incomeexpression
		// with the same type.
		if(!"gl_balancesheetedit".equals(entityName)) {
			entityName = "gl_incomeexpression";
			DeleteServiceHelper.delete(entityName, new QFilter[] {new QFilter("org.id", QCP.equals, orgId),new QFilter("accounttable.id", QCP.equals , newAccountTableId), new QFilter("type", QCP.equals, type)});
		}else {
			entityName = "gl_balancesheetexpression";
			DeleteServiceHelper.delete(entityName, new QFilter[] {new QFilter("org.id", QCP.equals, orgId),new QFilter("accounttable.id", QCP.equals , newAccountTableId)});
		}
		
		// Reuses the old-table filter list, including the type condition when one was added, to
		// pick the formulas to copy.
		Map<Object, DynamicObject> expressions = BusinessDataServiceHelper.loadFromCache(entityName, filters.toArray(new QFilter[0]));
		
		List<DynamicObject> dyns = new ArrayList<>(expressions.size());	
		Collection<DynamicObject> expressionvalues = expressions.values();
		for(DynamicObject dyn :expressionvalues) {
			DynamicObject  dyno = (DynamicObject) util.clone(dyn);
			dyno.set("id", null);
			dyno.set("accounttable_id", newAccountTableId);
			DynamicObjectCollection entryentity = dyno.getDynamicObjectCollection("entryentity");
			// Entries in the copy are remapped directly and no update records are written. Disable
			// removes these copies by deleting them rather than restoring them from records.
			for(DynamicObject entity : entryentity) {
				Long accountId = entity.getLong("project.id");
				 if(map.containsKey(accountId)) {
					 entity.set("project_id", map.get(accountId));
				 }
			}
			dyns.add(dyno);
		}
		SaveServiceHelper.save(dyns.toArray(new DynamicObject[0]));
	}

	@Override
	public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		
		try (TXHandle handle = TX.requiresNew(
				"kd.bos.ext.fi.accountref.impl.AnasysReportUtilImpl.disable")) {
			try {
				
				Long oldAccountTableId = accountIdRef.getOldAccountTableId();
				Long newAccountTableId = accountIdRef.getNewAccountTableId();
				// Restores both formula entities from the update records that enable wrote with
				// this date.
				if(oldAccountTableId.equals(newAccountTableId)) {
					returnAccountId(orgId, disableDate, accountIdRef, "gl_incomeexpression");
					returnAccountId(orgId, disableDate, accountIdRef, "gl_balancesheetexpression");
				}else {
					// Deletes the org's copies in the new table. The report deletes have no type
					// filter, so all types go at once.
					QFilter[] qFilters = {new QFilter("org.id", QCP.equals, orgId),new QFilter("accounttable.id", QCP.equals , newAccountTableId)};
					DeleteServiceHelper.delete("gl_balancesheetedit", qFilters);
					DeleteServiceHelper.delete("gl_incomeedit", qFilters);
					DeleteServiceHelper.delete("gl_cashflowedit", qFilters);
					DeleteServiceHelper.delete("gl_incomeexpression", qFilters);
					DeleteServiceHelper.delete("gl_balancesheetexpression", qFilters);
					// The tax-assignment rows are matched by useorg, not org, as they were when
					// copied.
					DeleteServiceHelper.delete("gl_taxassigntable", new QFilter[] {new QFilter("useorg.id", QCP.equals, orgId),new QFilter("accounttable.id", QCP.equals , accountIdRef.getNewAccountTableId())});
				}
				
			}catch (Exception e) {
				logger.info(AcctUpdateUtil.printError(e));
				handle.markRollback();
				throw e;
			}
			
		}

	}
	
	/**
	 * 还原科目引用单据上，禁用生效日期
	 * @param orgId
	 * @param disableDate
	 * @param accountIdRef
	 * @param entityName
	 */
	private void returnAccountId(long orgId,Date disableDate, AccountTableRef accountIdRef,String entityName) {
		// Restores one formula entity's entry accounts from the update records for the given org
		// and date, then deletes those records.
		String selectFields = "id,metadata,fieldtype,dataid,dataentryid,org,fieldname,"
				+ "entryname,reaccountid,afaccountid,versiondate,recordsource";
		
		List<QFilter> filters = new ArrayList<QFilter>(5);  
		
		filters.add(new QFilter("metadata", QCP.equals, entityName));
		filters.add(new QFilter("org", QCP.equals, orgId));
		filters.add(new QFilter("fieldtype", QCP.equals, "acct"));
		filters.add(new QFilter("versiondate", QCP.equals, disableDate));
		// Matches records whose after id is one of the new account ids, limited by metadata, org,
		// field type and exact version date.
		filters.add(new QFilter("afaccountid", QCP.in, accountIdRef.getAccountRef().getOldAndNewAccountRef().values()));
		
		DynamicObjectCollection collection = QueryServiceHelper.query("bd_account_updaterecord", selectFields, filters.toArray(new QFilter[0]));
		List<Long> ids = new ArrayList<Long>(collection.size());
		List<Long> dataIds = new ArrayList<Long>(collection.size());
		Map<Long, Long> newAndOldIds = new HashMap<Long, Long>(collection.size());
		for (DynamicObject dyn : collection) {
			ids.add(dyn.getLong("id"));
			dataIds.add(dyn.getLong("dataid"));
			// Keyed by entry id, holding the original account recorded for that entry.
			newAndOldIds.put(dyn.getLong("dataentryid"), dyn.getLong("reaccountid"));
		}
		
		// Each formula named by a record's dataid is loaded once with all of its entries.
		DynamicObject[] dyns = BusinessDataServiceHelper.load(dataIds.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType(entityName));
		for(DynamicObject dyn : dyns) {
			DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
			for(DynamicObject entity : entryentity) {
				// Entries with an update record are set back to their recorded old id. All others
				// stay as they are.
				Long entryId = Long.valueOf(entity.getPkValue()+"");
				 // For example, if entry 5001 was changed from 101 to 201, its record has
				 // dataentryid 5001 and reaccountid 101, so the entry gets 101 back.
				 if(newAndOldIds.containsKey(entryId)) {
					 entity.set("project_id", newAndOldIds.get(entryId));
				 }
			}
		}
		SaveServiceHelper.update(dyns);
		// Deleting the records that were used means a second disable for the same date changes
		// nothing.
		DeleteServiceHelper.delete("bd_account_updaterecord", new QFilter("id", QCP.in, ids).toArray());
	}
	
	

}
