/*
 * Extends the base task status record with an ordered map from sub-task id to stage. One object
 * thus tracks a group's points, error flag and message along with each member's stage. Sub-tasks
 * are added by register, report and update calls, and by merging another group record, which only
 * adds ids not yet present. For array serialization the map occupies one extra slot after the base
 * values, and each stage is rebuilt from its enum name on reading.
 */
package kd.fi.bd.tasks.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.tasks.IGroupTaskStatusEvent;
import kd.fi.bd.tasks.ITaskStatusEvent;
import kd.fi.bd.util.data.IDataValueUtil;

/**
 * 任务组状态对象
 *
 *
 */
public class BaseTaskGroupStatus extends BaseTaskStatus implements IGroupTaskStatusEvent<String, String> {

    /**
     * Insertion-ordered, so getSubTaskIds yields sub-tasks in the order they were first added.
     */
    protected Map<String, CDCStageEnum> subTaskStatus;

    /**
     * 初始化任务组状态
     *
     * @param groupId          任务组 id
     * @param needToMerge      是否合并统计点和任务点、组耗时
     * @param completedPoint   已执行统计点
     * @param taskTotalPoints  统计点总数
     * @param newTaskStatus    任务状态
     * @param statusMessage    任务信息
     */
    public BaseTaskGroupStatus(String groupId, boolean needToMerge, int completedPoint, int taskTotalPoints,
                               CDCStageEnum newTaskStatus, String statusMessage) {
        super(groupId, null, needToMerge, completedPoint, taskTotalPoints, newTaskStatus, statusMessage);
        this.subTaskStatus = new LinkedHashMap<>(8);
    }

    /**
     * 以等待开始状态、0个已执行统计点初始化任务组状态
     * @param groupId
     * @param needToMerge
     * @param taskTotalPoints
     */
    public BaseTaskGroupStatus(String groupId, boolean needToMerge, int taskTotalPoints, String statusMessage) {
        this(groupId, needToMerge, 0, taskTotalPoints, CDCStageEnum.Waiting_Start,statusMessage);
    }

    /**
     * 从阿里json数组初始化状态信息对象
     *
     * @param jsonArray json阵列
     */
    public BaseTaskGroupStatus(JSONArray jsonArray) {
        super(jsonArray);
    }

    public BaseTaskGroupStatus(Object[] values) {
        super(values);
    }

    @Override
    public String toString() {
        return "BaseTaskGroupStatus{" +
                "taskStatisticsPoints=" + Arrays.toString(taskStatisticsPoints) +
                ", totalTaskTimeCost=" + Arrays.toString(totalTaskTimeCost) +
                ", withError=" + withError +
                ", groupId=" + v1 +
                ", taskId=" + v2 +
                ", needToMerge=" + v3 +
                ", statusMessage=" + statusMessage +
                ", subTaskStatus=" + subTaskStatus +
                '}';
    }

    public void reportSubTaskStatus(String taskId, CDCStageEnum status) {
        // Adds the id or overwrites its stage. Unlike updateSubTaskStatus, it leaves the error
        // flag and message alone.
        subTaskStatus.put(taskId, status);
    }

    public void registerSubTaskStatus(Collection<String> taskIds) {
        if (taskIds != null) {
            // Ids already present are reset to Waiting_Start; a null collection is ignored.
            taskIds.forEach(taskId -> subTaskStatus.put(taskId, CDCStageEnum.Waiting_Start));
        }
    }

    @Override
    public void reset(int totalPoints, CDCStageEnum status) {
        initTaskStatistics(0, totalPoints, status);
        // Drops all sub-tasks after resetting the points to 0 of the new total.
        subTaskStatus.clear();
    }

    @Override
    public BaseTaskGroupStatus copy() {
        // The new object gets its own map filled with the same entries, so later changes to one
        // map do not show in the other.
        BaseTaskGroupStatus newCopy = new BaseTaskGroupStatus(v1,v3,taskStatisticsPoints[0], taskStatisticsPoints[1], this.taskStatus,this.statusMessage);
        subTaskStatus.entrySet().forEach(en -> newCopy.subTaskStatus.put(en.getKey(),en.getValue()));
        return newCopy;
    }

    @Override
    public void mergeStatus(ITaskStatusEvent targetStatusEvent) {
        super.mergeStatus(targetStatusEvent);
        if (targetStatusEvent instanceof IGroupTaskStatusEvent) {
            // 只补充本对象中尚未登记的子任务
            Iterator<Map.Entry<?, CDCStageEnum>> it =
                    ((IGroupTaskStatusEvent) targetStatusEvent).getSubTaskIds();

            if (it != null) {
                while (it.hasNext()) {
                    Map.Entry<?, CDCStageEnum> taskInfo;
                    if ((taskInfo = it.next())!=null) {
                        // Entries already held keep their own stage, so merging never overwrites a
                        // sub-task's state. For example, holding a=Completed and merging
                        // a=Processing, b=Started leaves a=Completed and adds b=Started.
                        if(!subTaskStatus.containsKey(taskInfo.getKey())){
                            subTaskStatus.put(String.valueOf(taskInfo.getKey()), taskInfo.getValue());
                        }
                    }
                }
            }
        }
    }

    @Override
    public Iterator<Map.Entry<String, CDCStageEnum>> getSubTaskIds() {
        // Iterates over the live map; removing through this iterator removes the sub-task from the
        // group.
        return this.subTaskStatus.entrySet().iterator();
    }

    @Override
    public int getSubTaskCnt() {
        return subTaskStatus.size();
    }

    @Override
    public void updateSubTaskStatus(String taskId, CDCStageEnum newStatus, boolean hasError, Object statusMessage) {
        subTaskStatus.put(taskId, newStatus);
        // The error flag is sticky: once it is true, a later update with hasError false keeps it
        // true.
        if (!this.withError) {
            this.withError = hasError;
        }
        // The message is replaced on every update, and a null message clears the previous one.
        this.statusMessage = statusMessage != null ? String.valueOf(statusMessage) : null;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    protected int getArraySize() {
        // One extra slot holds the sub-task map.
        return super.getArraySize() + 1;
    }

    @Override
    protected int serializedArrayStartPos() {
        return 1;
    }

    @Override
    protected Object[] appendSerializedArray(int startPos, Object[] targetArray) {
        targetArray = super.appendSerializedArray(startPos, targetArray);
        int idx = super.getArraySize();
        // The map goes in the slot right after the base values, the same index updateValueArray
        // reads from.
        targetArray[idx] = this.subTaskStatus;

        return targetArray;
    }

    @Override
    protected void updateValueArray(Object[] values) {
        super.updateValueArray(values);
        int idx = super.getArraySize();
        Map<String, Object> buf = IDataValueUtil.parseMap(IDataValueUtil.getJSONObject(values, idx));
        if (buf != null) {
            this.subTaskStatus = new LinkedHashMap<>(buf.size());
            // Each stage is stored as its enum name. A name that is not a CDCStageEnum constant
            // makes valueOf throw IllegalArgumentException.
            buf.entrySet().forEach(en ->
                    this.subTaskStatus.put(en.getKey(), CDCStageEnum.valueOf(String.valueOf(en.getValue()))));
        } else {
            // When parseMap gives null, the group starts with an empty map, so later puts do not
            // fail.
            subTaskStatus = new LinkedHashMap<>(8);
        }
    }
}
