/*
 * Holds the progress and state of one task: the three inherited values act as group id, task id
 * and merge flag, while two small arrays track completed versus total points and a start/completed
 * timestamp pair. The four field-based constructors all lead into initTaskStatistics, which also
 * clears the message, so the message is assigned after it. Progress grows through
 * reportCompletedPoints or mergeStatus, which adds another event's completed points, and
 * errorUpdateStatus ends the task as Completed with the error flag set. The object becomes a flat
 * array whose slot 0 holds the class name and whose extra fields follow the base slots, and
 * updateValueArray reads them back in the same order from slot 1.
 */
package kd.fi.bd.tasks.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;

import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.model.common.AbstractBaseModel;
import kd.fi.bd.tasks.IDataWorkTaskStatusMgr;
import kd.fi.bd.tasks.ITaskStatusEvent;

/**
 * 任务执行进度、状态信息
 *
 */
public class BaseTaskStatus extends AbstractBaseModel<String, String, Boolean> implements ITaskStatusEvent<String, String> {

    /**
     * Two entries: index 0 is the completed points and index 1 the total points, read by
     * getCompletedPoints and getTotalPoints.
     */
    protected int[] taskStatisticsPoints;

    /**
     * Index 0 is the start time and index 1 the completed time in milliseconds; both execution
     * time getters return index 1 minus index 0.
     */
    protected long[] totalTaskTimeCost;
    protected boolean withError;
    protected String statusMessage;

    /**
     * Current stage; it is written as the first extra slot of the serialized array and restored
     * from there by enum name.
     */
    protected CDCStageEnum taskStatus;

    public BaseTaskStatus(String groupId, String taskId, boolean needToMerge, int completedPoint, int taskTotalPoints, CDCStageEnum newTaskStatus, String statusMessage) {
        super(groupId, taskId, needToMerge);
        initTaskStatistics(completedPoint, taskTotalPoints, newTaskStatus);
        // Assigned after initTaskStatistics because that method resets statusMessage to null;
        // moving this line above the call would drop the message.
        this.statusMessage = statusMessage;
    }

    public BaseTaskStatus(String groupId, String taskId, boolean needToMerge, int taskTotalPoints, String statusMessage) {
        this(groupId, taskId, needToMerge, 0, taskTotalPoints, CDCStageEnum.Waiting_Start, statusMessage);
    }

    /**
     * Total is set equal to completed, so completedPoint 5 gives 5 of 5 points, and the merge flag
     * is forced to true.
     */
    public BaseTaskStatus(String groupId, String taskId, int completedPoint, CDCStageEnum newTaskStatus, String statusMessage) {
        this(groupId, taskId, true, completedPoint, completedPoint, newTaskStatus, statusMessage);
    }

    /**
     * The task id doubles as group id, and the status starts at Waiting_Start with no completed
     * points.
     */
    public BaseTaskStatus(String taskId, boolean needToMerge, int taskTotalPoints, String statusMessage) {
        this(taskId, taskId, needToMerge, 0, taskTotalPoints, CDCStageEnum.Waiting_Start, statusMessage);
    }

    public BaseTaskStatus(JSONArray jsonArray) {
        super(jsonArray);
    }

    public BaseTaskStatus(Object[] values) {
        super(values);
    }

    @Override
    public String toString() {
        return "BaseTaskStatus{" +
                "taskStatisticsPoints=" + Arrays.toString(taskStatisticsPoints) +
                ", totalTaskTimeCost=" + Arrays.toString(totalTaskTimeCost) +
                ", withError=" + withError +
                ", taskStatus=" + taskStatus +
                ", groupId=" + v1 +
                ", taskId=" + v2 +
                ", needToMerge=" + v3 +
                ", statusMessage=" + statusMessage +
                '}';
    }

    /**
     * initialize statistics
     *
     * @param completedPoint completed point
     * @param totalPoints    total points to be executed
     */
    protected void initTaskStatistics(int completedPoint, int totalPoints, CDCStageEnum status) {
        taskStatisticsPoints = new int[]{completedPoint, totalPoints};
        //start, completed time
        totalTaskTimeCost = new long[2];
        // Both timestamps take the same instant, so the execution time is 0 right after
        // initialization or reset.
        Arrays.fill(totalTaskTimeCost, System.currentTimeMillis());
        withError = false;
        taskStatus = status;
        statusMessage = null;
    }

    public void reset(int totalPoints, CDCStageEnum status) {
        // Sets zero completed points, fresh timestamps, a cleared error flag and a cleared
        // message, while group id, task id and merge flag stay as they are.
        initTaskStatistics(0, totalPoints, status);
    }

    public BaseTaskStatus copy() {
        // Only ids, merge flag, total points and message carry over here; the new object starts at
        // Waiting_Start with fresh timestamps and no error flag, and the next line copies the
        // completed count.
        BaseTaskStatus newCopy = new BaseTaskStatus(v1, v2, v3, taskStatisticsPoints[1], statusMessage);
        newCopy.taskStatisticsPoints[0] = taskStatisticsPoints[0];
        return newCopy;
    }

    /**
     * The stage becomes Completed rather than a separate error stage, so callers tell a failure
     * apart through hasError or isWithError.
     */
    public void errorUpdateStatus(String statusMessage) {
        this.setStatusMessage(statusMessage);
        this.setWithError(true);
        this.setTaskStatus(CDCStageEnum.Completed);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    protected int getArraySize() {
        // Five extra slots after the base ones: stage, points array, timestamp array, error flag
        // and message.
        return super.getArraySize() + 5;
    }

    @Override
    protected int serializedArrayStartPos() {
        // Slot 0 is kept for the class name written in appendSerializedArray, so the base values
        // start at slot 1.
        return 1;
    }

    @Override
    protected Object[] appendSerializedArray(int startPos, Object[] targetArray) {
        targetArray = super.appendSerializedArray(startPos, targetArray);
        // The extra fields begin right where the base slots end; the order written below must
        // match the order updateValueArray reads.
        int idx = super.getArraySize();
        targetArray[0] = this.getClass().getName();
        targetArray[idx++] = taskStatus;
        targetArray[idx++] = taskStatisticsPoints;
        targetArray[idx++] = totalTaskTimeCost;
        targetArray[idx++] = withError;
        // With no stage the message slot is not written and keeps whatever the array already held
        // there.
        if (taskStatus != null) {
            targetArray[idx] = statusMessage;
        }
        return targetArray;
    }

    @Override
    protected void updateValueArray(Object[] values) {
        // Reading starts at slot 1 to skip the class name, and the order mirrors
        // appendSerializedArray: group id, task id, merge flag, then stage, points, timestamps,
        // error flag and message.
        int idx = 1;
        this.v1 = getString(values, idx++);
        this.v2 = getString(values, idx++);
        this.v3 = getBoolean(values, idx++);
        // The stage is stored by name; Enum.valueOf throws if the string names no CDCStageEnum
        // constant.
        this.taskStatus = CDCStageEnum.valueOf(getString(values, idx++));
        this.taskStatisticsPoints = getIntArray(values, idx++);
        this.totalTaskTimeCost = getLongArray(values, idx++);
        this.withError = getBoolean(values, idx++);
        this.statusMessage = getString(values, idx);
    }

    @Override
    public void mergeStatus(ITaskStatusEvent targetStatusEvent) {
        // A null event is ignored. Only the completed count is added, so merging an event with 2
        // completed into one with 3 gives 5, while the total, stage and error flag stay unchanged.
        if (targetStatusEvent == null) {
            return;
        }
        this.taskStatisticsPoints[0] += targetStatusEvent.getCompletedPoints();
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public long getTaskExecutionTime() {
        return totalTaskTimeCost[1] - totalTaskTimeCost[0];
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean hasError() {
        return withError;
    }

    public void updateStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public IDataWorkTaskStatusMgr.StatusModelType getStatusEventType() {
        return IDataWorkTaskStatusMgr.StatusModelType.Task_Status;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public String getGroupId() {
        return this.v1;
    }

    /**
     * Replaces the group id held in the first base value.
     */
    public void setGroupKey(String taskKey) {
        this.v1 = taskKey;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public String getTaskId() {
        return this.v2;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public CDCStageEnum getTaskStatus() {
        return this.taskStatus;
    }

    public void setTaskStatus(CDCStageEnum taskStatus) {
        this.taskStatus = taskStatus;
    }

    /**
     * Writes the task id slot, the same value getTaskId returns.
     */
    public void setVersion(String taskId) {
        this.v2 = taskId;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean needMergeStatus() {
        return this.v3;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public void setNeedMergeStatus(boolean mergeStatus) {
        this.v3 = mergeStatus;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public int getCompletedPoints() {
        return taskStatisticsPoints[0];
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public int getTotalPoints() {
        return taskStatisticsPoints[1];
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public long getExecutionTime() {
        // Same calculation as getTaskExecutionTime; both return 0 until the completed timestamp
        // moves past the start.
        return totalTaskTimeCost[1] - totalTaskTimeCost[0];
    }

    public void reportCompletedPoints(int completedPoints) {
        // Adds to the completed count with no bound against the total, so a negative argument
        // lowers it and repeated reports can push it past the total.
        this.taskStatisticsPoints[0] += completedPoints;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isWithError() {
        return withError;
    }

    public void setWithError(boolean withError) {
        this.withError = withError;
    }
}
