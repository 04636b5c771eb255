// Stand-in for the host platform: state shared by the validators of one operation.
package kd.bos.entity.validate;

public class ValidateContext {
    private ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateContext() {
    }

    public ValidateContext(ValidateResultCollection validateResults) {
        this.validateResults = validateResults;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }

    public void setValidateResults(ValidateResultCollection validateResults) {
        this.validateResults = validateResults;
    }
}
