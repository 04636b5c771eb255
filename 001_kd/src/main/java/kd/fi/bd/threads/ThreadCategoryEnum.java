/*
 * Lists each thread category with its register index, default minimum and maximum thread counts,
 * waiting queue size and property key. The constructor prefixes each key with "threadpool.", and
 * ThreadCategoryConfig reads these package-visible fields as its starting values.
 */
package kd.fi.bd.threads;

public enum ThreadCategoryEnum {
	/**
	 * Arguments in order: register index, minimum threads, maximum threads, waiting queue size,
	 * key suffix.
	 */
	FI_COMMON(0,1,3,16,"fi.common"),
	FI_TEMP(1,1,4,16,"fi.temp"),
	FI_PIPE(2,1,10,16,"fi.pipe"),
	FI_GL_CALCULATE_BALANCE(3,6,12,16,"fi.gl.calculate_balance"),
	FI_GL_CALCULATE_ACCT(4,5,8,16,"fi.gl.calculate_acct"),
	FI_GL_COMMON_ASYNC(5,6,10,16,"fi.gl.common_async"),
	FI_GL_PAGE_ASYNC(6,4,6,16,"fi.gl.page_async"),
	FI_GL_PARALLELING_COMPUTE(7,8,10,16,"fi.gl.paralleling_compute");

	int registerIndex;
	int minThreadCnt;
	int maxThreadCnt;
	int maxWaitingQueueSize;
	String paramKey;
	
	private ThreadCategoryEnum(int registerIndex,int minThreadCnt,int maxThreadCnt,int maxWaitingQueueSize,String paramKey) {
		this.registerIndex = registerIndex;
		this.minThreadCnt = minThreadCnt;
		this.maxThreadCnt = maxThreadCnt;
		this.maxWaitingQueueSize = maxWaitingQueueSize;
		// Example: "fi.common" becomes "threadpool.fi.common", and reload adds ".minThreadCnt" and
		// the other suffixes.
		this.paramKey ="threadpool."+paramKey;
	}

	public int getRegisterIndex() {
		return registerIndex;
	}

	public int getMinThreadCnt() {
		return minThreadCnt;
	}

	public int getMaxThreadCnt() {
		return maxThreadCnt;
	}

	public int getMaxWaitingQueueSize() {
		return maxWaitingQueueSize;
	}

	public String getParamKey() {
		return paramKey;
	}

	@Override
	public String toString() {
		// Gives, for example, "FI_COMMON(threadpool.fi.common)".
		return name()+"("+paramKey+")";
	}
}
