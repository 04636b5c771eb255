// Stand-in for the host platform's JobInfo.
package kd.bos.schedule.api;

public class JobInfo {
}
