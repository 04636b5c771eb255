/*
 * Keeps per-task progress counters, a total and an executed count, in one distributed cache entry
 * per task, keyed by AccountTableRefTask- plus the task id and stored as a Base64-serialized
 * TaskCache. Each update reads the entry, changes it in memory and writes the whole object back.
 * clearCache removes the entry.
 */
package kd.fi.bd.accounttableref;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;

public class AccountTableRefTaskHelper {

	/**
	 * Returns the stored counters; when the entry is blank or absent it creates zeroed counters,
	 * stores them and returns them, so even a getter call leaves an entry in the cache.
	 */
	private static TaskCache getCache(String taskId) {
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accountTableRefTask);
		String taskVal = cache.get("AccountTableRefTask-" + taskId);
		if (StringUtils.isNotBlank(taskVal)) {
			return (TaskCache) SerializationUtils.deSerializeFromBase64(taskVal);
		} else {
			TaskCache taskCache = new TaskCache();
			setCache(taskId, taskCache);
			return taskCache;
		}
	}

	private static void setCache(String taskId, TaskCache taskCache) {
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accountTableRefTask);
		cache.put("AccountTableRefTask-" + taskId, SerializationUtils.serializeToBase64(taskCache));
	}

	public static void clearCache(String taskId) {
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accountTableRefTask);
		cache.remove("AccountTableRefTask-" + taskId);
	}

	public static void setTotalCount(String taskId, int totalCount) {
		TaskCache taskCache = getCache(taskId);
		taskCache.setTotalCount(totalCount);
		setCache(taskId, taskCache);
	}

	public static int getTotalCount(String taskId) {
		return getCache(taskId).getTotalCount();
	}

	/**
	 * Adds to the running executed count rather than replacing it: after two calls adding 3,
	 * getExcutedCount returns 6, unless clearCache ran in between, in which case the next read
	 * starts again from zero.
	 */
	public static void addExcutedCount(String taskId, int addExcutedCount) {
		TaskCache taskCache = getCache(taskId);
		taskCache.setExcutedCount(taskCache.getExcutedCount() + addExcutedCount);
		setCache(taskId, taskCache);
	}

	public static int getExcutedCount(String taskId) {
		return getCache(taskId).getExcutedCount();
	}

	private static class TaskCache implements Serializable {

		private static final long serialVersionUID = -5334975230633203032L;

		private int totalCount = 0;
		private int excutedCount = 0;

		/**
		 * @return the totalCount
		 */
		protected int getTotalCount() {
			return totalCount;
		}

		/**
		 * @param totalCount
		 *            the totalCount to set
		 */
		protected void setTotalCount(int totalCount) {
			this.totalCount = totalCount;
		}

		/**
		 * @return the excutedCount
		 */
		protected int getExcutedCount() {
			return excutedCount;
		}

		/**
		 * @param excutedCount
		 *            the excutedCount to set
		 */
		protected void setExcutedCount(int excutedCount) {
			this.excutedCount = excutedCount;
		}

	}
}
