// Stand-in for the host platform: named locks held in memory; a key held by one DLock object cannot be taken by another until unlocked.
package kd.bos.dlock;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.instance.Instance;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new HashMap<>();
    private static final Map<String, DLockInfo> INFOS = new HashMap<>();

    private final String key;
    private final String desc;

    private DLock(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public static DLock create(String key) {
        return new DLock(key, null);
    }

    public static DLock create(String key, String desc) {
        return new DLock(key, desc);
    }

    /** The same DLock object may take its key again while it holds it. */
    public static DLock createReentrant(String key) {
        return new DLock(key, null);
    }

    /**
     * No lock mode is switched here; the same DLock comes back unchanged and locks as before.
     */
    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        synchronized (HOLDERS) {
            DLock holder = HOLDERS.get(key);
            if (holder != null && holder != this) {
                return false;
            }
            if (holder == null) {
                HOLDERS.put(key, this);
                INFOS.put(key, new DLockInfo(key, desc, new Date()));
            }
            return true;
        }
    }

    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HOLDERS) {
            while (!tryLock()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HOLDERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public void unlock() {
        synchronized (HOLDERS) {
            if (HOLDERS.get(key) == this) {
                clear(key);
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    public static DLockInfo getLockInfo(String key) {
        synchronized (HOLDERS) {
            return INFOS.get(key);
        }
    }

    public static void forceClear(String key) {
        synchronized (HOLDERS) {
            clear(key);
        }
    }

    public static void forceUnlock(String... keys) {
        synchronized (HOLDERS) {
            for (String key : keys) {
                clear(key);
            }
        }
    }

    /**
     * Only the running instance's own id counts as alive here, so the id of any other instance
     * gives false even while that instance runs, unlike the platform, which checks the other
     * instance itself.
     */
    public static boolean isInstanceAlive(String instanceId) {
        return Instance.getInstanceId().equals(instanceId);
    }

    private static void clear(String key) {
        HOLDERS.remove(key);
        INFOS.remove(key);
        HOLDERS.notifyAll();
    }
}
