// Stand-in for the host platform's DLockInfo.
package kd.bos.dlock;

public class DLockInfo {
}
