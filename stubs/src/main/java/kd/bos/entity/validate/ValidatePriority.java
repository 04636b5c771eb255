// Stand-in for the host platform: order in which the host runs validators.
package kd.bos.entity.validate;

public enum ValidatePriority {
    First, Normal, Last
}
