/*
 * Runs voucher text-processing tasks in parallel, one per org/period pair, and totals their four
 * statistic counters. doTaskJob repeatedly calls generateCDCTask, which asks CDCDBServiceHelper
 * for the available org/period groups, builds a task for each through taskCreator and submits it
 * to the shared index task pool. It then calls waitForGroupTaskCompleted, which blocks on every
 * future and adds the merged counts into taskResult. A second round runs only when the first round
 * counted nothing, so there are at most two rounds. By default, taskCreator builds
 * CDCGLVoucherTextProcessTask instances.
 */
package kd.fi.bd.indexing.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.context.es.VoucherTextProcContext;
import kd.fi.bd.tasks.common.AbstractBaseWorkTask;
import kd.fi.bd.util.exception.KDExceptionBuilder;
import kd.fi.bd.util.timemeter.TimeCostMeter;

/**
 * 批量相关Voucher数据更新及构建用的Task组合类.
 * 根据分多个类型，来进行相关的聚合统计。
 * 
 */
public class GLVoucherTextProcessGroupTask extends AbstractBaseWorkTask<String, String, Long[]> {
	private static final Log logger = LogFactory.getLog(GLVoucherTextProcessGroupTask.class);
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected Collection<Long> filterOrgIds;
	/**
	 * Null org or period filters are passed straight to the group lookup, as the two-argument
	 * constructor does.
	 */
	protected Collection<Long> filterPeriodIds;
	/**
	 * Passed as the first argument to taskCreator for every task created.
	 */
	protected Integer outputIndexRegNum;
	
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected BiFunction<Integer, PairTuple<Long, Long>, AbstractCDCProcessTask<VoucherTextProcContext, Long, Long[]>> taskCreator;
	 
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public GLVoucherTextProcessGroupTask(String groupId, Integer outputIndexRegNum, 
			Collection<Long> filterOrgIds, Collection<Long> filterPeriodIds) {
		// In each pair the key is the org ID and the value the period ID.
		this(groupId, outputIndexRegNum, filterOrgIds, filterPeriodIds, (regNum, orgPeriod) -> {
			//默认采用CDC 增量处理的方式。
			return new CDCGLVoucherTextProcessTask(groupId, regNum, orgPeriod.getKey(), orgPeriod.getValue());
		});
	}
	
	
	public GLVoucherTextProcessGroupTask(String groupId, Integer outputIndexRegNum, 
			Collection<Long> filterOrgIds, Collection<Long> filterPeriodIds, 
			BiFunction<Integer, PairTuple<Long, Long>, AbstractCDCProcessTask<VoucherTextProcContext, Long, Long[]>> taskCreator) {
		super(groupId, groupId);
		this.outputIndexRegNum = outputIndexRegNum;
		this.filterOrgIds = filterOrgIds;
		this.filterPeriodIds = filterPeriodIds;
		this.taskCreator = taskCreator;
	}
	
	
	
	/**
	 * 创建不带组织、期间过滤条件的CDC 更新任务组。
	 * */
	public GLVoucherTextProcessGroupTask(String groupId, Integer outputIndexRegNum) {
		this(groupId, outputIndexRegNum, null, null, (regNum, orgPeriod) -> {
			//默认采用CDC 增量处理的方式。
			return new CDCGLVoucherTextProcessTask(groupId, regNum, orgPeriod.getKey(), orgPeriod.getValue());
		});
	}
	
	
	
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// 构造任务组的方法
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected void generateCDCTask(final List<Future<Long[]>> taskRefList) {
		// Each group found gets its own task, which shares this group's taskGroupCondition; its
		// future is appended to the caller's list for waitForGroupTaskCompleted.
		CDCDBServiceHelper.getAvailableCDCTaskGroup(0, filterOrgIds, filterPeriodIds, grp -> {
			
			logger.info("Start CDC_TASK_RegText for {}", grp);
			AbstractCDCProcessTask<VoucherTextProcContext, Long, Long[]> task = taskCreator.apply(outputIndexRegNum, grp);
			task.setTaskGroupCondition(this.taskGroupCondition);
			taskRefList.add(ExIndexConstant.Ex_Index_Task_Pool.submit(task));
			return true;
		});
	}
	
	
	
	/**合并每个任务的统计结果，并返回本批次是否未处理任何记录（用于决定是否继续检查任务组）。*/
	protected boolean waitForGroupTaskCompleted(final List<Future<Long[]>> taskRefList) {
		// The four slots stay null until a task reports a value for them through
		// mergerStatisticCnt.
		Long[] batchTotalCnt = new Long[4];
		for (Future<Long[]> taskFuture : taskRefList) {
			
			// A failure in any task, or an interrupted wait, aborts the whole group with a
			// business exception, and the remaining futures are not awaited.
			try {
				CDCGLVoucherTextProcessTask.mergerStatisticCnt(batchTotalCnt, taskFuture.get());
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				throw KDExceptionBuilder.buildKDBizException("Wait For Task Result Error: " + ex.getMessage());
			}
		}
		 
		int checkBatchCnt = 0;
		/*合并分批次循环统计出的结果。*/
		for (int i = 0; i < batchTotalCnt.length; i++) {
			// Null slots are skipped; taskResult must already hold zeros, as doTaskJob ensures, or
			// the += would fail on a null.
			if (batchTotalCnt[i] != null) {
				checkBatchCnt += batchTotalCnt[i];
				taskResult[i] += batchTotalCnt[i];
			}
		}
		 
		// For example, merged totals of [0, 0, 0, 0] give true, so doTaskJob tries one more round.
		return checkBatchCnt <= 0;
	}
	

	
	/**
	 * 执行批量任务。
	 */
	@Override
	protected Long[] doTaskJob() {
		TimeCostMeter timeMeter = TimeCostMeter.create(logger::info, "stage", "total");

		
		// The totals are reset on each run, so they cover only this invocation.
		taskResult = new Long[4];
		Arrays.fill(taskResult, 0L);
		
		List<Future<Long[]>> taskResultList = new LinkedList<>(); 
		boolean continueCheckTaskGroup;
		int checkLoopCnt = 1;
		
		do {
			// The same list is reused each round, so only the current round's futures are awaited
			// and logged.
			taskResultList.clear();
		 
			//构造并执行分类统计任务。
			generateCDCTask(taskResultList);
			//等待批次执行完成后，统计执行结果。
			continueCheckTaskGroup = waitForGroupTaskCompleted(taskResultList);

			 
			// Index 1 is the "total" meter; the average divides by the task count and uses 1 when
			// no tasks were found.
			long totalTime = timeMeter.getAndReset(1);
			timeMeter.outputTimeLog("--> [GLVoucherCDCGroupTask Completed -- checkLoopCnt={}, continueCheckTaskGroup:{}]: Total Batch Group:{} Statistic: {}\tTotal Time:{}(ms), AvgTime={}(ms)", 
					checkLoopCnt, continueCheckTaskGroup,
					taskResultList.size(), 
					Arrays.deepToString(taskResult),
					totalTime,
					totalTime / (taskResultList.isEmpty() ? 1 : taskResultList.size()));
			// checkLoopCnt goes 1, then 2, then 3, so the condition allows a second round at most.
			checkLoopCnt ++;
		} while(continueCheckTaskGroup && (checkLoopCnt < 3));
		
		
		
		//返回执行统计记录条目数。
		return taskResult;
	}

}
