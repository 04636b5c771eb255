/*
 * Stands in as a Future before the real pool future exists, so a caller can hold it while the task
 * may still be queued. Waiting threads block on the srcWorkTask monitor until setSrcFuture stores
 * the real future and calls notifyAll. Clearing waitSrcFutureSubmit ends that wait, and with no
 * source future present cancel and isCancelled return true, isDone returns false and get returns
 * null.
 */
package kd.fi.bd.threads;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class IDataFutureWrapper<T> implements Future<T> {
	protected ThreadCategoryEnum category;
	protected Future<T> srcFuture;
	protected boolean waitSrcFutureSubmit;		
	protected AbstractConfigurableThreadService.RunnableWorkTaskWrapper srcWorkTask; 
	
	public IDataFutureWrapper(ThreadCategoryEnum category,AbstractConfigurableThreadService.RunnableWorkTaskWrapper srcWorkTask) {
		this.category = category;
		waitSrcFutureSubmit = true;
		srcFuture = null;
		this.srcWorkTask = srcWorkTask;
	}
	
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Clearing the flag first lets getSrcFuture return at once instead of looping while no
		// future is set.
		waitSrcFutureSubmit = false;
		final Future<T> taskFuture = getSrcFuture();
		if(taskFuture!=null)
			if(taskFuture.isDone())
				return true;
			else
				return taskFuture.cancel(mayInterruptIfRunning);
		else
			return true;
	}
	
	@Override
	public boolean isCancelled() {
		final Future<T> taskFuture = getSrcFuture();
		return taskFuture==null?true:taskFuture.isCancelled();
	}
	
	@Override
	public boolean isDone() {
		final Future<T> taskFuture = getSrcFuture();
		return taskFuture==null?false:taskFuture.isDone();
	}
	
	@Override
	public T get() throws InterruptedException, ExecutionException {
		final Future<T> taskFuture = getSrcFuture();
		return taskFuture==null?null:taskFuture.get();
	}
	
	@Override
	public T get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		final long deadline = System.nanoTime() + unit.toNanos(timeout);
		Future<T> taskFuture = srcFuture;
		// Example: a 500 ms timeout with no source future waits in slices of the time left, then
		// throws TimeoutException once the deadline passes, unless waiting was switched off.
		while(taskFuture==null && waitSrcFutureSubmit) {
			long remaining = deadline - System.nanoTime();
			if(remaining<=0)
				throw new TimeoutException();
			// Math.max keeps the wait at least 1 ms, since a 0 ms Object.wait would block with no
			// time limit.
			taskFuture = getSrcFuture(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining)), TimeUnit.MILLISECONDS);
		}
		// Only the time left after waiting for submission is passed to the real future, so both
		// waits together stay within the caller's timeout.
		return taskFuture==null?null:taskFuture.get(Math.max(0L, deadline - System.nanoTime()),TimeUnit.NANOSECONDS);
	}
		
	public boolean testTaskCompleted() {
		if(srcFuture==null)
			return false;
		else
			return srcFuture.isDone() || srcFuture.isCancelled();
	}


	public Future<T> getSrcFuture(long timeOut,TimeUnit unit) {
		if(srcFuture==null) {
			synchronized (srcWorkTask) {
				try {
					// Returns on notifyAll, on timeout or spuriously; an interrupt is swallowed
					// and the current srcFuture is returned.
					srcWorkTask.wait(unit.toMillis(timeOut));
				} catch (InterruptedException e) {
				}
			}
		}
		return srcFuture;
	}
	
	public Future<T> getSrcFuture() {
		// Each 1000 ms wait is rechecked, so a notify sent before this thread began waiting still
		// ends the loop by the next poll.
		while(waitSrcFutureSubmit && srcFuture==null) {   
			synchronized (srcWorkTask) {
				try {
					srcWorkTask.wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}
		return srcFuture;
	}

	public void setSrcFuture(Future<T> srcFuture) {
		this.srcFuture = srcFuture;
		synchronized (srcWorkTask) {
			srcWorkTask.notifyAll();
		}
	}

	public boolean isWaitSrcFutureSubmit() {
		return waitSrcFutureSubmit;
	}
	
	public void setWaitSrcFutureSubmit(boolean waitSrcFutureSubmit) {
		this.waitSrcFutureSubmit = waitSrcFutureSubmit;
	}
	
	public ThreadCategoryEnum getCategory() {
		return category;
	}
}
