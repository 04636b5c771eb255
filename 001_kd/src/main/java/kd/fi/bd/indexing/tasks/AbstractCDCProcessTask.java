/*
 * Runs a lock-guarded, batched pass over changed records for one organization and period, with
 * subclasses deciding how batches are fetched and processed. doTaskJob takes a distributed lock
 * named by getLockKey and registers a CDC task transaction. It then alternates
 * fetchNextBatchCDCChangedRecHist and processCDCChangeRecords until a fetch returns false, merging
 * each batch result into taskResult. The transaction is closed with FAILURE if a batch throws,
 * otherwise with getDefaultTaskStatus. _cdc_task_status is set before the first fetch, so
 * subclasses can read it in both steps.
 */
package kd.fi.bd.indexing.tasks;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.constant.CDCStatusEnum;
import kd.fi.bd.model.indexing.es.CDCTaskStatus;
import kd.fi.bd.tasks.common.AbstractBaseWorkTask;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.timemeter.TimeCostMeter;

/**
 * 基于CDC记录用来处理数据修改的任务基类<br/>
 * 1. _taskBaseFilter用于确定当前任务处理数据的范围<br/>
 * 2. 待处理的数据按批次获取，每批次最多batchSize条
 *
 */
public abstract class AbstractCDCProcessTask<CONTEXT, PK, RESULT> extends AbstractBaseWorkTask<String, String, RESULT> {
	private static final Log logger = LogFactory.getLog(AbstractCDCProcessTask.class);
	private static final long Task_Status_Format_Version = 1L;
	/**
	 * Upper bound on rows per batch, passed to each fetchNextBatchCDCChangedRecHist call.
	 */
	private static final int batchSize = 5000;
	/**
	 * 任务执行过程中有状态的，任务结束前刷新一次状态，用于标记任务执行的进度
	 */
	protected CDCTaskStatus _cdc_task_status;
	protected CONTEXT taskProcessContext;
	/**
	 * 当前已处理的批次Pk数据
	 */
	protected Collection<PK> _currentBatchPks;
	protected QFilterBuilder _taskBaseFilter;
	protected transient TimeCostMeter _timeCostMeter;
	protected Long orgId;
	protected Long periodId;
	
	public AbstractCDCProcessTask(String groupId, Long orgId, Long periodId, QFilterBuilder taskBaseFilter) {
		// The second key joins period and org, so period 5 and org 10 give "5_10".
		super(groupId, periodId + "_" +orgId);
		this.orgId = orgId;
		this.periodId = periodId;
		this._taskBaseFilter = taskBaseFilter;
	}
	
	/**
	 * Built once and reused; the log prefix fixes task type, org and period for every later log
	 * line.
	 */
	protected TimeCostMeter getTimeCostMeter() {
		if (_timeCostMeter == null) {
			_timeCostMeter = new TimeCostMeter(2);
			_timeCostMeter.setFixLogPrefix(String.format("[Task:%s, Org:%s, Period:%s]:", getTaskType(), this.orgId, this.periodId));
			customizeTimeCostMeter(_timeCostMeter);
		}
		return _timeCostMeter;
	}

	/**
	 * Runs only when the meter is first created; this default sends meter output to the info log.
	 */
	protected void customizeTimeCostMeter(TimeCostMeter timeCostMeter) {
		timeCostMeter.addLogOutput((template,argArray) -> logger.info(template, argArray));
	}
	
	@Override
	protected void initialization() {
		super.initialization();
		// Creating the meter here lets subclass code use _timeCostMeter directly during the job
		// without a null check.
		getTimeCostMeter();
	}
	
	protected abstract int getTaskType();
	
	protected abstract String getLockKey();
	
	/**
	 * Adds subset into total element by element over the shorter length, skipping null subset
	 * entries; total {1, null} plus subset {2, 3, 4} gives {3, 3}.
	 */
	protected static <T extends Number> void mergerStatisticCnt(Long[] total, T[] subset) {
		if (subset == null) {
			return;
		}
		for (int i = 0; i < Math.min(total.length, subset.length); i++) {
			if (subset[i] != null) {
				if (total[i] == null) {
					total[i] = 0L;
				}
				total[i] += subset[i].longValue();
			}
		}
	}

	protected String getDefaultTaskStatus() {
		return CDCStatusEnum.ENABLE.getStringValue();
	}
	
	protected abstract <T> void mergerTaskStatisticResult(RESULT taskResult, T subTaskResult);
	
	@Override
	protected RESULT doTaskJob() {
		final String lockKey = getLockKey();
		Long[] totalCnt = new Long[4];
		Arrays.fill(totalCnt, 0L);
		String taskStatus = getDefaultTaskStatus();
		// Try-with-resources releases the lock on every exit path, including exceptions.
		try (DLock lock = DLock.create(lockKey).fastMode()) {
			// If the lock is held elsewhere, the job only logs and returns taskResult unchanged.
			if (lock.tryLock()) {
				_cdc_task_status = beginNewCDCTrans();
				if (_cdc_task_status != null) {
					try {
						while (fetchNextBatchCDCChangedRecHist(batchSize)) {
							mergerTaskStatisticResult(this.taskResult, processCDCChangeRecords(this.taskProcessContext, this._taskBaseFilter, this._currentBatchPks));
						}
					} catch (Exception batchEx) {
						taskStatus = CDCStatusEnum.FAILURE.getStringValue();
						throw batchEx;
					} finally {
						if (_cdc_task_status != null) {
							CDCDBServiceHelper.endCDCTaskTrans(_cdc_task_status, taskStatus);
						}
					}
				} else {
					onBeginNewCDCTransFailed();
				}
			} else {
				logger.error("{}.tryLock Failed: Org={}, Period={}", this.getClass().getSimpleName(), this.orgId, this.periodId);
			}
		} catch (Exception e) {
			logger.error("Error: {} --> on taskProcessContext={}, baseFilter={}, _currentBatchPks={}", e.getMessage(), this.taskProcessContext, this._taskBaseFilter, this._currentBatchPks);
			logger.error(e);
		}
		return this.taskResult;
	}
	
	protected void onBeginNewCDCTransFailed() {

	}

	protected CDCTaskStatus beginNewCDCTrans() {
		return CDCDBServiceHelper.registerNewCDCTaskTrans(getTaskType(), orgId, periodId);
	}

	protected abstract boolean fetchNextBatchCDCChangedRecHist(int batchSize);

	/**
	 * 处理当前批次的CDC记录，返回本批次的统计结果
	 * 
	 * @param taskProcessContext
	 * @param baseFilter
	 * @param srcRecordPks
	 * @return
	 */
	protected abstract RESULT processCDCChangeRecords(CONTEXT taskProcessContext, QFilterBuilder baseFilter, Collection<PK> srcRecordPks);

}
