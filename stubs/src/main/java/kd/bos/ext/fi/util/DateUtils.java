// Stand-in for the host platform's DateUtils.
package kd.bos.ext.fi.util;

public class DateUtils {
}
