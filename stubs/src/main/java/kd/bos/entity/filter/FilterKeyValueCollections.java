// Stand-in for the host platform: filter values of one filter area; each entry maps "FieldName" and "Value" to lists.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections {
    private String filterKey;
    private final List<Map<String, List<Object>>> filterValueCollection = new ArrayList<>();

    public FilterKeyValueCollections() {
    }

    public FilterKeyValueCollections(String filterKey) {
        this.filterKey = filterKey;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public void setFilterKey(String filterKey) {
        this.filterKey = filterKey;
    }

    public List<Map<String, List<Object>>> getFilterValueCollection() {
        return filterValueCollection;
    }

    public void addFilterValue(String fieldName, List<Object> values) {
        Map<String, List<Object>> entry = new LinkedHashMap<>();
        List<Object> names = new ArrayList<>();
        names.add(fieldName);
        entry.put("FieldName", names);
        entry.put("Value", new ArrayList<>(values));
        filterValueCollection.add(entry);
    }

    /** A copy of the entries. */
    public List<Map<String, List<Object>>> createFilterValuesList() {
        List<Map<String, List<Object>>> list = new ArrayList<>();
        for (Map<String, List<Object>> entry : filterValueCollection) {
            list.add(new LinkedHashMap<>(entry));
        }
        return list;
    }
}
