// Stand-in for the host platform: a sharding hint (field, kind of filter, value).
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    private final String field;
    private final FilterType filterType;
    private final Object value;

    public HintCondition(String field, FilterType filterType, Object value) {
        this.field = field;
        this.filterType = filterType;
        this.value = value;
    }

    /** With an operator: "in" gives in_range, anything else eq. */
    public HintCondition(String field, String op, Object value) {
        this(field, "in".equalsIgnoreCase(op.trim()) ? FilterType.in_range : FilterType.eq, value);
    }

    public String getField() {
        return field;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public Object getValue() {
        return value;
    }
}
