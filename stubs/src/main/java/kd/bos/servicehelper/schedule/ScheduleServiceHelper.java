// Stand-in for the host platform: the job scheduler; jobs are recorded and run at once on a thread pool, their task state kept, plans accepted.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

public class ScheduleServiceHelper {

    private static final Map<String, JobInfo> JOBS = new ConcurrentHashMap<>();
    private static final Map<String, AbstractTask> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String> STATUS = new ConcurrentHashMap<>();

    public static void createPlan(PlanInfo plan) {
    }

    /**
     * Records the job, runs its task class with the job's parameters on a pool thread and returns the new task id.
     * The task is RUNNING until it returns (COMPLETED), throws (FAILED) or is stopped (STOPPED).
     */
    public static String dispatch(JobInfo job) {
        String taskId = UUID.randomUUID().toString();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        task.setTaskId(taskId);
        JOBS.put(taskId, job);
        TASKS.put(taskId, task);
        STATUS.put(taskId, "RUNNING");
        ThreadPools.executeOnce("schedule-" + job.getName(), () -> {
            try {
                task.execute(RequestContext.get(), job.getParams());
                STATUS.replace(taskId, "RUNNING", "COMPLETED");
            } finally {
                STATUS.replace(taskId, "RUNNING", "FAILED");
            }
        });
        return taskId;
    }

    /** The dispatched task's state: status, the progress and text it fed back, its custom data as JSON; null for an unknown id. */
    public static TaskInfo queryTask(String taskId) {
        AbstractTask task = taskId == null ? null : TASKS.get(taskId);
        if (task == null) {
            return null;
        }
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setStatus(STATUS.get(taskId));
        info.setProgress(task.getProgress());
        info.setDesc(task.getProgressDesc());
        info.setData(task.getCustomData() == null ? null : SerializationUtils.toJsonString(task.getCustomData()));
        return info;
    }

    /** Marks a running task STOPPED (the task's thread is not interrupted) and drops its job. */
    public static void stopTask(String taskId) {
        STATUS.replace(taskId, "RUNNING", "STOPPED");
        JOBS.remove(taskId);
    }

    public static Map<String, JobInfo> getJobs() {
        return JOBS;
    }
}
