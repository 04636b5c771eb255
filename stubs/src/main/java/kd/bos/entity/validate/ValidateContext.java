// Stand-in for the host platform: state shared by the validators of one operation.
package kd.bos.entity.validate;

public class ValidateContext {
    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
