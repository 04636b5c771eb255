/*
 * Moves one org's reciprocal schemes (gl_reciprocal_scheme) to a new account table and new
 * accounts, and moves them back on disable. Enable loads the schemes on the old table that contain
 * a mapped account. If the table changes, it first leaves copies marked iscopy '1' on the old
 * table. It then moves the originals to the new table and remaps or drops their account rows
 * according to the new accounts' accheck flag. Every change is logged as an update record. Disable
 * deletes those copies when the table differs, then calls returnAccountId to restore accounts and
 * table from the records. Both methods clear the org's base-data cache afterwards.
 */
package kd.bos.ext.fi.accountref.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 往来方案
 */
public class ReciprocalSchemeImpl implements IAccountTableRefService {
	private static Log logger = LogFactory.getLog(ReciprocalSchemeImpl.class);

	@Override
	public void enable(long orgId, java.util.Date enableDate, AccountTableRef accountIdRef) {
		// Runs in its own transaction. Any exception is logged, marks the transaction for rollback
		// and is rethrown.
		try (TXHandle handle = TX.requiresNew("kd.bos.ext.fi.accountref.impl.ReciprocalSchemeImpl.enable")) {
			try {
				List<QFilter> qfilters = new ArrayList<>(3);
				Long newAccountTableId = accountIdRef.getNewAccountTableId();
				Long oldAccountTableId = accountIdRef.getOldAccountTableId();
				Map<Long, Long> map = accountIdRef.getAccountRef().getOldAndNewAccountRef();
				Set<Long> oldAccountIds = map.keySet();
				Collection<Long> values = map.values();

				// The new ids are copied into a set, so several old accounts mapped to one new
				// account are looked up only once.
				Set<Long> newAccountIds = new HashSet<>(values.size());
				for (Long id : values) {
					newAccountIds.add(id);
				}

				//获取年度会计科目  是否核算值
				Map<Long, Boolean> acheckNewAccountIds = getAcheckAccountIds(newAccountIds);

				qfilters.add(new QFilter("createorg.id", "=", orgId));
				qfilters.add(new QFilter("accounttable.id", "=", oldAccountTableId));
				// Only schemes with at least one account row pointing to an old account are
				// loaded. Schemes without one are not moved to the new table.
				qfilters.add(new QFilter("account.fbasedataid.id", "in", oldAccountIds));

				Map<Object, DynamicObject> mapdyns = BusinessDataServiceHelper.loadFromCache("gl_reciprocal_scheme",
						qfilters.toArray(new QFilter[] {}));

				//会计科目表不同
				if (!newAccountTableId.equals(oldAccountTableId)) {
					// The clones keep the old table id and are flagged iscopy '1', so the old
					// table still has its schemes while the originals move. Disable later finds
					// these clones by that flag.
					CloneUtils util = new CloneUtils(true, true);
					//删除新会计科目表数据
					DeleteServiceHelper.delete("gl_reciprocal_scheme", new QFilter[] {new QFilter("createorg.id", "=", orgId),
							new QFilter("accounttable.id", "=", newAccountTableId)});

					List<DynamicObject> list = new ArrayList<>(mapdyns.size());

					for (DynamicObject dyn : mapdyns.values()) {
						DynamicObject dynamicObject = (DynamicObject) util.clone(dyn);
						// Clearing the id makes the save insert each clone as a new scheme.
						dynamicObject.set("id", null);
						// 是否复制  1 复制生成
						dynamicObject.set("iscopy", '1');

						list.add(dynamicObject);
					}
					SaveServiceHelper.save(list.toArray(new DynamicObject[] {}));
				}

				List<DynamicObject> updateRecords = new ArrayList<>(mapdyns.size());
				DynamicObject updateRecord;
				List<DynamicObject> dyns = new ArrayList<>(mapdyns.size());

				for (DynamicObject dyn : mapdyns.values()) {
					// The originals are the ones moved, for both same and different tables. The
					// accttable record (entry 0L, old→new table id) is what returnAccountId reads
					// to move them back.
					dyn.set("accounttable_id", newAccountTableId);
					updateRecord = AcctUpdateUtil.buildUpdateRecord("gl_reciprocal_scheme", dyn.getLong("id"), 0L, orgId,
							"accounttable", oldAccountTableId, newAccountTableId, null, "accttable", enableDate,
							"1");
					updateRecords.add(updateRecord);

					DynamicObjectCollection accounts = dyn.getDynamicObjectCollection("account");

					Iterator<DynamicObject> iterators = accounts.iterator();

					while (iterators.hasNext()) {
						DynamicObject account = iterators.next();
						Long id = account.getLong("fbasedataid_id");

						// Three cases. If the new account has accheck true, the row is remapped
						// and recorded. If accheck is false, the row is removed. If the new
						// account is missing from the accheck map, the row is kept unchanged.
						// Example: map {100→200, 101→201} with 200 true and 201 false turns row
						// 100 into 200 and drops row 101. A removed row gets no update record.
						if (!acheckNewAccountIds.isEmpty() && acheckNewAccountIds.containsKey(map.get(id))
								&& acheckNewAccountIds.get(map.get(id))) {
							account.set("fbasedataid_id", map.get(id));
							updateRecord = AcctUpdateUtil.buildUpdateRecord("gl_reciprocal_scheme", dyn.getLong("id"),
									Long.valueOf(account.getPkValue() + ""), orgId, "account", id, map.get(id), null,
									"acct", enableDate, "1");
							updateRecords.add(updateRecord);
						} else if (!acheckNewAccountIds.isEmpty() && acheckNewAccountIds.containsKey(map.get(id))
								&& !acheckNewAccountIds.get(map.get(id))) {
							//移除科目
							iterators.remove();
						}
					}
					dyns.add(dyn);
				}
				// The update records and the schemes commit or roll back together in this
				// transaction.
				SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[] {}));
				SaveServiceHelper.save(dyns.toArray(new DynamicObject[] {}));
				// 清理缓存
				clearCache(orgId);
			} catch (Exception e) {
				logger.info(AcctUpdateUtil.printError(e));
				handle.markRollback();
				throw e;
			}
		}
		// This runs only when the transaction closes without an exception. It clears the cache
		// again after the commit, because the call inside the try runs before the commit.
		clearCache(orgId);
	}

	/**
	 * Returns the accheck flag for each id found in bd_accountview. Ids that are not found are
	 * absent from the map, and an empty input gives an empty map.
	 */
	private Map<Long, Boolean> getAcheckAccountIds(Set<Long> accountIds) {
		Map<Long, Boolean> map = new HashMap<>(accountIds.size());
		Map<Object, DynamicObject> dyns = BusinessDataServiceHelper.loadFromCache("bd_accountview", "id,accheck",
				new QFilter("id", "in", accountIds).toArray());

		for (DynamicObject row : dyns.values()) {
			map.put(row.getLong("id"), row.getBoolean("accheck"));
		}
		return map;
	}

	@Override
	public void disable(long orgId, java.util.Date disableDate, AccountTableRef accountIdRef) {
		try (TXHandle handle = TX.requiresNew("kd.bos.ext.fi.accountref.impl.ReciprocalSchemeImpl.disable")) {
			try {
				Long oldAccountTableId = accountIdRef.getOldAccountTableId();
				Long newAccountTableId = accountIdRef.getNewAccountTableId();

				//会计科目表相同
				if (oldAccountTableId.equals(newAccountTableId)) {
					// Same table: nothing was copied, so only the account rows are restored.
					returnAccountId(orgId, disableDate, accountIdRef);
				} else {
					// Different table: the iscopy '1' clones left on the old table are deleted
					// first, so the originals can move back there without duplicates.
					QFilter[] filters = new QFilter[] { new QFilter("createorg.id", QCP.equals, orgId),
							new QFilter("accounttable.id", QCP.equals, oldAccountTableId),
							new QFilter("iscopy", QCP.equals, '1') // 是否复制  1 复制生成
					};
					DeleteServiceHelper.delete("gl_reciprocal_scheme", filters);
					returnAccountId(orgId, disableDate, accountIdRef);
				}
			} catch (Exception e) {
				logger.info(AcctUpdateUtil.printError(e));
				handle.markRollback();
				throw e;
			}
		}
		clearCache(orgId);
	}

	/**
	 * Each account row is set back to the original account its update record holds. As in the
	 * multi-column version, records here are matched on afaccountid and filtered by org.
	 */
	private void returnAccountId(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		String selectFields =
				"id,metadata,fieldtype,dataid,dataentryid,org,fieldname,entryname,reaccountid,afaccountid,versiondate,recordsource";
		List<QFilter> filters = new ArrayList<>(5);
		filters.add(new QFilter("metadata", QCP.equals, "gl_reciprocal_scheme"));
		filters.add(new QFilter("fieldtype", QCP.equals, "acct"));
		filters.add(new QFilter("versiondate", QCP.equals, disableDate));
		// Unlike the multi-column version, this filter goes through org.id. The records written in
		// enable carry the same org.
		filters.add(new QFilter("org.id", QCP.equals, orgId));
		filters.add(new QFilter("afaccountid", QCP.in, accountIdRef.getAccountRef().getOldAndNewAccountRef().values()));

		//查询更新记录 需要更新主表会计科目与分录  所以dataid与dataentryid 都要查询
		DynamicObjectCollection collection = QueryServiceHelper.query("bd_account_updaterecord",
				selectFields, filters.toArray(new QFilter[] {}));
		List<Long> ids = new ArrayList<>(collection.size());
		List<Long> dataIds = new ArrayList<>(collection.size());
		// Keyed by dataentryid only, because every account-level record written in enable names an
		// account row.
		Map<Long, Long> newAndOldIds = new HashMap<>(collection.size());

		for (DynamicObject dyn : collection) {
			ids.add(dyn.getLong("id"));
			dataIds.add(dyn.getLong("dataid"));
			// Keyed by account row id, holding the original account recorded for that row.
			newAndOldIds.put(dyn.getLong("dataentryid"), dyn.getLong("reaccountid"));
		}

		// Loads the schemes named by the records. Duplicate dataIds, from several rows of one
		// scheme, map to one loaded object.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(dataIds.toArray(new Object[] {}),
				"gl_reciprocal_scheme");

		for (DynamicObject dyn : map.values()) {
			DynamicObjectCollection accounts = dyn.getDynamicObjectCollection("account");

			for (DynamicObject account : accounts) {
				// Row primary keys are converted to Long through their string form so they match
				// the dataentryid keys.
				Long rowId = Long.valueOf(account.getPkValue() + "");
				if (newAndOldIds.containsKey(rowId)) {
					account.set("fbasedataid_id", newAndOldIds.get(rowId));
				}
			}
		}
		//将修改后的数据保存到数据库
		SaveServiceHelper.save(map.values().toArray(new DynamicObject[] {}));

		//删除更新记录
		DeleteServiceHelper.delete("bd_account_updaterecord", new QFilter("id", QCP.in, ids).toArray());

		// 如果当前会计科目表相同，则直接返回
		Long oldAccountTableId = accountIdRef.getOldAccountTableId();
		// The Long from getNewAccountTableId is unboxed, so this compares the two ids by value
		// rather than by reference.
		if (oldAccountTableId.longValue() == accountIdRef.getNewAccountTableId()) {
			return;
		}

		// A second pass handles the accttable records. Matching reaccountid to the old table id
		// selects the schemes that enable moved away from it.
		filters.clear();
		filters.add(new QFilter("metadata", QCP.equals, "gl_reciprocal_scheme"));
		filters.add(new QFilter("fieldtype", QCP.equals, "accttable"));
		filters.add(new QFilter("versiondate", QCP.equals, disableDate));
		filters.add(new QFilter("reaccountid", QCP.equals, oldAccountTableId));
		filters.add(new QFilter("org.id", QCP.equals, orgId));

		collection = QueryServiceHelper.query("bd_account_updaterecord", selectFields, filters.toArray(new QFilter[] {}));
		ids = new ArrayList<>(collection.size());
		dataIds = new ArrayList<>(collection.size());

		collection = QueryServiceHelper.query("bd_account_updaterecord", selectFields, filters.toArray(new QFilter[] {}));

		for (DynamicObject dyn : collection) {
			ids.add(dyn.getLong("id"));
			dataIds.add(dyn.getLong("dataid"));
		}

		map = BusinessDataServiceHelper.loadFromCache(dataIds.toArray(new Object[] {}),
				"gl_reciprocal_scheme");

		for (DynamicObject dyn : map.values()) {
			// The scheme goes back to the old table, which reverses the table change recorded
			// during enable.
			dyn.set("accounttable_id", oldAccountTableId);
		}
		//将修改后的数据保存到数据库
		SaveServiceHelper.save(map.values().toArray(new DynamicObject[] {}));

		//删除更新记录
		DeleteServiceHelper.delete("bd_account_updaterecord", new QFilter("id", QCP.in, ids).toArray());

	}

	/**
	 * 清理缓存
	 *
	 * @param orgId
	 */
	private static void clearCache(Long orgId) {
		// Both steps work on gl_reciprocal_scheme for this org only: the base-data filter cache is
		// cleared and the use range is refreshed.
		List<Long> orgIds = new ArrayList<>(1);
		orgIds.add(orgId);
		BaseDataService baseDataService = new BaseDataService();
		baseDataService.clearBaseDataFilterCache("gl_reciprocal_scheme", orgId);
		BaseDataServiceHelper.refreshBaseDataUseRange("gl_reciprocal_scheme", orgIds);
	}

}
