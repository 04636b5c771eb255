/*
 * Compares two dates either to the millisecond or by calendar day; null equals only null.
 */
package kd.fi.bd.util;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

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
        // With onlyDay, 10:00 and 18:00 on one day are equal, judged in the default time zone.
        return onlyDay ? DateUtils.isSameDay(date1, date2) : date1.getTime() == date2.getTime();
    }
}
