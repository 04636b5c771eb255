// Stand-in for the host platform: null-safe string helpers (checks, join, split).
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null or only whitespace (a StringBuilder etc. is checked by its text). */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(Object[] array, String separator) {
        if (array == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (array[i] != null) {
                sb.append(array[i]);
            }
        }
        return sb.toString();
    }

    public static String join(Object[] array, char separator) {
        return join(array, String.valueOf(separator));
    }

    public static String join(long[] array, char separator) {
        if (array == null) {
            return null;
        }
        Object[] values = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            values[i] = array[i];
        }
        return join(values, separator);
    }

    /** Joins the elements with no separator. */
    public static String join(Object... elements) {
        return join(elements, "");
    }

    /** Splits on any of the separator characters; empty pieces are left out. */
    public static String[] split(String s, String separatorChars) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringTokenizer tokens = new StringTokenizer(s, separatorChars == null ? " \t\n\r\f" : separatorChars);
        while (tokens.hasMoreTokens()) {
            parts.add(tokens.nextToken());
        }
        return parts.toArray(new String[0]);
    }

    public static String substringBeforeLast(String s, String separator) {
        if (isEmpty(s) || isEmpty(separator)) {
            return s;
        }
        int at = s.lastIndexOf(separator);
        return at < 0 ? s : s.substring(0, at);
    }
}
