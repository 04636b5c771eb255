/*
 * Queues tasks per ThreadCategoryEnum channel and hands them to a shared worker ThreadPool while
 * keeping per-channel and total limits. The submit and execute methods wrap the task in
 * RunnableWorkTaskWrapper and call submitEx. submitEx blocks under the channel's ReentrantLock
 * until the channel's waiting count is below its queue size, then appends an IDataFutureWrapper to
 * the channel deque and sets the channel bit in threadPoolNewPutFlag. A JobDispatcher on the
 * daemon pool copies those bits and, for each flagged channel, moves queued wrappers into the
 * worker pool while the channel has free threads. The inner listener adjusts the running and
 * submitted counters as tasks start and end, and wakes threads waiting on those counters'
 * monitors; close locks every channel and then drains or shuts down the pools.
 */
package kd.fi.bd.threads;

import java.io.Serializable;
import java.util.BitSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.bd.tasks.ITaskStatusChangeListener;
import kd.fi.bd.tasks.common.AbstractBaseWorkTask;

/**
 * <p>通用异步线程池处理服务</p>
 */
abstract public class AbstractConfigurableThreadService implements IConfigurableThreadService {
    private Log logger; // 日志
    /**
     * Builds the logger from getLogSupplier on first use and caches it for later calls; a null
     * supplier raises IllegalArgumentException.
     */
    public Log getLogger() {
        if (this.logger == null) {
            if (getLogSupplier() == null)
                throw new IllegalArgumentException("Logger Supplier cannot be null!");
            this.logger = getLogSupplier().get();
        }
        return this.logger;
    }

    /**
     * Subclasses provide the logger source; getLogger calls it at most once per instance unless
     * two first calls race.
     */
    protected abstract Supplier<Log> getLogSupplier();

    protected long  Default_WaitTimeOut = 2 * 60 * 1000; // ms
    /**
     * Poll interval used by close while it waits for submitted tasks and for dispatcher threads to
     * finish.
     */
    protected long  Default_WaitTime = 100; // ms
    /**
     * How long a JobDispatcher blocks on a counter monitor in one loop pass before it re-checks
     * the counters.
     */
    protected long  Daemon_Default_WaitTime = 10 * 1000; // ms, > Default_WaitTime
    /**
     * Upper bound passed to startJobDispatcher by submitEx and by a dispatcher that restarts
     * itself on exit.
     */
    protected int   MaxDaemonThread = 1;
    /**
     * A dispatcher that finds no waiting task after this deadline ends its loop.
     */
    protected long  Default_IdleTimeOut = 10 * 60 * 1000; // ms
    protected String  serviceName; // 任务调度服务名称
    protected final AtomicBoolean serviceActiveFlag; // 服务是否可用, 在close后变化为false
    protected final AtomicInteger runningDaemonThreadCnt; // 当前正在工作的 daemon 线程数量
    protected ThreadPool daemonPool;// 管理线程池, 负责任务分发调度, 周期为Default_IdleTimeOut
    protected ThreadPool workerPool;// 工作线程池
    /**
     * One deque per category; the constructor fills slots in enum order, while other code looks
     * them up with getRegisterIndex.
     */
    protected ConcurrentLinkedDeque<IDataFutureWrapper>[] waitingTaskQueue; // 等待队列,受taskQueueLocks保护
    protected AtomicInteger[] runningThreadCnt; // 按线程池类别分类 serviceName下各线程池类别正在工作的线程数量
    protected AtomicInteger[] waitingQueueCnt; // 按线程池类别分类 serviceName下各线程池类别正在等待执行的任务数量
    protected final AtomicInteger totalRunningThreadCnt; // 当前正在工作的线程总数量(所有类别的和)
    protected final AtomicInteger totalWaitingQueueCnt; // 当前等待执行的任务总数量（所有类别的和）
    /**
     * Raised in processChannel when a wrapper is handed to workerPool and lowered in
     * _beforeTaskStart when it starts; a non-forced close waits for it to reach zero.
     */
    protected final AtomicInteger totalSubmittedThreadCnt; // 当前提交了workerPool, 正等待执行的线程总数量（所有类别的和）
    /**
     * Volatile so a dispatcher sees a new limit from setTotalMaxThreadCnt or
     * resetThreadPoolSetting on its next loop pass.
     */
    protected volatile int  totalMaxThreadCnt; // 当前最大运行的线程总数量(所有类别的和)
    protected volatile int  totalMaxDaemonQueueSize; // serviceName 允许等待的队列最大任务数(所有类别的和)
    /**
     * Bits are set by resetThreadPoolSetting for the duration of a change and by close for every
     * channel; isThreadPoolLocked and getTotalActiveThreadPoolCnt read them.
     */
    protected final BitSet threadPoolLockFlag; // 类别的线程池是否被锁定,置true前,应先持有threadPoolLockFlag同步锁
    /**
     * submitEx sets a bit after enqueueing, and processChannel clears it once the channel's
     * waiting count is zero; every change is made under this object's monitor.
     */
    protected final BitSet threadPoolNewPutFlag; // 类别的线程池有等待任务, 用于daemon线程检测
    protected ReentrantLock[] taskQueueLocks; // 等待队列锁
    /**
     * Each condition belongs to the lock at the same index; waitFor waits on it, and
     * processChannel signals it after it frees queue slots.
     */
    protected Condition[] taskQueueConditions; // 等待队列锁节点
    protected final ThreadCategoryConfig[] threadCategoryConfigs; // 类别的线程池配置
    protected Function<ThreadPoolInitInfo, ThreadPool> threadPoolFactory; // ThreadPool 生成工厂
    /**
     * Passed into every RunnableWorkTaskWrapper so that task start and end feed the counters of
     * this service.
     */
    protected InnerTaskStatusChangeListener _taskStatusChangeListener;// 任务执行状态监听器

    /**
     * 任务状态监听接口的内部默认实现
     */
    protected class InnerTaskStatusChangeListener implements ITaskStatusChangeListener {
        @Override
        public void beforeTaskStart(ThreadCategoryEnum category, Object groupId, Object taskId, Callable srcWorkTask) {
            // Forwards to the outer service so that subclasses can override the counting through
            // _beforeTaskStart.
            _beforeTaskStart(category, groupId, taskId, srcWorkTask);
        }

        @Override
        public void afterTaskCompleted(ThreadCategoryEnum category, Object groupId, Object taskId, Callable srcWorkTask, Object taskResult, boolean withError) {
            // Forwards to the outer service's _afterTaskCompleted, which lowers the running
            // counters.
            _afterTaskCompleted(category, groupId, taskId, srcWorkTask, taskResult, withError);
        }
    }

    /**
     * The read, the compare and the increment run under the counter's monitor, which a dispatcher
     * also holds when it decrements at exit, so with maxCnt 1 at most one dispatcher is started at
     * a time. The name uses the incremented value, e.g. the first one is JobDispatcher-1.
     */
    protected void startJobDispatcher(int maxCnt) {
        synchronized (this.runningDaemonThreadCnt) {
            int cnt = this.runningDaemonThreadCnt.get();
            if (cnt < maxCnt)
                this.daemonPool.execute(new JobDispatcher(serviceName,
                        String.format("JobDispatcher-%s", this.runningDaemonThreadCnt.incrementAndGet())));
        }
    }

    /**
     * A null total makes the constructor use the sum of the category maxima.
     */
    protected AbstractConfigurableThreadService(String serviceName, Function<ThreadPoolInitInfo, ThreadPool> threadPoolFactory) {
        this(serviceName, null, threadPoolFactory);
    }

    protected AbstractConfigurableThreadService(String serviceName, Integer totalMaxThreadCnt) {
        // The default factory makes a cached pool named by getFullPoolName, with the fixed
        // arguments 1 and 1000.
        this(serviceName, totalMaxThreadCnt, poolInitInfo -> ThreadPools.newCachedThreadPool(poolInitInfo.getFullPoolName(), 1, 1000));
    }

    @SuppressWarnings("unchecked")
    protected AbstractConfigurableThreadService(String serviceName, Integer totalMaxThreadCnt, Function<ThreadPoolInitInfo, ThreadPool> threadPoolFactory) {
        // Each per-category array gets one slot per enum constant.
        int poolCnt = ThreadCategoryEnum.values().length;

        this.waitingTaskQueue = new ConcurrentLinkedDeque[poolCnt];
        this.threadCategoryConfigs = new ThreadCategoryConfig[poolCnt];
        this.threadPoolFactory = threadPoolFactory;
        this.runningThreadCnt = new AtomicInteger[poolCnt];
        this.waitingQueueCnt = new AtomicInteger[poolCnt];
        this.totalWaitingQueueCnt = new AtomicInteger(0);
        this.taskQueueLocks = new ReentrantLock[poolCnt];
        this.taskQueueConditions = new Condition[poolCnt];
        this.totalRunningThreadCnt = new AtomicInteger(0);
        this.runningDaemonThreadCnt = new AtomicInteger(0);
        this.totalSubmittedThreadCnt = new AtomicInteger(0);
        this.threadPoolLockFlag = new BitSet(poolCnt);
        this.threadPoolNewPutFlag = new BitSet(poolCnt);
        this._taskStatusChangeListener = new InnerTaskStatusChangeListener();

        // Running sums of the category limits; they become the service-wide defaults below.
        int thread_cnt = 0;
        int queue_Cnt = 0;

        int i = 0;
        for (ThreadCategoryEnum category : ThreadCategoryEnum.values()) {
            // Each config is stored at its category's registerIndex, and its thread and queue
            // limits are added to the sums.
            this.threadCategoryConfigs[category.registerIndex] = new ThreadCategoryConfig(category).reloadThreadCategoryConfig();
            thread_cnt += this.threadCategoryConfigs[category.registerIndex].getMaxThreadCnt();
            queue_Cnt += this.threadCategoryConfigs[category.registerIndex].getMaxWaitingQueueSize();

            this.runningThreadCnt[i] = new AtomicInteger(0);
            this.waitingQueueCnt[i] = new AtomicInteger(0);

            this.waitingTaskQueue[i] = new ConcurrentLinkedDeque<>();
            this.taskQueueLocks[i] = new ReentrantLock();
            this.taskQueueConditions[i] = this.taskQueueLocks[i].newCondition();

            i++;
        }
        // An explicit total overrides the sum; e.g. categories allowing 4 and 6 threads give 10
        // unless the caller passes, say, 8. The queue total is always the sum.
        this.totalMaxThreadCnt = totalMaxThreadCnt != null ? totalMaxThreadCnt : thread_cnt;
        this.totalMaxDaemonQueueSize = queue_Cnt;

        this.serviceActiveFlag = new AtomicBoolean(true);
        this.serviceName = serviceName;

        // Both pools come from the factory, the daemon pool first, so the factory must be set
        // before this point.
        this.daemonPool = this.threadPoolFactory.apply(ThreadPoolInitInfo.daemonPoolInfo(serviceName, "Daemon Pool - " + serviceName));
        this.workerPool = this.threadPoolFactory.apply(ThreadPoolInitInfo.workerPoolInfo(serviceName, "Worker Pool - " + serviceName));
    }

    /**
     * Convenience overload that measures waitTimeout in milliseconds.
     */
    protected <T> Future<T> submitEx(ThreadCategoryEnum category, RunnableWorkTaskWrapper workTask, RequestContext requestContext, long waitTimeout) {
        return submitEx(category, workTask, requestContext, waitTimeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public <T> Future<T> submit(ThreadCategoryEnum category, Callable<T> workTask, RequestContext requestContext, long waitTimeout, TimeUnit unit) {
        // A null unit falls back to milliseconds before the task is wrapped.
        return submitEx(category, RunnableWorkTaskWrapper.callable(category, workTask, this._taskStatusChangeListener), requestContext, waitTimeout, unit != null ? unit : TimeUnit.MILLISECONDS);
    }

    @Override
    public <T> Future<T> submit(ThreadCategoryEnum category, Callable<T> workTask, RequestContext requestContext) {
        // A timeout of -1 lets submitEx wait without limit for queue space.
        return submitEx(category, RunnableWorkTaskWrapper.callable(category, workTask, this._taskStatusChangeListener), requestContext, -1L);
    }

    @Override
    public <T> Future<T> submit(ThreadCategoryEnum category, Callable<T> workTask) {
        // Uses the calling thread's RequestContext, creating one if absent.
        return submitEx(category, RunnableWorkTaskWrapper.callable(category, workTask, this._taskStatusChangeListener), RequestContext.getOrCreate(), -1L);
    }

    @Override
    public void execute(ThreadCategoryEnum category, Runnable runnable, RequestContext requestContext) {
        // Runnable tasks are wrapped without a return value, and the Future from submitEx is
        // dropped.
        submitEx(category, RunnableWorkTaskWrapper.runnable(category, runnable, this._taskStatusChangeListener), requestContext, -1L);
    }

    @Override
    public void execute(ThreadCategoryEnum category, Runnable runnable) {
        submitEx(category, RunnableWorkTaskWrapper.runnable(category, runnable, this._taskStatusChangeListener), RequestContext.getOrCreate(), -1L);
    }

    @Override
    public <T> void execute(ThreadCategoryEnum category, Runnable runnable, RequestContext requestContext, long waitTimeout, TimeUnit unit) {
        // Same as the other execute overloads but with a bounded wait for queue space; a null unit
        // means milliseconds.
        submitEx(category, RunnableWorkTaskWrapper.runnable(category, runnable, this._taskStatusChangeListener), requestContext, waitTimeout, unit != null ? unit : TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean isThreadPoolClosed(int threadPoolIndex) {
        // Takes a raw slot index rather than a category and reads the same lock bit as
        // isThreadPoolLocked.
        return this.threadPoolLockFlag.get(threadPoolIndex);
    }

    @Override
    public long getDefaultWaitTimeOut() {
        return this.Default_WaitTimeOut;
    }

    public void setDefaultWaitTimeOut(long default_WaitTimeOut) {
        this.Default_WaitTimeOut = default_WaitTimeOut;
    }

    @Override
    public int getRunningThreadCnt(ThreadCategoryEnum category) {
        return this.runningThreadCnt[category.getRegisterIndex()].get();
    }

    @Override
    public int getWaitingQueueSize(ThreadCategoryEnum category) {
        return this.waitingQueueCnt[category.getRegisterIndex()].get();
    }

    @Override
    public int getTotalRunningThreadCnt() {
        return this.totalRunningThreadCnt.get();
    }

    @Override
    public int getTotalMaxThreadCnt() {
        return this.totalMaxThreadCnt;
    }

    @Override
    public void setTotalMaxThreadCnt(int totalMaxThreadCnt) {
        // The dispatcher reads this on every pass, so a lower value stops new dispatches until
        // enough running tasks finish.
        this.totalMaxThreadCnt = totalMaxThreadCnt;
    }

    @Override
    public boolean isThreadPoolLocked(ThreadCategoryEnum category) {
        return this.threadPoolLockFlag.get(category.getRegisterIndex());
    }

    public Function<ThreadPoolInitInfo, ThreadPool> getThreadPoolFactory() {
        return threadPoolFactory;
    }

    @Override
    public ThreadCategoryConfig getThreadCategoryConfigs(ThreadCategoryEnum category) {
        // Returns a copy, so changes made by callers do not reach the live config; use
        // resetThreadPoolSetting for that.
        return this.threadCategoryConfigs[category.getRegisterIndex()].copy();
    }

    @Override
    public int getTotalMaxDaemonQueueSize() {
        return this.totalMaxDaemonQueueSize;
    }

    @Override
    public String getServiceName() {
        return this.serviceName;
    }

    @Override
    public int getRunningDaemonThreadCnt() {
        return this.runningDaemonThreadCnt.get();
    }

    @Override
    public int getTotalWaitingQueueCnt() {
        return this.totalWaitingQueueCnt.get();
    }

    @Override
    public boolean getServiceActiveFlag() {
        return this.serviceActiveFlag.get();
    }

    @Override
    public int getTotalSubmittedThreadCnt() {
        return this.totalSubmittedThreadCnt.get();
    }

    @Override
    public void setServiceActiveFlag(boolean activeFlag) {
        this.serviceActiveFlag.set(activeFlag);
        synchronized (this.serviceActiveFlag) {
            this.serviceActiveFlag.notifyAll();
        }
    }

    @Override
    public int getTotalActiveThreadPoolCnt() {
        // Counts the categories whose lock bit is clear; close sets every bit, so afterwards this
        // returns 0.
        int activeCnt = 0;
        for(int i = 0 ; i < this.threadCategoryConfigs.length ; i++) {
            if (! this.threadPoolLockFlag.get(i))
                activeCnt++;
        }
        return activeCnt;
    }

    @Override
    public StringBuilder dumpThreadInfo() {
        // Counters are read one by one without locks, so the figures are a snapshot that may not
        // agree with each other.
        StringBuilder builder = new StringBuilder();
        builder.append("ThreadService: ").append(this.serviceName)
                .append(", Active:").append(this.serviceActiveFlag.get())
                .append(", Daemon:").append(this.runningDaemonThreadCnt.get())
                .append(String.format(", Total [Queueing:%s, Submitted:%s, Running:%s] Thread",
                        this.totalWaitingQueueCnt, this.totalSubmittedThreadCnt, this.totalRunningThreadCnt.get()))
                .append(String.format(", Max Limit [Thread:%s, Queue:%s]", this.totalMaxThreadCnt, this.totalMaxDaemonQueueSize));
        for (int i = 0 ; i < this.threadCategoryConfigs.length ; i++) {
            builder.append("\n\t")
                    .append(this.threadCategoryConfigs[i].getBaseCategory())
                    .append(", is_lock:").append(this.threadPoolLockFlag.get(i))
                    .append(", running:").append(this.runningThreadCnt[i].get())
                    .append(", queuing:").append(this.waitingQueueCnt[i].get());
        }
        return builder;
    }

    /**
     * Only the total is raised here because processChannel already raised the per-category running
     * count when it dispatched. Waking the totalRunningThreadCnt monitor lets a dispatcher
     * re-check the limit, and lowering totalSubmittedThreadCnt plus its notify lets close see
     * progress toward zero.
     */
    protected void _beforeTaskStart(ThreadCategoryEnum category, Object groupId, Object taskId, Callable srcWorkTask) {
        // 更新计数
        // 当前运行总数 ++, 通知totalRunningThreadCnt可能数量改变
        this.totalRunningThreadCnt.incrementAndGet();
        // 解锁等待中的, totalRunningThreadCnt:
        // ---> Daemon线程检测是否达到运行最大数
        synchronized (this.totalRunningThreadCnt) {
            this.totalRunningThreadCnt.notifyAll();
        }

        // 正等待数 --, 通知水位数可能变化
        // ---> close 中等待 totalSubmittedThreadCnt
        this.totalSubmittedThreadCnt.decrementAndGet();
        this.notifyTotalSubmittedThreadCnt();

        this.notifyTotalWaitingQueueCnt();
    }

    /**
     * The per-category decrement mirrors the increment in processChannel and the total decrement
     * mirrors _beforeTaskStart. Notifying both monitors wakes a dispatcher blocked at the
     * max-running check so it can dispatch the next queued task.
     */
    protected void _afterTaskCompleted(ThreadCategoryEnum category, Object groupId, Object taskId, Callable srcWorkTask, Object taskResult, boolean withError) {
        if (category != null) {
            // 更新计数
            // 当前线程池运行数 --
            this.runningThreadCnt[category.getRegisterIndex()].decrementAndGet();
        }
        // 当前运行总数 --, 通知totalRunningThreadCnt可能数量改变
        // ---> doTaskJob中的 解锁等待中的totalRunningThreadCnt
        this.totalRunningThreadCnt.decrementAndGet();

        this.notifyTotalWaitingQueueCnt();
        this.notifyTotalRunningThreadCnt();

        if (getLogger().isDebugEnabled())
            getLogger().debug("Task Completed: category={}, groupId={}， taskId={}, result={}, withError=%s, totalRunningThreadCnt={}, totalWaitingQueueCnt={}",
                    category, groupId, taskId, taskResult, withError, this.totalRunningThreadCnt.get(), this.totalWaitingQueueCnt.get());
    }

    /**
     * Holding the threadPoolLockFlag monitor orders this call with close and other resets, and the
     * queue lock keeps submitEx and processChannel on that channel out during the swap. It returns
     * false for a null or equal config, and the lock bit is still cleared by the finally. Example:
     * a previous max of 4 threads and a new max of 6 with updateMaxThreadCnt true raise the total
     * by 2; a queue size going from 100 to 50 always lowers the queue total by 50.
     */
    protected boolean resetThreadPoolSetting(ThreadCategoryConfig newConfig, boolean updateMaxThreadCnt) {
        if (newConfig == null)
            return false;

        int index = newConfig.getRegisterIndex();
        synchronized (this.threadPoolLockFlag) {
            this.threadPoolLockFlag.set(index);
            if (getLogger().isInfoEnabled()) getLogger().info("resetThreadPoolSetting: Start newConfig:{}", newConfig);

            try {
                ThreadCategoryConfig prevConfig;
                ReentrantLock queueLock = this.taskQueueLocks[index];
                try {
                    queueLock.lock();

                    // The assignment inside the test keeps the previous config for the delta
                    // arithmetic below; an early return here still runs both finally blocks.
                    if (newConfig.isSameConfig(prevConfig = this.threadCategoryConfigs[index]))
                        return false;

                    this.threadCategoryConfigs[index] = newConfig;
                    if (updateMaxThreadCnt)
                        this.totalMaxThreadCnt += (newConfig.getMaxThreadCnt() - prevConfig.getMaxThreadCnt());
                    totalMaxDaemonQueueSize += (newConfig.getMaxWaitingQueueSize() - prevConfig.getMaxWaitingQueueSize());
                } finally {
                    queueLock.unlock();
                }
            } finally {
                this.threadPoolLockFlag.clear(index);
            }
        }

        if (getLogger().isInfoEnabled()) getLogger().info("resetThreadPoolSetting: Completed newConfig:{}", newConfig);
        return true;
    }
    /**
     * Keeps totalMaxThreadCnt unchanged and adjusts only the queue total.
     */
    public boolean resetThreadPoolSetting(ThreadCategoryConfig newConfig) {
        return resetThreadPoolSetting(newConfig, false);
    }

    /**
     * Sums the limits of categories whose lock bit is clear and returns {threads, queue}; e.g.
     * unlocked configs with 4/100 and 6/50 give {10, 150}.
     */
    public int[] getTotalMaxThreadAndQueueCnt() {
        int thread_cnt = 0;
        int queue_Cnt = 0;
        for (ThreadCategoryConfig config : this.threadCategoryConfigs) {
            if (! this.threadPoolLockFlag.get(config.getRegisterIndex())) {
                thread_cnt += config.getMaxThreadCnt();
                queue_Cnt += config.getMaxWaitingQueueSize();
            }
        }
        return new int[]{thread_cnt, queue_Cnt};
    }


    /**
     * Locking all bits under the monitor first waits for any reset in progress to finish. With
     * force, the service is marked inactive and both pools are closed at once. Otherwise it waits
     * for tasks handed to workerPool to start, then closes the workers, wakes the dispatchers and
     * waits for them to exit before it closes the daemon pool.
     */
    public void close(boolean force, long timeOut, TimeUnit timeUnit) {
        synchronized (this.threadPoolLockFlag) {
            // 锁定所有线程池
            for (int i = 0 ; i < this.threadCategoryConfigs.length ; i++) {
                this.threadPoolLockFlag.set(i);
            }
        }

        if (force) {
            // 必须关闭服务
            this.serviceActiveFlag.set(false);
            // 关闭线程池
            this.daemonPool.close();
            this.workerPool.close();
        } else {
            // 非强制关闭, 必须等待已经提交的任务处理完, 所有正等待线程退出运行
            boolean infiniteWait = timeOut < 0L;
            long waitTime = infiniteWait ? -1L : timeUnit.toMillis(timeOut);
            long lastStartTime = System.currentTimeMillis();

            int checkCnt;
            synchronized (this.totalSubmittedThreadCnt) {
                while ((checkCnt = this.totalSubmittedThreadCnt.get()) > 0) {
                    // Example: a 5 second budget becomes 5000 ms, and after waits of 3000 and 2500
                    // ms it is -500, so the next pass throws if tasks are still pending.
                    if (!infiniteWait && waitTime < 0L)
                        throw new RuntimeException(String.format("Waiting Thread Pool close failed due to time out in (%s), remaining thread cnt=%s, queue=%s",
                                waitTime, checkCnt, this.getTotalWaitingQueueCnt()));
                    try {
                        if (infiniteWait)
                            this.totalSubmittedThreadCnt.wait(this.Default_WaitTime);
                        else
                            this.totalSubmittedThreadCnt.wait(waitTime);
                    } catch (InterruptedException ignore) {
                    }
                    // Subtracts the real time spent in wait, because wait can return early on
                    // notify or spuriously.
                    if (!infiniteWait) {
                        long newStartTime = System.currentTimeMillis();
                        waitTime -= (newStartTime - lastStartTime);
                        lastStartTime = newStartTime;
                    }
                }
            }

            // The worker pool is closed before the service is marked inactive, while dispatchers
            // may still be running.
            this.workerPool.close();

            // 标识所有服务结束, 唤醒等待线程
            this.serviceActiveFlag.set(false);
            // Waking both monitors makes waiting dispatchers re-check serviceActiveFlag and leave
            // their loop.
            notifyCounter(this.totalWaitingQueueCnt);
            notifyCounter(this.totalRunningThreadCnt);

            // 等待 daemon threads 退出
            while (this.runningDaemonThreadCnt.get() > 0) {
                try {
                    synchronized (this.runningDaemonThreadCnt) {
                        this.runningDaemonThreadCnt.wait(this.Default_WaitTime);
                    }
                } catch (InterruptedException ignore) {
                }
            }

            // 关闭管理池
            this.daemonPool.close();
        }
    }

    /**
     * Non-forced unless force is true, and with no time limit.
     */
    public void close(boolean force) {
        this.close(force, -1L, TimeUnit.MILLISECONDS);
    }

    /**
     * 解锁监控计数器
     */
    protected void notifyCounter(AtomicInteger counter) {
        // notifyAll requires owning the monitor, which is why it runs inside synchronized; without
        // it Java throws IllegalMonitorStateException.
        synchronized (counter) {
            counter.notifyAll();
        }
    }

    public void notifyTotalRunningThreadCnt() {
        this.notifyCounter(this.totalRunningThreadCnt);
    }

    public void notifyTotalSubmittedThreadCnt() {
        this.notifyCounter(this.totalSubmittedThreadCnt);
    }

    public void notifyTotalWaitingQueueCnt() {
        this.notifyCounter(this.totalWaitingQueueCnt);
    }

    public boolean isChannelFull(int index) {
        ThreadCategoryConfig config = this.threadCategoryConfigs[index];
        // True only when all three limits are reached together. Example: total 10/10, channel
        // running 4/4 and waiting 20/20 gives true; with 19 waiting it gives false.
        return this.totalRunningThreadCnt.get() >= this.totalMaxThreadCnt
                && this.runningThreadCnt[index].get() >= config.getMaxThreadCnt()
                && this.waitingQueueCnt[index].get() >= config.getMaxWaitingQueueSize();
    }

    /**
     * 统一wait处理
     * @param waitTimeout 等待时间, <0,无限等待
     * @param timeUnit 时间单位
     * @return 等待结束后 process 的结果; 被中断时返回 null
     */
    protected <T> T waitFor(boolean lockInterruptibility, int channelIndex, Supplier<Boolean> needWaitExpression, Supplier<T> process, long waitTimeout, TimeUnit timeUnit) {
        // Waiting only happens while needWaitExpression is true, and process runs under the same
        // lock, so the check and the enqueue cannot interleave with processChannel. An interrupt
        // while locking or awaiting returns null, and the InterruptedException is not rethrown.
        if (timeUnit == null)
            throw new IllegalArgumentException("Time Unit is null!");

        boolean infiniteWait = waitTimeout < 0L;
        long waitTime = infiniteWait ? -1L : timeUnit.toNanos(waitTimeout);
        ReentrantLock queueLock = this.taskQueueLocks[channelIndex];
        Condition queueCondition = this.taskQueueConditions[channelIndex];

        try {
            if (lockInterruptibility)
                queueLock.lockInterruptibly();
            else
                queueLock.lock();
            try {
                while (needWaitExpression.get()) {
                    if (getLogger().isDebugEnabled())
                        getLogger().debug("Submit infiniteWait={}, Wait channel: {}, WaitCnt={}, runningCnt={}",
                                infiniteWait, channelIndex, this.waitingQueueCnt[channelIndex].get(), this.runningThreadCnt[channelIndex].get());

                    // Unbounded waits are cut into one-second slices so the condition is
                    // re-checked even without a signal.
                    if (infiniteWait) {
                        queueCondition.awaitNanos(1000000000L); // 1秒
                    } else {
                        // awaitNanos returns the remaining budget; e.g. 200 ms becomes 200000000
                        // ns, and once the remainder is zero or negative with the condition still
                        // true, a RuntimeException is thrown. A zero timeout throws on the first
                        // pass if the condition holds.
                        if (waitTime <= 0L)
                            throw new RuntimeException(String.format("Submit Task time out. Channel:%s, wait time:(%s: %s)",
                                    channelIndex, timeUnit, waitTimeout));
                        waitTime = queueCondition.awaitNanos(waitTime);
                    }
                }
                if (getLogger().isDebugEnabled())
                    getLogger().debug("Submit infiniteWait={}, Wait Completed: {}", infiniteWait, channelIndex);
                return process.get();
            } finally {
                queueLock.unlock();
            }
        } catch (InterruptedException e) {
            return null;
        }
    }


    @SuppressWarnings("unchecked")
    public <T> Future<T> submitEx(ThreadCategoryEnum category, RunnableWorkTaskWrapper workTask, RequestContext requestContext, long waitTimeout, TimeUnit unit) {
        // New work is rejected after setServiceActiveFlag(false) or close has marked the service
        // inactive.
        if (! this.serviceActiveFlag.get())
            throw new RuntimeException(String.format("Thread Pool Service is closed! Category:%s, task:%s", category, workTask));

        if (workTask == null || category == null)
            throw new IllegalArgumentException("WorkTask or Category cannot be null!");

        // A null context is replaced by the calling thread's context, and the wrapper carries it
        // to the worker thread.
        if (requestContext == null)
            requestContext = RequestContext.getOrCreate();
        workTask.setRequestContext(requestContext);

        if (getLogger().isInfoEnabled()) getLogger().info("submitEx: Start category:{}, task={}", category, workTask);

        // Starts a dispatcher when none is running, so queued work always has a thread to move it
        // to the pool.
        if (this.runningDaemonThreadCnt.get() <= 0)
            this.startJobDispatcher(this.MaxDaemonThread);

        // This wrapper is returned as the Future, and processChannel later attaches the worker
        // pool's Future to it.
        IDataFutureWrapper resultWrapper = new IDataFutureWrapper<>(category, workTask);
        int index = category.getRegisterIndex();

        // index 通道, 等待队列满时等待
        AtomicInteger wait_counter = this.waitingQueueCnt[index];
        // The queue size is read once here, so a reset during the wait does not change this call's
        // limit.
        ThreadCategoryConfig config = this.threadCategoryConfigs[index];
        int queueSize = config.getMaxWaitingQueueSize();
        // The channel lock is taken interruptibly, so an interrupted submitter gets null instead
        // of blocking.
        Boolean result = waitFor(true, index,
                () -> {                    // 等待条件
                    boolean r = wait_counter.get() >= queueSize;

                    // When there is room and the channel is not fully saturated, it wakes the
                    // dispatchers and parks for 1 ms while the channel stays not full. Example:
                    // waitCnt goes 5, 4, 3, 2, 1, 0, so there are up to six parks before the
                    // waiting count is read again.
                    if ((! r) && (! isChannelFull(index))) {
                        // 争取同步, 主动唤醒等待
                        this.notifyTotalWaitingQueueCnt();
                        this.notifyTotalRunningThreadCnt();

                        // 再判断一次
                        int waitCnt = 5;
                        while (! isChannelFull(index) && waitCnt-- >= 0)
                            LockSupport.parkNanos(1000 * 1000L);

                        r = wait_counter.get() >= queueSize;
                    }
                    return r;
                },
                () -> { // 条件达成时的处理
                    // 入队列
                    this.waitingTaskQueue[index].addLast(resultWrapper);

                    // 统计数: 当前 index 等待数 ++, 全部等待数 ++
                    wait_counter.incrementAndGet();
                    this.totalWaitingQueueCnt.incrementAndGet();

                    // 标记 index 通道有新任务, 供 daemon 线程检测
                    synchronized (this.threadPoolNewPutFlag) {
                        this.threadPoolNewPutFlag.set(index);
                    }
                    return true;
                },
                waitTimeout, unit);

        if (getLogger().isInfoEnabled()) getLogger().info("submitEx: Completed category:{}, result={}", category, result);

        // A null result means the wait was interrupted; a timeout reaches the caller as a
        // RuntimeException from waitFor instead.
        if (result == null || !result) {
            return null;
        }

        // daemon 线程会获取等待队列元素
        this.notifyTotalWaitingQueueCnt();
        if (this.runningDaemonThreadCnt.get() <= 0)
            this.startJobDispatcher(this.MaxDaemonThread);

        return (Future<T>) resultWrapper;
    }


    /**
     * Holds either a Callable (needReturnValue true) or a Runnable, and doTaskJob runs whichever
     * was set.
     */
    protected static class RunnableWorkTaskWrapper extends AbstractBaseWorkTask<Long, Long, Object> {
        private Callable workTask1;
        private Runnable workTask2;
        private boolean needReturnValue = false;

        private RunnableWorkTaskWrapper(ThreadCategoryEnum category, ITaskStatusChangeListener statusChangeListener) {
            // Both ids are the creation time in milliseconds, so wrappers created in the same
            // millisecond share ids.
            super(System.currentTimeMillis(), System.currentTimeMillis());
            this.category = category;
            this.taskStatusChangeListener = statusChangeListener;
        }

        public static RunnableWorkTaskWrapper runnable(ThreadCategoryEnum category, Runnable workTask, ITaskStatusChangeListener statusChangeListener) {
            RunnableWorkTaskWrapper wrapper = new RunnableWorkTaskWrapper(category, statusChangeListener);
            wrapper.workTask2 = workTask;
            return  wrapper;
        }

        public static RunnableWorkTaskWrapper callable(ThreadCategoryEnum category, Callable workTask, ITaskStatusChangeListener statusChangeListener) {
            RunnableWorkTaskWrapper wrapper = new RunnableWorkTaskWrapper(category, statusChangeListener);
            wrapper.workTask1 = workTask;
            wrapper.needReturnValue = true;
            return  wrapper;
        }

        @Override
        protected Object doTaskJob() throws Exception {
            // A Callable's result becomes the task result; a Runnable yields null.
            if (needReturnValue)
                return workTask1.call();

            this.workTask2.run();
            return null;
        }
    }

    /**
     * The dispatch loop runs on the daemon pool until the service becomes inactive or it stays
     * idle too long.
     */
    protected class JobDispatcher extends AbstractBaseWorkTask<Serializable, Serializable, Object> {
        protected JobDispatcher(Serializable groupId, Serializable taskId) {
            super(groupId, taskId);
        }

        @Override
        protected Object doTaskJob() throws Exception {
            if (getLogger().isInfoEnabled()) getLogger().info("JobDispatcher Started! {} - {}", this.groupId, this.taskId);

            // The idle deadline is set at start and renewed only after a wait at full capacity, so
            // the first empty-queue check after it has passed ends the loop.
            long idleTime = Default_IdleTimeOut + System.currentTimeMillis();
            boolean active = true;
            while (active && serviceActiveFlag.get()) {
                // 判断 totalRunningThreadCnt 水位, 达到最大运行数,则等待
                if (totalRunningThreadCnt.get() >= totalMaxThreadCnt) {
                    if (getLogger().isDebugEnabled())
                        getLogger().debug("JobDispatcher Wait:{} for totalRunningThreadCnt: Running:{}, Max:{}, threadPool={}",
                                Daemon_Default_WaitTime, totalRunningThreadCnt.get(), totalMaxThreadCnt, dumpThreadInfo());
                    synchronized (totalRunningThreadCnt) {
                        totalRunningThreadCnt.wait(Daemon_Default_WaitTime);
                    }

                    idleTime = Default_IdleTimeOut + System.currentTimeMillis();

                    // 如果当前有任务未处理,且非超运行水位数,则继续
                    if (totalWaitingQueueCnt.get() <= 0 || totalRunningThreadCnt.get() >= totalMaxThreadCnt)
                        continue;
                }

                // 没有待执行的任务, 则等待; 闲置超时后退出
                if (totalWaitingQueueCnt.get() <= 0) {
                    if (getLogger().isDebugEnabled())
                        getLogger().debug("JobDispatcher Start Wait (2).totalWaitingQueueCnt={}, waitTime={}, threadPool={}",
                                totalWaitingQueueCnt.get(), Daemon_Default_WaitTime, dumpThreadInfo());
                    try {
                        synchronized (totalWaitingQueueCnt) {
                            totalWaitingQueueCnt.wait(Daemon_Default_WaitTime);
                        }
                    } catch (InterruptedException ignore) {
                    }

                    if (idleTime < System.currentTimeMillis())
                        active = false;
                    continue;
                }

                // 拷贝此刻的变化标识状态
                BitSet changedFlags = null;
                // Copies the flags under the monitor, so processChannel can clear bits while this
                // loop walks the copy; with no bits set it returns to the top of the loop.
                synchronized (threadPoolNewPutFlag) {
                    if (threadPoolNewPutFlag.isEmpty())
                        continue;

                    changedFlags = (BitSet)threadPoolNewPutFlag.clone();
                }

                int index = -1;
                // Visits each flagged channel in index order; e.g. bits {0, 2} call
                // processChannel(0) and then processChannel(2).
                while((index = changedFlags.nextSetBit(index + 1)) >= 0) {
                    processChannel(index);
                }
            }

            // Decrements and notifies under the same monitor that startJobDispatcher and close
            // use, so both see the new count.
            synchronized (runningDaemonThreadCnt) {
                // 正在运行 Daemon 线程计数器 --
                runningDaemonThreadCnt.decrementAndGet();
                // 通知等待 Daemon 线程退出的线程
                runningDaemonThreadCnt.notifyAll();
            }
            // Covers tasks queued after this dispatcher decided to exit, so they are not left
            // without a dispatcher.
            if (serviceActiveFlag.get() && totalWaitingQueueCnt.get() > 0)
                startJobDispatcher(MaxDaemonThread);
            if (getLogger().isInfoEnabled()) getLogger().info("JobDispatcher Completed! ServiceInfo={}", dumpThreadInfo());
            return true;
        }

        /**
         * A check without the lock skips channels already at their thread limit; under the lock,
         * tasks are polled while slots remain. Example: max 4, running 2, five queued means two
         * are submitted, three stay queued and the new-task bit stays set. Any exception,
         * including an interrupt while locking, is logged and not rethrown.
         */
        protected void processChannel(int index) {
            AtomicInteger run_counter = runningThreadCnt[index];
            AtomicInteger wait_counter = waitingQueueCnt[index];
            ConcurrentLinkedDeque<IDataFutureWrapper> queue = waitingTaskQueue[index];

            int queueCnt = 0;

            // 当通道有可用线程存在时, 处理队列(包括删除队列元素)
            if (run_counter.get() >= threadCategoryConfigs[index].getMaxThreadCnt())
                return;

            ReentrantLock queueLock = taskQueueLocks[index];
            Condition queueCondition = taskQueueConditions[index];
            try {
                queueLock.lockInterruptibly();
                try {
                    ThreadCategoryConfig config;
                    int maxThreadCnt = (config = threadCategoryConfigs[index]).getMaxThreadCnt();
                    for (IDataFutureWrapper taskWrapper; run_counter.get() < maxThreadCnt
                            && ((taskWrapper = queue.pollFirst()) != null); queueCnt++) {
                        // 通道有可用线程时, 从等待队列取出任务提交到工作线程池
                        taskWrapper.setSrcFuture(workerPool.submit(taskWrapper.srcWorkTask));

                        // 等待队列--
                        wait_counter.decrementAndGet();
                        // 工作线程队列++
                        run_counter.incrementAndGet();

                        // 提交到线程池计数++, 通知totalSubmittedThreadCnt可能数量改变
                        // ---> 线程池关闭时等待0
                        totalSubmittedThreadCnt.incrementAndGet();

                        // 等待计数--
                        totalWaitingQueueCnt.decrementAndGet();

                        if (getLogger().isDebugEnabled())
                            getLogger().debug("{}, Submit Task, run_counter={}, wait_counter={}, totalSubmittedThreadCnt={},totalWaitingQueueCnt={}\n",
                                    config.getBaseCategory().name(), run_counter.get(), wait_counter.get(), totalSubmittedThreadCnt.get(), totalWaitingQueueCnt.get());
                    }

                    // Wakes one submitter blocked in waitFor, because the dispatched tasks have
                    // freed queue slots.
                    if(queueCnt > 0)
                        queueCondition.signal();

                    // 当前通道没有等待的任务, 清除新任务标识
                    if (wait_counter.get() <= 0) {
                        synchronized (threadPoolNewPutFlag) {
                            threadPoolNewPutFlag.clear(index);
                        }
                    }
                } finally {
                    queueLock.unlock();
                }

                // 唤醒一个totalSubmittedThreadCnt监听
                // ---> 线程池关闭时等待0
                synchronized (totalSubmittedThreadCnt) {
                    // Wakes one thread waiting on the submitted count, such as close polling for
                    // it to reach zero.
                    totalSubmittedThreadCnt.notify();
                }
            } catch(Exception ignored) {
                getLogger().error(ignored.getMessage(), ignored);
            }
        }
    }

    /**
     * Carries the pool type, the service name and the pool name to the thread pool factory.
     */
    public static class ThreadPoolInitInfo implements Serializable {
        protected ThreadPoolInitInfo(int poolType, String serviceName, String poolName) {
            this.poolType = poolType;
            this.serviceName = serviceName;
            this.poolName = poolName;
        }
        protected int poolType; // 线程池类型
        protected String serviceName;
        protected String poolName;

        public static ThreadPoolInitInfo daemonPoolInfo(String serviceName, String poolName) {
            // Pool type 0, with the name given by the constructor, e.g. "Daemon Pool - " plus the
            // service name.
            return new ThreadPoolInitInfo(0, serviceName, poolName);
        }

        public static ThreadPoolInitInfo workerPoolInfo(String serviceName, String poolName) {
            return new ThreadPoolInitInfo(0, serviceName, poolName);
        }

        public String getFullPoolName() {
            // Example: service svc and pool "Worker Pool - svc" give "svc|Worker Pool - svc".
            return this.serviceName + "|" + this.poolName;
        }
    }
}
