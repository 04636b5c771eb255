// Stand-in for the host platform's DateUtil.
package kd.bos.xdb.util;

public class DateUtil {
}
