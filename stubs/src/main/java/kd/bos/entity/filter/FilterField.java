// Stand-in for the host platform: the field a filter row is on (dotted name and its property).
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {
    private String fieldName;
    private IDataEntityProperty fieldProp;

    public FilterField(String fieldName, IDataEntityProperty fieldProp) {
        this.fieldName = fieldName;
        this.fieldProp = fieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
