/*
 * Runs a fixed number of consumer tasks that poll a shared lock-free queue of data blocks and pass
 * each block to one callback, after restoring the producer's request context. putToQueue counts
 * each block and wakes waiting threads on the queue's monitor, and consumers park there in 500 ms
 * waits while the queue is empty. Consumers loop while the status is STARTING or RUNNING. close
 * ends that loop, first draining or cancelling pending blocks, then waits on every submitted task.
 * Each block is told its outcome: Completed on success or failure, Canceled when dropped.
 */
package kd.fi.bd.util.pipe;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.util.exception.IExceptionListener;
import kd.fi.bd.util.pipe.datablock.IAsyncStreamDataBlock;
import kd.fi.bd.util.pipe.datablock.SimpleAsyncStreamDataBlock;

public class AsyncStreamPipe<E> {

    private final static ThreadPool CONSUMER_POOL = ThreadPools.newCachedThreadPool(AsyncStreamPipe.class.getName(), 1, 10);
    private final static Log logger = LogFactory.getLog(AsyncStreamPipe.class);
    public final static int PIPE_NOT_RUNNING = 0;
    public final static int PIPE_STARTING = 1;
    public final static int PIPE_RUNNING = 2;
    public final static int PIPE_STOPPING = 3;

    protected final ConcurrentLinkedQueue<IAsyncStreamDataBlock<E>> dataQueue = new ConcurrentLinkedQueue<>();
    protected BiConsumer<Integer, IAsyncStreamDataBlock<E>> dataConsumer;
    protected AtomicInteger pipeStatus = new AtomicInteger(PIPE_NOT_RUNNING);
    protected final AtomicInteger activeConsumerCnt = new AtomicInteger(0);
    /**
     * Counts blocks that were offered but not yet polled; it drops when a consumer takes a block,
     * not when consumption ends.
     */
    protected AtomicInteger waitingDataBlockCnt;
    protected IExceptionListener exceptionListener;
    protected int consumerThreadCnt;
    /**
     * Holds the futures of every task submitted by attach; close waits on each of them.
     */
    protected List<Future> consumerThreadRefs;


    protected Function<PipeConsumerTask, Future<Integer>> threadPoolFunc;

    /**
     * A pool function that runs the task on the calling thread would block attach forever, because
     * the task loops while the status is STARTING.
     */
    public AsyncStreamPipe(int consumerThreadCnt, Function<PipeConsumerTask, Future<Integer>> threadPoolFunc) {
        this.consumerThreadCnt = consumerThreadCnt;
        consumerThreadRefs = new LinkedList<>();
        waitingDataBlockCnt = new AtomicInteger(0);
        this.threadPoolFunc = threadPoolFunc;
        if(threadPoolFunc == null){
            throw new IllegalArgumentException("Pipe required Thread Pool cannot be null!");
        }
    }

    public AsyncStreamPipe(int threadCnt) {
        this(threadCnt, CONSUMER_POOL::submit);
    }

    public AsyncStreamPipe() {
        this(1);
    }

    public void attach(BiConsumer<Integer, IAsyncStreamDataBlock<E>> consumer) {
        // Closing first lets a running pipe drain its queue before the new consumers start; they
        // may use a different callback.
        if (isRunning())
            this.close();
        // STARTING already counts as running, so tasks that begin before the status turns RUNNING
        // keep polling instead of exiting.
        this.updatePipeStatus(PIPE_STARTING);
        this.dataConsumer = consumer;
        for (int i = 0; i < consumerThreadCnt; i++) {
            // Each task gets an index from 0 to consumerThreadCnt - 1, passed as the first
            // argument of the callback.
            consumerThreadRefs.add(threadPoolFunc.apply(new PipeConsumerTask(i, consumer)));
        }
        this.updatePipeStatus(PIPE_RUNNING);
    }

    public void restart(boolean clearQueue) {
        if (clearQueue) clearDataQueue();
        // Reuses the last attached callback; attach drains a running pipe before the new tasks
        // start.
        attach(dataConsumer);
    }

    protected void clearDataQueue(){
        //clear queue
        while (!dataQueue.isEmpty()) {
            IAsyncStreamDataBlock<E> dataBlock;
            if ((dataBlock = dataQueue.poll()) != null) {
                dataBlock.onStageCompleted(CDCStageEnum.Canceled, false);
            }
        }
        dataQueue.clear();
        this.waitingDataBlockCnt.set(0);
    }

    public class PipeConsumerTask implements Callable<Integer> {
        final int consumerIndex;
        final BiConsumer<Integer, IAsyncStreamDataBlock<E>> consumer;

        public PipeConsumerTask(int consumerIndex, BiConsumer<Integer, IAsyncStreamDataBlock<E>> consumer) {
            this.consumerIndex = consumerIndex;
            this.consumer = consumer;
        }

        @Override
        public Integer call() throws Exception {
            return doDataConsume(consumerIndex, consumer);
        }
    }

    protected void updatePipeStatus(int statusCode) {
        pipeStatus.set(statusCode);
    }

    public boolean isStopped() {
        final int status = pipeStatus.get();
        return status == PIPE_NOT_RUNNING || status == PIPE_STOPPING;
    }

    public boolean isRunning() {
        final int status = pipeStatus.get();
        return status == PIPE_RUNNING || status == PIPE_STARTING;
    }

    protected int doDataConsume(int consumerIndex, BiConsumer<Integer, IAsyncStreamDataBlock<E>> consumer) {
        // The increment and notifyAll let any thread waiting on activeConsumerCnt's monitor see
        // that this task has started.
        activeConsumerCnt.incrementAndGet();
        synchronized (activeConsumerCnt) {
            activeConsumerCnt.notifyAll();
        }
        IAsyncStreamDataBlock<E> dataBlock = null;
        while (this.isRunning()) {
            try {
                if ((dataBlock = dataQueue.poll()) != null) {
                    waitingDataBlockCnt.decrementAndGet();
                    // Waking waiters when the queue empties lets close(false) and
                    // waitForDataBlockCnt recheck without waiting out their 500 ms timeout.
                    if(dataQueue.isEmpty()){
                        synchronized (dataQueue) {
                            dataQueue.notifyAll();
                        }
                    }
                    consume(consumer, consumerIndex, dataBlock);
                } else {
                    synchronized (dataQueue) {
                        // The timeout bounds how long a consumer takes to notice a status change
                        // when no notify arrives.
                        dataQueue.wait(500);
                    }
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                if (exceptionListener != null)
                    exceptionListener.onError(ex);
                // dataBlock still holds the last polled block, so a block whose callback threw is
                // marked Completed with a false outcome.
                if (dataBlock != null)
                    dataBlock.onStageCompleted(CDCStageEnum.Completed, false);
            }
        }
        int result =  activeConsumerCnt.decrementAndGet();
        synchronized (activeConsumerCnt) {
            activeConsumerCnt.notifyAll();
        }

        return result;
    }

    private void consume(BiConsumer<Integer, IAsyncStreamDataBlock<E>> consumer, Integer consumerIndex, IAsyncStreamDataBlock<E> dataBlock) {
        if (dataBlock.getRequestContext() != null) {
            RequestContextCreator.restoreForThreadPool(dataBlock.getRequestContext());
            if(dataBlock.getOperationContext() != null)
                OperationContext.set(dataBlock.getOperationContext());
        }
        consumer.accept(consumerIndex, dataBlock);
        // Reached only when the callback returns normally; a thrown exception is handled by the
        // catch in doDataConsume.
        dataBlock.onStageCompleted(CDCStageEnum.Completed, true);
    }


    public void close(boolean force) {
        if (isRunning()) {
            if (force)
                clearDataQueue();
            else {
                // Waits only until every block has been polled; blocks already taken finish before
                // the tasks return below.
                while (!dataQueue.isEmpty()) {
                    try {
                        synchronized (dataQueue) {
                            dataQueue.wait(500);
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            }
            // Each consumer stops at its next loop check, after finishing any block in hand, and
            // notifyAll wakes consumers parked in the timed wait.
            this.updatePipeStatus(PIPE_STOPPING);
            synchronized (dataQueue) {
                dataQueue.notifyAll();
            }
            //wait for all thread been closed
            for (Future future: consumerThreadRefs) {
                try {
                    // Execution failures and interrupts are ignored, so every task is still waited
                    // on before the status becomes NOT_RUNNING.
                    future.get();
                } catch (InterruptedException | ExecutionException ignored) {
                }
            }
            this.updatePipeStatus(PIPE_NOT_RUNNING);
        }
    }

    public void close() {
        close(false);
    }

    public IAsyncStreamDataBlock<E> putToQueue(E srcData) {
        // Captures the calling thread's request and operation contexts so that the consumer runs
        // the block under them.
        return putToQueue(new SimpleAsyncStreamDataBlock<>(null, srcData, 0, 0, false, RequestContext.get(), OperationContext.get()));
    }

    public IAsyncStreamDataBlock<E> putToQueue(IAsyncStreamDataBlock<E> srcData) {
        // Blocks offered while no consumer is attached stay queued until attach starts consumers.
        dataQueue.offer(srcData);
        waitingDataBlockCnt.incrementAndGet();
        synchronized (dataQueue) {
            dataQueue.notifyAll();
        }
        return srcData;
    }

    public boolean isEmpty(){
        return dataQueue.isEmpty();
    }

    public int getConsumerThreadCnt() {
        return consumerThreadCnt;
    }

    public int getActiveConsumerCnt() {
        return activeConsumerCnt.get();
    }

    public int getWaitingDataBlockCnt() {
        return waitingDataBlockCnt.get();
    }

    /**
     * 阻塞等待至当前队列中的数据量不大于目标值
     * @param waitForMaxValue 目标值
     */
    public void waitForDataBlockCnt(int waitForMaxValue){
        // For example, with 250 blocks waiting and a target of 100, this returns once consumers
        // have polled 150 of them; an interrupt is rethrown as an unchecked exception.
        while (waitingDataBlockCnt.get() > waitForMaxValue){
            try {
                synchronized (dataQueue) {
                    dataQueue.wait(500);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void waitForCompleted(){
        // Returns when every block has been polled, possibly while the last ones are still being
        // consumed.
        waitForDataBlockCnt(0);
    }
}
