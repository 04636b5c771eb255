// Stand-in for the host platform's KDBizException.
package kd.bos.exception;

public class KDBizException {
}
