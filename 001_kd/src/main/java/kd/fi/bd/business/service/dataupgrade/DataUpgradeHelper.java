/*
 * Registers a named upgrade service as a waiting row in the upgrade entity and makes sure a
 * scheduled job plan exists to run it. addTask first checks a distributed-cache marker, then takes
 * a distributed lock keyed by service name and checks the marker again. It then creates the row or
 * resets it to WAIT, saves it and calls createPlan, and finally sets the marker so later calls
 * return at once. createPlan adds no plan when existsExecutedPlan finds a pending one for the same
 * job. addSqlUpgradeTask registers an OnlineUpgradeItem under SqlOnlineUpgradeSvc.
 */
package kd.fi.bd.business.service.dataupgrade;

import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.fi.bd.business.service.dataupgrade.enums.DataUpgradeStatus;
import kd.fi.bd.business.service.dataupgrade.enums.OnlineUpgradeItem;
import kd.fi.bd.business.service.dataupgrade.impl.SqlOnlineUpgradeSvc;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;

public class DataUpgradeHelper {
	
	/**
	 * Prefix of the distributed lock key; DataUpgradeTask builds the same key, so adding and
	 * running one service name exclude each other across nodes.
	 */
	public static final String GLDATAUPGRADELOCK = "GLDataUpgradeLock";

	private static final String EXISTSERVICEKEY = "existdataupgrade_";

	private static final Log LOG = LogFactory.getLog(DataUpgradeTask.class);

	private static final String JOB_ID = "4L49Z369FUUE";

	/**
	 * 新增在线修复任务
	 */
	public static synchronized void addSqlUpgradeTask(OnlineUpgradeItem onlineUpgradeItem) {
		// The service name becomes dbRoute@sqlFile from OnlineUpgradeItem.toString, the form
		// SqlOnlineUpgradeSvc splits back apart.
		addTask(onlineUpgradeItem.toString(), SqlOnlineUpgradeSvc.class.getName());
	}

	/**
	 * 新增升级任务
	 * @param serviceName 服务名
	 */
	public static synchronized void addTask(String serviceName, String className) {
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.BD_DESCFLEXES);
		String cacheKey = EXISTSERVICEKEY + serviceName;
		String isExist = cache.get(cacheKey);
		// Fast path without the lock: a marker of "1" means this service was already registered.
		if (StringUtils.isNotBlank(isExist) && "1".equals(isExist)) {
			return;
		}
		String lockMsg = String.format(ResManager.loadKDString("正在新增“%s”升级服务，请稍后重试。", "DataUpgradeHelper_1", "fi-bd-common", new Object[0]), serviceName);
		String lockKey = GLDATAUPGRADELOCK + "_" +serviceName;
		try(DLock dLock = DLock.create(lockKey, lockMsg).fastMode()){

			// If another caller holds the lock, nothing is saved and the marker stays unset, so a
			// later call can try again.
			if (dLock.tryLock()) {
				try {
					// Checked again under the lock because another node may have set the marker
					// between the first check and tryLock.
					isExist = cache.get(cacheKey);
					if (StringUtils.isNotBlank(isExist) && "1".equals(isExist)) {
						return;
					}
					QFilter filter = new QFilter(GlDataUpgrade.SERVICENAME, "=", serviceName);
					DynamicObject dataUpgrade = BusinessDataServiceHelper.loadSingle(GlDataUpgrade.ENTITY, "status",filter.toArray());
					// A row is created or reset only when none exists or its status is neither
					// WAIT nor SUCCESS; e.g. a FAIL row with "4" goes back to "1" and gets a plan,
					// while a SUCCESS row is left as is.
					if (dataUpgrade == null || (!DataUpgradeStatus.WAIT.getValue().equals(dataUpgrade.getString(GlDataUpgrade.STATUS))
							&& !DataUpgradeStatus.SUCCESS.getValue().equals(dataUpgrade.getString(GlDataUpgrade.STATUS)))) {
						if (dataUpgrade == null) {
							dataUpgrade = BusinessDataServiceHelper.newDynamicObject(GlDataUpgrade.ENTITY);
							dataUpgrade.set(GlDataUpgrade.CREATOR,RequestContext.get().getCurrUserId());
							dataUpgrade.set(GlDataUpgrade.SERVICENAME,serviceName);
							dataUpgrade.set(GlDataUpgrade.CLASSNAME,className);
						}
						dataUpgrade.set(GlDataUpgrade.STATUS, DataUpgradeStatus.WAIT.getValue());
						SaveServiceHelper.save(new DynamicObject[]{dataUpgrade});
						createPlan();
					}
					// The marker is set even when the row was already WAIT or SUCCESS; after an
					// exception it is skipped, so the next call retries.
					cache.put(cacheKey, "1");
				}catch (Exception e) {
					LOG.error("DataUpgradeHelper addTask error",e);
				}finally {
					dLock.unlock();
				}
			} else {
				// 提示锁信息 LOG日志不打印错误堆栈
				LOG.info(DLock.getLockInfo(lockKey).getDesc());
			}
		}
	}

	private static void createPlan() {
		// A further plan is not added while one for this job is still pending.
		if (existsExecutedPlan()) return;
		// The plan window starts one day after the current date and ends 60 minutes later.
		Date currentDate = DateUtils.getNextDay(DateUtils.getCurrentDate(), 1);
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTime(currentDate);
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTime(currentDate);
		endCalendar.add(Calendar.MINUTE, 60);

		PlanInfo planInfo = new PlanInfo();
		// The millisecond suffix gives each created plan its own number.
		planInfo.setNumber("GlDataUpgradeTask"+System.currentTimeMillis());
		planInfo.setName(ResManager.loadKDString("总账数据升级", "DataUpgradeHelper_0", "fi-bd-common", new Object[0]));
		planInfo.setJobId(JOB_ID);
		planInfo.setStartTime(startCalendar);
		planInfo.setEndTime(endCalendar);
		planInfo.setEnable(true);
		ScheduleServiceHelper.createPlan(planInfo);
	}

	/**
	 * True when the schedule table has a plan for this job with status "1" whose start time is
	 * still in the future.
	 */
	private static boolean existsExecutedPlan() {
		return QueryServiceHelper.exists("sch_schedule", new QFilter[]{
				new QFilter("job","=",JOB_ID),
				new QFilter("status","=","1"),
				new QFilter("starttime",">",new Date())
		});
	}

}
