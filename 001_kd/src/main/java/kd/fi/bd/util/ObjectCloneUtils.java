/*
 * Makes shallow copies of arrays, ArrayList, HashSet, HashMap and Date. Elements are shared with
 * the source, and any other object is returned as the same reference.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 对象克隆工具类
 */
public class ObjectCloneUtils {
    public static Object cloneObject(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj.getClass().isArray()) {
            Object[] arrays = (Object[]) obj;
            // Copies the array slots only; the elements themselves are shared.
            return Arrays.copyOf(arrays, arrays.length);

        } else if (obj instanceof ArrayList) {
            return ((ArrayList)obj).clone();

        } else if (obj instanceof HashSet) {
            return ((HashSet)obj).clone();

        } else if (obj instanceof HashMap) {
            return ((HashMap)obj).clone();

        } else if (obj instanceof Date) {
            return ((Date)obj).clone();

        } else {
            return obj;
        }
    }
}
