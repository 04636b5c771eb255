// Stand-in for the host platform's TaskClientProxy.
package kd.bos.schedule.form;

public class TaskClientProxy {
}
