/*
 * Keeps the field names of the accounting, group and two auxiliary local currencies, plus a debit
 * marker whose value is 0.
 */
package kd.fi.bd.consts;

/**
 * 多币种常量类
 */
public class MulCurCons {
    /**
     * 核算本位币、集团本位币、辅助核算一本位币、辅助核算二本位币的字段名称
     */
    public static final String NUMBER_LOCAL_CUR = "LocalCurrency";
    public static final String NUMBER_GRP_LOCAL_CUR = "GrpLocalCurrency";
    public static final String NUMBER_SEC_LOCAL_CUR = "SecLocalCurrency";
    public static final String NUMBER_TRD_LOCAL_CUR = "TrdLocalCurrency";
    public static final int VOUCHER_DEBIT = 0;

}
