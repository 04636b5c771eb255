// Stand-in for the host platform: one parsed filter row (field, compare type, values, built condition).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterRow {
    private FilterField filterField;
    private CompareType compareType;
    private List<String> value = new ArrayList<>();
    private final FilterResult filterResult = new FilterResult();

    public FilterRow(FilterField filterField, CompareType compareType, List<String> value) {
        this.filterField = filterField;
        this.compareType = compareType;
        this.value = value;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public List<String> getValue() {
        return value;
    }

    public FilterResult getFilterResult() {
        return filterResult;
    }
}
