/*
 * Initial-load variant of the CDC voucher text task that walks gl_voucher by ascending ID instead
 * of by change history. It reports itself as an init task of type GL_VOUCHER_INIT. More work
 * exists while any voucher under the base filter has an ID above the larger of the stored and the
 * in-context last max ID. Each batch selects vouchers above the stored last max source ID. The
 * entry-ID watermark also considers the status saved by the regular CDC task for the same org and
 * period.
 */
package kd.fi.bd.indexing.tasks;

import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.constant.CDCTaskTypeEnum;
import kd.fi.bd.model.indexing.context.es.VoucherTextProcContext;
import kd.fi.bd.model.indexing.es.CDCTaskStatus;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 初始化 GL_Voucher全文信息 的CDC数据任务类。
 * 
 *
 */
public class GLVoucherTextProcessTask extends CDCGLVoucherTextProcessTask {
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public GLVoucherTextProcessTask(String groupId, Integer outputIndexRegNum,  
			Long orgId, Long periodId) {
		super(groupId, outputIndexRegNum, orgId, periodId);
	}

	@Override
	protected boolean isInitTask() {
		//必须构建为初始化任务。
		return true;
	}

	
	@Override
	protected int getTaskType() {
		return CDCTaskTypeEnum.GL_VOUCHER_INIT.getCode();
	}
 

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected boolean fetchNextBatchCDCChangedRecHist(int batchSize) {
		int timeMeterIndex = _timeCostMeter.getMeterIndexAndResetTime("fetchNextBatchCDCChangedRecHist");
		
		//对于将初始化全量遍历的查询里面，取 两者的最大值进行比较。
		long lastMaxSrcId = Math.max(_cdc_task_status.getLast_max_srcId(), taskProcessContext.getLastMaxID(1));

		boolean result = QueryServiceHelper.exists("gl_voucher", _taskBaseFilter.toArray(
				new QFilter("id", ">", lastMaxSrcId)));
		_timeCostMeter.outputTimeLog("--> fetchNextBatchCDCChangedRecHist: Filter VoucherID>{}, result={}, \tTime:{}(ms)", 
				lastMaxSrcId,
				result,
				_timeCostMeter.getTimeCost(timeMeterIndex));
		return result;
	}
	
	/**
	 * 获取本周期CDC任务涉及的最大entryId值。
	 * */
	@Override
	protected long getTaskLastCompNewMaxSrcEntryId() {
		//如果存在CDC任务状态，则取其与当前任务状态中的最大Entry主键值。
		CDCTaskStatus cdcStatus = CDCDBServiceHelper.loadCDCTaskStatus(
				CDCTaskTypeEnum.GL_VOUCHER_CDC.getCode(), orgId, periodId); 
		// When no CDC status exists for this org and period, the init task's own entry watermark
		// is used.
		if (cdcStatus == null) {
			return _cdc_task_status.getLast_max_srcEntryId();
		}
		return Math.max(cdcStatus.getLast_max_srcEntryId(), _cdc_task_status.getLast_max_srcEntryId());
	}
	
	
	@Override
	protected QFilter[] getProcessCDCChangeRecordsFilter(VoucherTextProcContext taskProcessContext, Collection<Long> srcRecordPks) {
		// Selection depends only on the stored watermark; for example, 500 gives id > 500.
		return new QFilter[] {new QFilter("id", ">", _cdc_task_status.getLast_max_srcId())};

	}
 
	
	@Override
	protected QFilter[] getVoucherFilters(QFilterBuilder baseFilter, 
			VoucherTextProcContext taskProcessContext, Collection<Long> srcRecordPks) {	
		// Combines the base voucher filter with the ID condition into one array.
		return baseFilter.toArray(getProcessCDCChangeRecordsFilter(taskProcessContext, srcRecordPks));

	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

}
