// Stand-in for the host platform's ExceptionUtil.
package kd.bos.xdb.exception;

public class ExceptionUtil {
}
