/*
 * Holds one data item with its group, page, flush and last flags, and tracks the CDC stage it has
 * reached. onStageCompleted records the stage under the stage_Code monitor, wakes threads blocked
 * in waitStageChange, then runs the optional notifier. The contexts are fixed when the block is
 * built, so readers on other threads get the creator's contexts.
 */
package kd.fi.bd.util.pipe.datablock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.model.common.PairTuple;

/**
 * 同步流的一个简单数据块实现
 * 
 *
 * @param <E>
 */
public class SimpleAsyncStreamDataBlock<E> implements IAsyncStreamDataBlock<E>, IAsyncDataBlockFuture {
	protected Object groupId;
	protected Object groupParams;
	protected E data;
	protected int requiredNewPage;
	protected int requiredFlush;
	protected boolean last;

	/**
	 * stage_Code and stage_Status are written together while holding stage_Code's monitor, and
	 * waiters lock the same object.
	 */
	protected AtomicInteger stage_Code;
	protected AtomicBoolean stage_Status;
	/**
	 * This optional callback runs after each stage change, outside the lock, and its Boolean
	 * result is ignored.
	 */
	protected BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<E>, Boolean> stageChangeNotifier;
	private final RequestContext requestContext;
	private final OperationContext operationContext;

	public SimpleAsyncStreamDataBlock(Object groupId, E data, int requiredNewPage, int requiredFlush, boolean last, RequestContext requestContext, OperationContext operationContext) {
		this.groupId = groupId;
		this.data = data;
		this.requiredNewPage = requiredNewPage;
		this.requiredFlush = requiredFlush;
		this.last = last;
		stage_Status = new AtomicBoolean(true);
		stage_Code = new AtomicInteger(CDCStageEnum.Waiting_Start.getValue());
		this.requestContext = requestContext;
		this.operationContext = operationContext;
	}

	/**
	 * These shorter constructors capture the contexts of the thread that builds the block.
	 */
	public SimpleAsyncStreamDataBlock(Object groupId, E data, int requiredNewPage, int requiredFlush, boolean last) {
		this(groupId, data, requiredNewPage, requiredFlush, last, RequestContext.get(), OperationContext.get());
	}

	public SimpleAsyncStreamDataBlock(Object groupId, E data, boolean last) {
		this(groupId, data, 0, 0, last);
	}

	public SimpleAsyncStreamDataBlock(Object groupId, E data) {
		this(groupId, data, 0, 0, false);
	}

	public SimpleAsyncStreamDataBlock(E data) {
		this(null, data, 0, 0, false);
	}

	@Override
	public String toString() {
		return "SimpleAsyncStreamDataBlock [data=" + data + ", requiredNewPage=" + requiredNewPage + ", requiredFlush=" + requiredFlush + ", last=" + last + "]";
	}

	@Override
	public void onStageCompleted(CDCStageEnum completedStageCode, boolean success) {
		// Both values change inside the monitor, so waitStageChange, which reads them under the
		// same lock, sees them updated together.
		synchronized (stage_Code) {
			stage_Status.set(success);
			stage_Code.set(completedStageCode.getValue());
			try {
				stage_Code.notifyAll();
			} catch (Exception ex) {
				;
			}
		}
		// The notifier runs after the lock is released, so a slow callback does not hold up
		// waiting threads.
		if (stageChangeNotifier != null) {
			stageChangeNotifier.apply(new PairTuple<>(completedStageCode, success), this);
		}
	}

	@Override
	public E getData() {
		return this.data;
	}

	@Override
	public PairTuple<CDCStageEnum, Boolean> waitStageChange(long timeOut) {
		// A negative timeOut polls each second until the code changes. Any other value does one
		// timed wait, and 0 goes to wait(0), which waits until notified.
		boolean infinityWait = timeOut < 0;
		int curStageCode;
		boolean curStageStatus;
		synchronized (stage_Code) {
			curStageCode = stage_Code.get();
			curStageStatus = stage_Status.get();
			// Completed and Canceled are returned at once, without waiting.
			if (curStageCode == CDCStageEnum.Completed.getValue() || curStageCode == CDCStageEnum.Canceled.getValue()) {
				return new PairTuple<>(CDCStageEnum.getCDCStageEnum(curStageCode), curStageStatus);
			}
			try {
				if (infinityWait) {
					// The loop re-checks after every wake-up or one-second timeout and ends only
					// when the code differs from the one read on entry.
					do {
						stage_Code.wait(1000);
					} while (stage_Code.get() == curStageCode);
				} else {
					// A timed wait can end on timeout, so the returned stage may still be the one
					// seen on entry.
					stage_Code.wait(timeOut);
				}
			} catch (InterruptedException ex) {
				;
			}
			curStageCode = stage_Code.get();
			curStageStatus = stage_Status.get();
		}
		return new PairTuple<>(CDCStageEnum.getCDCStageEnum(curStageCode), curStageStatus);
	}

	@Override
	public byte[] getDataBytes() {
		return null;
	}

	@Override
	public int requiredNewPage() {
		return requiredNewPage;
	}

	@Override
	public int requiredFlush() {
		return requiredFlush;
	}

	@Override
	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	public BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<E>, Boolean> getStageChangeNotifier() {
		return stageChangeNotifier;
	}

	public SimpleAsyncStreamDataBlock setStageChangeNotifier(
			BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<E>, Boolean> stageChangeNotifier) {
		this.stageChangeNotifier = stageChangeNotifier;
		return this;
	}

	@Override
	public PairTuple<CDCStageEnum, Boolean> getStageStatus() {
		return new PairTuple<>(CDCStageEnum.getCDCStageEnum(stage_Code.get()), stage_Status.get());
	}

	@Override
	public Object getGroupId() {
		return groupId;
	}

	public SimpleAsyncStreamDataBlock<E> setGroupId(Object groupId) {
		this.groupId = groupId;
		return this;
	}

	@Override
	public Object getGroupParams() {
		return groupParams;
	}

	public SimpleAsyncStreamDataBlock<E> setGroupParams(Object groupParams) {
		this.groupParams = groupParams;
		return this;
	}

	/**
	 * Returns the context captured at construction instead of the current thread's, as the
	 * interface default would.
	 */
	@Override
	public RequestContext getRequestContext() {
		return requestContext;
	}

	@Override
	public OperationContext getOperationContext() {
		return this.operationContext;
	}

}
