// Stand-in for the host platform's TaskInfo.
package kd.bos.schedule.api;

public class TaskInfo {
}
