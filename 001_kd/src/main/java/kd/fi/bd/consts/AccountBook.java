/*
 * Lists the field keys of the account book entity "gl_accountbook" as string constants. Some are
 * dotted paths that reach into a referenced object rather than plain field names. The class only
 * holds constants and cannot be instantiated.
 */
package kd.fi.bd.consts;

/**
 * 账簿的属性名称
 *
 */
public class AccountBook {
    public final static String ID = "id";
    public final static String ORG = "org";
    public final static String ORG_ID = "org_id";

    public final static String BOOKSTYPE = "bookstype";
    /**
     * Dotted path reading the accounttype field of the referenced bookstype;
     * BOOKS_TYPE_ACCOUNT_TYPE below holds the same path.
     */
    public final static String ACCOUNT_TYPE = "bookstype.accounttype";

    public final static String CURPERIOD = "curperiod";
    public final static String ACCOUNT_TABLE = "accounttable";

    public final static String ENTITY = "gl_accountbook";

    public final static String PERIOD_TYPE = "periodtype";
    public final static String START_PERIOD = "startperiod";
    public final static String ISENDINIT = "isendinit";
    public final static String ISBIZUNIT = "isbizunit";

    public final static String EXRATETABLE = "exratetable";

    public final static String DEFAULTVOUCHERTYPE = "defaultvouchertype";
    /**
     * Same key as ACCOUNT_TABLE above, so either constant reads the same field.
     */
    public final static String ACCOUNTTABLE = "accounttable";
    public final static String ACCOUNTTABLE_ID = "accounttable_id";

    public final static String CASH_INITPERIOD = "cashinitperiod";
    public final static String CASH_ISENDINIT = "isendinitcashflow";

    public final static String BOOKS_TYPE_ACCOUNT_TYPE = "bookstype.accounttype";
    //会计体系
    public final static String ACCOUNTING_SYS = "accountingsys";

    public final static String IS_ENABLE = "enable";

    /**
     * 年结本年利润科目
     */
    public final static String YEAR_PROFIT_ACCT = "yearprofitacct";

    /**
     * 基础币别
     */
    public final static String BASE_CURRENCY = "basecurrency";
    /**
     * The "_id" form reads the base currency id without loading the currency object.
     */
    public final static String BASE_CURRENCY_ID = "basecurrency_id";

    /**
     * 组织本币配置
     */
    public final static String LOCAL_SET = "localset";
    /**
     * 组织本币设置日期
     */
    public final static String LOCAL_SET_DATE = "localsetdate";
    /**
     * 启用多组织本币
     */
    public final static String MULTIPLE_LOCAL_CURRENCY = "enablemullocalcur";
    /**
     * Private, so the class is used only through its static constants.
     */
    private AccountBook() {
    }

}
