// Stand-in for the host platform: the values a list control filters one field by.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {
    private final String fieldName;
    private final List<Object> value;

    public ControlFilter(String fieldName, List<Object> value) {
        this.fieldName = fieldName;
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getValue() {
        return value;
    }
}
