// Stand-in for the host platform: string checks.
package kd.bos.fs.util;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
