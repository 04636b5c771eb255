/*
 * Keeps the full-text description index for general-ledger voucher entries in step with
 * change-data-capture (CDC) records for one organisation and accounting period. A page of changed
 * voucher ids is read from the CDC history. The entries of those vouchers are then read back
 * ordered by voucher id and fed into a VoucherTextProcContext in batches that never split a
 * voucher. batchProcessVoucherRegText writes out each batch: it resolves which description texts
 * already exist and starts an ES upload of new ones. Then, in one new transaction, it writes text
 * and ownership rows, updates the task status and deletes consumed CDC records. The context is
 * mutable state shared by these steps and is reset after every batch.
 */
package kd.fi.bd.indexing.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.cdc.RegTextDBServiceHelper;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.indexing.constant.CDCStatusEnum;
import kd.fi.bd.indexing.constant.CDCTaskTypeEnum;
import kd.fi.bd.indexing.integrator.ESTextIndexGLIntegrator;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.context.es.VoucherTextProcContext;
import kd.fi.bd.model.indexing.es.CDCTaskStatus;
import kd.fi.bd.model.indexing.es.ESIndexSyncDataBlock;
import kd.fi.bd.util.exception.KDExceptionBuilder;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * The Long[] result type carries four counters in the same slots as the Integer[] that
 * batchProcessVoucherRegText returns per batch: new texts, a slot always set to 0, deleted
 * ownership rows and inserted ownership rows.
 */
public class CDCGLVoucherTextProcessTask extends AbstractCDCProcessTask<VoucherTextProcContext, Long, Long []> {
    /**
     * Used as the row threshold for cutting a voucher batch in processCDCChangeRecords; the
     * parameter of the same name in fetchNextBatchCDCChangedRecHist shadows it there.
     */
    protected static final int batchSize = 5000;
    static final String GL_VOUCHER = "gl_voucher";
    protected final static String AlgoKey_procChangedVoucher_1 = "fi/gl/CDCGLVoucherTextProcessTask/procChangedVoucher";
    /**
     * Column order matters because rows are read by index: 0 voucher id, 1 entry id, 2 description
     * text, 3 entry sequence.
     */
    protected final static String Query_VoucherEntry_Description = "id, entries.id entryId, entries.edescription, entries.seq seq";
    /**
     * Passed through unchanged to the ES integrator when new texts are piped for upload.
     */
    Integer outputIndexRegNum;

    /**
     * Builds the base filter on both voucher header and entry org/period, creates a fresh context
     * for the same org and period, and zeroes the four result counters before any batch can be
     * merged into them.
     */
    public CDCGLVoucherTextProcessTask(Object groupId, Integer outputIndexRegNum, Long orgId,  Long periodId){
        super(String.valueOf(groupId), orgId, periodId, new QFilterBuilder()
                .add(new QFilter("org", "=", orgId))
                .add(new QFilter("period", "=", periodId))
                .add(new QFilter("entries.eorg", "=", orgId))         // RDS Join条件，用于加速RDS
                .add(new QFilter("entries.eperiod", "=", periodId))   // RDS Join条件，用于加速RDS
        );
        this.outputIndexRegNum = outputIndexRegNum;
        this.taskProcessContext = new VoucherTextProcContext(orgId, periodId);
        this._currentBatchPks = new LinkedList<>();
        this.taskResult = new Long [4];
        Arrays.fill(taskResult, 0L);
    }

    @Override
    protected int getTaskType() {
        return CDCTaskTypeEnum.GL_VOUCHER_CDC.getCode();
    }

    protected boolean isInitTask(){
        return false;
    }

    @Override
    protected String getLockKey() {
        // For example, org 100 and period 7 give the key "fi/gl_voucher/100_7", so the key is
        // distinct per org and period pair.
        return String.format("fi/%s/%s_%s", GL_VOUCHER, orgId, periodId);
    }

    @Override
    protected Long [] doTaskJob(){
        // ES全文索引需要开启
        if (getTaskType() == CDCTaskTypeEnum.GL_VOUCHER_CDC.getCode() && !ESServiceHelper.isESIndexingEnable("bd_regtextinfo")) {
            // When full-text indexing is off for the text index, the job does no CDC work at all
            // and reports four zero counters; the type check keeps subclasses with another task
            // type on the normal path.
            return new Long[]{0L,0L,0L,0L};
        }
        return super.doTaskJob();
    }

    @Override
    protected <T> void  mergerTaskStatisticResult(Long [] taskResult, T batchStatisticResult) {
        mergerStatisticCnt(taskResult, (Long[])batchStatisticResult);
    }

    @Override
    protected boolean fetchNextBatchCDCChangedRecHist(int batchSize){
        // The pk list is reused across pages, so it is emptied first; otherwise ids from the
        // previous page would be processed again.
        this._currentBatchPks.clear();

        int timeMeterIndex = this._timeCostMeter.getMeterIndexAndResetTime("fetchNextBatchCDCChangedRecHist");
        // 获取可以处理的CDC有变更的分页数据
        CDCDBServiceHelper.fetchCDCChangedRecHist(taskProcessContext.getPeriodId(), taskProcessContext.getOrgId(),
                this._cdc_task_status.getLast_cdc_id(), batchSize, row -> {
            ((VoucherTextProcContext) this.taskProcessContext).updateLastMaxCDCId(row.getLong(0));  // 更新Batch中最后的CDCId
            // Column 0 is the CDC row id, recorded as the highest id seen so the next page and the
            // CDC cleanup start after it; column 1 is the changed voucher id.
            this._currentBatchPks.add(row.getLong(1));  // 获取当前Batch可以处理的CDC有变更的PK值
            return true;
        });
        this._timeCostMeter.outputTimeLog("--> fetchNextBatchCDCChangedRecHist: \tTime:{}(ms)", this._timeCostMeter.getTimeCost(timeMeterIndex));
        // An empty page signals that there is no more CDC work.
        return !_currentBatchPks.isEmpty();
    }

    protected QFilter [] getProcessCDCChangeRecordsFilter(VoucherTextProcContext taskProcessContext, Collection<Long> srcRecordPks){
        return new QFilter [] { new QFilter("id", "in", srcRecordPks) };
    }

    /**
     * Filters only by the changed voucher ids of the current CDC page; baseFilter and the context
     * are not read here.
     */
    protected QFilter [] getVoucherFilters(QFilterBuilder baseFilter, VoucherTextProcContext taskProcessContext, Collection<Long> srcRecordPks){
        // 1.2 只处理已经变更过的记录
        return new QFilter [] { new QFilter("id", "in", srcRecordPks) };
    }

    /**
     * Gives the entry-id watermark that processCDCChangeRecords compares each entry id against. If
     * the last run failed, the highest entry id already stored in the text tables is used. If this
     * CDC task has never recorded a watermark (0), the watermark left by the initial-load task for
     * the same org and period is taken when that status exists. Otherwise the task's own stored
     * value is used.
     */
    protected long getTaskLastCompNewMaxSrcEntryId(){
        if(CDCStatusEnum.FAILURE.getStringValue()
                .equalsIgnoreCase(this._cdc_task_status.getStatus()) ) { // 持续失败的情况下，每次都重新处理所有数据
            return RegTextDBServiceHelper.getMaxEntryId(orgId, periodId);
        } else{
            if(this._cdc_task_status.getLast_max_srcEntryId() == 0) {
                // 如果之前没有重算过记录，在做正常处理需要找到Init的截至点作为标记处理
                CDCTaskStatus initStatus = CDCDBServiceHelper.loadCDCTaskStatus(CDCTaskTypeEnum.GL_VOUCHER_INIT.getCode(), orgId, periodId);
                if(initStatus != null){
                    return initStatus.getLast_max_srcEntryId();
                }
            }
            return this._cdc_task_status.getLast_max_srcEntryId();
        }
    }

    /**
     * 1.全文索引，检索状态Changed的描述
     2.遍历每一个描述，与全文索引中的描述进行匹配，分成两类 有相同/无相同
     3.相同描述的EntryId汇总，删除索引快照表中的 引用关系 （并更新索引计数器）
     4.有相同描述的，插入引用关系（顺便检查并更新计数器）
     5.无相同描述的，插入索引数据 和 引用关系（增加计数器）
     */
    @Override
    protected Long [] processCDCChangeRecords(VoucherTextProcContext taskProcessContext, QFilterBuilder baseFilter, Collection<Long> srcRecordPks){
        // Two meters are started: index 0 is reset per batch, index 1 spans the whole call.
        int [] timeMeterIndex = this._timeCostMeter.getMeterIndexAndResetTime("processCDCChangeRecords_batch",
                "processCDCChangeRecords_total");
        long oldVoucherId = -1L;
        long newVoucherId = -1L, newVoucherEntryId = -1;
        int _VoucherAddBatchSize = batchSize;
        // addBatchCnt starts at -1 and equals rows added minus one. The cut check therefore fires
        // on the first row of a new voucher once 5002 rows are pending. For example, if it is
        // still -1 after the loop, no row was added since the last cut.
        int  procBatchCnt = 0, addBatchCnt = - 1;
        long lastCompNewMaxSrcEntryId = getTaskLastCompNewMaxSrcEntryId();
        // Counts of this call only; doTaskJob adds them to taskResult.
        Long [] batchResult = new Long[4];
        Arrays.fill(batchResult, 0L);
        // The sharding hint routes the voucher query to the org and period shard; it is closed
        // when this block ends, before the final batch runs.
        try (ShardingHintContext hintContext = ShardingHintContext.createAndSet("t_gl_voucher",
            new HintCondition("forgid", FilterType.eq, orgId),
            new HintCondition("fperiodid", FilterType.eq, periodId) )) {
            // 1.遍历获取 有变化的 凭证数据，直到达到批处理上限或者处理完所有数据为止
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    AlgoKey_procChangedVoucher_1, GL_VOUCHER, Query_VoucherEntry_Description,
                    getVoucherFilters(baseFilter, taskProcessContext, srcRecordPks),
                    "id"
                )) {
                if (ds != null && ds.hasNext()) {
                    for (Row dataRow: ds){
                        // 判断是否达到处理大小分隔条件 （一个GroupId内的一组/条数据）
                        newVoucherId = dataRow.getLong(0);
                        newVoucherEntryId = dataRow.getLong(1);
                        // Batches are only cut when the voucher id changes, and rows arrive
                        // ordered by id, so all entries of one voucher land in the same batch even
                        // if it exceeds the threshold.
                        if(newVoucherId != oldVoucherId) {
                            oldVoucherId = newVoucherId;
                            if (addBatchCnt > _VoucherAddBatchSize) {
                                // 批量处理凭证上的全文索引
                                mergerStatisticCnt(batchResult, batchProcessVoucherRegText(taskProcessContext));

                                // The context must be reset after each flush so the next batch
                                // does not re-send the previous batch's texts and ownership
                                // changes.
                                taskProcessContext.reset();  // 重置处理流程
                                addBatchCnt = -1;
                                this._timeCostMeter.outputTimeLog("--> Batch:{} \tTime:{}(ms)", ++procBatchCnt, this._timeCostMeter.getAndReset(timeMeterIndex[0]));
                            }
                        }
                        // 交由处理模块统一管理
                        taskProcessContext.addNewVoucherTextProcRec(
                                /* 跳过已处理的数据逻辑 */ lastCompNewMaxSrcEntryId < newVoucherEntryId,
                                newVoucherId, newVoucherEntryId, dataRow.getInteger(3), dataRow.getString(2)
                        );
                        // Counted after the add, so after a cut the current row makes the counter
                        // 0 again.
                        addBatchCnt += 1;
                    }
                }
            }
        }
        // 处理最后一种情况，正好没有数据时，只需要合并处理
        if(addBatchCnt >= 0 || procBatchCnt <= 0) {
            // 批量处理凭证上的全文索引
            mergerStatisticCnt(batchResult, batchProcessVoucherRegText(taskProcessContext));

            // This branch runs on every path: with any row, addBatchCnt ends at 0 or above; with
            // no rows, procBatchCnt is 0. An empty page therefore still runs one pass that
            // finishes the context and records status. In that case the last ids stay -1.
            taskProcessContext.updateLastMaxID(1, newVoucherId);
            taskProcessContext.updateLastMaxID(2, newVoucherEntryId);

            taskProcessContext.reset();  // 重置处理流程
            this._timeCostMeter.outputTimeLog("--> Final Batch:{} \tTime:{}(ms)", ++procBatchCnt, this._timeCostMeter.getAndReset(timeMeterIndex[0]));
        }
        long totalTime = this._timeCostMeter.getAndReset(timeMeterIndex[1]);
        // Keeps the average-time division below from dividing by zero.
        if(procBatchCnt == 0){
           procBatchCnt = 1;
        }
        this._timeCostMeter.outputTimeLog("--> [Task for Org:{}, Period：{} Completed] Total Batch Cnt:{} Statistic: {}\tTotal Time:{}(ms), AvgTime={}(ms)",
            taskProcessContext.getOrgId(), taskProcessContext.getPeriodId(), procBatchCnt, Arrays.deepToString(batchResult), totalTime, totalTime/procBatchCnt);
        return batchResult;
    }


    /**
     * The ES upload is started before the database work so both proceed together. It is awaited
     * only at the end, inside the transaction, so a failed or incomplete upload rolls back every
     * write, including the status update and the CDC deletion. The CDC rows then remain for the
     * next run.
     */
    private Integer [] batchProcessVoucherRegText(VoucherTextProcContext taskProcessContext){
        int [] timeMeterIndex = this._timeCostMeter.getMeterIndexAndResetTime("batchProcessVoucherRegText_stage",
                "batchProcessVoucherRegText_total");
        // 完成ChangeRec的增加和计数器更新
        taskProcessContext.finishAddChangeRecs();
        // Must run before the new-text list is read, because it is the lookup of existing texts
        // that decides which texts still count as new.
        checkExistingRegFullText(taskProcessContext); // 检查已经存在的描述文本，验证是否需要变更REF状态
        this._timeCostMeter.outputTimeLog("\t--> 1.checkExistingRegFullText : Time:{}(ms)", this._timeCostMeter.getAndReset(timeMeterIndex[0]));

        ESIndexSyncDataBlock esUploadDataBlock = null;
        List<Object[]> insertNewRegTextParamList = taskProcessContext.getInsertNewRegTextParamList();
        if(insertNewRegTextParamList != null && !insertNewRegTextParamList.isEmpty()) {
            // 发送数据到ES服务器
            esUploadDataBlock = ESTextIndexGLIntegrator.getInstance().addGLDescriptionDataToPipe(
                    this.groupId, this.outputIndexRegNum, insertNewRegTextParamList);
            if (esUploadDataBlock == null) {
                // Having new texts but no upload block would leave the index and tables out of
                // step, so the batch stops before any database write.
                throw KDExceptionBuilder.buildKDBizException("Create ES Upload Data Block Failed! " + taskProcessContext);
            }
        }
        // 获取需要的校验数据
        RegTextDBServiceHelper.getRegTextOwnership(taskProcessContext.getNeedCheckExistSrcEntryIds(),
            row -> {
                // Ownership columns 0, 1 and 3 are used; column 2 is not read.
                taskProcessContext.addInvalidedOwnerEntryTextRefCnt(row.getLong(0), row.getLong(1), row.getBoolean(3) );
                return true;
            });
        this._timeCostMeter.outputTimeLog("\t--> 2.addInvalidedOwnerEntryTextRefCnt : Time:{}(ms)", this._timeCostMeter.getAndReset(timeMeterIndex[0]));

        // 批量处理数据库的操作
        Integer [] resultCnt = new Integer[4];
        // requiresNew gives this batch its own transaction, so a batch that committed earlier
        // stays committed if a later one fails.
        try (TXHandle tx = TX.requiresNew("batchProcessVoucherRegText")) {
            try {
                // 1.批量创建 描述记录
                int [] dbResult = RegTextDBServiceHelper.batchInsertRegText(insertNewRegTextParamList);
                resultCnt[0] = dbResult != null ? dbResult.length : 0;
                taskProcessContext.finishInsertNewRegText();
                this._timeCostMeter.outputTimeLog("\t--> 3.1.batchInsertRegText: Insert ({}) Time:{}(ms)", resultCnt[0], this._timeCostMeter.getAndReset(timeMeterIndex[0]));

                // 4.清除已经关联关系的所有数据
                Long [] idBuf = taskProcessContext.getDeleteTextRefOwnerShipSQLParams();
                boolean executeResult  = RegTextDBServiceHelper.deleteRegTextOwnership(idBuf);
                // Counts the ids handed to the delete, not rows reported deleted, and only when
                // the helper returns true.
                resultCnt[2] = executeResult ? idBuf.length: 0;
                this._timeCostMeter.outputTimeLog("\t--> 3.2.deleteRegTextOwnership: Delete ({}: {}) Time:{}(ms)", resultCnt[2], executeResult, this._timeCostMeter.getAndReset(timeMeterIndex[0]));

                // updateExistedFirstToFalse
                RegTextDBServiceHelper.updateExistedFirstToFalse(taskProcessContext.getNeedUpdateFirstToFalseVoucherIds());
                this._timeCostMeter.outputTimeLog("\t--> 3.2.1.updateExistedFirstToFalse: Time:{}(ms)", this._timeCostMeter.getAndReset(timeMeterIndex[0]));
                // updateExistedFirstToTrue
                RegTextDBServiceHelper.updateExistedFirstToTrue(taskProcessContext.getNeedUpdateFirstToTrueEntryIds());
                this._timeCostMeter.outputTimeLog("\t--> 3.2.2.updateExistedFirstToTrue: Time:{}(ms)", this._timeCostMeter.getAndReset(timeMeterIndex[0]));

                // 5.创建新的关系数据
                dbResult = RegTextDBServiceHelper.batchInsertRegTextOwnership(taskProcessContext.getInsertTextRefOwnerShipSQLParams());
                resultCnt[3] = dbResult != null ? dbResult.length : 0;
                this._timeCostMeter.outputTimeLog("\t--> 3.3.batchInsertRegTextOwnership: Insert ({}) Time:{}(ms)", resultCnt[3], this._timeCostMeter.getAndReset(timeMeterIndex[0]));

                resultCnt[1] = 0; // 修补数量为0
                this._timeCostMeter.outputTimeLog("\t--> 3.4.batchUpdateRegTextRefCnt: Update ({}) Time:{}(ms)", resultCnt[1], this._timeCostMeter.getAndReset(timeMeterIndex[0]));

                // 6.更新CDC任务状态
                CDCDBServiceHelper.updateTaskStatusByType(taskProcessContext.finishContextProcessing(_cdc_task_status), getTaskType());
                this._timeCostMeter.outputTimeLog("\t--> 3.5.updateCDCTaskCompletedStatus: update Time:{}(ms)", this._timeCostMeter.getAndReset(timeMeterIndex[0]));

                // 7.删除CDC记录
                int delCnt = CDCDBServiceHelper.deleteCDCRecords(orgId, periodId, _cdc_task_status.getLast_cdc_id());
                this._timeCostMeter.outputTimeLog("\t--> 3.6.deleteCDCRecords: delete Time:{}(ms), cnt:{}, param:{}", this._timeCostMeter.getAndReset(timeMeterIndex[0]), delCnt, _cdc_task_status.getLast_cdc_id());

                // 检查ES上传结果
                if(esUploadDataBlock != null){
                    // A wait of -1 blocks until the upload block changes stage. Anything other
                    // than a successful Completed stage raises, which reaches the rollback below.
                    PairTuple<CDCStageEnum, Boolean> esUploadResult = esUploadDataBlock.waitStageChange(-1L);
                    if(!esUploadResult.getValue() || esUploadResult.getKey() != CDCStageEnum.Completed){
                        throw KDExceptionBuilder.buildKDBizException("Upload ES Failed! Result=" + esUploadResult + ", Source=" + esUploadDataBlock);
                    }
                }
            } catch (Exception e) {
                // The rollback is marked before rethrowing so that closing the handle does not
                // commit partial writes.
                tx.markRollback();
                throw e;
            }
        }finally {
            // Logged on success and failure alike; slots not reached before a failure print as
            // null.
            this._timeCostMeter.outputTimeLog("\t--> batchProcessVoucherRegText DB Trans ({}), Total Time:{}(ms)",
                    Arrays.deepToString(resultCnt), this._timeCostMeter.getAndReset(timeMeterIndex[1]));
        }
        return resultCnt;
    }

    /**
     * Looks up which pending description texts already exist for this org and period, in chunks
     * kept under about 30000 characters of text plus a 30-character base. For example,
     * 1000-character texts go 30 per query, since 30 + 30 × 1000 = 30030 exceeds the limit. Each
     * hit hands its id and text to the context. After the last chunk, finishUpdateTextRefID closes
     * the lookup phase.
     */
    private void checkExistingRegFullText(VoucherTextProcContext taskProcessContext){
        List<String> textValueBufList = new ArrayList<>(1001);
        int sqlLength = 30;
        for(String text : taskProcessContext.getRegTextQueryParam()){
            textValueBufList.add(text);
            sqlLength += text.length();
            if(sqlLength > 30000){
                RegTextDBServiceHelper.queryExistingRegText(orgId, periodId, textValueBufList.toArray(), row -> {
                    taskProcessContext.updateExistingRegTextId(row.getLong(0), row.getString(1) );
                    return true;
                });
                textValueBufList.clear();
                sqlLength = 30;
            }
        }
        // Sends the final partial chunk, which never reached the length limit inside the loop.
        if(!textValueBufList.isEmpty()){
            RegTextDBServiceHelper.queryExistingRegText(orgId, periodId, textValueBufList.toArray(), row -> {
                taskProcessContext.updateExistingRegTextId(row.getLong(0), row.getString(1) );
                return true;
            });
            textValueBufList.clear();
        }
        taskProcessContext.finishUpdateTextRefID();
    }
}
