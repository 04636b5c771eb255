// Stand-in for the host platform's ShareLockResult.
package kd.bos.ext.fi.lock;

public class ShareLockResult {
}
