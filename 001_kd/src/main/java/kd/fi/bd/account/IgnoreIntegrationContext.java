/*
 * Flags the current thread while an instance is open: the constructor sets the thread-local and
 * close clears it.
 */
package kd.fi.bd.account;

public class IgnoreIntegrationContext implements AutoCloseable {
    public static final ThreadLocal<IgnoreIntegrationContext> instance = new ThreadLocal<>();

    public IgnoreIntegrationContext() {
        instance.set(this);
    }

    @Override
    public void close() {
        instance.remove();
    }
}
