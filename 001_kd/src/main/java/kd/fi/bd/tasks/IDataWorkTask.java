/*
 * Defines a unit of work that can run through either Callable.call or Runnable.run. Each task has
 * a group key, a task id, a thread category and a tenant request context. A status-change listener
 * is attached before the task runs. By default every task starts at Waiting_Start, and the
 * group-condition and update-reference setters do nothing.
 */
package kd.fi.bd.tasks;

import java.io.Serializable;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.tasks.common.TaskGroupCondition;
import kd.fi.bd.threads.ThreadCategoryEnum;

public interface IDataWorkTask<GRP_KEY extends Serializable, TASK_ID extends Serializable, V> extends Callable<V>,
    Runnable {

    /**
     * 声明任务状态
     *
     * @return
     */
    default CDCStageEnum getTaskStageCode() {
        return CDCStageEnum.Waiting_Start;
    }

    GRP_KEY getGroupId();

    TASK_ID getTaskId();

    void setTaskStatusChangeListener(ITaskStatusChangeListener taskStatusChangeListener);

    V getResult();

    void cancel(boolean deactivateAll);

    default void cancel() {
        // The no-argument form always passes false for deactivateAll.
        cancel(false);
    }

    boolean isCancelled();

    boolean isError();

    void isCompleted();

    /**
     * 获取任务中的租户请求上下文
     *
     * @return
     */
    RequestContext getTenantRequestContext();

    /**
     * 设置任务组信息
     *
     * @param taskGroupCondition
     */
    default void setTaskGroupCondition(TaskGroupCondition taskGroupCondition) {
    }

    default void setUpdateReference(boolean updateReference) {
    }

    /**
     * 获取任务执行池类型
     *
     * @return 类型编码
     */
    ThreadCategoryEnum getCategory();
}
