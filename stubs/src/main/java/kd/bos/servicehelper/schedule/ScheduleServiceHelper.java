// Stand-in for the host platform: the job scheduler; plans and jobs are recorded, nothing is run.
package kd.bos.servicehelper.schedule;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    private static final List<PlanInfo> PLANS = new CopyOnWriteArrayList<>();
    private static final Map<String, JobInfo> JOBS = new ConcurrentHashMap<>();

    public static void createPlan(PlanInfo plan) {
        PLANS.add(plan);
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

    public static List<PlanInfo> getPlans() {
        return PLANS;
    }

    public static Map<String, JobInfo> getJobs() {
        return JOBS;
    }
}
