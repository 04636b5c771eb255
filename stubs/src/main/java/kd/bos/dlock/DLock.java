// Stand-in for the host platform's DLock.
package kd.bos.dlock;

public class DLock {
}
