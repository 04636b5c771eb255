package kd.fi.bd.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

/**
 * Declares a thread service that runs tasks under a ThreadCategoryEnum, with per-category counts
 * and queue sizes, totals across the service, an active flag and a text dump of thread state.
 * Callers either submit a Callable to get a Future or execute a Runnable with no result. Each
 * shorter overload forwards to the full form, filling in the current RequestContext and a wait
 * timeout of -1 milliseconds.
 */
public interface IConfigurableThreadService {
	<T> Future<T> submit(ThreadCategoryEnum category,Callable<T> workTask,RequestContext requestContext,long waitTimeOut,TimeUnit unit);
	
	/**
	 * Keeps the caller's context but always passes -1 ms as the wait timeout.
	 */
	default <T> Future<T> submit(ThreadCategoryEnum category,Callable<T> workTask,RequestContext requestContext) {
		return submit(category,workTask,requestContext,
				-1L,TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Uses RequestContext.getOrCreate() from the calling thread, so the context comes from the
	 * submitter, not from the worker that later runs the task.
	 */
	default <T> Future<T> submit(ThreadCategoryEnum category,Callable<T> workTask) {
		return submit(category,workTask,RequestContext.getOrCreate(),
				-1L,TimeUnit.MILLISECONDS);
	}
	
	<T> void execute(ThreadCategoryEnum category,Runnable workTask,RequestContext requestContext,long waitTimeOut,TimeUnit unit);
	
	default void  execute(ThreadCategoryEnum category,Runnable workTask,RequestContext requestContext) {
		execute(category,workTask,requestContext,
				-1L,TimeUnit.MILLISECONDS);
	}
	
	default void  execute(ThreadCategoryEnum category,Runnable workTask) {
		execute(category,workTask,RequestContext.getOrCreate(),
				-1L,TimeUnit.MILLISECONDS);
	}

	/**
	 * Takes an int index rather than a category, unlike the other per-category queries here.
	 */
	boolean isThreadPoolClosed(int threadIndex);
	
	long getDefaultWaitTimeOut();
	
	int getRunningThreadCnt(ThreadCategoryEnum category);

	int getWaitingQueueSize(ThreadCategoryEnum category);

	int getTotalRunningThreadCnt();
	
	int getTotalMaxThreadCnt();
	
	void setTotalMaxThreadCnt(int maxThreadCnt);
	
	boolean isThreadPoolLocked(ThreadCategoryEnum category);
	
	ThreadCategoryConfig getThreadCategoryConfigs(ThreadCategoryEnum category);
	
	int getTotalMaxDaemonQueueSize(); 
	
	String getServiceName();
	
	int getRunningDaemonThreadCnt();
	
	int getTotalWaitingQueueCnt();	
	
	boolean getServiceActiveFlag();

	void setServiceActiveFlag(boolean serviceActiveFlag);
	
	int getTotalSubmittedThreadCnt();
	
	int getTotalActiveThreadPoolCnt();

	StringBuilder dumpThreadInfo();
}
