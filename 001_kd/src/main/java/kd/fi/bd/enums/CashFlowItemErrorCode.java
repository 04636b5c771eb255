/*
 * Two cash-flow item error codes, each carrying a lowercase string key.
 */
package kd.fi.bd.enums;

public enum CashFlowItemErrorCode {

    ASSIGN("assign"),
    AUTO_ASSIGN("auto_assign");

    private String value;

    CashFlowItemErrorCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
