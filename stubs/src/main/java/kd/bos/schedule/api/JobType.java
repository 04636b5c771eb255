// Stand-in for the host platform: kinds of scheduled jobs.
package kd.bos.schedule.api;

public enum JobType {
    BIZ,
    REALTIME
}
