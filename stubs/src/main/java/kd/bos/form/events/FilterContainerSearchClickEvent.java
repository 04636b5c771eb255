// Stand-in for the host platform: the values entered in a list's filter panel when search is clicked.
package kd.bos.form.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickEvent {

    private Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();

    public FilterContainerSearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
        if (filterValues != null) {
            this.filterValues = filterValues;
        }
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
