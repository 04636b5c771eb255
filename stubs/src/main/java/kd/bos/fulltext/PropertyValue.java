// Stand-in for the host platform: one property value of a full-text index row.
package kd.bos.fulltext;

public class PropertyValue {
    private final String propertyName;
    private final FTDataType dataType;
    private final Object value;

    public PropertyValue(String propertyName, FTDataType dataType, Object value) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.value = value;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public FTDataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }
}
