/*
 * Holds the live, changeable settings for one thread category, seeded from the enum's defaults and
 * refreshable from system properties. The fields are volatile, so values set or reloaded by one
 * thread are seen by readers in other threads. Callers can take copies and compare them with
 * isSameConfig to see whether a reload changed anything.
 */
package kd.fi.bd.threads;

import java.io.Serializable;

import kd.fi.bd.util.optimizor.OptimizeControlPanel;

public class ThreadCategoryConfig implements Serializable {
	private ThreadCategoryEnum baseCategory;
	
	protected int registerIndex;
	protected volatile int minThreadCnt;
	protected volatile int maxThreadCnt;
	protected volatile int maxWaitingQueueSize;
	
	/**
	 * These match the suffixes reloadThreadCategoryConfig appends to the category key.
	 */
	public static final String[] ParamSuffixes = {"minThreadCnt","maxThreadCnt","maxWaitingQueueSize"};
	
	public ThreadCategoryConfig(ThreadCategoryEnum baseCategory) {
		this.baseCategory = baseCategory;
		this.registerIndex = baseCategory.registerIndex;
		this.minThreadCnt = baseCategory.minThreadCnt;
		this.maxThreadCnt = baseCategory.maxThreadCnt;
		this.maxWaitingQueueSize = baseCategory.maxWaitingQueueSize;
	}
	
	public ThreadCategoryEnum getBaseCategory() {
		return baseCategory;
	}
	
	/**
	 * Replaces every value with the new category's defaults, so any earlier overrides or reloaded
	 * values are dropped.
	 */
	public ThreadCategoryConfig setBaseCategory(ThreadCategoryEnum baseCategory) {		
		this.baseCategory = baseCategory;
		this.registerIndex = baseCategory.registerIndex;
		this.minThreadCnt = baseCategory.minThreadCnt;
		this.maxThreadCnt = baseCategory.maxThreadCnt;
		this.maxWaitingQueueSize = baseCategory.maxWaitingQueueSize;
		return this;
	}
		
	/**
	 * Used only by copy, so a copy can carry values that differ from the enum defaults.
	 */
	private ThreadCategoryConfig(ThreadCategoryEnum baseCategory,int registerIndex,int minThreadCnt,int maxThreadCnt,int maxWaitingQueueSize) {
		super();
		this.baseCategory = baseCategory;
		this.registerIndex = registerIndex;
		this.minThreadCnt = minThreadCnt;
		this.maxThreadCnt = maxThreadCnt;
		this.maxWaitingQueueSize = maxWaitingQueueSize;
	}
	
	@Override
	public String toString() {
		return "ThreadCategoryConfig{" +
				"registerIndex=" + registerIndex +
				", baseCategory=" + baseCategory +
				", minThreadCnt=" + minThreadCnt +
				", maxThreadCnt=" + maxThreadCnt +
				", maxWaitingQueueSize=" + maxWaitingQueueSize +
				'}';
	}
	
	/**
	 * Example: for FI_COMMON it reads "threadpool.fi.common.maxThreadCnt" and falls back to 3 when
	 * the property is not set.
	 */
	public ThreadCategoryConfig reloadThreadCategoryConfig() {
		minThreadCnt = OptimizeControlPanel.getSysPropertyInteger(baseCategory.getParamKey()+".minThreadCnt", baseCategory.getMinThreadCnt());
		maxThreadCnt = OptimizeControlPanel.getSysPropertyInteger(baseCategory.getParamKey()+".maxThreadCnt", baseCategory.getMaxThreadCnt());
		maxWaitingQueueSize = OptimizeControlPanel.getSysPropertyInteger(baseCategory.getParamKey()+".maxWaitingQueueSize", baseCategory.getMaxWaitingQueueSize());
		return this;
	}
	
	public boolean isSameConfig(ThreadCategoryConfig compareTarget) {
		// A null target counts as unchanged.
		if(compareTarget==null)
			return true;
		// The base category itself is not compared, only its register index and the three limits.
		return registerIndex==compareTarget.registerIndex && 
				maxThreadCnt==compareTarget.maxThreadCnt &&
				minThreadCnt==compareTarget.minThreadCnt &&
				maxWaitingQueueSize==compareTarget.maxWaitingQueueSize;		
	}
	
	/**
	 * Takes a snapshot of the current values, so later setters or reloads on this object leave the
	 * copy unchanged.
	 */
	public ThreadCategoryConfig copy() {
		return new ThreadCategoryConfig(this.baseCategory,this.registerIndex ,this.minThreadCnt ,this.maxThreadCnt ,this.maxWaitingQueueSize);
	}
	
	public int getRegisterIndex() {
		return registerIndex;
	}

	public String getParamKey() {
		return baseCategory.getParamKey();
	}

	public int getMinThreadCnt() {
		return minThreadCnt;
	}

	public void setMinThreadCnt(int minThreadCnt) {
		this.minThreadCnt = minThreadCnt;
	}

	public int getMaxThreadCnt() {
		return maxThreadCnt;
	}

	public void setMaxThreadCnt(int maxThreadCnt) {
		this.maxThreadCnt = maxThreadCnt;
	}

	public int getMaxWaitingQueueSize() {
		return maxWaitingQueueSize;
	}

	public void setMaxWaitingQueueSize(int maxWaitingQueueSize) {
		this.maxWaitingQueueSize = maxWaitingQueueSize;
	}
}
