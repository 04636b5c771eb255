/*
 * Hands each data block straight to an executor instead of queueing it. putToQueue wraps
 * consumption in a runnable that restores the block's request and operation contexts. consume then
 * runs the callback, reports any failure to the listener and the log, and marks the block
 * Completed with the outcome. Threading and order depend on the executor that is passed in.
 */
package kd.fi.bd.util.pipe;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.util.exception.IExceptionListener;
import kd.fi.bd.util.pipe.datablock.IAsyncStreamDataBlock;

public class SimpleAsyncPipe<E> {

    protected Log logger;
    private java.util.function.Consumer<IAsyncStreamDataBlock<E>> consumer;
    protected java.util.function.Consumer<Runnable> threadExecutor;
    protected IExceptionListener exceptionListener;

    public SimpleAsyncPipe(java.util.function.Consumer<IAsyncStreamDataBlock<E>> consumer, java.util.function.Consumer<Runnable> threadExecutor, Log logger) {
        this.logger = logger;
        // The logger is required because consume logs every failure.
        if(logger == null) throw new IllegalArgumentException("Logger is null!");
        this.setConsumer(consumer);
        this.setThreadExecutor(threadExecutor);
    }

    /**
     * Returns true only when the consumer returned without throwing.
     */
    protected boolean consume(IAsyncStreamDataBlock<E> dataBlock) {
        boolean success = false;
        try {
            consumer.accept(dataBlock);
            success = true;
        } catch (Exception ex) {
            if (exceptionListener != null)
                exceptionListener.onError(ex);
            logger.error(ex.getMessage(), ex);
        } finally {
            // The finally block marks the block on both paths; success stays false if the consumer
            // threw.
            dataBlock.onStageCompleted(CDCStageEnum.Completed, success);
        }
        return success;
    }

    public IAsyncStreamDataBlock<E> putToQueue(IAsyncStreamDataBlock<E> srcData) {
        // The contexts come from the block, not from the calling thread. Passing Runnable::run as
        // the executor would consume the block on the caller's thread before putToQueue returns.
        final ConsumerRunnable runnable = new ConsumerRunnable(() -> consume(srcData));
        runnable.setRequestContext(srcData.getRequestContext());
        runnable.setOperationContext(srcData.getOperationContext());
        threadExecutor.accept(runnable);
        return srcData;
    }

    public Log getLogger() {
        return logger;
    }

    public java.util.function.Consumer<IAsyncStreamDataBlock<E>> getConsumer() {
        return consumer;
    }

    public void setConsumer(java.util.function.Consumer<IAsyncStreamDataBlock<E>> consumer) {
        this.consumer = consumer;
    }

    public void setThreadExecutor(java.util.function.Consumer<Runnable> threadExecutor) {
        this.threadExecutor = threadExecutor;
        if(threadExecutor == null){
            throw new IllegalArgumentException("Thread Pool Provider cannot be null!");
        }
    }

    public void setExceptionListener(IExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    /**
     * Carries the contexts captured at submit time to whichever thread runs it.
     */
    private static class ConsumerRunnable implements Runnable{

        private final Runnable runnable;
        private RequestContext requestContext;
        private OperationContext operationContext;

        private ConsumerRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        public void setRequestContext(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public void setOperationContext(OperationContext operationContext) {
            this.operationContext = operationContext;
        }

        @Override
        public void run() {
            // The operation context is restored only when a request context is also present.
            if (requestContext != null) {
                RequestContextCreator.restoreForThreadPool(requestContext);
                if(operationContext != null)
                    OperationContext.set(operationContext);
            }
            runnable.run();
        }
    }
}
