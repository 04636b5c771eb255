// Stand-in for the host platform's AbstractTask.
package kd.bos.schedule.executor;

public class AbstractTask {
}
