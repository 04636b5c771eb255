// Stand-in for the host platform's ErrorCodeUtils.
package kd.bos.login.utils;

public class ErrorCodeUtils {
}
