package kd.fi.bd.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * 日期比较
 */
public class Dates {

    /**
     * @param onlyDay true 时只比较年月日，忽略时分秒
     * @return 两个日期是否不同；都为 null 时相同
     */
    public static boolean notEquals(Date date1, Date date2, boolean onlyDay) {
        return !equals(date1, date2, onlyDay);
    }

    public static boolean equals(Date date1, Date date2, boolean onlyDay) {
        if (date1 == null || date2 == null) {
            return date1 == date2;
        }
        if (!onlyDay) {
            return date1.getTime() == date2.getTime();
        }
        return Objects.equals(truncate(date1), truncate(date2));
    }

    private static Date truncate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
