// Stand-in for another finance module: result of a share-lock request; close() releases a held lock.
package kd.bos.ext.fi.lock;

public class ShareLockResult implements AutoCloseable {
    private final String key;
    private final boolean share;
    private final boolean locked;
    private final String message;
    private boolean released;

    public ShareLockResult(String key, boolean share, boolean locked, String message) {
        this.key = key;
        this.share = share;
        this.locked = locked;
        this.message = message;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void close() {
        if (locked && !released) {
            released = true;
            ShareLockService.release(key, share);
        }
    }
}
