// Stand-in for the host platform: one value of a stored filter row.
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private String value;

    public FilterValue() {
    }

    public FilterValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
