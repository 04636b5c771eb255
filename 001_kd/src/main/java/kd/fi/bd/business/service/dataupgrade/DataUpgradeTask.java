/*
 * Scheduled job that runs each upgrade row in WAIT status. execute queries the id, service name
 * and class name of those rows and hands each one to ThreadService, returning without waiting for
 * them. startTask takes the same distributed lock as DataUpgradeHelper.addTask for that service
 * name, builds the named class by reflection and passes it a DataUpgradeParam with the row id and
 * service name.
 */
package kd.fi.bd.business.service.dataupgrade;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.dataupgrade.enums.DataUpgradeStatus;

/**
 * 总账数据升级定时任务
 *
 */
public class DataUpgradeTask extends AbstractTask {
	
	private static final Log LOG = LogFactory.getLog(DataUpgradeTask.class);

	public DataUpgradeTask() {
	}

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		// 查询升级任务,有则提交
		QFilter filter = new QFilter(GlDataUpgrade.STATUS, "=",DataUpgradeStatus.WAIT.getValue());
		DynamicObjectCollection dataUpgradeObjs = QueryServiceHelper.query(GlDataUpgrade.ENTITY,
	            "id,"+GlDataUpgrade.SERVICENAME+","+GlDataUpgrade.CLASSNAME,
				filter.toArray()
		);
		// No waiting rows means nothing is submitted.
		if (dataUpgradeObjs == null || dataUpgradeObjs.isEmpty()) return;
		for (DynamicObject dataUpgradeObj : dataUpgradeObjs) {
			long taskId = dataUpgradeObj.getLong("id");
			String serviceName = dataUpgradeObj.getString(GlDataUpgrade.SERVICENAME);
			String classname = dataUpgradeObj.getString(GlDataUpgrade.CLASSNAME);
			// Each row's values are copied into locals, so each submitted lambda runs with its own
			// row's data.
			ThreadService.execute(() -> startTask(taskId,serviceName,classname), TaskType.GL_PARELLEL_COMPUTE);
        }
	}

	/**
	 * 启动升级任务
	 * @param taskId
	 */
	public void startTask(long taskId,String serviceName,String classname) {
		String lockMsg = String.format(ResManager.loadKDString("%s升级服务正在执行中，请稍后重试。", "DataUpgradeTask_0", "fi-bd-common", new Object[0]), serviceName);
		String lockKey = DataUpgradeHelper.GLDATAUPGRADELOCK + "_" +serviceName;
		try(DLock dLock = DLock.create(lockKey, lockMsg).fastMode()){
			// When the lock is held elsewhere, the row is not touched and keeps its WAIT status.
			if (dLock.tryLock()) {
				try {
					// The class needs a public no-arg constructor and must implement
					// IUpgradeService; a new instance is made per run, so the param stored by
					// AbstractUpgradeService is not shared between tasks.
					IUpgradeService upgradeService = (IUpgradeService)Class.forName(classname).newInstance();
					DataUpgradeParam dataUpgradeParam = new DataUpgradeParam();
					dataUpgradeParam.setTaskId(taskId);
					dataUpgradeParam.setServiceName(serviceName);
					upgradeService.execute(dataUpgradeParam);
				}catch (Exception e) {
					LOG.error("DataUpgradeTask startTask error",e);
				}finally {
					dLock.unlock();
				}
			} else {
				// 提示锁信息 LOG日志不打印错误堆栈
				LOG.info(DLock.getLockInfo(lockKey).getDesc());
			}
		}
	}

}
