/*
 * Reads and writes the registered-text tables t_bd_regtextinfo and T_BD_RegTextOwnership with raw
 * SQL on the route from ExIndexConstant.getRegTextDBRoute(). Large inputs are cut into batches so
 * that IN lists and parameter sizes stay bounded. Queries pass each row to a caller-supplied
 * Function; when it returns false, reading of the current batch stops. Only the deprecated
 * ref-count update opens a transaction of its own, and the other writes run as plain statements.
 * deleteRegText clears both tables in repeated rounds of fixed size until a probe query finds no
 * row left.
 */
package kd.fi.bd.indexing.cdc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.iterators.impl.BaseBufferedIterator;

public class RegTextDBServiceHelper {

    /**
     * Prefix for the algo keys that label each DataSet query issued here.
     */
    private static final String AlgoKey_Prefix = "fi/bd/RegTextDBServiceHelper/";


    /**
     * 用批量查询的方式获取 所有 的 【正常状态】 登记文本
     */
    public static void queryExistingRegText(long orgId, long periodId, Object[] queryTexts, Function<Row, Boolean> resultHandler) {
        // Null input is rejected, while an empty array is a quiet no-op.
        if (queryTexts == null || resultHandler == null) {
            throw new IllegalArgumentException("Query Text or Process Function is null!");
        }
        if (queryTexts.length <= 0) {
            return;
        }

        Object queryText;
        int queryTextLength;
        // Only the starting capacity, sized as if each text were about 255 characters; the list
        // grows as needed.
        List<Object> batchParams = new ArrayList<>((ExIndexConstant.RegText_DB_PARAM_LENTH / 255) + 1);
        int paramLength = 0;
        // Text lengths are summed, and when adding the current text would pass
        // RegText_DB_PARAM_LENTH, the batch gathered so far is queried first and the current text
        // starts a new batch. Example with a limit of 1000 and lengths 600 then 500: 600+500=1100
        // > 1000, so [first] is queried and the count restarts at 500. A text longer than the
        // limit still forms a batch of its own.
        for (Object o : queryTexts) {
            queryText = o;
            queryTextLength = String.valueOf(queryText).length();
            paramLength += queryTextLength;
            if (paramLength > ExIndexConstant.RegText_DB_PARAM_LENTH) {
                innerQueryExistingRegText(orgId, periodId, resultHandler, batchParams);
                paramLength = queryTextLength;
                batchParams.clear();
            }
            batchParams.add(queryText);
        }
        // Queries whatever is left after the loop; an empty batch returns early in the inner
        // method.
        innerQueryExistingRegText(orgId, periodId, resultHandler, batchParams);
    }

    /**
     * Builds the parameter array in placeholder order: orgId, periodId, then one entry per text
     * for the IN list.
     */
    private static void innerQueryExistingRegText(long orgId, long periodId, Function<Row, Boolean> resultHandler, List<Object> batchParams) {
        if (batchParams.isEmpty()) {
            return;
        }
        // 填充SQL参数
        int paramSize = batchParams.size();
        int sqlParamSize = 2 + paramSize;
        Object[] sqlParams = new Object[sqlParamSize];
        sqlParams[0] = orgId;
        sqlParams[1] = periodId;
        System.arraycopy(batchParams.toArray(), 0, sqlParams, 2, paramSize);
        // 发起 查询
        try (DataSet ds = DB.queryDataSet(AlgoKey_Prefix + "queryExistingRegText",
                ExIndexConstant.getRegTextDBRoute(),
                String.format(SQL_queryExistingRegText, QFilterBuilder.buildSQLParamHolder(paramSize)), sqlParams)) {
            if (ds != null) {
                Row dataRow;
                while (ds.hasNext()) {
                    dataRow = ds.next();
                    // Returning false ends only this batch; the outer loop still queries the
                    // following batches.
                    if (!resultHandler.apply(dataRow)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only rows with status '3' are returned, the same status that SQL_Insert_RegText writes.
     */
    private static final String SQL_queryExistingRegText = "select fid, fregtext from t_bd_regtextinfo where fstatus ='3' and  forgid=? and fperiodid=? and fregtext in %s order by fid";

    private static final String AlgoKey_queryExistingRegText = AlgoKey_Prefix + "queryExistingRegText";

    /**
     * Splits the rows into chunks of 1500 and runs one executeBatch per chunk. Each row must hold
     * fid, org, period, text, create time and ref count in that order.
     */
    public static int[] batchInsertRegText(List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        int[] result = null;
        BaseBufferedIterator<Object[]> batchIterator = new BaseBufferedIterator<>(params.iterator(), 1500);
        while (batchIterator.hasNext()) {
            // 批量INSERT
            Object[] batch = batchIterator.next();
            List<Object[]> batchParams = new ArrayList<>(batch.length);
            for (Object row : batch) {
                // Each chunk arrives as an Object[] whose elements are the row arrays, so they are
                // cast back one by one.
                batchParams.add((Object[]) row);
            }
            int[] tempResult = DB.executeBatch(ExIndexConstant.getRegTextDBRoute(), SQL_Insert_RegText, batchParams);
            // The first chunk's counts become the accumulator, and later chunks add into it
            // position by position.
            result = mergeIntArray(result, tempResult);
        }
        return result;
    }

    /**
     * Adds target into src in place and returns src; when either array is null, the other is
     * returned unchanged.
     */
    public static int[] mergeIntArray(int[] src, int[] target) {
        if (target == null) {
            return src;
        } else if (src == null) {
            return target;
        }
        // Only the overlapping positions are summed. Example: src [1,1,1] and target [1,1] give
        // [2,2,1]; if target is longer, its extra entries are dropped.
        int length = Math.min(src.length, target.length);
        for (int i = 0; i < length; i++) {
            src[i] += target[i];
        }
        return src;
    }

    private static final String SQL_Insert_RegText = "Insert into t_bd_regtextinfo (fid, fOrgID, fPeriodId, fRegText, fCreateTime, fRefCount, fStatus)Values(?, ?, ?, ?, ?, ?, '3')";


    /**
     * 发起批量更新登记文本表的 引用计数
     *
     * @param pks          登记文本ID
     * @param deleteNonRef 是否删除 引用计数为0的登记文本
     * @return 特定 [更新登记文本引用计数, 删除登记文本行数]
     */
    @Deprecated
    public static int[] batchUpdateRegTextRefCnt(List<Long> pks, boolean deleteNonRef) {
        // 资源分配
        int[] result = new int[2];
        Arrays.fill(result, 0);
        // With null ids the result stays [0, 0] and no query is made.
        if (pks == null) {
            return result;
        }

        // 查询登记文本信息
        QFilterBuilder builder = new QFilterBuilder();
        builder.addIn("id", pks);
        try (DataSet ds = QueryServiceHelper.queryDataSet(AlgoKey_Prefix + "batchUpdateRegTextRefCnt",
                "bd_regtextinfo",
                "id", builder.toArray(), null)) {
            if (ds != null) {
                Row dataRow;
                List<Object[]> updateRefParams = new LinkedList<>();
                List<Object> deletePks = new LinkedList<>();
                int refCnt;
                long idBuf;
                // Groups the queried rows by id and counts them; column 0 is the id and column 1
                // is the count used as the increment.
                DataSet grpDs = ds.groupBy(new String[]{"id"}).count("cnt").finish();
                while (grpDs.hasNext()) {
                    dataRow = grpDs.next();
                    refCnt = dataRow.getInteger(1);
                    idBuf = dataRow.getLong(0);
                    // A count of zero or less never becomes an update; the id is queued for
                    // deletion only when deleteNonRef is set.
                    if (refCnt <= 0) {
                        if (deleteNonRef) {
                            deletePks.add(idBuf);
                        }
                        continue;
                    }
                    // Parameter order is increment then id, matching the placeholders in
                    // SQL_Update_RegText_RefCnt.
                    updateRefParams.add(new Object[]{refCnt, idBuf});
                }
                // The counts are those planned before the statements run, not the rows the
                // database reports.
                result[0] = updateRefParams.size();
                result[1] = deletePks.size();

                // 发起删除与更新
                if (!updateRefParams.isEmpty() || !deletePks.isEmpty()) {
                    // 保证删除与更新是1个整体
                    try (TXHandle tx = TX.required("batchUpdateRegTextRefCnt")) {
                        // Any exception marks the transaction for rollback and is rethrown, so the
                        // delete and the update are kept or discarded together.
                        try {
                            if (!deletePks.isEmpty()) {
                                BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("bd_regtextinfo"), deletePks.toArray());
                            }
                            if (!updateRefParams.isEmpty()) {
                                DB.executeBatch(ExIndexConstant.getRegTextDBRoute(), SQL_Update_RegText_RefCnt, updateRefParams);
                            }
                        } catch (Exception ex) {
                            tx.markRollback();
                            throw ex;
                        }
                    }
                }
            }
        }

        return result;
    }

    private static final String SQL_Update_RegText_RefCnt = "update t_bd_regtextinfo set fRefCount=fRefCount+? where fid=? and fstatus ='3' ";


    /**
     * Splits entry ids into chunks of RegText_DB_IN_PARAM_SIZE and queries ownership rows per
     * chunk; a false from the handler stops only the current chunk.
     */
    public static void getRegTextOwnership(Object[] entryPKs, Function<Row, Boolean> resultHandler) {
        if (entryPKs == null || entryPKs.length <= 0) {
            return;
        }
        Object[] next;
        // 将分录IDs切分成 小批量
        BaseBufferedIterator<Object> bufferedIterator = new BaseBufferedIterator<>(Arrays.stream(entryPKs).iterator(),
                ExIndexConstant.RegText_DB_IN_PARAM_SIZE);
        while (bufferedIterator.hasNext()) {
            next = bufferedIterator.next();
            try (DataSet ds = DB.queryDataSet(AlgoKey_RegTextOwnership, ExIndexConstant.getRegTextDBRoute(),
                    String.format(SQL_Select_RegTextOwnership, QFilterBuilder.buildSQLParamHolder(next.length)), next)) {
                if (ds != null) {
                    Row dataRow;
                    while (ds.hasNext()) {
                        dataRow = ds.next();
                        if (!resultHandler.apply(dataRow)) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The handler reads columns by position in this order: entry id, fid, owner record id, first
     * flag.
     */
    private static final String SQL_Select_RegTextOwnership = "Select fEntryId, fid, fOwnerRecId, fIsFirst from T_BD_RegTextOwnership where fEntryId in %s order by fid";

    private static final String AlgoKey_RegTextOwnership = AlgoKey_Prefix + "RegTextOwnership";


    /**
     * Returns false for null or empty input; otherwise returns the AND of every chunk's execute
     * result. Because &= evaluates both sides, later chunks still run after one returns false.
     */
    public static boolean deleteRegTextOwnership(Long[] pks) {
        if (pks == null || pks.length <= 0) {
            return false;
        }
        Object[] next;
        // 将分录IDs切分成 小批量
        BaseBufferedIterator<Long> bufferedIterator = new BaseBufferedIterator<>(Arrays.stream(pks).iterator(),
                ExIndexConstant.RegText_DB_IN_PARAM_SIZE);
        boolean result = true;
        while (bufferedIterator.hasNext()) {
            next = bufferedIterator.next();
            result &= DB.execute(ExIndexConstant.getRegTextDBRoute(),
                    String.format(SQL_DeletedRegTextOwnership, QFilterBuilder.buildSQLParamHolder(next.length)), next);
        }
        return result;
    }

    private static final String SQL_DeletedRegTextOwnership = "delete from T_BD_RegTextOwnership where fEntryId in %s";

    /**
     * Not chunked: every id goes into one IN list, matched against fOwnerRecId.
     */
    public static void updateExistedFirstToFalse(Long[] voucherIds) {
        if (voucherIds == null || voucherIds.length == 0) {
            return;
        }
        DB.execute(ExIndexConstant.getRegTextDBRoute(),
                String.format(SQL_UpdateFirstToFalse, QFilterBuilder.buildSQLParamHolder(voucherIds.length)), voucherIds);
    }

    /**
     * Also a single IN list, here matched against fEntryId and setting the flag to '1'.
     */
    public static void updateExistedFirstToTrue(Long[] entryIds) {
        if (entryIds == null || entryIds.length == 0) {
            return;
        }
        DB.execute(ExIndexConstant.getRegTextDBRoute(),
                String.format(SQL_UpdateFirstToFTrue, QFilterBuilder.buildSQLParamHolder(entryIds.length)), entryIds);
    }

    private static final String SQL_UpdateFirstToFalse = "update T_BD_RegTextOwnerShip set fIsFirst = '0' where fOwnerRecId in %s";
    private static final String SQL_UpdateFirstToFTrue = "update T_BD_RegTextOwnerShip set fIsFirst = '1' where fEntryId in %s";

    /**
     * All rows go to one executeBatch call with no chunking, unlike batchInsertRegText.
     */
    public static int[] batchInsertRegTextOwnership(List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        // batchInsert
        return DB.executeBatch(ExIndexConstant.getRegTextDBRoute(), SQL_Insert_RegTextOwnership, params);
    }

    /**
     * Row values must be entry id, fid, owner record id and first flag, in that order.
     */
    private static final String SQL_Insert_RegTextOwnership = "Insert into T_BD_RegTextOwnership (fEntryId, fid, fOwnerRecId, fIsFirst)Values(?, ?, ?, ?)";

    private static final String SQL_QUERY_MAX_FENTRYID = "SELECT MAX(FENTRYID) FROM T_GL_VOUCHERENTRY WHERE FORGID = ? AND FPERIODID = ?";


    /**
     * The sharding hint fixes org and period on t_gl_voucher so the query can be routed by them,
     * and it is closed when the try block ends. The query runs on the "fi" route, not the
     * registered-text route. With no matching entry, MAX yields SQL NULL, which JDBC getLong reads
     * as 0, so 0 covers both no row and no match.
     */
    public static long getMaxEntryId(Long orgId, Long periodId) {
        try (ShardingHintContext ignored = ShardingHintContext.create("t_gl_voucher", new HintCondition[]{
                new HintCondition("forgid", FilterType.eq, orgId), new HintCondition("fperiodid", FilterType.eq, periodId)})) {
            return DB.query(DBRoute.of("fi"), SQL_QUERY_MAX_FENTRYID, new Object[]{orgId, periodId}, resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getLong(1);
                }
                return 0L;
            });
        }
    }



    /**
     * 分批删除登记文本与登记文本归属表
     *
     * @param orgIds    删除上下文的 组织 IDs
     * @param periodIds 删除上下文的 期间 IDs
     * @return 删除的批次数
     */
    public static int deleteRegText(Collection<Long> orgIds, Collection<Long> periodIds) {
        // 准备 单批次删除SQL
        String sqlClause = QFilterBuilder.buildClause("forgid", orgIds) +
                QFilterBuilder.buildClause("fperiodid", periodIds);
        // Both delete statements target the same lowest-fid slice of up to
        // RegText_DB_BatchDelete_BatchSize text rows under the same org and period clauses.
        String deleteEntrySQL = String.format(SQL_DeletedRegTextOwnership_1, RegText_DB_BatchDelete_BatchSize, sqlClause);
        String deleteSQL = String.format(SQL_Delete_RegText, RegText_DB_BatchDelete_BatchSize, sqlClause);

        // A probe with top 1 only tests whether any text row is left.
        String selectSQL = String.format(SQL_Select_RegText, 1, sqlClause);
        // Org ids come first, then period ids, in the order the two clauses were joined.
        Object[] params = IDataValueUtil.concatToArray(orgIds, periodIds);
        int batchCnt = 0;

        boolean hasRemaining = true;
        while (hasRemaining) {
            // 检查数据库是否删除完毕
            try (DataSet dataSet = DB.queryDataSet(AlgoKey_Prefix + "deleteRegText", ExIndexConstant.getRegTextDBRoute(), selectSQL, params)) {
                hasRemaining = dataSet.hasNext();
            }
            if (hasRemaining) {
                // Ownership rows are removed before text rows because their subquery selects fids
                // from T_BD_RegTextInfo; once the text rows are deleted, those fids can no longer
                // be found. Example: 3200 matching texts take rounds of 1500, 1500 and 200, so 3
                // is returned.
                DB.execute(ExIndexConstant.getRegTextDBRoute(), deleteEntrySQL, params);
                DB.execute(ExIndexConstant.getRegTextDBRoute(), deleteSQL, params);
                batchCnt++;
            }
        }
        return batchCnt;
    }

    /**
     * 一次查询删除登记文本的行数
     */
    private static final int RegText_DB_BatchDelete_BatchSize = 1500;

    /**
     * Ordering by fid makes each round take the lowest remaining ids, the same slice the ownership
     * delete used just before.
     */
    private static final String SQL_Delete_RegText = "Delete from T_BD_RegTextInfo where fid in (select top %s fid from T_BD_RegTextInfo where 1=1 %s order by fid)";

    private static final String SQL_DeletedRegTextOwnership_1 = "delete from T_BD_RegTextOwnership where fid in (select top %s fid from T_BD_RegTextInfo where 1=1 %s order by fid)";

    private static final String SQL_Select_RegText = "select top %s fid from T_BD_RegTextInfo where 1=1 %s order by fid";

}
