// Stand-in for the host platform: the validation results of one operation.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        if (!validateErrors.contains(result)) {
            validateErrors.add(result);
        }
    }

    /** Number of error messages over all results. */
    public int getErrorCount() {
        int count = 0;
        for (ValidateResult result : validateErrors) {
            count += result.getAllErrorInfo().size();
        }
        return count;
    }

    public boolean isSuccess() {
        return getErrorCount() == 0;
    }
}
