// Stand-in for the host platform: one segment of a code rule (no code rules exist here, so nothing is set).
package kd.bos.coderule.api;

public class CodeRuleEntryInfo {

    public boolean getVisable() {
        return false;
    }

    public String getAttributeType() {
        return null;
    }

    public String getValueAtribute() {
        return null;
    }
}
