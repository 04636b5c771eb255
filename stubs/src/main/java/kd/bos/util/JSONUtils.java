// Stand-in for the host platform's JSONUtils.
package kd.bos.util;

public class JSONUtils {
}
