// Stand-in for the host platform: the job scheduler; jobs are recorded, plans accepted, nothing is run.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    private static final Map<String, JobInfo> JOBS = new ConcurrentHashMap<>();

    public static void createPlan(PlanInfo plan) {
    }

    /** Records the job and returns its new task id. */
    public static String dispatch(JobInfo job) {
        String taskId = UUID.randomUUID().toString();
        JOBS.put(taskId, job);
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
