/*
 * Finds the distinct organization and period pairs used by general-ledger vouchers and registers
 * each missing pair as a row in the org-period dimension group table. The voucher scan feeds
 * batches into tryRegisterOrgPeriodDimGroup, which calls checkExistOrgPeriodDimGroup to look up
 * ids of pairs already stored and then passes only the missing pairs to insertOrgPeriodDimGroup.
 * Rows are written with status '0', the same status the lookup and getAvailableOrgPeriodGrp filter
 * on, so newly inserted pairs are found by later checks. deleteOrgPeriodDimGroup removes pairs
 * page by page, and Insert_Batch_Size caps every insert batch, voucher buffer and delete page.
 */
package kd.fi.bd.indexing.cdc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.indexing.constant.CDCConstant;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.iterators.impl.BufferedIterator;
import kd.fi.bd.util.timemeter.TimeCostMeter;

public class StatisticDBServiceHelper {
    private static final Log logger = LogFactory.getLog(StatisticDBServiceHelper.class);
    /**
     * Upper bound for one insert batch, one voucher buffer and one page of primary keys to delete;
     * insertOrgPeriodDimGroup also sizes its id array with it.
     */
    private static final int Insert_Batch_Size = 1000;
    private static final String AlgoKey_Prefix = "fi/bd/StatisticDBServiceHelper/";
    private static final String SQL_Insert_OrgPeriodDimGroup = "insert into t_bd_grp_orgprd(fid, forgId, fPeriodId, fCreateTime, fstatus) values(?, ?, ?, ?, '0')";
    private static final String SQL_Select_OrgPeriodDimGroup = "Select forgId, fPeriodId, fid from t_bd_grp_orgprd where fstatus='0' ";
    private static final String SQL_Select_GL_Voucher = "Select forgId, fPeriodId from t_gl_voucher where 1=1 ";


    /**
     * Returns {distinct pairs handed to registration, batches run}; the first count includes pairs
     * that already existed, not only inserted ones. For example, 2500 distinct pairs run as
     * batches of 1000, 1000 and 500 and give {2500, 3}.
     */
    public static int[] initOrgPeriodDimGroupFromGLVoucher(QFilter[] queryGLVoucherFilters) {
        //Step-1:从凭证中取一下维度OrgPeriod组合
        //Step-2: 然后判断在维度组合表中是否存在
        //Step-3: 不存在则添加到维度组合表中
        int totalGrpCnt = 0;
        int batchCnt = 0;
        TimeCostMeter timeCostMeter = TimeCostMeter.create((template, params) -> logger.info(template, params), 2);
        try (DataSet ds = QueryServiceHelper.queryDataSet(AlgoKey_Prefix + "initOrgPeriodDimGroupFromGLVoucher", "gl_voucher", "org, period", queryGLVoucherFilters, null);) {
            if (ds != null) {
                timeCostMeter.outputTimeLog("initOrgPeriodDimGroupFromGLVoucher : Query GL_VOUCHER Time Cost={}", timeCostMeter.getAndReset(0));
                DataSet distinctDs = ds.distinct();
                timeCostMeter.outputTimeLog("initOrgPeriodDimGroupFromGLVoucher : Distinct GL_VOUCHER(Org, Period) Time Cost={}", timeCostMeter.getAndReset(0));
                // Evaluates the first row on its own so the distinct step's cost is logged
                // separately; the loop below still starts from the first row.
                distinctDs.hasNext();
                timeCostMeter.outputTimeLog("initOrgPeriodDimGroupFromGLVoucher : Distinct GL_VOUCHER(Org, Period) First hasNext Time Cost={}", timeCostMeter.getAndReset(0));
                List<PairTuple<Long, Long>> buffer = new ArrayList<>(Insert_Batch_Size);
                int cnt = 0;
                while (distinctDs.hasNext()) {
                    Row row = distinctDs.next();
                    buffer.add(new PairTuple<>(row.getLong(0), row.getLong(1)));
                    if (++cnt >= Insert_Batch_Size) {
                        tryRegisterOrgPeriodDimGroup(buffer);
                        // The logged totals are those from before this batch, because they are
                        // updated only after the log call.
                        timeCostMeter.outputTimeLog("initOrgPeriodDimGroupFromGLVoucher : tryRegisterOrgPeriodDimGroup, TotalGrpCnt={}, BatchCnt={}, Time Cost={}",
                                totalGrpCnt, batchCnt, timeCostMeter.getAndReset(0));
                        buffer.clear();
                        totalGrpCnt += cnt;
                        cnt = 0;
                        ++batchCnt;
                    }
                }
                // Flushes the final partial batch, since the loop registers only full batches of
                // Insert_Batch_Size.
                if (!buffer.isEmpty()) {
                    tryRegisterOrgPeriodDimGroup(buffer);
                    buffer.clear();
                    totalGrpCnt += cnt;
                    ++batchCnt;
                }
            }
        }
        timeCostMeter.outputTimeLog("Completed initOrgPeriodDimGroupFromGLVoucher : TotalGrpCnt={}, BatchCnt={}, Time Cost={}",
                totalGrpCnt, batchCnt, timeCostMeter.getAndReset(1));
        return new int[]{totalGrpCnt, batchCnt};
    }

    /**
     * 删除组织+核算期间维度组合
     *
     * @param orgIds    核算组织ID
     * @param periodIds 核算期间ID
     * @return 删除的维度组合个数及批次数
     */
    public static long[] deleteOrgPeriodDimGroup(Collection<Long> orgIds, Collection<Long> periodIds) {
        QFilterBuilder filterBuilder = new QFilterBuilder();
        // With periodIds null, only the org filter applies, so the pairs for every period of those
        // orgs are deleted.
        filterBuilder.addIn("org", orgIds, true);//此参数不能大的离谱
        if (periodIds != null) {
            filterBuilder.addIn("period", periodIds);//此参数不能大的离谱
        }
        long totalGrpCnt = 0;
        long batchCnt = 0;
        IDataEntityType entityType = EntityMetadataCache.getDataEntityType(CDCConstant.EN_Grp_OrgPeriod);
        boolean continueDelete;
        // Each round fetches at most Insert_Batch_Size keys that still match the filter and
        // deletes them; the loop ends at the first empty query. For example, 2300 matching rows
        // are deleted as 1000, 1000 and 300, then an empty query stops the loop, giving {2300, 3}.
        do {
            List<Object> deletePks = QueryServiceHelper.queryPrimaryKeys(CDCConstant.EN_Grp_OrgPeriod,
                    filterBuilder.toArray(),
                    null,
                    Insert_Batch_Size);
            if (continueDelete = deletePks != null && !deletePks.isEmpty()) {
                BusinessDataWriter.delete(entityType, deletePks.toArray());
                totalGrpCnt += deletePks.size();
                ++batchCnt;
            }
        } while (continueDelete);
        return new long[]{totalGrpCnt, batchCnt};
    }

    /**
     * 插入OrgPeriod维度组合
     *
     * @param orgPeriodGroups 输入的OrgPeriod维度组合
     * @return 全局ID数组
     */
    public static long[] insertOrgPeriodDimGroup(Iterator<PairTuple<Long, Long>> orgPeriodGroups) {
        if (orgPeriodGroups == null || !orgPeriodGroups.hasNext()) {
            return new long[0];
        }
        Date time = new Date(System.currentTimeMillis());
        // One id per slot in a batch; the mapper indexes this array by seq, so seq must stay below
        // Insert_Batch_Size.
        long[] ids = DB.genGlobalLongIds(Insert_Batch_Size);
        List<Long> writtenIds = new ArrayList<>();
        BufferedIterator<Object[], PairTuple<Long, Long>> iterator = new BufferedIterator<>(
                orgPeriodGroups,
                () -> new Object[Insert_Batch_Size][],
                (seq, orgPeriod) -> {
                    // Each id is recorded as its row is built, so writtenIds lists the ids in the
                    // order the pairs arrive.
                    writtenIds.add(ids[seq]);
                    // The four values fill the four placeholders of SQL_Insert_OrgPeriodDimGroup
                    // in order: id, org, period and create time; the status column is set to '0'
                    // by the SQL itself.
                    return new Object[]{ids[seq], orgPeriod.getKey(), orgPeriod.getValue(), time};
                });
        while (iterator.hasNext()) {
            long[] newIds;
            DB.executeBatch(ExIndexConstant.getRegTextDBRoute(), SQL_Insert_OrgPeriodDimGroup, Arrays.asList(iterator.next()));
            // Fresh ids are drawn after every batch so the next batch never reuses an id that has
            // already been written.
            newIds = DB.genGlobalLongIds(ids.length);
            System.arraycopy(newIds, 0, ids, 0, ids.length);
        }
        // The returned array holds the ids written to the table; an empty or null input gives an
        // empty array.
        return writtenIds.stream().mapToLong(Long::longValue).toArray();
    }

    /**
     * 查找存在的OrgPeriod维度组合
     *
     * @param srcDimGroupMap 输入维度组合，并找出ID，值为null表示不存在
     * @return 经校验，存在维度组合的个数
     */
    public static int checkExistOrgPeriodDimGroup(Map<PairTuple<Long, Long>, Long> srcDimGroupMap) {
        if (srcDimGroupMap == null || srcDimGroupMap.isEmpty()) {
            return 0;
        }
        // Collects every org and every period separately so that a single IN query covers all
        // requested pairs.
        Set<Long> orgIds = new HashSet<>(srcDimGroupMap.size());
        Set<Long> perioIds = new HashSet<>(srcDimGroupMap.size());
        for (Map.Entry<PairTuple<Long, Long>, Long> en : srcDimGroupMap.entrySet()) {
            PairTuple<Long, Long> orgPeriod;
            if ((orgPeriod = en.getKey()) == null) {
                continue;
            }
            if (orgPeriod.getKey() != null) {
                orgIds.add(orgPeriod.getKey());
            }
            if (orgPeriod.getValue() != null) {
                perioIds.add(orgPeriod.getValue());
            }
        }
        // Only rows with status "0" count as existing, the status that insertOrgPeriodDimGroup
        // writes.
        QFilterBuilder builder = new QFilterBuilder().addEqual("status", "0");
        // If every key is null or has null parts, both sets stay empty and the query reads every
        // row with status "0"; the containsKey check still keeps only requested pairs.
        if (!orgIds.isEmpty()) {
            builder.addIn("org", orgIds);
        }
        if (!perioIds.isEmpty()) {
            builder.addIn("period", perioIds);
        }
        int result = 0;
        // Reused for each row through reset to avoid allocating a tuple per row; because
        // containsKey has just matched, the put below only replaces the value and the map keeps
        // its original key object. The lookup needs PairTuple's equals and hashCode to compare
        // both ids.
        PairTuple<Long, Long> orgPeriod = new PairTuple<>(null, null);
        try (DataSet ds = QueryServiceHelper.queryDataSet(AlgoKey_Prefix + "checkExistOrgPeriodDimGroup", CDCConstant.EN_Grp_OrgPeriod,
                "org, period, id", builder.toArray(), null);) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row dataRow = ds.next();
                    // The IN filters return every stored combination of the requested orgs and
                    // periods, so this check drops pairs that were not asked for. For example,
                    // requesting (1, A) and (2, B) can also return a stored (1, B), which is
                    // skipped here.
                    if (srcDimGroupMap.containsKey(orgPeriod.reset(dataRow.getLong(0), dataRow.getLong(1)))) {
                        srcDimGroupMap.put(orgPeriod, dataRow.getLong(2));
                        // If the table holds the same pair more than once, that pair is counted
                        // once per row and the id of the last row read wins.
                        ++result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 查找存在的OrgPeriod维度组合
     *
     * @param orgPeriodGroups 输入维度组合
     * @return 输入维度组合，并找出ID，值为null表示不存在
     */
    public static Map<PairTuple<Long, Long>, Long> checkExistOrgPeriodDimGroup(
            Collection<PairTuple<Long, Long>> orgPeriodGroups) {
        // The insertion order of the input is kept; duplicate pairs collapse into one key, and a
        // null collection fails on size().
        Map<PairTuple<Long, Long>, Long> resultMap = new LinkedHashMap<>(orgPeriodGroups.size());
        orgPeriodGroups.forEach(v -> resultMap.put(v, null));
        checkExistOrgPeriodDimGroup(resultMap);
        return resultMap;
    }

    /**
     * 注册OrgPeriod维度组合
     *
     * @param orgPeriodGroups 输入的OrgPeriod维度组合
     * @return 插入新增维度组合后的结果
     */
    public static long[] tryRegisterOrgPeriodDimGroup(Collection<PairTuple<Long, Long>> orgPeriodGroups) {
        if (orgPeriodGroups == null || orgPeriodGroups.isEmpty()) {
            return new long[0];
        }
        // Pairs whose looked-up id is still null are treated as missing; only those are inserted,
        // so the returned ids cover new rows only and are empty when every pair already exists.
        Map<PairTuple<Long, Long>, Long> resultMap = checkExistOrgPeriodDimGroup(orgPeriodGroups);
        List<PairTuple<Long, Long>> newDimGrp = new LinkedList<>();
        resultMap.entrySet().forEach(en -> {
            if (en.getValue() == null) {
                newDimGrp.add(en.getKey());
            }
        });
        return insertOrgPeriodDimGroup(newDimGrp.iterator());
    }

    /**
     * 只获取符合条件的OrgPeriod维度组合
     */
    public static void getAvailableOrgPeriodGrp(BiFunction<Long, Long, Boolean> processFunc, Collection<Long> filterOrgIds, Collection<Long> filterPeriodIds) {
        QFilterBuilder filterBuilder = new QFilterBuilder();
        filterBuilder.addEqual("status", "0");
        filterBuilder.addIn("org", filterOrgIds, true);
        filterBuilder.addIn("period", filterPeriodIds, true);
        try (DataSet ds = QueryServiceHelper.queryDataSet(AlgoKey_Prefix + "getAvailableOrgPeriodGrp", CDCConstant.EN_Grp_OrgPeriod,
                "org, period", filterBuilder.toArray(), null)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row dataRow = ds.next();
                    // The callback's Boolean is unboxed here, so it must not return null;
                    // returning false stops reading any further rows.
                    if (!processFunc.apply(dataRow.getLong(0), dataRow.getLong(1))) {//返回false终止
                        break;
                    }
                }
            }
        }
    }
}
