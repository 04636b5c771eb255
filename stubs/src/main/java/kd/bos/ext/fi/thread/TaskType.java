// Stand-in for the host platform's TaskType.
package kd.bos.ext.fi.thread;

public class TaskType {
}
