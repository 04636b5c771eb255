// Stand-in for the host platform: a date format (yyyy-MM-dd) for a time zone.
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class KDDateFormatUtils {

    public static DateFormat getDateFormat(TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(timeZone);
        return format;
    }
}
