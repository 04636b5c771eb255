// Stand-in for the host platform: argument checks that throw on failure.
package kd.bos.orm.util;

public class Assert {

    public static void notNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }
    }

    public static void isTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("condition must be true");
        }
    }
}
