/*
 * Gathers the field keys of the opening-balance entity: opening debit and credit and yearly actual
 * profit-and-loss debit and credit, each in quantity, original currency and local currency, plus
 * local currency, a deleted flag and three tab keys; the yearly totals come from IBalance.
 */
package kd.fi.bd.consts;

/**
 * Implementing IBalance lets callers write InitBalance.YEAR_DEBIT_QTY and the other yearly keys as
 * if declared here; ENTITY equals EntityName.INITBALANCE.
 */
public class InitBalance implements IBalance,BaseDataField {
    /** 期初余额 */
    public static final String ENTITY = "gl_initbalance";
    /** 期初借方数量 */
    public static final String BEGIN_DEBITQTY = "begindebitqty";
    /** 期初借方原币 */
    public static final String BEGIN_DEBITFOR = "begindebitfor";
    /** 期初借方本位币 */
    public static final String BEGIN_DEBITLOCAL = "begindebitlocal";
    /** 期初贷方数量 */
    public static final String BEGIN_CREDITQTY = "begincreditqty";
    /** 期初贷方原币 */
    public static final String BEGIN_CREDITFOR = "begincreditfor";
    /** 期初贷方本位币 */
    public static final String BEGIN_CREDITLOCAL = "begincreditlocal";
    /** 本年实际借方损益数量 */
    public static final String YEAR_PROFIT_DEBIT_QTY = "yearprofitdebitqty";
    /** 本年实际借方损益原币 */
    public static final String YEAR_PROFIT_DEBIT_FOR = "yearprofitdebitfor";
    /** 本年实际借方损益本位币 */
    public static final String YEAR_PROFIT_DEBIT_LOCAL = "yearprofitdebitlocal";
    /** 本年实际贷方损益数量 */
    public static final String YEAR_PROFIT_CREDIT_QTY = "yearprofitcreditqty";
    /** 本年实际贷方损益原币 */
    public static final String YEAR_PROFIT_CREDIT_FOR = "yearprofitcreditfor";
    /** 本年实际贷方损益本位币 */
    public static final String YEAR_PROFIT_CREDIT_LOCAL = "yearprofitcreditlocal";
    /** 本位币 */
    public static final String CURLOCAL = "curlocal";
    /** 是否删除*/
    public static final String ISDELETED = "isdeleted";
    /** 期初分录 */
    public static final String TAB_BEGIN = "tabbegin";
    /** 借贷方累计发生额 */
    public static final String TAB_YEAR = "tabyear";
    /** 借贷方实际损益累计发生额 */
    public static final String TAB_YEARPROFIT = "tabyearprofit";


}
