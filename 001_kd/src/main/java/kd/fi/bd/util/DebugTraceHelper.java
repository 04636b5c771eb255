/*
 * Gives array contents in text, including nested arrays and primitive arrays.
 */
package kd.fi.bd.util;

import java.util.Arrays;

/**
 * 调试日志中对象的文本形式：数组展开其元素，其他对象用其 toString
 */
public class DebugTraceHelper {

    public static String toString(Object obj) {
        if (obj == null) {
            return "null";
        }
        if (obj instanceof Object[]) {
            return Arrays.deepToString((Object[]) obj);
        }
        if (obj.getClass().isArray()) {
            // A primitive array is wrapped so that deepToString can print it, then the outer
            // brackets are stripped: int{1,2} gives "[[1, 2]]", then "[1, 2]".
            return Arrays.deepToString(new Object[]{obj}).replaceAll("^\\[|\\]$", "");
        }
        return obj.toString();
    }
}
