// Stand-in for the host platform: one full-text index row to insert (primary key and property values).
package kd.bos.fulltext;

public class BatchValue {
    private final Object id;
    private final PropertyValue[] values;

    public BatchValue(Object id, PropertyValue[] values) {
        this.id = id;
        this.values = values == null ? new PropertyValue[0] : values;
    }

    public Object getId() {
        return id;
    }

    public PropertyValue[] getValues() {
        return values;
    }
}
