// Stand-in for the host platform: one report filter item (field name and value).
package kd.bos.entity.report;

import java.io.Serializable;

public class FilterItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String propName;
    private Object value;

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
