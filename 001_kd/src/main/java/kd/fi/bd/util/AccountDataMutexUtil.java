/*
 * Takes and releases "modify" data locks on sets of records of one entity through DataMutex. Each
 * lock call builds one request map per id: the id as text, a group id made from
 * RuntimeMetaType.NetCtrlOperate plus the entity key, the entity key, the operation and a strict
 * flag. It sends all of them in one batchrequire call and reads back a per-id result. One
 * requireMutex returns readable messages for ids that failed; the other returns the ids actually
 * locked. The release methods build the same maps without the strict flag, release them in one
 * batch and only log failures, so locks should be released with the same entity key they were
 * taken with.
 */
package kd.fi.bd.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据互斥锁处理工具类
 */
public class AccountDataMutexUtil {
	/**
	 * Used only to log failed releases.
	 */
	private static Log logger = LogFactory.getLog(AccountDataMutexUtil.class);	
	
	//时间格式
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is used only inside the
	 * synchronized block of formatTime.
	 */
	private static SimpleDateFormat timesdf = new SimpleDateFormat(TIME_FORMAT);
	
	/**
	 * Turns a millisecond timestamp into TIME_FORMAT text for the lock message.
	 */
	private static String formatTime(long time) {
		synchronized (timesdf) {
			return timesdf.format(new Date(time));
		}
	}
	
	//互斥锁参数字段
	private static final String MUTEX_DATAOBJID = "dataObjId"; 
	/**
	 * Together with dataObjId, these are the keys of each request map. isStrict is sent only when
	 * locking.
	 */
	private static final String MUTEX_GROUPID = "groupId";
	private static final String MUTEX_ENTITYKEY = "entityKey";
	private static final String MUTEX_OPERATIONKEY = "operationKey";
	private static final String MUTEX_ISSTRICT = "isStrict";
	
	/**
	 * Returns only failures, mapping id to a readable lock message; an empty map means every id
	 * was locked. Locks that succeed stay held after return, and batchRelease frees them.
	 */
	public static Map<Long,String> requireMutex(String entityKey,Set<Long> billids){		
		
		Map<Long,String> returnMsg = new HashMap<>(billids.size());

		 //互斥锁参数
		boolean isStrict = true;//是否严格加锁
		String operationKey = "modify";//修改

		// The group id is also rebuilt the same way by the release methods and by getLockInfo, so
		// all of them refer to the same lock group.
		String netGroupId = RuntimeMetaType.NetCtrlOperate + "." + entityKey;
		List<Map<String, Object>> mutexRequireList = new ArrayList<>(billids.size());

		for (Long billid : billids) {
			
			Map<String, Object> requireParam = new HashMap<>(8);
			// Ids are sent as decimal text and parsed back from the result keys with Long.valueOf.
			requireParam.put(MUTEX_DATAOBJID, billid.toString());
			requireParam.put(MUTEX_GROUPID, netGroupId);
			requireParam.put(MUTEX_ENTITYKEY, entityKey);
			requireParam.put(MUTEX_OPERATIONKEY, operationKey);
			requireParam.put(MUTEX_ISSTRICT, isStrict);
			mutexRequireList.add(requireParam);
		}
		
		// Try-with-resources closes the DataMutex after the batch. An IOException from it is
		// wrapped in a KDException with code MUTEX_REQUIRE_ERROR.
		try (DataMutex dataMutex = DataMutex.create()) {
			
			Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
			
			for(Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()){
		        String objId = mutexItem.getKey();    
		        Boolean ret = mutexItem.getValue();
		        Long ID = Long.valueOf(objId);
		        
		        // For a failed id, the message is built from the lock holder: "该对象被用户", then the
		        // user name, then "在" and the lock time, then "锁定". Each part whose data is
		        // missing is just left out.
		        if(!ret){
		        	Map<String, String> lockInfo = dataMutex.getLockInfo(objId, netGroupId, entityKey);
		        	StringBuilder sb = new StringBuilder();					        	
		        	if(lockInfo!=null){
		        		sb.append(ResManager.loadKDString("该对象被用户","AccountDataMutexUtil_0","fi-bd-common", new Object[0]));
		        	    String useridStr = lockInfo.get("userid");
		        	    if(useridStr!=null){
		        	    	Long userid = Long.valueOf(useridStr);
		        	    	DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userid, "bos_user");
		        	    	if(userObj!=null){
		        	    		sb.append(userObj.getString("name"));
		        	    	}
		        	    }

		        	    String timeStr = lockInfo.get("lockedTime");
		        	    if(timeStr!=null){
		        	    	Long timeL = Long.parseLong(timeStr);
		        	    	if(timeL!=null){
		        	    		sb.append(ResManager.loadKDString("在","AccountDataMutexUtil_1","fi-bd-common", new Object[0])).append(formatTime(timeL));
		        	    	}
		        	    }
		        	    sb.append(ResManager.loadKDString("锁定","AccountDataMutexUtil_2","fi-bd-common", new Object[0]));
		        	}else{
		        		// With no lock info at all, a fixed message is used instead.
		        		sb.append(ResManager.loadKDString("该对象被用户锁定","AccountDataMutexUtil_3","fi-bd-common", new Object[0]));								    
		        	}
		        	returnMsg.put(ID, sb.toString());
		        }			        
			 }		
		} catch (IOException e) {
			ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",ResManager.loadKDString("申请互斥锁出错;err:","AccountDataMutexUtil_4","fi-bd-common", new Object[0]));
			throw new KDException(e,ec,new Object[0]);
		}			
		return returnMsg;
	}
	
	/**
	 * Returns the ids that were actually locked, as Long values parsed from the result keys,
	 * whatever Object type was passed in. Failed ids are left out of the result.
	 */
	public static Set<Object> requireMutex(Set<Object> billids,String entityKey){
		
		Set<Object> lockIDs = new HashSet<Object>();

		 //互斥锁参数
		boolean isStrict = true;//是否严格加锁
		String operationKey = "modify";//修改

		String netGroupId = RuntimeMetaType.NetCtrlOperate + "." + entityKey;
		List<Map<String, Object>> mutexRequireList = new ArrayList<>(billids.size());

		// Any id type is accepted through toString. Its text must be a long number, or
		// Long.valueOf on the result key throws NumberFormatException.
		for (Object billid : billids) {
			
			Map<String, Object> requireParam = new HashMap<>(8);
			requireParam.put(MUTEX_DATAOBJID, billid.toString());
			requireParam.put(MUTEX_GROUPID, netGroupId);
			requireParam.put(MUTEX_ENTITYKEY, entityKey);
			requireParam.put(MUTEX_OPERATIONKEY, operationKey);
			requireParam.put(MUTEX_ISSTRICT, isStrict);
			mutexRequireList.add(requireParam);
		}
		
		lockIDs.clear();
		
		try (DataMutex dataMutex = DataMutex.create()) {
			
			Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
			
			for(Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()){
		        String objId = mutexItem.getKey();    
		        Boolean ret = mutexItem.getValue();
		        Long ID = Long.valueOf(objId);
		        
		        // Only ids whose lock succeeded go into lockIDs. For failed ids a message is built
		        // as in the other overload, but it is not returned.
		        if(ret){
		        	lockIDs.add(ID);
		        }else{
		        	Map<String, String> lockInfo = dataMutex.getLockInfo(objId, netGroupId, entityKey);
		        	StringBuilder sb = new StringBuilder();					        	
		        	if(lockInfo!=null){
		        		sb.append(ResManager.loadKDString("该对象被用户","AccountDataMutexUtil_0","fi-bd-common", new Object[0]));
		        	    String useridStr = lockInfo.get("userid");
		        	    if(useridStr!=null){
		        	    	Long userid = Long.valueOf(useridStr);
		        	    	DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userid, "bos_user");
		        	    	if(userObj!=null){
		        	    		sb.append(userObj.getString("name"));
		        	    	}
		        	    }

		        	    String timeStr = lockInfo.get("lockedTime");
		        	    if(timeStr!=null){
		        	    	Long timeL = Long.parseLong(timeStr);
		        	    	if(timeL!=null){
		        	    		sb.append(ResManager.loadKDString("在","AccountDataMutexUtil_1","fi-bd-common", new Object[0])).append(formatTime(timeL));
		        	    	}
		        	    }
		        	    sb.append(ResManager.loadKDString("锁定","AccountDataMutexUtil_2","fi-bd-common", new Object[0]));
		        	}else{
		        		sb.append(ResManager.loadKDString("该对象被用户锁定","AccountDataMutexUtil_3","fi-bd-common", new Object[0]));
		        	}
		        }			        
			 }		
		} catch (IOException e) {
			ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",ResManager.loadKDString("申请互斥锁出错;err:","AccountDataMutexUtil_4","fi-bd-common", new Object[0]));
			throw new KDException(e,ec,new Object[0]);
		}			
		return lockIDs;
	}
	
	/**
	 * Frees locks taken by requireMutex(String, Set<Long>) for the same entity. An empty set
	 * returns without creating a DataMutex.
	 */
	public static void batchRelease(String entityNumber,Set<Long> lockIDs){
		String netGroupId = RuntimeMetaType.NetCtrlOperate + "." + entityNumber;

		if(!lockIDs.isEmpty()){
			List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());
			for(Long lockID : lockIDs){								
				Map<String, Object> requireParam = new HashMap<>(8);
				requireParam.put(MUTEX_DATAOBJID, lockID.toString());
				requireParam.put(MUTEX_GROUPID, netGroupId);
				requireParam.put(MUTEX_ENTITYKEY, entityNumber);
				requireParam.put(MUTEX_OPERATIONKEY, "modify");
				mutexRequireList.add(requireParam);
			}							
			try (DataMutex dataMutex = DataMutex.create()) {
				Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
				for(Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()){
					// A failed release is only logged at info level and not thrown, so the caller
					// gets no signal that a lock is still held.
					boolean releaseRet = releaseItem.getValue().booleanValue();
					String objId = releaseItem.getKey();
					if(!releaseRet){
						logger.info("释放数据对象["+objId+"]互斥锁失败.");
					}
				}									
			} catch (IOException e) {
				// An IOException while releasing is wrapped with the same MUTEX_REQUIRE_ERROR
				// code, but with a release message.
				throw new KDException(e,new ErrorCode("MUTEX_REQUIRE_ERROR", 
						ResManager.loadKDString("释放数据对象互斥锁出错。","AccountDataMutexUtil_5","fi-bd-common", new Object[0])),new Object[0]);
			} 											
		}
	}
	
	/**
	 * Works like batchRelease, but takes Set<Object> ids with the parameters in reverse order,
	 * matching the Set<Object> overload of requireMutex. Ids are sent via toString.
	 */
	public static void batchReleaseForScheme(Set<Object> lockIDs,String entityNumber){
		String netGroupId = RuntimeMetaType.NetCtrlOperate + "." + entityNumber;

		if(!lockIDs.isEmpty()){
			List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());
			for(Object lockID : lockIDs){								
				Map<String, Object> requireParam = new HashMap<>(8);
				requireParam.put(MUTEX_DATAOBJID, lockID.toString());
				requireParam.put(MUTEX_GROUPID, netGroupId);
				requireParam.put(MUTEX_ENTITYKEY, entityNumber);
				requireParam.put(MUTEX_OPERATIONKEY, "modify");
				mutexRequireList.add(requireParam);
			}							
			try (DataMutex dataMutex = DataMutex.create()) {
				Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
				for(Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()){
					boolean releaseRet = releaseItem.getValue().booleanValue();
					String objId = releaseItem.getKey();
					if(!releaseRet){
						logger.info("释放数据对象["+objId+"]互斥锁失败.");
					}
				}									
			} catch (IOException e) {
				throw new KDException(e,new ErrorCode("MUTEX_REQUIRE_ERROR", 
						ResManager.loadKDString("释放数据对象互斥锁出错。","AccountDataMutexUtil_5","fi-bd-common", new Object[0])),new Object[0]);
			} 											
		}
	}
}
