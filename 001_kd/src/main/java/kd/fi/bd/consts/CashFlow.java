package kd.fi.bd.consts;

/**
 * 现金流量表
 * 
 */
public class CashFlow {
    /**
     * 现金流量表实体
     */
    public static final String ENTITY = "gl_cashflow";
    /**
     * 截止期间
     */
    public static final String END_PERIOD = "endperiod";
    /**
     * 金额
     */
    public static final String AMOUNT = "amount";
    /**
     * 凭证数
     */
    public static final String COUNT = "count";
}
