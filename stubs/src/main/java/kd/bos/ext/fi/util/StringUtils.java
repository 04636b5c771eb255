// Stand-in for another finance module: string checks (the same as the platform's kd.bos.util.StringUtils).
package kd.bos.ext.fi.util;

public class StringUtils extends kd.bos.util.StringUtils {
}
