// Stand-in for the host platform: errors collected by one validator.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    /** validatorKey: the validator's key (not kept). */
    public ValidateResult(String validatorKey) {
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
