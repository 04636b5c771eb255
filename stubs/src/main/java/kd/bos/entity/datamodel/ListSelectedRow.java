// Stand-in for the host platform: one selected list row (primary key, number, name).
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object primaryKeyValue;
    private String number;
    private String name;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, String number, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ListSelectedRow[" + primaryKeyValue + ", " + number + ", " + name + "]";
    }
}
