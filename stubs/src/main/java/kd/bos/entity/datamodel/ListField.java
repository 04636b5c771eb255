// Stand-in for the host platform: a field a list queries.
package kd.bos.entity.datamodel;

public class ListField {

    private String key;
    private String fieldName;

    public ListField() {
    }

    public ListField(String key) {
        this.key = key;
        this.fieldName = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
