/*
 * Groups field-name sets by control level: bill, row and right tab. Each set stays null until its
 * setter runs.
 */
package kd.fi.bd.business.vo;

import java.util.Set;

public class MechanismVUnmodifiableConfig {
    private Set<String> controlInBillFields;
    private Set<String> controlInRowFields;
    /**
     * Sets are kept by reference, so later changes made by the caller show through the getters.
     */
    private Set<String> controlInRightTabFields;

    public Set<String> getControlInBillFields() {
        return controlInBillFields;
    }

    public void setControlInBillFields(Set<String> controlInBillFields) {
        this.controlInBillFields = controlInBillFields;
    }

    public Set<String> getControlInRowFields() {
        return controlInRowFields;
    }

    public void setControlInRowFields(Set<String> controlInRowFields) {
        this.controlInRowFields = controlInRowFields;
    }

    public Set<String> getControlInRightTabFields() {
        return controlInRightTabFields;
    }

    public void setControlInRightTabFields(Set<String> controlInRightTabFields) {
        this.controlInRightTabFields = controlInRightTabFields;
    }

}
