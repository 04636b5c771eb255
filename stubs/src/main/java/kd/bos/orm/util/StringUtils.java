// Stand-in for the host platform's StringUtils.
package kd.bos.orm.util;

public class StringUtils {
}
