// Stand-in for the host platform: wraps any throwable as an unchecked exception.
package kd.bos.xdb.exception;

public class ExceptionUtil {

    public static RuntimeException wrap(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }
}
