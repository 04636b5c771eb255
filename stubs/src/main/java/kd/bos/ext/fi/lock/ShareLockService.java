// Stand-in for another finance module: in-memory locks by key (shared holders or one exclusive holder), waiting up to a timeout.
package kd.bos.ext.fi.lock;

import java.util.HashMap;
import java.util.Map;

public class ShareLockService {
    /** key -> number of shared holders, or -1 when held exclusively. */
    private static final Map<String, Integer> HELD = new HashMap<>();

    public static ShareLockResult requireLock(String key, boolean share, long waitSeconds) {
        long deadline = System.currentTimeMillis() + waitSeconds * 1000L;
        synchronized (HELD) {
            while (true) {
                Integer count = HELD.get(key);
                if (count == null || (share && count > 0)) {
                    HELD.put(key, share ? (count == null ? 1 : count + 1) : -1);
                    return new ShareLockResult(key, share, true, null);
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return new ShareLockResult(key, share, false, "lock is held: " + key);
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return new ShareLockResult(key, share, false, "interrupted: " + key);
                }
            }
        }
    }

    static void release(String key, boolean share) {
        synchronized (HELD) {
            Integer count = HELD.get(key);
            if (count != null && share && count > 1) {
                HELD.put(key, count - 1);
            } else {
                HELD.remove(key);
            }
            HELD.notifyAll();
        }
    }
}
