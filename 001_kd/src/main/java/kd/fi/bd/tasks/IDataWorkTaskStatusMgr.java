package kd.fi.bd.tasks;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import kd.fi.bd.indexing.constant.CDCStageEnum;

/**
 * 任务状态管理器, 存储和分发任务状态事件
 *
 *
 */
public interface IDataWorkTaskStatusMgr {

    /**
     * Each code tags a status event as describing a group, a single task or a control flag.
     */
    enum StatusModelType {
        Group_Status(0x01), Task_Status(0x02),

        /**
         * 控制标记
         */
        Control_Flag(0x0A);

        int code;

        StatusModelType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Only Control_Flag answers true here.
         */
        public boolean isControlType() {
            return code == Control_Flag.getCode();
        }
    }

    /**
     * 获取任务状态
     *
     * @param groupId 任务组id
     * @param taskId 任务id
     * @param removeFromCache 是否从缓存中移除当前任务/组
     * @return 任务状态信息
     */
    ITaskStatusEvent getTaskStatus(Object groupId, Object taskId, boolean removeFromCache);

    /**
     * 获取任务状态
     *
     * @param taskId 任务id
     * @param removeFromCache 是否从缓存中移除当前任务/组
     * @return 任务状态信息
     */
    default ITaskStatusEvent getTaskStatus(Object taskId, boolean removeFromCache) {
        // For an ungrouped task, the task id is used as its own group id.
        return getTaskStatus(taskId, taskId, removeFromCache);
    }

    /**
     * 获取任务状态
     *
     * @param taskId 任务id
     * @return 任务状态信息
     */
    default ITaskStatusEvent getTaskStatus(Object taskId) {
        return getTaskStatus(taskId, taskId, false);
    }

    /**
     * 获取组状态
     *
     * @param groupId 组id
     * @param removeFromCache 是否从缓存中移除当前组信息
     * @return 组状态事件
     */
    IGroupTaskStatusEvent getGroupStatus(Object groupId, boolean removeFromCache);

    /**
     * 获取组状态
     *
     * @param groupId 组id
     * @return 组状态事件
     */
    default IGroupTaskStatusEvent getGroupStatus(Object groupId) {
        return getGroupStatus(groupId, false);
    }

    /**
     * <pre>
     * 根据分组id
     * 批量获取任务状态信息
     *  </pre>
     *
     * @param groupId 组id
     * @param taskIds 任务id结合
     * @param removeFromCache 是否从缓存中删除任务信息
     * @return
     */
    default Map<Object, ITaskStatusEvent> getTaskStatusBatch(Object groupId, Collection<Object> taskIds,
        boolean removeFromCache) {
        // A LinkedHashMap keeps results in the order of taskIds. A taskId that appears twice
        // leaves a single entry. A null taskIds throws.
        Map<Object, ITaskStatusEvent> resultMap = new LinkedHashMap<>(taskIds.size());
        for (Object taskId : taskIds) {
            resultMap.put(taskId, getTaskStatus(groupId, taskId, removeFromCache));
        }
        return resultMap;
    }

    default Map<Object, ITaskStatusEvent> getGroupTaskStatus(Object groupId,
        BiFunction<Object, CDCStageEnum, Boolean> taskFilter) {
        IGroupTaskStatusEvent groupStatusEvent = getGroupStatus(groupId);
        // A group with no status yields no sub-task ids.
        Iterator<Map.Entry<Object, CDCStageEnum>> taskIds =
            groupStatusEvent == null ? null : groupStatusEvent.getSubTaskIds(taskFilter);

        if (taskIds == null) {
            // A null iterator produces an immutable empty map, so callers must not add to the
            // result.
            return Collections.EMPTY_MAP;
        }
        Map<Object, ITaskStatusEvent> resultMap = new LinkedHashMap<>();
        while (taskIds.hasNext()) {
            Map.Entry<?, CDCStageEnum> taskInfo;
            // Null entries are skipped. The filtered iterator hands back null for every sub-task
            // the filter rejects.
            if ((taskInfo = taskIds.next()) == null) {
                continue;
            }
            Object taskId;
            resultMap.put(taskId = taskInfo.getKey(), getTaskStatus(groupId, taskId, false));
        }
        return resultMap;
    }

    /**
     * 查询任务的状态
     *
     * @param groupId 组id
     * @param taskId 任务id
     * @return true已完成或不存在
     */
    default boolean isTaskCompleted(Object groupId, Object taskId) {
        ITaskStatusEvent statusEvent = getTaskStatus(groupId, taskId, false);
        // A missing status counts as completed, so an unknown id never blocks a wait loop.
        return statusEvent != null ? statusEvent.isCompleted() : true;
    }

    /**
     * 查询任务的状态
     *
     * @param taskId 任务id
     * @return true已完成或不存在
     */
    default boolean isTaskCompleted(Object taskId) {
        return isTaskCompleted(taskId, taskId);
    }

    /**
     * 查询任务的状态
     *
     * @param groupId 组id
     * @return true已完成或不存在
     */
    default boolean isGroupCompleted(Object groupId) {
        ITaskStatusEvent statusEvent = getGroupStatus(groupId, false);
        // An unknown group is treated as completed, the same rule used for tasks.
        return statusEvent != null ? statusEvent.isCompleted() : true;
    }

    /**
     * 提交任务状态事件
     *
     * @param statusEvent 状态事件
     * @return 是否执行成功
     */
    boolean reportTaskStatus(ITaskStatusEvent statusEvent);

    /**
     * 提交任务状态事件
     *
     * @param groupId 组id
     * @param taskId 任务id
     * @param completedPoint 已完成点数据
     * @param newStatusCode 任务状态码
     * @param statusInfo 状态信息
     * @return 是否执行成功
     */
    default boolean reportTaskStatus(Object groupId, Object taskId, int completedPoint, CDCStageEnum newStatusCode,
        String statusInfo) {
        // A null total point count marks a progress update that does not set the task total.
        return reportTaskStatus(buildTaskStatusEvent(groupId, taskId, completedPoint, null, newStatusCode, statusInfo));
    }

    /**
     * 注册新任务状态事件
     *
     * @param groupId
     * @param taskId
     * @param completedPoint 已完成的统计点
     * @param taskTotalPoint 任务总计点
     * @param newStatusCode 任务状态码
     * @param statusInfo 状态信息
     * @return 是否执行成功
     */
    default boolean registerNewTaskStatus(Object groupId, Object taskId, int completedPoint, int taskTotalPoint,
        CDCStageEnum newStatusCode, String statusInfo) {
        return reportTaskStatus(
            buildTaskStatusEvent(groupId, taskId, completedPoint, taskTotalPoint, newStatusCode, statusInfo));
    }

    /**
     * 提交任务组状态事件
     *
     * @param groupId 组id
     * @param completedPoint 已完成的统计点
     * @param taskTotalPoint 任务总计点
     * @param newStatusCode 任务状态码
     * @param statusInfo 状态信息
     * @return 是否提交成功
     */
    default boolean registerGroupStatus(Object groupId, int completedPoint, int taskTotalPoint,
        CDCStageEnum newStatusCode, String statusInfo) {
        // A null taskId makes this a group-level event.
        return reportTaskStatus(
            buildTaskStatusEvent(groupId, null, completedPoint, taskTotalPoint, newStatusCode, statusInfo));
    }

    /**
     * 提交任务组状态事件
     * NOTE:
     *  taskTotalPoint没有值
     *
     * @param groupId 组id
     * @param completedPoint 已完成的统计点
     * @param newStatusCode 状态码
     * @param statusInfo 状态信息
     * @return 总是返回true
     */
    default boolean reportGroupStatus(Object groupId, int completedPoint, CDCStageEnum newStatusCode,
        String statusInfo) {
        // The result of reportTaskStatus is discarded, so this always returns true, even when
        // reporting failed.
        reportTaskStatus(buildTaskStatusEvent(groupId, null, completedPoint, null, newStatusCode, statusInfo));
        return true;
    }

    /**
     * 构建状态事件
     *
     * @param groupId
     * @param taskId
     * @param completedPoint
     * @param taskTotalPoint
     * @param newStatusCode
     * @param statusInfo
     * @return
     */
    ITaskStatusEvent buildTaskStatusEvent(Object groupId, Object taskId, int completedPoint, Integer taskTotalPoint,
        CDCStageEnum newStatusCode, String statusInfo);

    /**
     * 取消任务
     *
     * @param groupId 任务组id
     * @param taskId 任务id
     */
    void cancelTask(Object groupId, Object taskId);

    /**
     * 取消任务
     *
     * @param taskId 任务id
     */
    default void cancelTask(Object taskId) {
        cancelTask(taskId, taskId);
    }

    /**
     * 取消任务组
     *
     * @param groupId 任务组id
     */
    void cancelGroup(Object groupId);

    /**
     * 查询任务的状态
     *
     * @param groupId 组id
     * @param taskId 任务id
     * @return true已被取消或不存在
     */
    default boolean isTaskCancelled(Object groupId, Object taskId) {
        ITaskStatusEvent statusEvent = getTaskStatus(groupId, taskId, false);
        // A missing status counts as cancelled, so workers that poll this stop when their status
        // is gone.
        return statusEvent != null ? statusEvent.isCancelled() : true;
    }

    /**
     * 查询任务的状态
     *
     * @param taskId 任务id
     * @return true已被取消或不存在
     */
    default boolean isTaskCancelled(Object taskId) {
        return isTaskCancelled(taskId, taskId);
    }

    /**
     * 查询任务的状态
     *
     * @param groupId 组id
     * @return true已被取消或不存在
     */
    default boolean isGroupCancelled(Object groupId) {
        ITaskStatusEvent statusEvent = getGroupStatus(groupId, false);
        // An unknown group is reported as cancelled.
        return statusEvent != null ? statusEvent.isCancelled() : true;
    }
}
