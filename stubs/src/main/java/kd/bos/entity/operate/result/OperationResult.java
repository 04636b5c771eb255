// Stand-in for the host platform: outcome of an operation (success flag, errors, validation results, success keys).
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return true;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo == null ? new ArrayList<>() : allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Errors of the operation followed by the errors of every validation result. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>(allErrorInfo);
        if (validateResult != null) {
            for (ValidateResult result : validateResult.getValidateErrors()) {
                infos.addAll(result.getAllErrorInfo());
            }
        }
        return infos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** Bill numbers by data entity key (the host fills it with the entities that failed). */
    public Map<Object, String> getBillNos() {
        return billNos;
    }
}
