// Stand-in for the host platform: filter values of one filter area; each entry maps "FieldName" and "Value" to lists.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections {
    private final List<Map<String, List<Object>>> filterValueCollection = new ArrayList<>();

    public String getFilterKey() {
        return null;
    }

    public List<Map<String, List<Object>>> getFilterValueCollection() {
        return filterValueCollection;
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
