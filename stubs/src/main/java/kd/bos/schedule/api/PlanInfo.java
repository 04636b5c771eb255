// Stand-in for the host platform's PlanInfo.
package kd.bos.schedule.api;

public class PlanInfo {
}
