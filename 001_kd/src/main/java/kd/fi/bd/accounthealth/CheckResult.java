/*
 * Pairs an account property detail with a message describing a check finding; both are set in the
 * constructor and can be replaced through the setters.
 */
package kd.fi.bd.accounthealth;

import kd.fi.bd.enums.AccountPropDetail;

public class CheckResult {

    private AccountPropDetail propDetail;

    private String message;


    public CheckResult(AccountPropDetail propDetail, String message) {
        this.propDetail = propDetail;
        this.message = message;
    }

    public AccountPropDetail getPropDetail() {
        return propDetail;
    }

    public void setPropDetail(AccountPropDetail propDetail) {
        this.propDetail = propDetail;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
