package kd.fi.bd.consts;

/**
 * 
 * 科目余额表
 */
public class Balance implements IBalance, BaseDataField {
     /**
     * 科目余额表
     */
    public static final String ENTITY = "gl_balance";
    /**
     * 科目余额实体
     */
    public static final String ACCT_BAL_ENTITY = "gl_acctbalance";
     /**
     * 叶子节点字段
     */
    public static final String TAG_LEAF = "_tag_leaf";
    /**
     * 科目期间
     */
    public static final String END_PERIOD = "endperiod";
    /**
     * 期初数量
     */
    public static final String BEGIN_QTY = "beginqty";
    /**
     * 期初原币
     */
    public static final String BEGIN_FOR = "beginfor";
    /**
     * 期初本币
     */
    public static final String BEGIN_LOCAL = "beginlocal";
    /**
     * 借方数量
     */
    public static final String DEBIT_QTY = "debitqty";
    /**
     * 借方原币
     */
    public static final String DEBIT_FOR = "debitfor";
    /**
     * 借方本币
     */
    public static final String DEBIT_LOCAL = "debitlocal";
    /**
     * 贷方数量
     */
    public static final String CREDIT_QTY = "creditqty";
    /**
     * 贷方原币
     */
    public static final String CREDIT_FOR = "creditfor";
    /**
     * 贷方本币
     */
    public static final String CREDIT_LOCAL = "creditlocal";
    /**
     * 期末数量
     */
    public static final String END_QTY = "endqty";
    /**
     * 期末原币
     */
    public static final String END_FOR = "endfor";
    /**
     * 期末本币
     */
    public static final String END_LOCAL = "endlocal";
    /**
     * 凭证数
     */
    public static final String COUNT = "count";
    /**
     * 计量单位
     */
    public static final String MEASUREUNIT = "measureunit";
}
