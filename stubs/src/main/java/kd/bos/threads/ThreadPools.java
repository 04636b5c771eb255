// Stand-in for the host platform's ThreadPools.
package kd.bos.threads;

public class ThreadPools {
}
