// Stand-in for the host platform's KDDateFormatUtils.
package kd.bos.service;

public class KDDateFormatUtils {
}
