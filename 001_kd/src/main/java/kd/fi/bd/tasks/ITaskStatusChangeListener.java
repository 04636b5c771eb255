package kd.fi.bd.tasks;

import java.util.concurrent.Callable;

import kd.fi.bd.threads.ThreadCategoryEnum;

/**
 * These callbacks run on the task's own thread: one before work starts and one in the finally
 * block after it ends, even on error.
 */
public interface ITaskStatusChangeListener {
    /**
     * 任务实际开始执行前调用
     *
     * @param category
     * @param groupId
     * @param taskId
     * @param task
     */
    void beforeTaskStart(ThreadCategoryEnum category, Object groupId, Object taskId, Callable task);

    /**
     * 任务执行完成时调用
     *
     * @param category
     * @param groupId
     * @param taskId
     * @param task
     * @param taskResult
     * @param withError
     */
    void afterTaskCompleted(ThreadCategoryEnum category, Object groupId, Object taskId, Callable task,
            Object taskResult, boolean withError);
}
