package kd.fi.bd.tasks;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiFunction;

import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.util.iterators.IteratorFormatConvertWrap;

public interface IGroupTaskStatusEvent<GRP_ID extends Serializable, TASK_ID extends Serializable>
    extends ITaskStatusEvent<GRP_ID, TASK_ID> {

    Iterator<Map.Entry<TASK_ID, CDCStageEnum>> getSubTaskIds();

    /**
     * <pre>
     * 遍历子任务
     * </pre>
     *
     * @param taskFilter 任务过滤器, 返回true的子级任务才被反馈
     * @return 任务id集合
     *
     */
    default Iterator<Map.Entry<TASK_ID, CDCStageEnum>> getSubTaskIds(
        BiFunction<Object, CDCStageEnum, Boolean> taskFilter) {
        // Rejected or null entries become null instead of being removed, so callers must skip
        // nulls while iterating.
        return new IteratorFormatConvertWrap<>(getSubTaskIds(),
            (seq, en) -> en == null || !taskFilter.apply(en.getKey(), en.getValue()) ? null : en);
    }

    int getSubTaskCnt();

    /**
     * 更新任务状态
     *
     * @param taskId 指定任务id
     * @param newStatus 新状态码
     * @param hasError 是否有错误
     * @param statusMessage 新状态信息
     */
    void updateSubTaskStatus(TASK_ID taskId, CDCStageEnum newStatus, boolean hasError, Object statusMessage);
}
