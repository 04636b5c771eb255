/*
 * Maps each period comparison type id chosen in the UI to a function that turns a book's current
 * period id into the period id to query.
 */
package kd.fi.bd.plugin;

import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.PeriodUtil;

public enum CustomCompare {
    CURPERIOD("865760366578131968", periodId -> periodId),
    /**
     * Previous and next periods are looked up through PeriodUtil; when none exists, the function
     * yields -1 instead of null.
     */
    PREVPERIOD("865760791251411968", periodId -> {
        DynamicObject previousPeriodDyn = PeriodUtil.getPreviousPeriod(periodId);
        return previousPeriodDyn == null ? -1L : previousPeriodDyn.getLong("id");
    }),
    NEXTPERIOD("865760640340354048", periodId -> {
        DynamicObject nextPeriodDyn = PeriodUtil.getNextPeriod(periodId);
        return nextPeriodDyn == null ? -1L : nextPeriodDyn.getLong("id");
    })
    ;

    private final String id;
    private final Function<Long, Long> parseFunc;

    CustomCompare(String id, Function<Long, Long> parseFunc) {
        this.id = id;
        this.parseFunc = parseFunc;
    }

    public String getId() {
        return id;
    }

    public Function<Long, Long> getParseFunc() {
        return parseFunc;
    }

    /**
     * @param compareTypeId 界面选定的期间比较类型
     * @return 对应的期间比较类型
     */
    public static CustomCompare fromComareTypeId(String compareTypeId) {
        // Switching on a null String throws NullPointerException; any id other than the three
        // constants' ids throws IllegalArgumentException.
        switch (compareTypeId) {
            case "865760366578131968":
                return CURPERIOD;
            case "865760791251411968":
                return PREVPERIOD;
            case "865760640340354048":
                return NEXTPERIOD;
            default:
                throw new IllegalArgumentException("compareTypeId:" + compareTypeId);
        }
    }
}
