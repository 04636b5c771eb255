/*
 * Holds shared string constants for the financial-close code: application IDs, short application
 * codes, a comma separator, organization field keys and the gl_autocloseperiod form identifier.
 */
package kd.fi.bd.financialclose;

public class FinancialCloseConst {

    //应用ID
    public static final String GL_APP_ID = "83bfebc8000017ac";
    public static final String CAS_APP_ID = "d2bb1733000000ac";
    public static final String FA_APP_ID = "83bfebc800001aac";
    public static final String AR_APP_ID = "/BBRH+122=39";
    public static final String AP_APP_ID = "+HKZHSKFXOX";
    public static final String CAL_APP_ID = "/KIUHEXROK3D";

    //应用缩写
    public static final String APP_GL = "gl";
    /**
     * fibd is the only short code here with no matching application ID constant, unlike gl, fa,
     * ar, ap, cas and cal.
     */
    public static final String APP_FIBD = "fibd";
    public static final String APP_FA = "fa";
    public static final String APP_AR = "ar";
    public static final String APP_AP = "ap";
    public static final String APP_CAS = "cas";
    public static final String APP_CAL = "cal";

    //字符
    public static final String COMMA = ",";//逗号

    public static final String ORG = "org";
    /**
     * Dotted form of the org key, naming the id property of the organization.
     */
    public static final String ORG_ID = "org.id";
    public static final String GL_CLOSEFORM = "gl_autocloseperiod";
}
