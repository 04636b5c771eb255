/*
 * Wraps each value passed to putToQueue in a data block that holds the caller's request and
 * operation contexts. It hands the block straight to the consumer set by attach, so attach must be
 * called before putToQueue.
 */
package kd.fi.bd.util.pipe;

import java.util.function.Consumer;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.fi.bd.util.pipe.datablock.IAsyncStreamDataBlock;
import kd.fi.bd.util.pipe.datablock.SimpleAsyncStreamDataBlock;

/**
 * 同步流管道,将数据投递到队列
 * 
 *
 * @param <E>
 */
public class SyncStreamPipe<E> {
	protected Consumer<IAsyncStreamDataBlock<E>> dataConsumer;

	public void attach(Consumer<IAsyncStreamDataBlock<E>> consumer) {
		this.dataConsumer = consumer;
	}

	/**
	 * 新增数据块至队列
	 * 
	 * @param srcData
	 */
	public IAsyncStreamDataBlock<E> putToQueue(E srcData) {
		SimpleAsyncStreamDataBlock<E> dataBlock = new SimpleAsyncStreamDataBlock<E>(null, srcData, 0, 0, false,
				RequestContext.get(), OperationContext.get());
		dataConsumer.accept(dataBlock);
		return dataBlock;
	}

	public void close() {
	}
}
