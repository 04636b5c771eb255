// Stand-in for the host platform: null-safe emptiness checks for arrays.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static <T> boolean isNotEmpty(T[] array) {
        return !isEmpty(array);
    }
}
