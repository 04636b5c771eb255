// Stand-in for the host platform: one segment of a code rule.
package kd.bos.coderule.api;

public class CodeRuleEntryInfo {
    private boolean visable;
    private String attributeType;
    private String valueAtribute;

    public boolean getVisable() {
        return visable;
    }

    public void setVisable(boolean visable) {
        this.visable = visable;
    }

    public String getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }

    public String getValueAtribute() {
        return valueAtribute;
    }

    public void setValueAtribute(String valueAtribute) {
        this.valueAtribute = valueAtribute;
    }
}
