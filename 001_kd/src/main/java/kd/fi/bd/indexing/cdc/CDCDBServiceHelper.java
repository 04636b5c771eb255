/*
 * Keeps CDC indexing bookkeeping in two database tables, t_bd_cdc_taskstatus and
 * t_bd_cdc_changedrechist, reached through the route from ExIndexConstant.getRegTextDBRoute().
 * registerCDCChangedRecord writes change rows with status '0', and getAvailableCDCTaskGroup hands
 * each org+period pair that has such rows to a caller function, provided its status row is absent
 * or unlocked. A caller claims a pair with registerNewCDCTaskTrans, which writes its instance ID,
 * and then reads the pair's rows through fetchCDCChangedRecHist or getCDCChangedRecHistIds. It
 * then records its progress with the update*CompletedStatus methods and releases the pair with
 * endCDCTaskTrans, which writes a blank instance ID. The class holds no mutable static state, so
 * all coordination between instances rests on those table rows.
 */
package kd.fi.bd.indexing.cdc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.indexing.constant.CDCConstant;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.constant.CDCStatusEnum;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.es.CDCTaskStatus;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.exception.KDExceptionBuilder;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.timemeter.TimeCostMeter;

/**
 * CDC数据库基础表操作帮助类
 */
public class CDCDBServiceHelper {

	/**日志记录器*/
	private static final Log logger = LogFactory.getLog(CDCDBServiceHelper.class);

	/**最大插入变更记录行的批处理行数：1500*/
    public static final int Insert_Batch_Size = 1500;
	/** 查询键前缀 */
	private static final String AlgoKey_Prefix = "fi/bd/CDCDBServiceHelper/";
	/**
	 * 开始一个指定财务组织和会计期间的CDC事务锁的键模版
	 */
    private static final String	CDC_Begin_Trans_LockKeyTemplate = "fin/CDCTrans/%s/%s/%s";
    /** 已注册异步任务的查询字段列表 */
	private static final String QUERY_RegisteredAsyncTasks = "id, orgId, taskType, lastCompTimeSlot, procCnt, taskClass";
	/**
	 * 插入索引CDC任务状态表
	 * <p>例子：Insert into t_bd_cdc_taskstatus (fid, fTaskType, fOrgID, fPeriodId, fTransRegDt, fInstanceID, fLastStatus)Values(?, ?, ?, ?, ?, ?, ?)
	 * */
	private static final String SQL_Insert_CDCTaskStatus = "Insert into t_bd_cdc_taskstatus (fid, fTaskType, fOrgID, fPeriodId, fTransRegDt, fInstanceID, fLastStatus)Values(?, ?, ?, ?, ?, ?, ?)";
	/**
	 * 更新索引CDC任务状态表事务注册时间+实例ID+状态描述等字段的值
	 * <p>例子：Update t_bd_cdc_taskstatus set fTransRegDt=?, fInstanceID=?, fLastStatus=? where fid=?
	 * */
	private static final String SQL_Update_CDCTaskStatus_Trans = "Update t_bd_cdc_taskstatus set fTransRegDt=?, fInstanceID=?, fLastStatus=? where fid=?";
	/**
	 * 更新索引CDC任务状态表事务结束时的实例ID + 状态描述等字段的值
	 * <p>例子：Update t_bd_cdc_taskstatus set fInstanceID=?, fLastStatus=? where fid=?
	 * */
	private static final String SQL_Update_CDCTaskStatus_Trans_2 = "Update t_bd_cdc_taskstatus set fInstanceID=?, fLastStatus=? where fid=?";
	/**
	 * 更新增量CDC任务状态表完成状态
	 * 例子：Update t_bd_cdc_taskstatus set flastcomptime=?, flast_cdc_id=? where fid=?
	 * */
	private static final String SQL_Update_CDCTaskStatus_Stage = "Update t_bd_cdc_taskstatus set flastcomptime=?, flast_cdc_id=? where fid=?";
	/**
	 * 更新初始化CDC索引任务状态表完成状态
	 * 例子：Update t_bd_cdc_taskstatus set flastcomptime=?, flast_max_srcid=?, flast_max_srcentryid=? where fid=?
	 * */
	private static final String SQL_Update_InitTaskStatus_Stage = "Update t_bd_cdc_taskstatus set flastcomptime=?, flast_max_srcid=?, flast_max_srcentryid=? where fid=?";
	/**
	 * 更新CDC索引任务状态表完成状态（增量结点及初始化结点）
	 * 例子：Update t_bd_cdc_taskstatus set flastcomptime=?, flast_cdc_id=?, flast_max_srcid=?, flast_max_srcentryid=? where fid=?
	 * */
	private static final String SQL_Update_TaskStatus_Stage = "Update t_bd_cdc_taskstatus set flastcomptime=?, flast_cdc_id=?, flast_max_srcid=?, flast_max_srcentryid=? where fid=?";
	/**查询索引任务状态表的字段列表*/
	private static final String SQL_Select_CDCTaskStatus = "id, taskType, org, period, transRegDt, lastCompTime, instanceID, last_cdc_id, last_max_srcid, last_max_srcentryId, lastStatus";
	/**按任务类型删除索引任务状态记录*/
	private static final String SQL_DELETE_TASK_STATUS="delete from t_bd_cdc_taskstatus where ftasktype=?";
	/**默认的增量时间片大小：10分钟*/
	public static final int Default_TimeSlot_Size = 1000 * 60 * 10;
    /**查询键：getCDCTaskStatus*/
    private final static String AlgoKey_getCDCTaskStatus = AlgoKey_Prefix + "getCDCTaskStatus";
    /**查询键：isCDCChangedRecHistRowExisted 判断是否存在指定财务组织和会计期间的变更记录信息*/
    private final static String AlgoKey_isCDCChangedRecHistRowExisted = AlgoKey_Prefix + "isCDCChangedRecHistRowExisted";
    /**判断是否存在指定财务组织和会计期间的变更记录信息*/
    private final static String SQL_isCDCChangedRecHistRowExisted = "Select top 1 fid from T_BD_CDC_ChangedRecHist where fStatus = '0' and fOrgID=? and fPeriodId = ?";
    /**更新CDC变更记录状态的Sql模板*/
    private final static String SQL_update_CDCChangedRecHistStatus = "update T_BD_CDC_ChangedRecHist set fStatus=? where fid in %s";
    /**查询键：getLockCDCChangedRecHist*/
    private final static String AlgoKey_getLockCDCChangedRecHist = AlgoKey_Prefix + "getLockCDCChangedRecHist";
    /**读取指定状态的CDC变更记录并以主表ID排序*/
    private final static String SQL_getLockCDCChangedRecHist = "Select fid, fSrcRecId from t_bd_cdc_changedrechist"
			+ " where forgid=? and fperiodid=? and fstatus=? and fid >? order by fid";
    /** 提取有效的组织+会计期间变更记录分组SQL模板*/
    private final static String SQL_Select_AvailableCDCTaskGroup = "select forgid, fperiodid from t_bd_cdc_changedrechist tbcc where fstatus = '0' and fid > ? ";
    /** 提取当前最小的CDC起始结点ID：根据任务类型查找最后一次完成的增量CDC任务结点ID*/
    private final static String SQL_Select_MinCompleted_CDC_ID = "select min(flast_cdc_id) from t_bd_cdc_taskstatus tbct where ftasktype =? ";
    /**提取分组从任务状态表出发：无实例锁且存在有效CDC变更记录的任务组的SQL模板*/
    private final static String SQL_Query_Valid_CDC_Task_Group = "select tbct.forgid, tbct.fperiodid from t_bd_cdc_taskstatus tbct "
    		+ "inner join t_bd_cdc_changedrechist tbcc"
    		+ " on tbct.forgid = tbcc.forgid and tbct.fperiodid = tbcc.fperiodid"
    		+ " where tbct.fInstanceID = ' ' and tbcc.fstatus = '1' ";
    /**将变更记录插入到变更记录历史表*/
    private final static String	SQL_Insert_CDCChangedRecord = "Insert into t_bd_cdc_changedrechist(fID, fSrcRecId, fOrgID, fPeriodId, fOperType, fCreateTime, fStatus) values(?, ?, ?, ?, ?, ?, '0')";
    /** 读取CDC变更记录 TOP N ID的SQL模板*/
    private final static String	SQL_Select_CDC_ChangeedRecHist_Ids = "select top %s fid from t_bd_cdc_changedrechist where forgId=? and fperiodId=? and fid <=?";
    // 计数读取TOP N ID
    private final static String	SQL_Count_CDC_ChangeedRecHist_Ids = "select count(A.fid) as count from (select top %s fid from t_bd_cdc_changedrechist where forgId=? and fperiodId=? and fid <=?) A";
    // 删除TOP N ID
    private final static String	SQL_Delete_CDC_ChangeedRecHist = "Delete From t_bd_cdc_changedrechist where fid in (select top %s fid from "
    		+"t_bd_cdc_changedrechist where forgId=? and fperiodId=? and fid <=?)";
    
    /**
     * 计算业务日期对应的时间戳时间片：间隔固定时长的毫秒数拆分时间并计算业务时间戳值对应的间隔结点值
     * 
     * @param srcTimeStamp 业务时间戳
     * @param timeSlotSize 时间片大小（例如10分钟的毫秒数）
     * @return 返回间隔时间结点的值
     */
    public static long getTimeSlot( long srcTimeStamp, int timeSlotSize ) {
    	// Integer division, so every timestamp inside the same window maps to one slot: with a
    	// 600000 ms size, 1800000 and 2399999 both give 3. A timeSlotSize of 0 throws
    	// ArithmeticException.
    	return srcTimeStamp / timeSlotSize;
    }
    
    /**
     * 获取当前系统时间所在的时间片：间隔固定时长的毫秒数拆分时间并计算业务时间戳值对应的间隔结点值
     * 
     * @return 当前系统时间所对应的间隔时间结点值
     */
    public static long getTimeSlot() {
    	// Default_TimeSlot_Size is 600000 ms, so a clock reading of 1200000 falls in slot 2 and
    	// 1199999 in slot 1.
    	return System.currentTimeMillis() / Default_TimeSlot_Size;
    }
    
    /**
	 * 对指定的分布式锁键执行定制函数<br>
	 * 
	 * @param lockKey  分布式锁键
	 * @param reEntryLock  是否允许重复锁定
	 * @param operation 定制的操作函数，输入参数是锁定的键
	 * @param <T> 返回值类型
	 * @return 返回处理结果，如果加锁失败则返回null
	 */
    public static <T> T doLockOperation(String lockKey, boolean reEntryLock, Function<String, T> operation) {
		
    	// A new lock object is made on each call, reentrant only when reEntryLock is true, and
    	// try-with-resources closes it whether operation returns or throws.
    	try(final DLock lock = (reEntryLock ? DLock.createReentrant(lockKey) : DLock.create(lockKey)).fastMode()){
    		
    		// 尝试锁定，如果锁定失败则直接忽略退出！
    		if(lock.tryLock()){
    			
    			// The operation gets the lock key as input. Because lock failure also yields null,
    			// a null result from operation cannot be told apart from a failed lock.
    			return operation.apply(lockKey);
    			
    		} else {
    			
    			// When tryLock fails, operation is never invoked and the failure is logged at
    			// error level.
    			logger.error(String.format("doLockOperation.tryLock Failed: lockKey=%s, reEntryLock=%s", lockKey, reEntryLock));
    			return null;
    			
    		}
    		
    	}
    	
	}
    
	/**
	 * 获取指定的CDC任务状态信息
	 * 
	 * @param filters 查询条件
	 * @return 返回查询到的CDC任务状态列表
	 */
	public static LinkedList<CDCTaskStatus> getCDCTaskStatus(final QFilter[] filters) {
		
		// Returns an empty list, never null, when nothing matches or the data set is null.
		final LinkedList<CDCTaskStatus> result = new LinkedList<>();
		// Rows come back ordered by lastCompTime and then TaskType, and the column order of
		// SQL_Select_CDCTaskStatus fixes the row indexes read below.
		try(DataSet ds =  QueryServiceHelper.queryDataSet(AlgoKey_getCDCTaskStatus,
				"bd_cdc_taskstatus", SQL_Select_CDCTaskStatus, filters, "lastCompTime, TaskType")){
			
			if(ds != null) {
				
				while(ds.hasNext()) {
					final Row dataRow = ds.next();
					// Id, task type and the three position ids (cdc id, max source id, max source
					// entry id) are unboxed, so those columns must hold values. Org, period and
					// both dates are passed as objects and may be null.
					result.add(new CDCTaskStatus(dataRow.getLong(0).longValue(), dataRow.getInteger(1).intValue(),
				    		dataRow.getLong(2),dataRow.getLong(3), dataRow.getDate(4), dataRow.getDate(5),
				    	    dataRow.getString(6), dataRow.getLong(7).longValue(),
				    	    dataRow.getLong(8).longValue(), dataRow.getLong(9).longValue(),
				    	    dataRow.getString(10)));
				}
				
			}
			
		}
		
		return result;
	}
	
	/**
	 * 加载指定的CDC任务状态信息
	 * 
	 * @param taskType 任务类型
	 * @param orgId 财务组织
	 * @param periodId 会计期间
	 * @return 返回对应的CDC任务状态
	 */
	public static CDCTaskStatus loadCDCTaskStatus(final int taskType, final long orgId, final long periodId) {
		
		// All three conditions must match, so the lookup targets the single row for one task type,
		// org and period.
		final QFilterBuilder filterBuilder = new QFilterBuilder()
				.add("taskType","=",Integer.valueOf(taskType))
				.add("org","=",Long.valueOf(orgId))
				.add("period","=",Long.valueOf(periodId));
		final LinkedList<CDCTaskStatus> taskStatusList = getCDCTaskStatus(filterBuilder.toArray());
		// When several rows match, the first by lastCompTime order wins. No row gives null, which
		// registerNewCDCTaskTrans treats as "insert a new row".
		return (taskStatusList.isEmpty() ? null : taskStatusList.getFirst());
		
	}
	
	/**
	 * 插入新的CDC同步任务指定的任务状态记录信息
	 * 
	 * @param type 任务类型
	 * @param org 财务组织
	 * @param period 会计期间
	 * @param instanceId 执行实例ID
	 * @return 返回插入的任务状态信息
	 */
	private static CDCTaskStatus insertNewCDCTaskStatus(final int type, final long org, final long period, final String instanceId) {
		
	    // The registration date and status written below are whatever the CDCTaskStatus
	    // constructor put into the new object.
	    final CDCTaskStatus result = new CDCTaskStatus(DB.genGlobalLongId(), type, Long.valueOf(org), Long.valueOf(period), instanceId);
	    if( !DB.execute(ExIndexConstant.getRegTextDBRoute(), SQL_Insert_CDCTaskStatus,
	    		new Object[]{ Long.valueOf(result.getId()), Integer.valueOf(result.getTaskType()),result.getOrgId(),
	    				result.getPeriodId(), result.getTransRegDt(), result.getInstanceID(), result.getStatus()}) ) {
	    	// An insert failure throws instead of returning null, unlike a failed update in
	    	// registerNewCDCTaskTrans.
	    	throw KDExceptionBuilder.buildKDBizException("Insert CDCTaskStatus Failed: "+result);
	    }
	    return result;
	}
	
	/**
	 * 更新CDC任务事务的标记信息
	 * 
	 * @param taskId 任务ID
	 * @param transRegDt 事务注册时间
	 * @param instanceId 执行实例ID
	 * @param newStatus 任务状态
	 * @return 返回更新是否成功，true成功，false失败
	 */
	private static boolean updateCDCTaskTransStatus(final long taskId, final Date transRegDt, final String instanceId, final String newStatus){
		
		// 如果事务注册时间不存在，则只更新执行实例ID和任务状态值
		if(transRegDt == null) {
			// With no registration date, fTransRegDt is left as stored. endCDCTaskTrans uses this
			// to release the instance while keeping the time of the last claim.
			return DB.execute(ExIndexConstant.getRegTextDBRoute(), SQL_Update_CDCTaskStatus_Trans_2, new Object[]{instanceId, newStatus, Long.valueOf(taskId) });	
		}
		
		// 否则同样更新事务注册时间
		return  DB.execute(ExIndexConstant.getRegTextDBRoute(), SQL_Update_CDCTaskStatus_Trans,
				new Object[]{ transRegDt, instanceId, newStatus, Long.valueOf(taskId) });
	}
	
	/**
	 * 更新CDC同步任务的完成状态：默认是增量刷新任务的执行结果更新
	 * 
	 * @param taskId 任务ID
	 * @param last_cdc_id CDC任务处理结束时的CDC记录结点ID值
	 * @return 返回更新是否成功，true成功，false失败
	 */
	public static boolean updateCDCTaskCompletedStatus(final long taskId, final long last_cdc_id){
		
		// flastcomptime gets the current time. This is the completion time that
		// registerNewCDCTaskTrans later passes to CDCConstant.checkTimeout when another instance
		// still holds the row.
		return DB.execute(ExIndexConstant.getRegTextDBRoute(), SQL_Update_CDCTaskStatus_Stage, new Object[]{
				new Date(System.currentTimeMillis()), Long.valueOf(last_cdc_id), Long.valueOf(taskId)});
		
	}
	
	
	/**
	 * 更新CDC同步任务的完成状态：初始化刷新任务的执行结果更新
	 * 
	 * @param taskId 任务ID
	 * @param last_max_srcId 初始化刷新处理结束时，所使用的源表的最大ID值
	 * @param last_max_srcEntryId 初始化刷新处理结束时，所使用的源表分录的最大ID值
	 * @return 返回更新是否成功，true成功，false失败
	 */
	public static boolean updateInitTaskCompletedStatus(final long taskId, final long last_max_srcId, final long last_max_srcEntryId){
		
		// Only the source id high-water marks and the completion time change. flast_cdc_id keeps
		// its stored value.
		return DB.execute(ExIndexConstant.getRegTextDBRoute(), SQL_Update_InitTaskStatus_Stage, new Object[]{
				new Date(System.currentTimeMillis()), Long.valueOf(last_max_srcId), Long.valueOf(last_max_srcEntryId), Long.valueOf(taskId)});
		
	}
	
	/**
	 * 更新指定的CDC任务状态
	 * 
	 * @param taskStatus  需要更新的任务状态对象（主要是字段值需要提取）
	 * @param taskType  任务类型
	 * @return 返回更新是否成功，true成功，false失败
	 */
	public static boolean updateTaskStatusByType(CDCTaskStatus taskStatus, int taskType){
		
		// Writes all three positions and the current time in one statement, matching the row by
		// taskStatus id alone.
		return DB.execute(ExIndexConstant.getRegTextDBRoute(), SQL_Update_TaskStatus_Stage, new Object[]{
				new Date(System.currentTimeMillis()), Long.valueOf(taskStatus.getLast_cdc_id()), 
				Long.valueOf(taskStatus.getLast_max_srcId()), Long.valueOf(taskStatus.getLast_max_srcEntryId()),
				Long.valueOf(taskStatus.getId())});
		
	}
	
	/**
	 * 根据任务类型删除所有的任务信息
	 * 
	 * @param taskType  任务类型
	 */
	public static void deleteAllTaskStatus(int taskType){
		
		// Removes the rows for every org and period of that task type. The boolean from DB.execute
		// is not passed back.
		DB.execute(ExIndexConstant.getRegTextDBRoute(), SQL_DELETE_TASK_STATUS, new Object[]{
				Integer.valueOf(taskType)});
		
	}
	
	/**
	 * 指定任务类型（初始化或增量刷新），更新CDC任务状态信息
	 * 
	 * @param taskStatus 任务状态对象
	 * @param asInitTask 是否初始化刷新任务，false为增量刷新任务
	 * @return 返回更新是否成功，true成功，false失败
	 */
	public static boolean updateCDCTaskCompletedStatus(CDCTaskStatus taskStatus, boolean asInitTask) {
		
		// An init task stores its source id high-water marks, while an incremental task stores the
		// last processed change-record id.
		return asInitTask ? updateInitTaskCompletedStatus(taskStatus.getId(), taskStatus.getLast_max_srcId(),
				taskStatus.getLast_max_srcEntryId()) : updateCDCTaskCompletedStatus(taskStatus.getId(),
						taskStatus.getLast_cdc_id());
		
	}
	
	/**
	 * 注册一个新的CDC同步任务的指定的事务信息
	 * 
	 * @param taskType  任务类型
	 * @param orgId 财务组织
	 * @param periodId  会计期间
	 * @param instanceId 执行实例ID
	 * @return 返回新注册的任务状态信息，如果注册未成功则返回null
	 */
	public static CDCTaskStatus registerNewCDCTaskTrans(int taskType, long orgId, long periodId, String instanceId) {

		// 执行实例ID不能为空
		if(instanceId==null) {
			// A blank instance ID is how the table marks a row as free, so a null claimant is
			// rejected before any table access.
			throw new IllegalArgumentException("Instance ID cannot be null!");
		}
		// Rows are matched on task type, org and period.
		CDCTaskStatus status = loadCDCTaskStatus(taskType, orgId, periodId);
		boolean canUpdateTask = false;

		if (status == null) {
			
			// No row yet: the new row is inserted already holding instanceId, so the caller owns
			// it at once. A failed insert throws.
			status = insertNewCDCTaskStatus(taskType, orgId, periodId, instanceId);
			
		} else {
			
			// Three outcomes follow. A blank or null holder lets the caller claim the row. A
			// holder whose last completion time has passed CDCConstant.checkTimeout can be taken
			// over only if DLock.isInstanceAlive reports it dead. Any other holder makes the
			// method return null.
			String oldInstanceId = status.getInstanceID();
			
			// 如果存在已有任务且实例ID为空，则可以直接执行任务的实例锁定
			if (oldInstanceId == null) {
				// A null holder is handled like a blank one.
				oldInstanceId = "";
			} else {
				oldInstanceId = oldInstanceId.trim();
			}
			
			// 不存在正在执行的CDC任务，则当前任务可以执行
			if ("".equals(oldInstanceId)) {
				// No instance currently holds this org+period, so it can be claimed.
				canUpdateTask = true;
			} else if (CDCConstant.checkTimeout(status.getLastCompTime()) ) { 
				
				// 存在正在执行的CDC任务：1、超时未更新任务状态，则抢占式更新任务锁状态
				// 2、即使超时，如果oldInstanceId对应的实例仍然存活：指定实例认领任务则不执行更新
		    	canUpdateTask = !DLock.isInstanceAlive(status.getInstanceID());
			}
			
			// 如果可执行则基于指定的实例ID执行任务信息的更新
			if (canUpdateTask) {
				
				// In memory, only transRegDt changes. The returned object still carries the
				// instance ID and status text it was loaded with.
				status.setTransRegDt(new Date(System.currentTimeMillis()));
				// The row gets the new instance ID and PROCESSING status. A false result from the
				// update leads to a null return after logging.
				if( !updateCDCTaskTransStatus(status.getId(), status.getTransRegDt(), instanceId, CDCStatusEnum.PROCESSING.getStringValue()) ) {
					// The instance ID logged here is the previous holder's, taken from the loaded
					// status.
					logger.error("{}.registerNewCDCTaskTrans Update lock Failed: Org={}, Period={}, instance:{}",
							"CDCDBServiceHelper", orgId, periodId, status.getInstanceID());
					// Null tells the caller the claim did not take, so it must not process this
					// org+period.
					status = null;
				}
				
			} else {
				
				// The log shows both the holder found in the row and the local instance, which
				// helps trace contention between nodes.
				logger.info("{}.registerNewCDCTaskTrans Failed: Org={}, Period={} Already lock by other instance:{}, current InstanceId:{}",
						"CDCDBServiceHelper", orgId, periodId,status.getInstanceID(),Instance.getInstanceId());
				
				// 否则直接退出，不再处理该任务
				status = null;
			}
		}
		
		// The result is the inserted row, the claimed existing row, or null.
		return status;
	}

	/**
	 * 注册一个新的CDC同步任务的指定的事务信息
	 * 
	 * @param taskType  任务类型
	 * @param orgId 财务组织
	 * @param periodId  会计期间
	 * @return  返回新注册的任务状态信息，如果注册未成功则返回null
	 */
    public static CDCTaskStatus registerNewCDCTaskTrans(int taskType, long orgId, long periodId){
    	// Claims on behalf of the running instance.
    	return registerNewCDCTaskTrans(taskType, orgId, periodId,Instance.getInstanceId());
    }

    /**
     * 	结束指定的CDC同步任务的事务
     *  
     * @param taskType  任务类型
	 * @param orgId 财务组织
	 * @param periodId  会计期间
     * @param newStatus 任务状态
     * @return 返回事务结束的任务状态信息
     */
    public static CDCTaskStatus endCDCTaskTrans(int taskType, long orgId, long periodId, String newStatus) {
    	
    	// A missing row or a failed update both yield null. The registration time is kept because
    	// a null date selects the shorter update.
    	CDCTaskStatus taskStatus = loadCDCTaskStatus(taskType, orgId, periodId);
    	// Writing "" as the instance ID frees the row, so registerNewCDCTaskTrans and
    	// checkValidCDCTask see it as free.
    	if( taskStatus==null || !updateCDCTaskTransStatus(taskStatus.getId(), null, "", newStatus) ) {
    		return null;
    	}
    	// Only the in-memory status text changes. The object's instance ID field keeps its loaded
    	// value.
    	taskStatus.setStatus(newStatus);
    	return taskStatus;
    }

    /**
     * 结束指定的CDC同步任务的事务
     * 
     * @param taskStatus 需要结束的CDC任务状态
     * @param newStatus 任务状态
     * @return 返回事务结束的任务状态信息
     */
    public static CDCTaskStatus endCDCTaskTrans(CDCTaskStatus taskStatus, String newStatus) {
    	
    	// Same release as the overload above without the reload, so taskStatus must be non-null
    	// and its id must exist in the table.
    	if( !updateCDCTaskTransStatus(taskStatus.getId(), null, "", newStatus) ) {
    		return null;
    	}
    	taskStatus.setStatus(newStatus);
    	return taskStatus;
    }

    /**
     * 	    判断是否存在指定财务组织和会计期间的变更记录信息
     * 
     * @param orgId 财务组织
     * @param periodId 会计期间
     * @return 返回是否存在变更记录信息，true存在，false不存在
     */
    public static boolean isCDCChangedRecHistRowExisted(long orgId, long periodId ) {
		
    	// top 1 keeps the query to a single row because only existence matters, and only rows with
    	// status '0' count.
    	final DataSet ds=DB.queryDataSet(AlgoKey_isCDCChangedRecHistRowExisted, ExIndexConstant.getRegTextDBRoute(),
				SQL_isCDCChangedRecHistRowExisted, new Object[]{Long.valueOf(orgId), Long.valueOf(periodId)});
		
		try {
			// A null data set counts as "no rows".
			return ( ds != null ? ds.hasNext() : false );
		} finally {
			if(ds != null) {
				ds.close();
			}
		}
	    
	}

    /**
     * 	     批量更新CDC变更记录历史表的状态
     * 
     * @param pks   待更新的变更记录主键ID集合
     * @param newStatus  新的状态信息
     * @return 返回更新是否成功，true成功，false失败
     */
    public static boolean updateCDCChangedRecHistStatus(Collection<Long> pks, String newStatus ){
		
		// Null or empty keys issue no SQL and return false.
		if(pks!=null && !pks.isEmpty()) {
			
			// The status takes slot 0 and keys fill slots 1 onward, matching the placeholder
			// order. Three keys give a four-element array and an "in" list of three placeholders.
			Object[] params = new Object[ pks.size() + 1 ];
			params[0] = newStatus;
			int i=1;
			for(Object o : pks) {
				params[i++] = o;
			}
			// The placeholder group from buildSQLParamHolder replaces %s, and its size must equal
			// pks.size().
			return DB.execute(ExIndexConstant.getRegTextDBRoute(), String.format(SQL_update_CDCChangedRecHistStatus,							
								QFilterBuilder.buildSQLParamHolder(pks.size()) ), params );
		}
		return false;
	}
	    
	/** 
	 * 	   批量读取CDC变更记录：只读取状态为New的记录
	 * 
	 * @param periodId 会计期间
	 * @param orgId 财务组织
	 * @param lastCompCDCRecId 上次完成的CDC历史记录id
	 * @param batchSize 最多读取的记录数
	 * @param consumerFunc 待处理的消息函数（输入为变更记录查询信息： fid, fSrcRecId），
	 *        返回true继续读取下一条，返回false则终止读取
	 *        
	 */
    public static void fetchCDCChangedRecHist(long periodId, long orgId, long lastCompCDCRecId,
			int batchSize, Function<Row, Boolean> consumerFunc) {
    	
    	// Selects rows of the org+period with status NEW and fid above lastCompCDCRecId, ascending
    	// by fid. With lastCompCDCRecId 100, reading starts at the first fid greater than 100.
    	DataSet ds=DB.queryDataSet(AlgoKey_getLockCDCChangedRecHist, ExIndexConstant.getRegTextDBRoute(),
				SQL_getLockCDCChangedRecHist,
				new Object[]{ Long.valueOf(orgId), Long.valueOf(periodId), Character.valueOf(CDCStatusEnum.NEW.getValue()),
						Long.valueOf(lastCompCDCRecId) });
		if(ds != null) {
			try {
				int cnt = batchSize;
				// The loop stops at batchSize rows, at the end of data, or when the consumer
				// returns false. cnt-- is tested first, so no row is pulled past the limit. A
				// batchSize of 0 reads nothing, and the row that got false has still been
				// consumed.
				while( cnt-- > 0 && ds.hasNext() && consumerFunc.apply(ds.next()) ) {}
				
			}finally {
				if(ds!=null) {
					ds.close();
				}
			}
		}
	    
	}

    /**
     * 	   读取CDC变更记录
     * 
     * @param periodId 会计期间
     * @param orgId 财务组织
     * @param batchSize 最多读取的记录数
     * @param lastCompCDCRecId 上次完成的CDC历史记录id
     * @return 返回查询到的变更记录ID列表（变更记录id，源记录id）
     */
    public static List<long[]> getCDCChangedRecHistIds(long periodId, long orgId, int batchSize, long lastCompCDCRecId){
		
		// Each element holds {change-record fid, source record id}. The argument order here is
		// periodId, orgId, batchSize, lastCompCDCRecId, which differs from fetchCDCChangedRecHist.
		List<long[]> result = new LinkedList<long[]>();
		fetchCDCChangedRecHist(periodId, orgId, lastCompCDCRecId, batchSize, dataRow->{
			result.add(new long[] {dataRow.getLong(0),dataRow.getLong(1)});
			// Always true, so up to batchSize rows are collected.
			return true;
		});
		
		return result;
	}
    
    /**
     * 	    添加组织+期间过滤条件子句
     * 
     * @param orginalSql 初始的SQL
     * @param orgIds  限定的组织过滤集合
     * @param periodIds 限定的会计期间过滤集合
     * @return 返回添加子句后的SQL模板
     */
	public static String appendOrgPeriodClause( String orginalSql, Collection<Long> orgIds, Collection<Long> periodIds ) {
		
		// A null collection adds no clause. Callers must pass org values before period values,
		// since IDataValueUtil.concatToArray is called in that order in this class.
		if(orgIds!=null) {
			orginalSql += " and forgid in " + QFilterBuilder.buildSQLParamHolder(orgIds.size());
		}
		
		if(periodIds!=null) {
			orginalSql += " and fperiodid in " + QFilterBuilder.buildSQLParamHolder(periodIds.size());
		}
		
		return orginalSql;
	}
    
    
    /**
	  *    获取所有同步任务当前最小的CDC起始结点ID：根据任务类型查找最后一次完成的增量CDC任务结点ID
	  *     
	  * @param taskType  任务类型
	  * @param orgIds  组织过滤
	  * @param periodIds  期间过滤
	  * @return 返回当前指定任务类型的最小的CDC起始结点ID （最后一次完成的增量CDC任务结点ID）
	 */
    public static Long getMinCompleted_CDC_ID(int taskType , Collection<Long> orgIds, Collection<Long> periodIds ) {
		
    	String querySQL ;
    	// With both filters null the base SQL is used unchanged.
    	if(orgIds == null && periodIds == null) {
    		querySQL = SQL_Select_MinCompleted_CDC_ID;
    	} else {
    		querySQL = appendOrgPeriodClause(SQL_Select_MinCompleted_CDC_ID, orgIds, periodIds);
    	}
    	
	    // Parameters go in the order task type, org ids, period ids, matching the placeholder
	    // order built by appendOrgPeriodClause.
	    final DataSet ds = DB.queryDataSet("fi/bd/CDCDBServiceHelper/getMinCompleted_CDC_ID", ExIndexConstant.getRegTextDBRoute(), querySQL,
	    		IDataValueUtil.concatToArray(Integer.valueOf(taskType), orgIds, periodIds ) );
	    try {
			// min() yields a single row even when no status row matches, with a null value.
			if(ds != null && ds.hasNext()) {
				// 无任务状态记录时min()结果为空，按0处理
				Long minId = ds.next().getLong(0);
				// A null minimum becomes 0, so with no completed tasks every change record is
				// later scanned.
				return minId != null ? minId : 0L;
			
			}
		} finally {
			if(ds != null) {
				ds.close();
			}
		}
	    // A null data set or no row also gives 0.
	    return 0L;
	    
	}
    
    /**
	  * 获取所有同步任务当前最小的CDC起始结点ID：根据任务类型查找最后一次完成的增量CDC任务结点ID
	  *     
	  * @param taskType 任务类型
	  * @return 返回当前指定任务类型的最小的CDC起始结点ID （最后一次完成的增量CDC任务结点ID）
	 */
    public static Long getMinCompleted_CDC_ID(int taskType ){
    	
    	return getMinCompleted_CDC_ID(taskType,null,null);

	}
    
    /**
     * 	提取有效的CDC同步任务组并逐组处理：读取最小完成结点之后存在CDC变更记录的组织+期间分组<br>
     * 满足以下条件之一的分组将被处理：<br>
     * 条件1：任务状态表中该组的实例ID为空，即无实例锁<br>
     * 条件2：任务状态表中不存在该组<br>
     * 
     * @param taskType 任务类型
     * @param filterOrgIds 组织过滤
     * @param filterPeriodIds 期间过滤
     * @param processFunc 指定的组处理逻辑，返回值为true表示继续下一组处理，返回false则终止后续处理
     * @return 返回所有任务分组是否全部处理完：true表示处理完，FALSE表示未处理完（已经有提前退出标记）或无可用任务组
     */
    public static boolean getAvailableCDCTaskGroup(final int taskType, final Collection<Long> filterOrgIds,
    				final Collection<Long> filterPeriodIds, final Function<PairTuple<Long, Long>, Boolean> processFunc) {
		// Without a handler nothing is queried and the result is false.
		if (processFunc == null) {
			return false;
		}
		// Index 0 of the meter is read and reset after each step for step timings, and index 1 is
		// read at the end for the total.
		final TimeCostMeter timeMeter = TimeCostMeter.create((template, params) -> logger.info(template, params), 2);
		
		String querySQL;
		if (filterOrgIds == null && filterPeriodIds == null) {
			querySQL = SQL_Select_AvailableCDCTaskGroup;
		} else {
			querySQL= appendOrgPeriodClause(SQL_Select_AvailableCDCTaskGroup, filterOrgIds, filterPeriodIds);
		}

		// Holds org+period pairs collected since the last check and not yet matched against the
		// status table. Insertion order is kept so pairs with no status row are handed out in
		// query order.
		final Set<PairTuple<Long, Long>> existCheckGroup = new LinkedHashSet<>(1024);
		
		// Each batch check runs once 101 groups are pending. See the trace on the reset below.
		final int batchSize = 99;
		int batchCnt = 0;
		final Set<Long> result_orgIds = new HashSet<Long>(batchSize);
		final Set<Long> result_periodIds = new HashSet<Long>(batchSize);
		
		final QFilterBuilder filterBuilder = new QFilterBuilder();
		
		// 起始的比较结点ID值：只读取这个结点ID（最后一次成功执行）之后的新增记录
		long minCDCRecordID=getMinCompleted_CDC_ID(taskType);
		int totalGroupCnt = 0;
		// Parameters go in the order min id, org ids, period ids, matching the appended clause.
		final DataSet ds = DB.queryDataSet("fi/bd/CDCDBServiceHelper/getAvailableCDCTaskGroup", ExIndexConstant.getRegTextDBRoute(),
				querySQL,
				IDataValueUtil.concatToArray(minCDCRecordID,filterOrgIds, filterPeriodIds) );
		Row dataRow;
		try {
			
			// 如果根本无可用的CDC任务组，则直接退出
			if( !ds.hasNext() ) {
				// No change rows means no groups. This returns false, the same value as an early
				// stop.
				return false;
			}
			timeMeter.outputTimeLog("--> \tgetAvailableCDCTaskGroup: minCDCRecordID={}, Query Time :{} ", minCDCRecordID,
					timeMeter.getAndReset(0));
			
			// The query returns one row per change record, so distinct reduces it to unique
			// org+period pairs. It cannot be empty, because ds had a row, which the do-while below
			// depends on.
			final DataSet distinctDS = ds.distinct();
			// The first hasNext on the distinct set is timed and logged on its own.
			distinctDS.hasNext();
			timeMeter.outputTimeLog("--> \tgetAvailableCDCTaskGroup: minCDCRecordID={}, distinct first time hasNext Check :{} ", minCDCRecordID,
					timeMeter.getAndReset(0));
			
			do {
				totalGroupCnt++;
				dataRow = distinctDS.next();
				// Org and period ids are gathered into separate sets, so the status lookup filters
				// on their cross product. checkValidCDCTask drops rows whose exact pair was not
				// collected.
				result_orgIds.add(dataRow.getLong(0));
				result_periodIds.add(dataRow.getLong(1));
				existCheckGroup.add(new PairTuple<Long, Long>(dataRow.getLong(0), dataRow.getLong(1)));
				
				// 每批任务组检查下所有符合条件的任务组是否存在，排除已经有实例锁的任务组
				if(batchCnt++ > batchSize) {
					// batchCnt is tested before the increment: group 1 tests 0 and group 101 tests
					// 100, which exceeds 99, so the first check covers 101 groups. Each later
					// check also covers 101.
					batchCnt = 0;
					// Re-added each batch because checkValidCDCTask clears the builder after
					// building its query.
					filterBuilder.add("taskType","=",Integer.valueOf(taskType));
					// On an early stop, this returns true only when no more distinct groups
					// remain. Otherwise it returns false.
					if( checkValidCDCTask(existCheckGroup, filterBuilder, result_orgIds,
								result_periodIds, processFunc ) ) {
						
						// true:表示处理完 false表示未处理完（已经有提前退出标记）
						return !distinctDS.hasNext();
					}
					
					// Pairs found in the status table were removed and the remaining ones were
					// processed, so the pending set starts empty for the next batch.
					existCheckGroup.clear();
				}
			} while ( distinctDS.hasNext() );
			
			// 处理完所有的缓存项后，如果还存在未检查的任务组则进行二次检查
			if(!result_orgIds.isEmpty()) {
				filterBuilder.add("taskType","=",Integer.valueOf(taskType));
				if(checkValidCDCTask(existCheckGroup, filterBuilder, result_orgIds, result_periodIds,
							processFunc) ) {
					// An early stop in the final check gives false. Completing it falls through to
					// return true.
					return false;
				}
			}
			
		}finally {
			if(ds!=null) {
				ds.close();
			}
		}
		
		timeMeter.outputTimeLog("--> \tgetAvailableCDCTaskGroup: Completed: Total Process Group:{}, Total Time:{} ",
				totalGroupCnt, timeMeter.getTimeCost(1));
	    // Every collected group was checked and the handler never asked to stop.
	    return true;
	}

	/**
	 * 	     执行CDC任务归集组的插入检查并对归集后的有效任务组进行处理
	 * 
	 * @param existCheckGroup  已经待检查的任务分组
	 * @param filterBuilder 组织和期间过滤共享的过滤器
	 * @param orgIds 组织过滤集合，说明：该集合作为过滤条件后将被清除
	 * @param periodIds 期间过滤集合，说明：该集合作为过滤条件后将被清除
	 * @param processFunc 待执行的业务处理函数，返回值为true表示继续下一组处理，返回false则终止后续处理
	 * @return  返回是否提前退出，true表示processFunc返回值为false，即提前退出
	 */
	private static boolean checkValidCDCTask(Set<PairTuple<Long, Long>> existCheckGroup,
			QFilterBuilder filterBuilder, Set<Long> orgIds, Set<Long> periodIds,
			Function<PairTuple<Long, Long>, Boolean> processFunc) {
		
		// 执行查询
		filterBuilder.addIn("org", orgIds);
		// Adds IN filters on org and period to a builder that already holds the taskType
		// condition.
		filterBuilder.addIn("period", periodIds);
		// One mutable key is reset for each lookup and passed to processFunc. A handler must copy
		// its values rather than keep the object.
		final PairTuple<Long, Long> checkKeyBuf = new PairTuple<Long, Long>(0L,0L);

		String instanceIdBuf;
		final DataSet subDS = QueryServiceHelper.queryDataSet("fi/bd/CDCDBServiceHelper/getAvailableCDCTaskGroup-Sub",
				"bd_cdc_taskstatus", "org, period, InstanceID", filterBuilder.toArray(), null);
		Row dataRow;
		try {
			
			// The caller's sets and builder are emptied here so its next batch starts fresh.
			orgIds.clear();
			periodIds.clear();
			filterBuilder.clear();
	
			while( subDS.hasNext() ) {
				dataRow = subDS.next();
				
				// 从检查集合中移除已经存在的任务分组，剩下的即为任务状态表中不存在的任务分组
				if(!existCheckGroup.remove(checkKeyBuf.reset(dataRow.getLong(0),dataRow.getLong(1)))) {
					continue;
				}
				
				instanceIdBuf = dataRow.getString(2);
	
				// Only a blank holder counts as free. A null holder is neither processed nor
				// treated as missing, since its pair was already removed from the set.
				if(instanceIdBuf!=null && "".equals(instanceIdBuf.trim())) {
					if( !processFunc.apply(checkKeyBuf ) ) {
						// The handler asked to stop, so the remaining rows and missing pairs are
						// not processed.
						return true;
					}
				}
			}
		}finally {
			if(subDS!=null) {
				subDS.close();
			}
		}
		// 对于不存在任务状态表（看做无锁）且存在有效的CDC变更记录的任务分组，则执行任务处理
		if (!existCheckGroup.isEmpty()) {
			for (PairTuple<Long, Long> grp : existCheckGroup) {
				if( !processFunc.apply(grp) ) {
					return true;
				}
			}
		}
		
		// false means every pending pair was handled without a stop request.
		return false;
	}
	
	/**
	 * 	     注册数据操作变更记录
	 * 
	 * @param operationType 数据操作类型，包括：添加、更新、删除
	 * @param propertyNames dataRows属性名列表：fid, org, period
	 * @param changeRecords 被操作行的列表
	 */
	public static void registerCDCChangedRecord(final CDCRecOperationTypeEnum operationType, final String[] propertyNames, final DynamicObject[] changeRecords) {
		
		// Null or empty input writes nothing and opens no transaction.
		if(changeRecords == null || changeRecords.length <= 0) {
			return;
		}
		
		// propertyNames must list at least the id, org and period property names in that order.
		// Extra names are allowed.
		if(propertyNames == null || propertyNames.length < 3) {
			throw new IllegalArgumentException("Required Property Name for[id, org, period], but propertyNames="+Arrays.deepToString(propertyNames));
		}
		
		// 关键字段的读取器
		final IDataEntityProperty[] pReaders = IDataValueUtil.getDynamicObjectProperty(changeRecords[0]
				.getDataEntityType().getProperties(), propertyNames);
		
		// All rows of one call share the same creation time.
		final Date time = new Date(System.currentTimeMillis());
		// 一次性获取所有记录的全局ID
		final long[] ids = DB.genGlobalLongIds(changeRecords.length);
		int batchCnt = 0, recIndex = 0;
		List<Object[]> bufferList = new ArrayList<Object[]>(Insert_Batch_Size);
		// Collects each distinct org+period pair seen, for registration after the inserts.
		final Set<PairTuple<Long,Long>> orgPeriodGroups = new LinkedHashSet<PairTuple<Long,Long>>(16);
		
		// 动态源表DynamicObject转存为Object[]
		// Insert into t_bd_cdc_changedrechist(fID, fSrcRecId, fOrgID, fPeriodId, fOperType, fCreateTime, fStatus) values(?, ?, ?, ?, ?, ?, '0')
		try(TXHandle tx = TX.required("registerCDCChangedRecord")){
			try {
				Long orgId,periodId;
				for(DynamicObject dyn : changeRecords ) {

					// The readers are resolved from the first record's entity type, so every
					// record must share that type. Org and period values must be Long, otherwise
					// the cast throws. The status column is fixed to '0' by the SQL.
					bufferList.add(new Object[] { Long.valueOf(ids[recIndex++]), pReaders[0].getValueFast(dyn),
		                    orgId = (Long) pReaders[1].getValueFast(dyn),
		                    periodId = (Long) pReaders[2].getValueFast(dyn),
		                    operationType.getCode(), time});
					orgPeriodGroups.add(new PairTuple<Long, Long>(orgId, periodId));
					
					// batchCnt is tested before the increment, so a flush happens on the 1502nd
					// buffered row. For 3000 records that means one batch of 1502 here and 1498
					// left for the final flush.
					if( batchCnt++ > Insert_Batch_Size ) {
						DB.executeBatch(ExIndexConstant.getRegTextDBRoute(), SQL_Insert_CDCChangedRecord, bufferList);
						bufferList.clear();
						batchCnt = 0;
					}
				}
				
				// 处理剩余的所有记录
				if( !bufferList.isEmpty() ) {
					// Writes the remainder, which is always fewer rows than a full batch.
					DB.executeBatch(ExIndexConstant.getRegTextDBRoute(), SQL_Insert_CDCChangedRecord, bufferList);
				}
				
				// 尝试登记涉及到的组织+期间分组的维度信息
				StatisticDBServiceHelper.tryRegisterOrgPeriodDimGroup(orgPeriodGroups);
				orgPeriodGroups.clear();
				
			} catch (Exception e) {
				// Marking rollback before rethrowing keeps partly inserted batches from being
				// committed.
				tx.markRollback();
				throw e;
			}
		} // E:Insert t_bd_cdc_changedrechist
		
	}

	/**
	 * 调用指定的处理函数处理分组记录数据
	 * 
	 * @param orgId 财务组织
	 * @param period 会计期间
	 * @param endCDCId CDC变更记录结点结束ID值
	 * @param batchSize 最多处理的记录数
	 * @param processFunc 待处理的结点函数
	 */
	private static void getCDCRecordIds(long orgId, long period, long endCDCId, int batchSize, Consumer<Row> processFunc) {
		
	   // Takes up to batchSize ids of the org+period at or below endCDCId, with no status filter
	   // and no ordering.
	   final DataSet ds =DB.queryDataSet("fi/bd/CDCDBServiceHelper/getCDCRecordIds", ExIndexConstant.getRegTextDBRoute(),
			   String.format(SQL_Select_CDC_ChangeedRecHist_Ids,batchSize),
	               new Object[]{Long.valueOf(orgId), Long.valueOf(period), Long.valueOf(endCDCId)});
	   try {
		   if( ds!=null) {
			 while(ds.hasNext()) {
				 processFunc.accept(ds.next());
			 }
		   }
	   }finally {
		   if(ds!=null) {
			   ds.close();
		   }
	   }
	}

	/**
	 * 	              获取一个批次的记录个数
	 * 
	 * @param orgId    财务组织ID
	 * @param period  会计期间
	 * @param endCDCId CDC变更记录结点结束ID值
	 * @param batchSize 本次批量大小
	 * @return  返回实际本次的批量大小
	 */
	private static int getCDCRecordCnt(long orgId, long period, long endCDCId, int batchSize) {
		
	   // Counts at most batchSize rows, since the count wraps the same top N subquery used for
	   // deletion.
	   final DataSet ds =DB.queryDataSet("fi/bd/CDCDBServiceHelper/getCDCRecordCnt", ExIndexConstant.getRegTextDBRoute(),
			   String.format(SQL_Count_CDC_ChangeedRecHist_Ids,batchSize),
	               new Object[]{Long.valueOf(orgId), Long.valueOf(period), Long.valueOf(endCDCId)});
	   try {
		   if( ds!=null && ds.hasNext()) {
			   // The count is unboxed to int.
			   return ds.next().getInteger(0);
		   }
	   }finally {
		   if(ds!=null) {
			   ds.close();
		   }
	   }
	   
	   // A null or empty result counts as 0, which ends the deletion loop.
	   return 0;
	}

	/**
	 * 批量删除CDC变更记录（分批次删除）
	 * 
	 * @param orgId 财务组织
	 * @param periodId 会计期间
	 * @param endCDCId 上一次增量CDC变更记录的结束结点
	 * @return 返回删除记录的个数
	 */
	public static int deleteCDCRecords(long orgId, long periodId, long endCDCId) {
		
		// 删除时以分批次删除代替一次性删除
		int batchCnt;
		// Counts rows actually deleted. Example: 3200 matching rows give passes of 1500, 1500 and
		// 200, so 3200 is returned.
		int deleteCnt = 0;
		// Each pass first counts up to 1500 matching rows, then deletes the same top 1500. The
		// loop ends once the count reaches 0. Deletion ignores the status column, so every row up
		// to endCDCId for the pair is removed.
		while((batchCnt = getCDCRecordCnt(orgId, periodId,  endCDCId, Insert_Batch_Size)) > 0 ) {
			
			// 只有成功删除的记录才会被计入
			if( DB.execute(ExIndexConstant.getRegTextDBRoute(),
	    		String.format(SQL_Delete_CDC_ChangeedRecHist, Insert_Batch_Size),
	               new Object[]{Long.valueOf(orgId), Long.valueOf(periodId), Long.valueOf(endCDCId)}) ) {
				// A failed delete adds nothing, and the loop counts again on the next pass.
				deleteCnt += batchCnt;
			}
		}
		return deleteCnt;
	}
	
}
