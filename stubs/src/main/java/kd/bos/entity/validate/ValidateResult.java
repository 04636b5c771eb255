// Stand-in for the host platform: errors collected by one validator.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String validatorKey;
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public ValidateResult() {
    }

    public ValidateResult(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public boolean isSuccess() {
        return allErrorInfo.isEmpty();
    }
}
