/*
 * Keeps the t_gl_tempvoucher_index table on the "fi" route, with one row per voucher, org, period
 * and account. batchInsert builds rows from voucher entries, and updateOrInsert reconciles a
 * voucher's rows against a new account set by reusing, inserting and deleting rows. deleteByIds
 * drops rows by voucher, and reInit truncates the table and rebuilds it from vouchers with bill
 * status A or D. Each writer marks its transaction for rollback and rethrows a KDException on
 * failure, and the calls from reInit run inside its new transaction.
 */
package kd.fi.bd.service.voucher;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;

import org.apache.commons.lang3.ArrayUtils;

public class TempVoucherService {

	private final static Log LOG = LogFactory.getLog(TempVoucherService.class);

	/**
	 * Every query and write in this class goes through this route.
	 */
	private static DBRoute ROUNTE_FI = DBRoute.of("fi");

	private static final String ENTITY = "gl_tempvoucher_index";

	/**
	 * The first parameter is the new account id and the second is the index row id, which is the
	 * order of the arrays built in updateOrInsert.
	 */
	private static final String UPDATE_SQL = "UPDATE t_gl_tempvoucher_index SET faccountid = ? WHERE fid = ?;";

	/**
	 * The parameter order is id, voucher, org, period, account; batchInsertIntoDB fills slot 0
	 * with a generated id just before executing.
	 */
	private static final String INSERT_SQL = "INSERT INTO t_gl_tempvoucher_index (fid,fvoucherid,forgid,fperiodid,faccountid) values(?,?,?,?,?);";

	/**
	 * Removes every index row whose voucher id is in the array; null or empty input returns before
	 * a transaction is opened.
	 */
	public static void deleteByIds(Long[] voucherIds) {
		if (ArrayUtils.isEmpty(voucherIds)) {
			return;
		}

		try (TXHandle tx = TX.required()) {
			try {
				SqlBuilder sqlBuilder = new SqlBuilder();
				sqlBuilder.append("delete from t_gl_tempvoucher_index where ");
				sqlBuilder.appendIn(" fvoucherid ", voucherIds);
				DB.execute(ROUNTE_FI, sqlBuilder);
			} catch (Exception e) {
				tx.markRollback();
				throw new KDException(e, new ErrorCode("TempVoucherService", e.getMessage()), "");
			}
		}
	}

	/**
	 *
	 * @param periodId
	 *            账簿期间
	 * @return true 索引中没有该凭证组织或期间不一致的记录，false 存在不一致的记录
	 */
	private static boolean checkConsistentOnOrgAndPeriod(long voucherId, long orgId, long periodId) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select TOP 1 fid from t_gl_tempvoucher_index where ");
        sqlBuilder.append(" fvoucherid = ? ", voucherId);
        sqlBuilder.append(" and (");
        sqlBuilder.append(" forgid != ? ", orgId);
        sqlBuilder.append(" or fperiodid != ? ", periodId);
        sqlBuilder.append(" ) ");
        // resultSet.next() is true when a row with a different org or period exists, so the
        // negation also returns true when the voucher has no index rows at all.
        return !DB.query(ROUNTE_FI, sqlBuilder, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet resultSet) throws Exception {
                return resultSet.next();
            }
        });
	}

	/**
	 * Returns all current index rows of the given vouchers under the aliases id, voucherid, orgid,
	 * periodid and accountid read by updateOrInsert; the caller closes the DataSet.
	 */
	private static DataSet queryNotExistAccIds(Set<Long> voucherIds){
		SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid id,fvoucherid voucherid,forgid orgid, "
            + "fperiodid periodid,faccountid accountid from t_gl_tempvoucher_index where ");
        sqlBuilder.appendIn(" fvoucherid ", new ArrayList<>(voucherIds));
        return DB.queryDataSet(TempVoucherService.class.getName() + "/queryNotExistAccIds", ROUNTE_FI, sqlBuilder);
	}

	/**
	 * Each key is a voucher id, item1 holds {orgId, periodId} and item2 holds the wanted account
	 * ids; item2 is changed in place while existing rows are scanned.
	 */
	public static void updateOrInsert(Map<Long, Tuple<Long[], Set<Long>>> updateMap) {
		//查询已存在的凭证，找到删除的科目
		DataSet existAccIdDs = queryNotExistAccIds(updateMap.keySet());
		Map<Long, List<Tuple<Long,Long>>> dirtyAccPairsMap = new HashMap<>(8);
		Set<Long> deleteVchIds = new HashSet<>(8);
		while(existAccIdDs.hasNext()){
			Row r = existAccIdDs.next();
			Long voucherId = r.getLong("voucherid");
			Long orgId = r.getLong("orgid");
			Long periodId = r.getLong("periodid");
			Long accountId = r.getLong("accountid");
			// Never null, since the query only returns vouchers that are keys of updateMap.
			Tuple<Long[], Set<Long>> tuple = updateMap.get(voucherId);
			Long[] orgId2periodId = tuple.item1;
			Set<Long> newVersionAccIds = tuple.item2;
			//不匹配的先删除
			if(orgId.compareTo(orgId2periodId[0]) != 0 || periodId.compareTo(orgId2periodId[1]) != 0){
				//org or period 修改了，直接全删除再全插
				deleteVchIds.add(voucherId);
				continue;
			}
			//多余的科目待删除
			if( !newVersionAccIds.contains(accountId)){
				// Rows whose account is no longer wanted are kept as (row id, account) pairs, so
				// they can be reused by the update pass instead of being deleted and reinserted.
				dirtyAccPairsMap.computeIfAbsent(voucherId, k -> new ArrayList<>(8)).add(Tuple.create(r.getLong("id"), accountId));
				continue;
			}
			// Removing an account that is already indexed leaves item2 holding only the accounts
			// that still need a row.
			newVersionAccIds.remove(accountId);
		}
		existAccIdDs.close();
		//最后要删除的凭证
		deleteByIds(deleteVchIds.toArray(new Long[]{}));
		try (TXHandle tx = TX.required()) {
			try {
				for (Map.Entry<Long, Tuple<Long[], Set<Long>>> entry : updateMap.entrySet()) {
					long voucherId = entry.getKey();
					Tuple<Long[], Set<Long>> tuple = entry.getValue();
					Long[] orgId2periodId = tuple.item1;
					long orgId = orgId2periodId[0];
					long periodId = orgId2periodId[1];
					Set<Long> newVersionAccIds = tuple.item2;
					// A voucher without dirty rows gets an empty list, so all its new accounts
					// take the insert branch.
					List<Tuple<Long,Long>> dirtyAccPairs = dirtyAccPairsMap.getOrDefault(voucherId, new ArrayList<>(0));
					List<Long> newAccIds = new ArrayList<>(newVersionAccIds);
					if (DebugTrace.enable()) LOG.info("new AccIds:" + newAccIds);
					// One id is generated per new account, but newIds[i] is only read for
					// positions beyond the dirty list.
					long[] newIds = DBServiceHelper.genLongIds("t_gl_tempvoucher_index", newVersionAccIds.size());
					//用于更新的dirty、用于新增的
					List<Object[]> updateParams = new ArrayList<>(dirtyAccPairs.size());
					List<DynamicObject> insertDys = new ArrayList<>(8);
					for (int i = 0; i < newAccIds.size(); i++) {
						long newAcc = newAccIds.get(i);
						//优先使用旧的
						if (i < dirtyAccPairs.size()) {
							updateParams.add(new Object[]{newAcc, dirtyAccPairs.get(i).item1});
							// The batch is flushed every 1000 entries to bound its size, and the
							// remainder is flushed after the loop.
							if (updateParams.size() >= 1000) {
								updateTempVoucher(updateParams, UPDATE_SQL);
								if (DebugTrace.enable()) LOG.info("update account info:" + updateParams);
								updateParams.clear();
							}
						} else {
							DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
							newDy.set("id", newIds[i]);
							newDy.set("voucherid", voucherId);
							newDy.set("org", orgId);
							newDy.set("period", periodId);
							newDy.set("account", newAcc);
							insertDys.add(newDy);
							// Inserts go through the ORM entity, so field names such as org and
							// period are entity properties, not column names.
							if (insertDys.size() >= 1000) {
								SaveServiceHelper.save(insertDys.toArray(
										new DynamicObject[insertDys.size()]));
								if (DebugTrace.enable()) LOG.info("insert new account info:" + insertDys.size());
								insertDys.clear();
							}
						}
					}
					if (!updateParams.isEmpty()) {
						updateTempVoucher(updateParams, UPDATE_SQL);
						if (DebugTrace.enable()) LOG.info("update account info:" + updateParams);
						updateParams.clear();
					}
					if (!insertDys.isEmpty()) {
						SaveServiceHelper.save(insertDys.toArray(new DynamicObject[insertDys.size()]));
						if (DebugTrace.enable()) LOG.info("insert new account info:" + insertDys.size());
						insertDys.clear();
					}
					// With 1 new account and 3 dirty pairs, one row is updated and the last 2
					// pairs are deleted here by row id.
					if (newAccIds.size() < dirtyAccPairs.size()) {
						//再删除剩下要删除的
						List<Tuple<Long, Long>> deleteIds = dirtyAccPairs.subList(newAccIds.size(),
								dirtyAccPairs.size());
						QFilter filter = new QFilter("id", "in", deleteIds.stream().map(x->x.item1).collect(
								Collectors.toList()));
						DeleteServiceHelper.delete(ENTITY, filter.toArray());
						LOG.info("delete account size:" + deleteIds.size());
					}
				}
			} catch (Exception e) {
				tx.markRollback();
				throw new KDException(e, new ErrorCode("TempVoucherService", e.getMessage()), "");
			}
		}
	}

	/**
	 * Runs the statement once per array in the list as a JDBC-style batch; it is used for both
	 * UPDATE_SQL and INSERT_SQL.
	 */
	public static void updateTempVoucher(List<Object[]> updateParams, String sql) {
		DB.executeBatch(ROUNTE_FI, sql, updateParams);
	}


	/**
	 * Indexes every distinct voucher, org, period and account combination found in the vouchers'
	 * entries; null or empty input returns at once.
	 */
	public static void batchInsert(List<Long> voucherIds) {
		if(CollectionUtils.isEmpty(voucherIds)){
			return;
		}
		try (TXHandle tx = TX.required()) {
			try {
				SqlBuilder sqlBuilder = new SqlBuilder();
				sqlBuilder.append(
						"select distinct v.fid fvoucherid,v.forgid,v.fperiodid,ve.faccountid from t_gl_voucher v "
								+ "inner join t_gl_voucherentry ve on v.fid = ve.fid where ");
				sqlBuilder.appendIn(" v.fid ", voucherIds.toArray(new Object[voucherIds.size()]));
				List<Object[]> insertParams = new ArrayList<>(128);
				DataSet ds = DB.queryDataSet(TempVoucherService.class.getName() + "/batchInsert", ROUNTE_FI,
						sqlBuilder);
				while (ds.hasNext()) {
					Row row = ds.next();
					long voucherId = row.getLong("fvoucherid");
					long orgId = row.getLong("forgid");
					long periodId = row.getLong("fperiodid");
					long accountId = row.getLong("faccountid");
					// Slot 0 stays null until batchInsertIntoDB assigns an id.
					insertParams.add(new Object[]{null, voucherId, orgId, periodId, accountId});
					// batchInsertIntoDB clears the list, so the size check starts again from zero
					// after each flush.
					if (insertParams.size() >= 1000) {
						batchInsertIntoDB(insertParams);
					}
				}
				ds.close();
				if (!insertParams.isEmpty()) {
					batchInsertIntoDB(insertParams);
				}
			} catch (Exception e) {
				tx.markRollback();
				throw new KDException(e, new ErrorCode("TempVoucherService", e.getMessage()), "");
			}
		}
	}

	private static void batchInsertIntoDB(List<Object[]> insertParams) {
		// Ids are generated in one call sized to the batch, and slot i of the batch gets
		// newIds[i].
		long[] newIds = DBServiceHelper.genLongIds("t_gl_tempvoucher_index", insertParams.size());
		for (int i = 0; i < insertParams.size(); i++) {
			insertParams.get(i)[0] = newIds[i];
		}
		updateTempVoucher(insertParams, INSERT_SQL);
		// Clearing the list here is what lets both callers keep reusing the same list.
		insertParams.clear();
	}

	public static void reInit() {
		long tick = System.currentTimeMillis();
		int loop = 0;

		// requiresNew keeps the truncate and rebuild in their own transaction, apart from any
		// caller's.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				DB.execute(ROUNTE_FI, "truncate table t_gl_tempvoucher_index;");
				SqlBuilder sqlBuilder = new SqlBuilder();
				sqlBuilder.append("select fid from t_gl_voucher where fbillstatus in ('A', 'D') ");
				DataSet ds = DB.queryDataSet(TempVoucherService.class.getName() + "reInit", ROUNTE_FI, sqlBuilder);
				List<Long> vids = new ArrayList<>(100);
				while (ds.hasNext()) {
					vids.add(ds.next().getLong("fid"));
					// The flush runs once the list passes 100, so full batches hold 101 voucher
					// ids.
					if (vids.size() > 100) {
						long loopTick = System.currentTimeMillis();
						batchInsert(vids);
						LOG.info("reinit_tempvoucherindex loop: {} cost: {}", ++loop,
								System.currentTimeMillis() - loopTick);
						vids.clear();
					}
				}
				if (!vids.isEmpty()) {
					batchInsert(vids);
				}
			} catch (Exception ex) {
				LOG.error("failed init tempvoucher index on " + ex.getMessage(), ex);
				handle.markRollback();
				throw new KDException(ex, new ErrorCode("TempVoucherService-Reinit", ex.getMessage()), "");
			}
		}
		// Reports the total elapsed time, including the truncate and every batch.
		LOG.info("reinit temp voucher index cost:" + (System.currentTimeMillis() - tick));
	}

}
