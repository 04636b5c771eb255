// Stand-in for the host platform: search was clicked in a list's filter panel; holds the entered values and built filters.
package kd.bos.form.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {

    private final FilterContainerSearchClickEvent searchClickEvent;
    private final Map<String, QFilter> qFilterByField = new HashMap<>();

    public FilterContainerSearchClickArgs(FilterContainerSearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public FilterContainerSearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }

    /** No common filter is entered here. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return null;
    }

    /** No filter value is entered here. */
    public Object getFilterValue(String fieldName) {
        return null;
    }

    public QFilter getQFilter(String fieldName) {
        return qFilterByField.get(fieldName);
    }

    public void setQFilter(String fieldName, QFilter filter) {
        qFilterByField.put(fieldName, filter);
    }
}
