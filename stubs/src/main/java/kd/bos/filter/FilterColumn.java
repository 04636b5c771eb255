// Stand-in for the host platform: a column of the filter panel (field and default values).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {

    private String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = new ArrayList<>(Arrays.asList(defaultValues));
    }

    public void setDefaultValue(String defaultValue) {
        defaultValues = new ArrayList<>();
        if (defaultValue != null) {
            defaultValues.add(defaultValue);
        }
    }
}
