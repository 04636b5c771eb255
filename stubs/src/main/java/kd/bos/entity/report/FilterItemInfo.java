// Stand-in for the host platform: one report filter item (field name and value).
package kd.bos.entity.report;

import java.io.Serializable;

public class FilterItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String propName;
    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
