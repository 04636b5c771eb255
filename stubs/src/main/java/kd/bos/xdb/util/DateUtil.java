// Stand-in for the host platform: date helpers.
package kd.bos.xdb.util;

import java.text.SimpleDateFormat;

public class DateUtil {

    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
