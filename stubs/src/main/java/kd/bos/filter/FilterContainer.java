// Stand-in for the host platform: the filter panel control of a list (entered values, selected values).
package kd.bos.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private final FilterContainerFilterValues cachedFilterValues = new FilterContainerFilterValues();
    private Map<String, Object> selectedValues = new HashMap<>();

    public FilterContainer() {
    }

    public FilterContainer(String key) {
        super(key);
    }

    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }

    public Map<String, Object> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(Map<String, Object> selectedValues) {
        this.selectedValues = selectedValues;
    }
}
