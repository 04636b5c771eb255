// Stand-in for the host platform's JobType.
package kd.bos.schedule.api;

public class JobType {
}
