// Stand-in for the host platform: tracks tasks that run in the background for a client (by task id).
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    private static final Map<String, JobFormInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    public static boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        if (taskInfo != null && taskInfo.getId() != null && jobFormInfo != null) {
            TASKS.put(taskInfo.getId(), jobFormInfo);
        }
    }

    public static void setProgressPageId(String taskId, String pageId) {
        if (taskId != null) {
            PROGRESS_PAGES.put(taskId, pageId == null ? "" : pageId);
        }
    }

    public static String getProgressPageId(String taskId) {
        return taskId == null ? null : PROGRESS_PAGES.get(taskId);
    }

    /** The task is no longer followed for the client. */
    public static void suspend(JobFormInfo jobFormInfo, String taskId) {
        if (taskId != null) {
            TASKS.remove(taskId);
        }
    }
}
