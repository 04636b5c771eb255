/*
 * Gives work tasks a fixed run sequence. call notifies the status listener, moves the
 * TaskGroupCondition through Started and Processing, and runs the subclass's doTaskJob unless the
 * task is cancelled. It then marks the task Completed, setting the error flag on failure, runs
 * doTaskFinallyCleanUp, and in a finally block reports the outcome to the listener. Stage,
 * cancellation and error state all live in the TaskGroupCondition, so tasks sharing one condition
 * see each other's updates. run stores call's result. Subclasses supply doTaskJob and may override
 * initialization, the clean-up hook and calcTaskTotalStatisticsPoints.
 */
package kd.fi.bd.tasks.common;

import java.io.Serializable;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.tasks.IDataWorkTask;
import kd.fi.bd.tasks.ITaskStatusChangeListener;
import kd.fi.bd.threads.ThreadCategoryEnum;
import kd.fi.bd.util.exception.IExceptionListener;

/**
 *
 * <p>定义任务标准</p>
 * <p>封装任务执行步骤和数据</p>
 *
 *
 */
public abstract class AbstractBaseWorkTask<GRP_KEY extends Serializable, TASK_ID extends Serializable, V>
    implements IDataWorkTask<GRP_KEY, TASK_ID, V> {

    /**
     * Read only by getLogger; while it is null, no logging is done at all.
     */
    protected Supplier<Log> logSupplier;

    /**
     * Cached logger, filled on the first getLogger call made while a supplier is set. call's final
     * log line relies on the getLogger call at its start.
     */
    protected Log __logger = null;
    protected ThreadCategoryEnum category;
    protected GRP_KEY groupId;
    protected TASK_ID taskId;
    protected String taskTypeCode;
    protected RequestContext requestContext;
    protected V taskResult;
    protected IExceptionListener exceptionListener;
    /**
     * Shared holder of the stage, cancel and error flags. getTaskStageCode, isCancelled and
     * isError read it without a null check, so it must not be null.
     */
    protected TaskGroupCondition taskGroupCondition;
    protected ITaskStatusChangeListener taskStatusChangeListener;
    /**
     * Only returned by calcTaskTotalStatisticsPoints. Nothing here assigns it, so it stays 0
     * unless a subclass sets it.
     */
    protected int totalStatisticsPoints;
    /**
     * When true, call rethrows exceptions from doTaskJob or clean-up after handling them; the
     * constructors set it false.
     */
    protected boolean canThrowException;
    /**
     * Set by initialization; a subclass that overrides initialization keeps this true only if it
     * calls super.
     */
    protected boolean initialized;

    /**
     *
     * @param category          线程类型枚举
     * @param groupId           分组Id
     * @param taskId            任务Id
     * @param exceptionListener 异常接口
     */
    protected AbstractBaseWorkTask(ThreadCategoryEnum category, GRP_KEY groupId, TASK_ID taskId,
        IExceptionListener exceptionListener, TaskGroupCondition taskGroupCondition) {
        this.category = category;
        this.groupId = groupId;
        this.taskId = taskId;
        this.taskGroupCondition = taskGroupCondition;
        this.exceptionListener = exceptionListener;
        this.initialized = false;
        this.canThrowException = false;
    }

    /**
     *
     * @param category          线程类型枚举
     * @param taskId            任务Id
     * @param exceptionListener 异常接口
     */
    protected AbstractBaseWorkTask(ThreadCategoryEnum category, TASK_ID taskId, IExceptionListener exceptionListener,
        TaskGroupCondition taskGroupCondition) {
        // A task without a group: groupId is null.
        this(category, null, taskId, exceptionListener, taskGroupCondition);
    }

    /**
     *
     * @param category 任务分类
     * @param groupId  分组ID
     */
    protected AbstractBaseWorkTask(ThreadCategoryEnum category, GRP_KEY groupId, TASK_ID taskId) {
        // There is no exception listener, so onException always returns true. A fresh condition
        // starting at Waiting_Start is made for each task.
        this(category, groupId, taskId, null, new TaskGroupCondition(CDCStageEnum.Waiting_Start));
    }

    /**
     *
     * @param groupId           分组Id
     * @param taskId            任务Id
     * @param exceptionListener 异常接口
     */
    protected AbstractBaseWorkTask(GRP_KEY groupId, TASK_ID taskId, IExceptionListener exceptionListener,
        TaskGroupCondition taskGroupCondition) {
        // The category defaults to FI_COMMON.
        this(ThreadCategoryEnum.FI_COMMON, groupId, taskId, exceptionListener, taskGroupCondition);
    }

    /**
     *
     * @param taskId            任务Id
     * @param exceptionListener 异常接口
     */
    protected AbstractBaseWorkTask(TASK_ID taskId, IExceptionListener exceptionListener,
        TaskGroupCondition taskGroupCondition) {
        this(ThreadCategoryEnum.FI_COMMON, taskId, exceptionListener, taskGroupCondition);
    }

    /**
     *
     * @param groupId 分组ID
     */
    protected AbstractBaseWorkTask(GRP_KEY groupId, TASK_ID taskId) {
        this(ThreadCategoryEnum.FI_COMMON, groupId, taskId);
    }

    @Override
    public String toString() {
        return "AbstractBaseWorkTask{" +
            "groupId=" + groupId +
            ", taskId=" + taskId +
            ", taskTypeCode='" + taskTypeCode + '\'' +
            ", requestContext=" + requestContext +
            ", taskResult=" + taskResult +
            ", exceptionListener=" + exceptionListener +
            ", taskGroupCondition=" + taskGroupCondition +
            ", taskStatusChangeListener=" + taskStatusChangeListener +
            ", totalStatisticsPoints=" + totalStatisticsPoints +
            ", canThrowException=" + canThrowException +
            ", initialized=" + initialized +
            '}';
    }

    @Override
    public TASK_ID getTaskId() {
        return taskId;
    }

    @Override
    public void run() {
        try {
            // Checked exceptions from call are wrapped because run cannot throw them. taskResult
            // is set both here and inside call.
            this.taskResult = this.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 任务执行前的初始化
     */
    protected void initialization() {
        this.initialized = true;
    }

    private Log getLogger() {
        // The supplier is invoked at most once per task as long as it yields non-null. A null
        // result makes the next call try again.
        if (__logger == null && logSupplier != null) {
            __logger = logSupplier.get();
        }
        return __logger;
    }

    /**
     * 执行任务
     */
    protected abstract V doTaskJob() throws Exception;

    @Override
    public CDCStageEnum getTaskStageCode() {
        return taskGroupCondition.taskStageCode;
    }

    /**
     * 修改任务状态
     *
     * @param newStageCode 新状态码
     */
    protected void updateTaskStageCode(CDCStageEnum newStageCode) {
        updateTaskStageCode(newStageCode, false);
    }

    /**
     * Synchronized on the task, so concurrent stage updates made through this task do not
     * interleave. Updates made through other holders of the same condition are not covered by this
     * lock.
     */
    protected synchronized void updateTaskStageCode(CDCStageEnum newStageCode, boolean hasError) {
        taskGroupCondition.updateGroupCondition(newStageCode, hasError);
    }

    /**
     * 计算任务总统计点数
     *
     * @return 任务总统计点数
     */
    protected int calcTaskTotalStatisticsPoints() {
        return totalStatisticsPoints;
    }

    /**
     * 任务执行阶段的异常处理
     *
     * @param exception 异常
     * @return true 异常已被处理
     */
    protected boolean onException(Throwable exception) {
        if (getLogger() != null) {
            // Logs the task through toString, then the stack trace.
            __logger.error(String.format("%s doTaskJob Error：TaskClass=%s", getClass().getName(), this));
            __logger.error(exception.getMessage(), exception);
        }
        // Without a listener, the exception counts as handled.
        return exceptionListener != null
            ? exceptionListener.onError(exception)
            : true;
    }

    /**
     * 开始执行任务
     *
     * @return 任务执行结果
     * @throws Exception
     */
    @Override
    public V call() throws Exception {
        // The listener call and the Started stage both happen before the try. If either fails, the
        // finally notification is skipped.
        if (getLogger() != null && __logger.isInfoEnabled()) {
            __logger.info("Starting WorkTask: " + this);
        }

        if (taskStatusChangeListener != null) {
            taskStatusChangeListener.beforeTaskStart(category, groupId, taskId, this);
        }

        updateTaskStageCode(CDCStageEnum.Started);

        try {
            try {
                initialization();
                updateTaskStageCode(CDCStageEnum.Processing);
                // A cancellation seen here skips doTaskJob and the Completed update, leaving
                // taskResult as whatever it held before.
                if (!isCancelled()) {
                    this.taskResult = doTaskJob();
                    updateTaskStageCode(CDCStageEnum.Completed);
                }
            } catch (Exception ex) {
                // A failure is recorded as Completed with the error flag, so completion checks
                // treat a failed task as finished. The error flag then feeds the clean-up call.
                updateTaskStageCode(CDCStageEnum.Completed, true);
                this.onException(ex);
                if (canThrowException) {
                    // Rethrowing here skips doTaskFinallyCleanUp, but the outer finally still
                    // notifies the listener.
                    throw ex;
                }
            }

            try {
                // Clean-up runs whenever the job step did not rethrow, including after a
                // cancellation or a swallowed error.
                doTaskFinallyCleanUp(isCancelled(), taskGroupCondition.isWithError());
            } catch (Exception ex) {
                // Avoids re-marking a task the job step already flagged. A clean-up failure after
                // a successful job turns the task into Completed with error.
                if (!taskGroupCondition.isWithError()) {
                    updateTaskStageCode(CDCStageEnum.Completed, true);
                }
                this.onException(ex);
                if (canThrowException) {
                    throw ex;
                }
            }
        } finally {
            if (taskStatusChangeListener != null) {
                // Runs even when an exception propagates, passing the final result and the error
                // flag.
                this.taskStatusChangeListener.afterTaskCompleted(category, groupId, taskId, this, this.taskResult,
                    taskGroupCondition.isWithError());
            }
            if (__logger != null && __logger.isInfoEnabled()) {
                __logger.info(String.format("WorkTask[%s, %s] Completed: ", getGroupId(), getTaskId()));
            }
        }
        return this.taskResult;
    }

    /**
     * 无论如何都需要执行的清理任务, 是否发生异常由实现类处理
     *
     * @param isCancelled 是否取消任务
     * @param withError   任务执行过程中是否有错误
     */
    protected void doTaskFinallyCleanUp(boolean isCancelled, boolean withError) {
    }

    /**
     * 取消任务
     */
    @Override
    public void cancel(boolean deactivateAll) {
        // The deactivateAll argument is not passed on; the condition is always cancelled with
        // false.
        taskGroupCondition.cancel(false);
    }

    /**
     * 判断任务是否被取消<br />
     * 提供外部依赖/线程池接口跟踪任务执行状态
     *
     * @return true标记为任务被取消
     */
    @Override
    public boolean isCancelled() {
        return taskGroupCondition.isCancelled();
    }

    /**
     * 任务是否有错误
     */
    @Override
    public boolean isError() {
        return taskGroupCondition.isWithError();
    }

    /**
     * 查询任务组条件的完成状态
     * <p>
     * 该方法不返回结果
     * </p>
     */
    @Override
    public void isCompleted() {
        taskGroupCondition.isCompleted();
    }

    /**
     * 还原租户请求上下文
     *
     * @param tenantRequestContext
     */
    protected void restoreRequestContext(RequestContext tenantRequestContext) {
        // Installs the given context on the running thread through RequestContext.copyAndSet.
        RequestContext.copyAndSet(tenantRequestContext);
    }

    /**
     * 获取任务中的租户请求上下文
     */
    @Override
    public RequestContext getTenantRequestContext() {
        return requestContext;
    }

    @Override
    public GRP_KEY getGroupId() {
        return groupId;
    }

    public void setGroupId(GRP_KEY groupId) {
        this.groupId = groupId;
    }

    @Override
    public V getResult() {
        return this.taskResult;
    }

    public String getTaskTypeCode() {
        return taskTypeCode;
    }

    public void setTaskTypeCode(String taskTypeCode) {
        this.taskTypeCode = taskTypeCode;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public void refreshRequestContext() {
        // Captures the current thread's context when none is held, and otherwise re-applies the
        // held one. Either way, the field holds what copyAndSet returns.
        this.requestContext = this.requestContext == null
            ? RequestContext.copyAndSet(RequestContext.get())
            : RequestContext.copyAndSet(requestContext);
    }

    public IExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    public void setExceptionListener(IExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    public V getTaskResult() {
        return taskResult;
    }

    public TaskGroupCondition getTaskGroupCondition() {
        return taskGroupCondition;
    }

    public ITaskStatusChangeListener getTaskStatusChangeListener() {
        return taskStatusChangeListener;
    }

    @Override
    public void setTaskStatusChangeListener(ITaskStatusChangeListener taskStatusChangeListener) {
        this.taskStatusChangeListener = taskStatusChangeListener;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public ThreadCategoryEnum getCategory() {
        return category;
    }

    public void setCategory(ThreadCategoryEnum category) {
        this.category = category;
    }

    public Supplier<Log> getLogSupplier() {
        return logSupplier;
    }

    public void setLogSupplier(Supplier<Log> logSupplier) {
        this.logSupplier = logSupplier;
    }
}
