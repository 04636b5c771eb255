// Stand-in for the host platform: the control filters of a list by field name; the last one set is the current one.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();
    private ControlFilter currentControlFilter;

    public void setFilter(String fieldName, List<Object> values) {
        currentControlFilter = new ControlFilter(fieldName, values);
        filters.put(fieldName, currentControlFilter);
    }

    /** The values set for the field; empty when none. */
    public List<Object> getFilter(String fieldName) {
        ControlFilter filter = filters.get(fieldName);
        return filter == null ? new ArrayList<>() : filter.getValue();
    }

    public ControlFilter getCurrentControlFilter() {
        return currentControlFilter;
    }

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }
}
