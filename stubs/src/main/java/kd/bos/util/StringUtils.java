// Stand-in for the host platform's StringUtils.
package kd.bos.util;

public class StringUtils {
}
