/*
 * Holds the period entity key, its field names and three numeric period constants; nothing here
 * computes with them.
 */
package kd.fi.bd.consts;

/**
 * ENTITY here equals EntityName.PERIOUD, so either constant names the same entity.
 */
public class Period implements BaseDataField{
    /** 期间最大值 */
    public static final Long MAX_PERIOD = 99999999999L;

    /** 分期类型在期间中的位权 */
    public static final Long TYPE_PERIOD_L = 100000000L;

    /** 年期间 后4位 */
    public static final Long YEAR_PERIOD_L = 10000L;


    /** 期间 */
    public static final String ENTITY = "bd_period";
    /** 分期类型 */
    public static final String PERIODTYPE = "periodtype";
    /** 开始日期 */
    public static final String BEGINDATE = "begindate";
    /** 结束日期 */
    public static final String ENDDATE = "enddate";
    /** 是否调整期间 */
    public static final String IS_ADJUST = "isadjustperiod";
    /** 年 */
    public static final String PERIOD_YEAR = "periodyear";

}
