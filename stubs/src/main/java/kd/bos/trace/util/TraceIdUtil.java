// Stand-in for the host platform's TraceIdUtil.
package kd.bos.trace.util;

public class TraceIdUtil {
}
