// Stand-in for the host platform's ValidateResult.
package kd.bos.entity.validate;

public class ValidateResult {
}
