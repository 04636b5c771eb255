// Stand-in for the host platform: one assist dimension (flex field) and where its values come from.
package kd.bos.entity.flex;

import java.io.Serializable;

public class FlexProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String flexField;
    private String GLName;
    private String valueType;
    private String valueSource;
    private String assistantType;
    private int orgFunc;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public String getGLName() {
        return GLName;
    }

    public void setGLName(String GLName) {
        this.GLName = GLName;
    }

    /** "1" base data, "2" assistant data, "3" text typed in. */
    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    /** Entity number of the base data the values come from. */
    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    /** Id of the assistant data group, as text. */
    public String getAssistantType() {
        return assistantType;
    }

    public void setAssistantType(String assistantType) {
        this.assistantType = assistantType;
    }

    public int getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(int orgFunc) {
        this.orgFunc = orgFunc;
    }

    /** No org function number is set here. */
    public String getOrgFuncNumber() {
        return null;
    }
}
