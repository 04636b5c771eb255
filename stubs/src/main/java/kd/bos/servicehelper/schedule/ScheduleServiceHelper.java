// Stand-in for the host platform: the job scheduler; jobs are recorded and run at once on a thread pool, plans accepted.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

public class ScheduleServiceHelper {

    private static final Map<String, JobInfo> JOBS = new ConcurrentHashMap<>();

    public static void createPlan(PlanInfo plan) {
    }

    /** Records the job, runs its task class with the job's parameters on a pool thread and returns the new task id. */
    public static String dispatch(JobInfo job) {
        String taskId = UUID.randomUUID().toString();
        JOBS.put(taskId, job);
        ThreadPools.executeOnce("schedule-" + job.getName(), () -> {
            try {
                AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
                task.setTaskId(taskId);
                task.execute(RequestContext.get(), job.getParams());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return taskId;
    }

    public static TaskInfo queryTask(String taskId) {
        return new TaskInfo();
    }

    public static void stopTask(String taskId) {
        JOBS.remove(taskId);
    }

    public static Map<String, JobInfo> getJobs() {
        return JOBS;
    }
}
