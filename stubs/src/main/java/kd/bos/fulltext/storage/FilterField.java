// Stand-in for the host platform: a storage-level filter (field, operator text, values).
package kd.bos.fulltext.storage;

import java.util.Map;

import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTValue;

public class FilterField {
    private final String field;
    private final String compare;
    private final Object[] values;

    public FilterField(String field, String compare, Object[] values) {
        this.field = field;
        this.compare = compare;
        this.values = values;
    }

    public String getField() {
        return field;
    }

    public Object[] getValues() {
        return values;
    }

    public boolean matches(Map<String, Object> row) {
        FTCompare cp = FTCompare.EQ;
        for (FTCompare c : FTCompare.values()) {
            if (c.toString().equalsIgnoreCase(compare) || c.name().equalsIgnoreCase(compare)) {
                cp = c;
            }
        }
        return new FTFilter(field, cp, FTValue.normal(null, values)).matches(row);
    }
}
