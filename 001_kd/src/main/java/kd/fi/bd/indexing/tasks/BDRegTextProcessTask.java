/*
 * Indexes the regular summary texts of one organization and period: it reads bd_regtextinfo rows
 * with ids above the last recorded CDC id and hands them to the ES text-index pipe. Each fetch
 * refills _cache_NewTextProcList, and processCDCChangeRecords reads that cache rather than its
 * srcRecordPks argument. The task status is written in a new transaction, which is rolled back
 * when the ES upload does not report completion.
 */
package kd.fi.bd.indexing.tasks;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.indexing.constant.CDCTaskTypeEnum;
import kd.fi.bd.indexing.integrator.ESTextIndexGLIntegrator;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.context.es.VoucherTextProcContext;
import kd.fi.bd.model.indexing.es.ESIndexSyncDataBlock;
import kd.fi.bd.util.exception.KDExceptionBuilder;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 为常规摘要文本指定索引区域 <br/>
 *
 */
public class BDRegTextProcessTask extends CDCGLVoucherTextProcessTask {
	/**
	 * Holds the rows of the current batch only, as {id, orgid, period, regtext}; it is cleared at
	 * the start of each fetch.
	 */
	private final List<Object[]> _cache_NewTextProcList = new LinkedList<>();
	
	public BDRegTextProcessTask(String groupId, Integer outputIndexRegNum, Long orgId, Long periodId) {
		super(groupId, outputIndexRegNum, orgId, periodId);
	}

	@Override
	protected boolean isInitTask() {
		return true;
	}
	
	@Override
	protected int getTaskType() {
		return CDCTaskTypeEnum.BD_REGTEXT_INIT.getCode();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected boolean fetchNextBatchCDCChangedRecHist(int batchSize) {
		int timeMeterIndex = _timeCostMeter.getMeterIndexAndResetTime("fetchNextBatchCDCChangedRecHist");
		// 查询上次处理位置之后的常规摘要文本
		_cache_NewTextProcList.clear();
		// The query orders by id and returns at most batchSize rows past last_cdc_id. That id is
		// read from _cdc_task_status on each call, so later batches move forward only as that
		// value changes.
		try (DataSet changedRegTextRecs = QueryServiceHelper.queryDataSet("BDRegTextProcessTask.fetchNextBatchCDCChangedRecHist", 
				"bd_regtextinfo", //
				"id,orgid,period,regtext", //
				new QFilter("orgid", "=", orgId).and("period", "=", periodId)
						.and("id", ">", this._cdc_task_status.getLast_cdc_id())
						.toArray(),
				"id", batchSize)) {
			for (Row row : changedRegTextRecs) {
				Long textId = row.getLong(0);
				_cache_NewTextProcList.add(new Object[] { textId, row.getLong(1), row.getLong(2), row.getString(3) });
				// Lets the context record the highest text id seen; the value is handed on through
				// finishContextProcessing.
				this.taskProcessContext.updateLastMaxCDCId(textId);
			}
		}
		_timeCostMeter.outputTimeLog("--> fetchNextBatchCDCChangedRecHist: \tTime:{}(ms)", _timeCostMeter.getTimeCost(timeMeterIndex));
		// An empty batch ends the doTaskJob loop.
		return !_cache_NewTextProcList.isEmpty();
	}
	
	@Override
	protected Long[] processCDCChangeRecords(VoucherTextProcContext taskProcessContext, QFilterBuilder baseFilter, Collection<Long> srcRecordPks) {
		int timeMeterIndex = _timeCostMeter.getMeterIndexAndResetTime("BDRegTextProcessTask.processCDCChangeRecords");
		ESIndexSyncDataBlock esUploadDataBlock = null;
		// With an empty cache, no ES block is created, and only the status update below runs.
		if (CollectionUtils.isNotEmpty(_cache_NewTextProcList)) {
			esUploadDataBlock = ESTextIndexGLIntegrator.getInstance()
					.addGLDescriptionDataToPipe(groupId, outputIndexRegNum, _cache_NewTextProcList);
			if (esUploadDataBlock == null) {
				throw KDExceptionBuilder.buildKDBizException("Create ES Upload Data Block Failed! " + taskProcessContext);
			}
		}
		try (TXHandle tx = TX.requiresNew("BDRegTextProcessTask.processCDCChangeRecords")) {
			try {
				// The status is written inside the new transaction before waiting on ES, so a
				// failed upload rolls it back together with the batch.
				CDCDBServiceHelper.updateTaskStatusByType(taskProcessContext.finishContextProcessing(this._cdc_task_status), getTaskType());
				_timeCostMeter.outputTimeLog("\t--> updateCDCTaskCompletedStatus: update Time:{}(ms)", _timeCostMeter.getAndReset(timeMeterIndex));
				if (esUploadDataBlock != null) {
					// TODO 指定Timeout，如果ES超过预定时间未完成则抛出异常，中断当前Transaction
					PairTuple<CDCStageEnum, Boolean> esUploadResult = esUploadDataBlock.waitStageChange(-1);
					// The upload must both succeed and reach Completed; any other stage counts as
					// a failure.
					if (!esUploadResult.getValue() || esUploadResult.getKey() != CDCStageEnum.Completed) {
						throw KDExceptionBuilder.buildKDBizException("Upload ES Failed! Result=" + esUploadResult + ", Source=" + esUploadDataBlock);
					}
				}
			} catch (Exception batchEx) {
				// Marking rollback before rethrowing keeps the status update from committing.
				tx.markRollback();
				throw batchEx;
			}
		} finally {
			_timeCostMeter.outputTimeLog("\t--> batchProcessRegTextFinish Total Time:{}(ms)", _timeCostMeter.getAndReset(timeMeterIndex));
		}
		// The row count goes in the first of four slots, matching the four-slot totals in the base
		// class.
		return new Long[] {(long) _cache_NewTextProcList.size(), 0L, 0L, 0L};
	}

}
