// Stand-in for the host platform: one stored filter row (field name, compare type id, values).
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, List<FilterValue> value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
