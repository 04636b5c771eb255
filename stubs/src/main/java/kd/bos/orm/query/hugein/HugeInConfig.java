// Stand-in for the host platform: limits for long "in" value lists.
package kd.bos.orm.query.hugein;

public class HugeInConfig {

    private static final int IN_THRESHOLD = 1000;
    private static final int MAX_IN_SIZE = 1000000;

    public static int inThreshold() {
        return IN_THRESHOLD;
    }

    public static void limitInSize(int size) {
        if (size > MAX_IN_SIZE) {
            throw new IllegalArgumentException("too many values in an in-list: " + size + " > " + MAX_IN_SIZE);
        }
    }
}
