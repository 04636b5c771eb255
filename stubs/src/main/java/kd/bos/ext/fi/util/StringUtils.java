// Stand-in for the host platform's StringUtils.
package kd.bos.ext.fi.util;

public class StringUtils {
}
