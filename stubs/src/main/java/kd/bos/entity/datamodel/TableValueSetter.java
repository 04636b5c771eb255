// Stand-in for the host platform: column-wise values for creating many entry rows at once.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    public void addField(String field, Object... values) {
        columns.put(field, new ArrayList<>(Arrays.asList(values)));
    }

    public void addRow(Object... values) {
        int row = getCount();
        int i = 0;
        for (List<Object> column : columns.values()) {
            fill(column, row + 1);
            column.set(row, i < values.length ? values[i] : null);
            i++;
        }
    }

    public void set(String field, Object value, int rowIndex) {
        List<Object> column = columns.get(field);
        if (column == null) {
            column = new ArrayList<>();
            columns.put(field, column);
        }
        fill(column, rowIndex + 1);
        column.set(rowIndex, value);
    }

    public List<String> getFields() {
        return new ArrayList<>(columns.keySet());
    }

    public int getCount() {
        int count = 0;
        for (List<Object> column : columns.values()) {
            count = Math.max(count, column.size());
        }
        return count;
    }

    public Object getValue(String field, int rowIndex) {
        List<Object> column = columns.get(field);
        return column == null || rowIndex >= column.size() ? null : column.get(rowIndex);
    }

    private static void fill(List<Object> column, int size) {
        while (column.size() < size) {
            column.add(null);
        }
    }
}
