/*
 * Describes one status record for a task or group: its kind, ids, stage, point counts, execution
 * time, error flag and message, and whether and how it merges with another record. The stage
 * checks and the remaining points are derived from the other getters.
 */
package kd.fi.bd.tasks;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import kd.fi.bd.indexing.constant.CDCStageEnum;

/**
 * 任务状态信息
 *
 *
 */
public interface ITaskStatusEvent<GRP_ID extends Serializable, TASK_ID extends Serializable> {

    /**
     * 获取状态信息类型
     *
     * @return 类型码
     */
    IDataWorkTaskStatusMgr.StatusModelType getStatusEventType();

    GRP_ID getGroupId();

    TASK_ID getTaskId();

    /**
     * 获取状态
     *
     * @return 状态枚举
     */
    CDCStageEnum getTaskStatus();

    int getCompletedPoints();

    int getTotalPoints();

    /**
     * Derived values are kept out of fastjson and Jackson output so only stored fields serialize.
     * For example, total 10 and completed 4 give 6; the result goes negative if completed exceeds
     * total.
     */
    @JSONField(serialize = false)
    @JsonIgnore
    default int getRemainingPoints() {
        return getTotalPoints() - getCompletedPoints();
    }

    long getExecutionTime();

    boolean needMergeStatus();

    void mergeStatus(ITaskStatusEvent statusEvent);

    /**
     * 任务状态是否完成(正常完成, 忽略是否有错误)
     *
     * @return true任务已完成
     */
    @JSONField(serialize = false)
    @JsonIgnore
    default boolean isCompleted() {
        return getTaskStatus() == CDCStageEnum.Completed;
    }

    /**
     * 任务状态是否被取消
     *
     * @return true 任务被取消
     */
    @JSONField(serialize = false)
    @JsonIgnore
    default boolean isCancelled() {
        return getTaskStatus() == CDCStageEnum.Canceled;
    }

    boolean hasError();

    Serializable getStatusMessage();

}
