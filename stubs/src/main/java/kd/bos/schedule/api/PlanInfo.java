// Stand-in for the host platform: a schedule plan (when a job runs).
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {
    private String number;
    private String name;
    private String jobId;
    private boolean enable;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /** Times are not used here (nothing is run). */
    public void setStartTime(Calendar startTime) {
    }

    public void setEndTime(Calendar endTime) {
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
