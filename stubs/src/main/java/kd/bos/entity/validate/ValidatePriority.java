// Stand-in for the host platform's ValidatePriority.
package kd.bos.entity.validate;

public class ValidatePriority {
}
