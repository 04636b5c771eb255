/*
 * Reads as a pass until setSuccess(false) is called, because success defaults to true. The message
 * stays null unless setMessage supplies one, and toString prints null in that case.
 */
package kd.bos.ext.fi.accountref;

import java.io.Serializable;

/**
 * 科目表版本化业务校验结果；新建时为通过
 */
public class CheckResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;

    public CheckResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "CheckResult{success=" + success + ", message='" + message + "'}";
    }
}
