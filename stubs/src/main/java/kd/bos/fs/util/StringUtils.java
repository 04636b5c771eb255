// Stand-in for the host platform's StringUtils.
package kd.bos.fs.util;

public class StringUtils {
}
