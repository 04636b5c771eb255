// Stand-in for the host platform's ExceptionUtils.
package kd.bos.util;

public class ExceptionUtils {
}
