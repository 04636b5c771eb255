// Stand-in for the host platform's ThreadPool.
package kd.bos.threads;

public class ThreadPool {
}
