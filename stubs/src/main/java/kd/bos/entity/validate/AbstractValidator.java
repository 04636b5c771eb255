// Stand-in for the host platform: base of operation validators; holds what the host hands in and collects the errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    protected String operateType;
    protected OperateOption option = OperateOption.create();
    private ValidatePriority validatePriority = ValidatePriority.Normal;
    private final ValidateContext validateContext = new ValidateContext();
    private final ValidateResult validateResult = new ValidateResult(getClass().getName());

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** The data entities (by position) that already have an error from an earlier validator of the operation or from this one. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        List<ExtendedDataEntity> failed = new ArrayList<>();
        for (ExtendedDataEntity entity : dataEntities) {
            if (hasError(entity.getDataEntityIndex())) {
                failed.add(entity);
            }
        }
        return failed;
    }

    private boolean hasError(int dataEntityIndex) {
        List<ValidateResult> results = new ArrayList<>(validateContext.getValidateResults().getValidateErrors());
        results.add(validateResult);
        for (ValidateResult result : results) {
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                if (info.getDataEntityIndex() == dataEntityIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    /** The display name is not used here. */
    public void setOperationName(String operationName) {
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidatePriority getValidatePriority() {
        return validatePriority;
    }

    public void setValidatePriority(ValidatePriority validatePriority) {
        this.validatePriority = validatePriority;
    }

    /** Results of the validators that ran before this one in the same operation. */
    public ValidateContext getValidateContext() {
        return validateContext;
    }

    /** The errors this validator collected. */
    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Object pk = dataEntity == null ? null : dataEntity.getBillPkId();
        OperateErrorInfo info = new OperateErrorInfo(getClass().getName(), level, pk, message);
        info.setDataEntityIndex(dataEntity == null ? -1 : dataEntity.getDataEntityIndex());
        // The context holds the results of the earlier validators; the host adds this one's after validate().
        validateResult.addErrorInfo(info);
    }
}
