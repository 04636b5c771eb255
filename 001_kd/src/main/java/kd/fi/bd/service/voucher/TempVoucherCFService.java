/*
 * Maintains t_gl_tempvoucher_cf_index, whose rows pair a voucher with its org and one of its cash
 * flow item ids. batchInsert reads the main and supplementary items from voucher entries and
 * inserts rows in batches through batchInsertIntoDB, and reInit truncates the table and rebuilds
 * it by passing vouchers from t_gl_tempvoucher_index to batchInsert in groups. updateOrInsert
 * reconciles stored rows with a new item set per voucher by rewriting rows whose item is gone,
 * inserting extra items and deleting surplus rows, and deleteByIds removes whole vouchers.
 * deleteByIds, updateOrInsert, batchInsert and reInit each run in a transaction that is marked for
 * rollback on failure, and the error is rethrown as a KDException.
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

/**
 *  维护凭证中现金流量数据到 临时索引表 gl_tempvoucher_cf_index
 */
public class TempVoucherCFService {

    private static final Log LOG = LogFactory.getLog(TempVoucherCFService.class);
    /**
     * Database route used by every direct SQL statement here; the entity-based save and delete
     * calls go through ENTITY instead.
     */
    private static DBRoute ROUNTE_FI = DBRoute.of("fi");

    private static final String ENTITY = "gl_tempvoucher_cf_index";
    /**
     * Parameters are the new cash flow item id, then the fid of the row being rewritten.
     */
    private static final String UPDATE_SQL = "UPDATE t_gl_tempvoucher_cf_index SET fcashflowitemid = ? WHERE fid = ?;";
    /**
     * Parameter order is fid, voucher id, org id, cash flow item id; batchInsertIntoDB fills the
     * fid slot before the statement runs.
     */
    private static final String INSERT_SQL = "INSERT INTO t_gl_tempvoucher_cf_index (fid,fvoucherid,forgid,fcashflowitemid) values(?,?,?,?);";

    /**
     * Removes every index row of the given vouchers in one IN statement; a null or empty array
     * returns before any transaction is opened.
     */
    public static void deleteByIds(Long[] voucherIds) {
        if (ArrayUtils.isEmpty(voucherIds)) {
            return;
        }
        // Joins the caller's transaction when one exists, so the rollback mark set on failure
        // applies to the whole enclosing transaction.
        TXHandle tx = TX.required();
        try {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_gl_tempvoucher_cf_index where ");
            sqlBuilder.appendIn(" fvoucherid ", voucherIds);
            DB.execute(ROUNTE_FI, sqlBuilder);
        } catch (Exception e1) {
            tx.markRollback();
            throw new KDException(e1, new ErrorCode("TempVoucherCFService", e1.getMessage()), "");
        } finally {
            if (tx != null) {
                tx.close();
            }
        }

    }

    /**
     * Returns true when no index row of the voucher carries an org other than orgId, which also
     * holds when the voucher has no rows; only the org column is compared.
     */
    private static boolean checkConsistentOnOrgAndPeriod(long voucherId, long orgId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select TOP 1 fid from t_gl_tempvoucher_cf_index where ");
        sqlBuilder.append(" fvoucherid = ? ", voucherId);
        sqlBuilder.append(" and (");
        sqlBuilder.append(" forgid != ? ", orgId);
        sqlBuilder.append(" ) ");

        return !DB.query(ROUNTE_FI, sqlBuilder, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                return rs.next();
            }
        });
    }


    /**
     * 批量查询已存在索引表里的现金流量id
     */
    private static DataSet queryNotExistCfIds(Set<Long> voucherIds) {
        // Returns every stored row of the vouchers as id, vid and cfitemid, ordered by fid; the
        // caller iterates it once and must close it.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid id,fvoucherid vid, fcashflowitemid cfitemid from t_gl_tempvoucher_cf_index where ");
        sqlBuilder.appendIn(" fvoucherid ", voucherIds.toArray());
        sqlBuilder.append(" order by fid ");
        return DB.queryDataSet(TempVoucherCFService.class.getName() + "/queryNotExistCfIds", ROUNTE_FI, sqlBuilder);
    }

    /**
     * 重构凭证现金流量索引
     * @param vId2newVersionCfIds 新的现金流量id
     */
    public static void updateOrInsert(Set<Long> voucherIds, Map<Long, Long> vId2orgId, Map<Long, Set<Long>> vId2newVersionCfIds) {

        // Returns when the map has no entries. The first loop below removes already stored ids
        // from these same sets, so on return each of the caller's sets holds only the ids that
        // needed an update or insert.
        if (CollectionUtils.isEmpty(vId2newVersionCfIds.values())) {
            return;
        }

        // 怕会多,批量查
        DataSet existCfIdDs = queryNotExistCfIds(voucherIds);

        // vid, newVersionCfIds and dirtyCfPairs cache the current voucher while scanning; idCount
        // starts as the total of all new ids and drops by one per id already stored, ending as the
        // number of ids still to write.
        long vid = 0L;
        int idCount = getCfCount(vId2newVersionCfIds);
        Set<Long> newVersionCfIds = new HashSet<>(1);
        Map<Long, List<Tuple<Long, Long>>> vid2dirtyCfPairs = new HashMap<>(vId2newVersionCfIds.size());
        List<Tuple<Long, Long>> dirtyCfPairs = new ArrayList<>(16);

        // Rows arrive ordered by fid, not by voucher, so a voucher seen again after another one
        // continues its earlier dirty list in vid2dirtyCfPairs.
        for (Row row : existCfIdDs) {
            // 凭证id
            long voucherId = row.getLong("vid");
            // The zero check catches the first row; on a change of voucher, that voucher's new set
            // and dirty list are looked up.
            if (vid == 0L || vid != voucherId) {
                vid = voucherId;
                newVersionCfIds = vId2newVersionCfIds.get(vid);
                dirtyCfPairs = vid2dirtyCfPairs.computeIfAbsent(vid, k -> new ArrayList<>(16));
            }
            long cfitemId = row.getLong("cfitemid");
            // Example: voucher 7 stores (fid 1, item 10) and (fid 2, item 11), and its new set is
            // {10, 12, 13}. Item 10 leaves the set and idCount drops from 3 to 2, while (2, 11)
            // turns dirty, so the second loop sees {12, 13}, rewrites fid 2 to item 12 and inserts
            // item 13.
            if (!newVersionCfIds.contains(cfitemId)) {
                // 需要更新或删除的
                dirtyCfPairs.add(Tuple.create(row.getLong("id"), cfitemId));
            } else {
                newVersionCfIds.remove(cfitemId);
                // 已经存在在表中的不需要add
                idCount--;
            }
        }
        existCfIdDs.close();

        if (DebugTrace.enable()) {
            LOG.info("new CfIds:" + vId2newVersionCfIds);
        }

        // One id is generated per remaining item. i advances for updates as well as inserts, and
        // because it counts exactly those remaining items it never passes the end of newIds.
        long[] newIds = DBServiceHelper.genLongIds("t_gl_tempvoucher_cf_index", idCount);
        TXHandle tx = TX.required();
        try {

            // 分批缓冲执行, 每满1000条提交一次
            List<Object[]> updateParams = new ArrayList<>(16);
            List<DynamicObject> insertDys = new ArrayList<>(8);
            List<Tuple<Long, Long>> deleteIds = new ArrayList<>(16);
            int i = 0;
            for (Map.Entry<Long, Set<Long>> entry : vId2newVersionCfIds.entrySet()) {
                long voucherId = entry.getKey();

                // A voucher with no stored rows gets an empty list, so all of its items are
                // inserted.
                List<Tuple<Long, Long>> curDirtyCfPairs = vid2dirtyCfPairs.getOrDefault(voucherId, new ArrayList<>(0));
                Set<Long> curCfitemids = entry.getValue();
                // j walks this voucher's items in set order and pairs the j-th item with the j-th
                // dirty row while dirty rows last.
                int j = 0;
                for (Long cfItemId : curCfitemids) {

                    // 优先复用需要更新的旧记录, 不够时新增
                    if (j < curDirtyCfPairs.size()) {
                        // The dirty row keeps its fid, voucher and org, and only its cash flow
                        // item changes.
                        updateParams.add(new Object[]{cfItemId, curDirtyCfPairs.get(j).item1});
                        if (updateParams.size() >= 1000) {
                            updateTempVoucher(updateParams, UPDATE_SQL);
                            if (DebugTrace.enable()) {
                                LOG.info("update cfitem info:" + updateParams);
                            }
                            updateParams.clear();
                        }
                    } else {
                        // New rows are saved as ENTITY objects through SaveServiceHelper rather
                        // than INSERT_SQL, with the org taken from vId2orgId.
                        DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                        newDy.set("id", newIds[i]);
                        newDy.set("voucherid", voucherId);
                        newDy.set("org", vId2orgId.get(voucherId));
                        newDy.set("cashflowitem", cfItemId);
                        insertDys.add(newDy);
                        if (insertDys.size() >= 1000) {
                            SaveServiceHelper.save(insertDys.toArray(new DynamicObject[insertDys.size()]));
                            if (DebugTrace.enable()) {
                                LOG.info("insert new cashflow info:" + insertDys.size());
                            }
                            insertDys.clear();
                        }
                    }
                    i++;
                    j++;
                }

                // 如果之前的比当前的多, 要把多余的都删掉
                if (curCfitemids.size() < curDirtyCfPairs.size()) {
                    deleteIds.addAll(curDirtyCfPairs.subList(j, curDirtyCfPairs.size()));
                    if (deleteIds.size() >= 1000) {
                        deleteTempVoucher(deleteIds);
                        deleteIds.clear();
                    }
                }
            }

            // The remaining updates are flushed first, then the inserts and deletes, all before
            // the transaction closes.
            if (!updateParams.isEmpty()) {
                updateTempVoucher(updateParams, UPDATE_SQL);
                if (DebugTrace.enable()) {
                    LOG.info("update cashflow info:" + updateParams);
                }
                updateParams.clear();
            }

            // 剩余的执行保存或删除操作
            if (!insertDys.isEmpty()) {
                SaveServiceHelper.save(insertDys.toArray(new DynamicObject[insertDys.size()]));
                if (DebugTrace.enable()) {
                    LOG.info("insert new cashflow info:" + insertDys.size());
                }
                insertDys.clear();
            }
            if (!deleteIds.isEmpty()) {
                deleteTempVoucher(deleteIds);
                deleteIds.clear();
            }
        } catch (Exception e1) {
            tx.markRollback();
            throw new KDException(e1, new ErrorCode("TempVoucherCFService", e1.getMessage()), "");
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * 删除无效数据
     */
    private static void deleteTempVoucher(List<Tuple<Long, Long>> deleteIds) {
        // Only item1, the row fid, is used; the old item id in item2 plays no part in the delete.
        QFilter filter = new QFilter("id", "in", deleteIds.stream().map(x -> x.item1)
                .collect(Collectors.toList()));
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
        if (DebugTrace.enable()) {
            LOG.info("delete cashflow size:" + deleteIds.size());
        }
    }

    /**
     * Runs updateSql once per parameter array as one batch on the fi route. It opens no
     * transaction of its own and serves both UPDATE_SQL and INSERT_SQL.
     */
    public static void updateTempVoucher(List<Object[]> updateParams, String updateSql) {
        DB.executeBatch(ROUNTE_FI, updateSql, updateParams);
    }

    /**
     * 将凭证的现金流量数据插入到临时索引表
     */
    public static void batchInsert(List<Long> voucherIds) {
        // A null or empty list returns before any transaction is opened.
        if (CollectionUtils.isEmpty(voucherIds)) {
            return;
        }
        TXHandle tx = TX.required();
        try {
            SqlBuilder sqlBuilder = new SqlBuilder();
            // DISTINCT applies to the whole combination of voucher, org, main item and
            // supplementary item, and each entry row found can yield up to two index rows.
            sqlBuilder.append("select distinct v.fid fvoucherid,v.forgid,ve.fmaincfitemid,ve.fsuppcfitemid from t_gl_voucher v inner join t_gl_voucherentry ve on v.fid = ve.fid where ");
            sqlBuilder.appendIn(" v.fid ", voucherIds.toArray(new Object[voucherIds.size()]));
            List<Object[]> insertParams = new ArrayList<>(128);
            DataSet ds = DB.queryDataSet(TempVoucherCFService.class.getName() + "/batchInsert", ROUNTE_FI, sqlBuilder);
            while (ds.hasNext()) {
                Row row = ds.next();
                long voucherId = row.getLong("fvoucherid");
                long orgId = row.getLong("forgid");
                long mainCfIetmId = row.getLong("fmaincfitemid");
                long suppCfitemId = row.getLong("fsuppcfitemid");

                // Zero means no item. The fid slot stays null until batchInsertIntoDB fills it.
                if (mainCfIetmId == 0 && suppCfitemId == 0) {
                    continue;
                }
                if (mainCfIetmId != 0) {
                    insertParams.add(new Object[]{null, voucherId, orgId, mainCfIetmId});
                }

                if (suppCfitemId != 0) {
                    insertParams.add(new Object[]{null, voucherId, orgId, suppCfitemId});
                }

                // The check runs after each row, which can add two arrays, so a batch may hold
                // 1001; batchInsertIntoDB clears the list for reuse.
                if (insertParams.size() >= 1000) {
                    batchInsertIntoDB(insertParams);
                }
            }
            ds.close();

            // 剩余的全部录完
            if (!insertParams.isEmpty()) {
                batchInsertIntoDB(insertParams);
            }
        } catch (Exception e1) {
            tx.markRollback();
            throw new KDException(e1, new ErrorCode("TempVoucherService", e1.getMessage()), "");
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    private static void batchInsertIntoDB(List<Object[]> insertParams) {
        // Generates one id per pending row, writes it into slot 0 of each array in order, runs
        // INSERT_SQL as a batch, then clears the list, so the caller's buffer is empty on return.
        long[] newIds = DBServiceHelper.genLongIds("t_gl_tempvoucher_cf_index", insertParams.size());
        for (int i = 0; i < insertParams.size(); i++) {
            insertParams.get(i)[0] = newIds[i];
        }
        updateTempVoucher(insertParams, INSERT_SQL);
        insertParams.clear();
    }

    /**
     * 重建临时索引表
     */
    public static void reInit() {
        long tick = System.currentTimeMillis();

        int loop = 0;
        // Opens a transaction separate from any caller's; the truncate runs in it, and the
        // TX.required calls in batchInsert join it.
        TXHandle tx = TX.requiresNew();
        try {
            DB.execute(ROUNTE_FI, "truncate table t_gl_tempvoucher_cf_index;");
            //查询有现金流量的临时索引凭证
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Only vouchers already in t_gl_tempvoucher_index with a main or supplementary cash
            // flow item are rebuilt.
            sqlBuilder.append("select distinct v.fvoucherid from (select DISTINCT fvoucherid from t_gl_tempvoucher_index ) v inner join t_gl_voucherentry ve on v.fvoucherid=ve.fid where  (ve.fmaincfitemid > 0 or ve.fsuppcfitemid > 0)");

            DataSet ds = DB.queryDataSet(TempVoucherCFService.class.getName() + "reInit", ROUNTE_FI, sqlBuilder);
            List<Long> vids = new ArrayList<>(100);
            while (ds.hasNext()) {
                vids.add(ds.next().getLong("fvoucherid"));
                // Flushes once 101 ids are gathered; loop counts the flushed groups for the
                // per-group log.
                if (vids.size() > 100) {
                    long loopTick = System.currentTimeMillis();
                    batchInsert(vids);
                    LOG.info("reinit_tempvoucherindex loop: {} cost: {}", ++loop, (System.currentTimeMillis() - loopTick));
                    vids.clear();
                }
            }
            // Sends the last group, which may hold fewer than 101 ids.
            if (!vids.isEmpty()) {
                batchInsert(vids);
            }
        } catch (Exception e1) {
            LOG.error("failed init tempvoucher index on " + e1.getMessage(), e1);
            tx.markRollback();
            throw new KDException(e1, new ErrorCode("TempVoucherService-Reinit", e1.getMessage()), "");
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
        LOG.info("reinit temp voucher index cost:" + (System.currentTimeMillis() - tick));
    }

    /**
     * Sums the set sizes; for example {1: {10, 11}, 2: {12}} gives 3. updateOrInsert calls it
     * before its first loop shrinks the sets.
     */
    private static int getCfCount(Map<Long, Set<Long>> vId2newVersionCfIds) {
        int count = 0;
        for (Map.Entry<Long, Set<Long>> entry : vId2newVersionCfIds.entrySet()) {
            count += entry.getValue().size();
        }
        return count;
    }
}
