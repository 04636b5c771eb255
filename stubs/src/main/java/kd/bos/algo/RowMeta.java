// Stand-in for the host platform: the columns of a DataSet; names are looked up ignoring case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(RowMetaFactory.createRowMeta(names, types).fields);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int i) {
        return fields[i];
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** Index of the field, or -1 if there is no such field. */
    public int getFieldIndex(String name) {
        Integer i = index.get(name.trim().toLowerCase());
        return i == null ? -1 : i;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }
}
