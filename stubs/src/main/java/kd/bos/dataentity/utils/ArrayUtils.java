// Stand-in for the host platform's ArrayUtils.
package kd.bos.dataentity.utils;

public class ArrayUtils {
}
