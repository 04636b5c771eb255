/*
 * Names the fields holding yearly cumulative debit and credit in quantity, original currency and
 * local currency; InitBalance gets them by implementing this interface.
 */
package kd.fi.bd.consts;

public interface IBalance {
    /**  借方年累计数量 */
    String YEAR_DEBIT_QTY = "yeardebitqty";
    /** 借方年累计原币 */
    String YEAR_DEBIT_FOR = "yeardebitfor";
    /** 借方年累计本位币 */
    String YEAR_DEBIT_LOCAL = "yeardebitlocal";
    /** 贷方年累计数量 */
    String YEAR_CREDIT_QTY = "yearcreditqty";
    /** 贷方年累计原币 */
    String YEAR_CREDIT_FOR = "yearcreditfor";
    /**  贷方年累计本位币 */
    String YEAR_CREDIT_LOCAL = "yearcreditlocal";
}
