// Stand-in for the host platform: tracks tasks that run in the background for a client (by task id).
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    private static final Map<String, JobFormInfo> TASKS = new ConcurrentHashMap<>();

    public static boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        if (taskInfo != null && taskInfo.getId() != null && jobFormInfo != null) {
            TASKS.put(taskInfo.getId(), jobFormInfo);
        }
    }

    /** The progress page is display-only; not kept here. */
    public static void setProgressPageId(String taskId, String pageId) {
    }

    /** The task is no longer followed for the client. */
    public static void suspend(JobFormInfo jobFormInfo, String taskId) {
        if (taskId != null) {
            TASKS.remove(taskId);
        }
    }
}
