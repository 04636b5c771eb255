/*
 * Holds the field keys and code values of the operation report entity. AccountTableRefOpService
 * uses them to fill a report header (org, date, user, operation time, op code, account table
 * reference) and an entry collection with one row per child org. Each row holds a result code and
 * an error message.
 */
package kd.fi.bd.accounttableref;

public class AccountTableRefOpReport {

    private AccountTableRefOpReport() {}

    public static final String ENTITY = "bd_refop_report";

    protected static final String ORG = "org";

    protected static final String DATE = "date";

    protected static final String USER = "user";

    protected static final String TIME = "opdate";

    protected static final String OP = "op";
    /**
     * These codes are stored in the op field and select the branch that
     * AccountTableRefOpService.excute runs.
     */
    protected static final String OP_ENABLE = "1";
    protected static final String OP_DISABLE = "2";
    protected static final String OP_DELETE = "3";
    protected static final String OP_RE_ENABLE = "4";
    protected static final String OP_BAL_TRANS = "5";
    protected static final String OP_RESTORE = "6";

    public static final String ACCTTABREF = "accttabref";

    protected static final String ENTRYENTITY = "entryentity";

    protected static final String CHILDORG = "childorg";

    protected static final String RESULT = "result";
    /**
     * A row is marked success or fail through the result field, and any message goes into
     * errormsg.
     */
    protected static final String RESULT_FAIL = "0";
    protected static final String RESULT_SUCCESS = "1";

    protected static final String ERRORMSG = "errormsg";



}
