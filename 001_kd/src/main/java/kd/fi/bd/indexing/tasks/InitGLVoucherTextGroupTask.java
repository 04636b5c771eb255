/*
 * Group task for the initial full build of voucher texts. generateCDCTask takes org/period pairs
 * from StatisticDBServiceHelper instead of the CDC group lookup and submits each task to
 * ThreadService as GL_COMMON_ASYNC_TASK. Completion handling still merges the counts, but it
 * always stops after one round. The four-argument constructor creates GLVoucherTextProcessTask
 * instances.
 */
package kd.fi.bd.indexing.tasks;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.cdc.StatisticDBServiceHelper;
import kd.fi.bd.model.common.PairTuple;

public class InitGLVoucherTextGroupTask extends GLVoucherTextProcessGroupTask {
	private static final Log logger = LogFactory.getLog(InitGLVoucherTextGroupTask.class);

	public InitGLVoucherTextGroupTask(String groupId, Integer outputIndexRegNum, 
			Collection<Long> filterOrgIds, Collection<Long> filterPeriodIds) {
		super(groupId, outputIndexRegNum, filterOrgIds, filterPeriodIds, (regNum, orgPeriod) -> {
			//初始化任务，采用初始化专用的处理任务类。
			return new GLVoucherTextProcessTask(groupId, regNum, orgPeriod.getKey(), orgPeriod.getValue());
		});
	}
	
	
	public InitGLVoucherTextGroupTask(String groupId, Integer outputIndexRegNum) {
		// This constructor keeps the parent's default creator, so its tasks are
		// CDCGLVoucherTextProcessTask rather than the init task type.
		super(groupId, outputIndexRegNum);
	}
	 
	@Override
	protected void generateCDCTask(final List<Future<Long[]>> taskRefList) {
		StatisticDBServiceHelper.getAvailableOrgPeriodGrp((org, period) -> {
			
			logger.info("Start Init GLVoucherTextProcessTask for org={}, period={}", org, period);
			AbstractCDCProcessTask task = taskCreator.apply(outputIndexRegNum, new PairTuple<>(org, period));
			task.setTaskGroupCondition(this.taskGroupCondition);
			return taskRefList.add(ThreadService.submit(task, TaskType.GL_COMMON_ASYNC_TASK));

		}, filterOrgIds, filterPeriodIds);
	}
	
	
	@Override
	protected boolean waitForGroupTaskCompleted(final List<Future<Long[]>> taskRefList) {
		super.waitForGroupTaskCompleted(taskRefList);

		// Returning false makes doTaskJob end after the first round, whatever the counts were.
		return false;	//是否继续进行任务组的处理。
	}


	
	
}
