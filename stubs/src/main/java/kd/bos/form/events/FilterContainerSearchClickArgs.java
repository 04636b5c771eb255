// Stand-in for the host platform: search was clicked in a list's filter panel; holds the entered values and built filters.
package kd.bos.form.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {

    private FilterContainerSearchClickEvent searchClickEvent;
    private Map<String, List<Object>> currentCommonFilter;
    private Map<String, Object> filterValueByField = new HashMap<>();
    private Map<String, QFilter> qFilterByField = new HashMap<>();

    public FilterContainerSearchClickArgs(FilterContainerSearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public FilterContainerSearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public void setCurrentCommonFilter(Map<String, List<Object>> currentCommonFilter) {
        this.currentCommonFilter = currentCommonFilter;
    }

    public Object getFilterValue(String fieldName) {
        return filterValueByField.get(fieldName);
    }

    public void setFilterValue(String fieldName, Object value) {
        filterValueByField.put(fieldName, value);
    }

    public QFilter getQFilter(String fieldName) {
        return qFilterByField.get(fieldName);
    }

    public void setQFilter(String fieldName, QFilter filter) {
        qFilterByField.put(fieldName, filter);
    }
}
