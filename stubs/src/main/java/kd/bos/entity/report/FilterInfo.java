// Stand-in for the host platform: the filter of a report query (common items and assist dimension items).
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<FilterItemInfo> flexFilterItems = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The common items with the given name. */
    public List<FilterItemInfo> getFilterItems(String propName) {
        List<FilterItemInfo> list = new ArrayList<>();
        for (FilterItemInfo item : filterItems) {
            if (propName.equals(item.getPropName())) {
                list.add(item);
            }
        }
        return list;
    }

    public List<FilterItemInfo> getFlexFilterItems() {
        return flexFilterItems;
    }

    /** The value of the common item with the given name as an entry collection, or null. */
    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        List<FilterItemInfo> items = getFilterItems(propName);
        return items.isEmpty() ? null : (DynamicObjectCollection) items.get(0).getValue();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (FilterItemInfo item : filterItems) {
            sb.append(item.getPropName()).append('=').append(item.getValue()).append(';');
        }
        for (FilterItemInfo item : flexFilterItems) {
            sb.append(item.getPropName()).append('=').append(item.getValue()).append(';');
        }
        return sb.toString();
    }
}
