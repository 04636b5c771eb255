// Stand-in for the host platform: per-thread operation context.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext context) {
        CURRENT.set(context == null ? new OperationContext() : context);
    }
}
