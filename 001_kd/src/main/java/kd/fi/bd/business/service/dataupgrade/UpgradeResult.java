/*
 * Reads as success until setSuccess(false) is called. The message stays null unless set, and
 * toString prints it as null in that case.
 */
package kd.fi.bd.business.service.dataupgrade;

/**
 * 数据升级结果：默认成功；失败时带上原因
 */
public class UpgradeResult {

    private boolean success = true;

    private String message;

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
        return "UpgradeResult{success=" + success + ", message='" + message + "'}";
    }
}
