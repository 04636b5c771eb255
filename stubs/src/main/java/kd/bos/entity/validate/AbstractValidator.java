// Stand-in for the host platform's AbstractValidator.
package kd.bos.entity.validate;

public class AbstractValidator {
}
