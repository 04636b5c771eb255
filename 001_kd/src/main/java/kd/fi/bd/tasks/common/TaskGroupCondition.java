/*
 * Tracks the overall run state of a group of sub-tasks: its current stage, whether it is still
 * active, an error flag that stays set once raised, per-stage sub-task counters and a list of
 * sub-task errors. Writers go through synchronized methods while the stage and flags are volatile,
 * so readers such as isCompleted and isWithError read without locking. cancel and
 * markGroupCompleted both set the stage through updateGroupCondition, so whichever is called last
 * decides the stage.
 */
package kd.fi.bd.tasks.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.fi.bd.indexing.constant.CDCStageEnum;

/**
 * 任务组整体运行情况
 *
 */
public class TaskGroupCondition<GRP_KEY extends Serializable, TASK_ID extends Serializable> {

    /**
     * 完成状态码，区分正常完成和取消
     */
    protected volatile CDCStageEnum taskStageCode;

    /**
     * 子任务执行错误信息
     */
    protected List<SubTaskErrorInfo<GRP_KEY, TASK_ID>> taskErrorInfos;

    /**
     * 该组任务是否激活（等待更新子任务）
     */
    protected volatile boolean active;

    /**
     * 任务是否有错误
     */
    protected volatile boolean withError;

    /**
     * 组内不同状态的子任务执行情况
     */
    protected int[] statisticCnt;

    /**
     * Groups built this way start active.
     */
    public TaskGroupCondition(CDCStageEnum initialStage) {
        this(initialStage, true);
    }

    public TaskGroupCondition(CDCStageEnum initialStage, boolean active) {
        this.active = active;
        this.withError = false;
        this.taskStageCode = initialStage;
        this.taskErrorInfos = new LinkedList<>();
        // One counter for each CDCStageEnum constant, indexed by the stage's getValue(), so each
        // stage value must lie between 0 and the number of constants minus 1.
        this.statisticCnt = new int[CDCStageEnum.values().length];
        Arrays.fill(this.statisticCnt, 0);
    }

    @Override
    public String toString() {
        return "TaskGroupCondition{" +
                "taskStageCode=" + taskStageCode +
                ", active=" + active +
                ", withError=" + withError +
                ", statisticCnt=" + Arrays.toString(statisticCnt) +
                '}';
    }

    /**
     * 更新任务组运行情况
     */
    protected synchronized void updateGroupCondition(CDCStageEnum newCondition, boolean withError) {
        // Each call combines the error flag with the old one, so a later call with false keeps an
        // earlier error.
        this.withError = this.withError || withError;
        this.taskStageCode = newCondition;
    }

    /**
     * 子任务运行错误
     */
    protected synchronized void registerTaskError(AbstractBaseWorkTask<GRP_KEY, TASK_ID, ?> subTask, Exception error) {
        // Errors are appended in arrival order, and the lock keeps concurrent additions from
        // interleaving inside the LinkedList.
        this.taskErrorInfos.add(new SubTaskErrorInfo<>(subTask, error));
    }

    protected synchronized void updateGroupStatisticCnt(CDCStageEnum newCondition, int cnt) {
        // Counts are adjusted rather than set, so a negative cnt lowers a counter, and each stage
        // counts on its own: updateStartedCnt(3) then updateCompletedCnt(1) leaves started at 3
        // and completed at 1.
        statisticCnt[newCondition.getValue()] += cnt;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public void updateStartedCnt(int changeCnt) {
        updateGroupStatisticCnt(CDCStageEnum.Started, changeCnt);
    }

    public void updateCompletedCnt(int changeCnt) {
        updateGroupStatisticCnt(CDCStageEnum.Completed, changeCnt);
    }

    public void updateCancelledCnt(int changeCnt) {
        updateGroupStatisticCnt(CDCStageEnum.Canceled, changeCnt);
    }

    /**
     * 取消任务组
     */
    public void cancel(boolean withError) {
        // Sets the stage to Canceled; a later markGroupCompleted overwrites it, and the error flag
        // can only turn on.
        updateGroupCondition(CDCStageEnum.Canceled, withError);
    }

    /**
     * 该任务组全部任务执行完毕
     */
    public void markGroupCompleted(boolean withError) {
        // Sets the stage to Completed without touching active, so the group still needs
        // deactivating before isCompleted reports true.
        updateGroupCondition(CDCStageEnum.Completed, withError);
    }

    public synchronized boolean isActive() {
        return active;
    }

    /**
     * Reads the stage under the same lock that updateGroupCondition writes it with.
     */
    public synchronized boolean isCancelled() {
        return CDCStageEnum.Canceled == this.taskStageCode;
    }

    public boolean isCompleted() {
        // While the group is active it counts as not completed whatever its stage. Once inactive, only
        // the Completed or Canceled stage counts as completed.
        if (this.active == false) {
            switch (this.taskStageCode) {
                case Completed:
                case Canceled:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    public boolean isWithError() {
        return withError;
    }

    /**
     * Uses the same getValue() index as updateGroupStatisticCnt.
     */
    public int getStatisticCnt(CDCStageEnum code) {
        return statisticCnt[code.getValue()];
    }

    public int getStartedSubTaskCnt() {
        return getStatisticCnt(CDCStageEnum.Started);
    }

    public int getCompletedSubTaskCnt() {
        return getStatisticCnt(CDCStageEnum.Completed);
    }

    public int getCancelledSubTaskCnt() {
        return getStatisticCnt(CDCStageEnum.Canceled);
    }

    public CDCStageEnum getTaskStageCode() {
        return taskStageCode;
    }

    /**
     * Returns the internal list itself, not a copy, while registerTaskError keeps adding to it
     * under this object's lock.
     */
    public List<SubTaskErrorInfo<GRP_KEY, TASK_ID>> getTaskErrorInfos() {
        return taskErrorInfos;
    }

    /**
     * 子任务错误描述类
     */
    public static class SubTaskErrorInfo<GRP_KEY extends Serializable, TASK_ID extends Serializable> implements Serializable {

        protected GRP_KEY groupId;
        protected TASK_ID taskId;

        /**
         * task type code
         */
        protected String taskTypeCode;

        /**
         * user-defined parameters
         */
        protected Map<String, Object> param;

        /**
         * task execution error exception
         */
        protected Exception error;

        public SubTaskErrorInfo(GRP_KEY groupId, TASK_ID taskId, String taskTypeCode, Exception error) {
            this.groupId = groupId;
            this.taskId = taskId;
            this.taskTypeCode = taskTypeCode;
            this.error = error;
        }

        public SubTaskErrorInfo(AbstractBaseWorkTask<GRP_KEY, TASK_ID, ?> task, Exception error) {
            // Pulls group id, task id and type code from the task when the error is recorded, and
            // param starts out null.
            this(task.getGroupId(), task.getTaskId(), task.getTaskTypeCode(), error);
        }

        public synchronized void addParam(String key, Object value) {
            // The map is created on the first addParam with an initial capacity of 2, so getParam
            // returns null until then.
            if (param == null) {
                param = new HashMap<>(2);
            }
            param.put(key, value);
        }

        public GRP_KEY getGroupId() {
            return groupId;
        }

        public TASK_ID getTaskId() {
            return taskId;
        }

        public String getTaskTypeCode() {
            return taskTypeCode;
        }

        /**
         * Null until addParam has been called; after that it is the live map, not a copy.
         */
        public Map<String, Object> getParam() {
            return param;
        }

        public Exception getError() {
            return error;
        }
    }
}
