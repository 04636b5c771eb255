// Stand-in for the host platform: the filter columns a list's filter panel starts with.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {

    private List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private List<FilterColumn> fastFilterColumns = new ArrayList<>();
    private List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
