// Stand-in for the host platform's ThreadService.
package kd.bos.ext.fi.thread;

public class ThreadService {
}
