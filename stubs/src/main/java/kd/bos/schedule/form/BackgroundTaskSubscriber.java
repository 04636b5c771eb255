// Stand-in for the host platform: follows a background task until it ends, then drops it from the client's tasks.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private final RequestContext context;
    private final JobFormInfo jobFormInfo;
    private final String taskId;
    private volatile boolean done;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.context = context;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        try {
            while (true) {
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                if (taskInfo == null || taskInfo.isTaskEnd()) {
                    break;
                }
                Thread.sleep(1000L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            TaskClientProxy.suspend(jobFormInfo, taskId);
            done = true;
        }
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public RequestContext getContext() {
        return context;
    }

    public boolean isDone() {
        return done;
    }
}
