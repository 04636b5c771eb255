// Stand-in for the host platform's ScheduleServiceHelper.
package kd.bos.servicehelper.schedule;

public class ScheduleServiceHelper {
}
