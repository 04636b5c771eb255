// Stand-in for the host platform's ShareLockService.
package kd.bos.ext.fi.lock;

public class ShareLockService {
}
