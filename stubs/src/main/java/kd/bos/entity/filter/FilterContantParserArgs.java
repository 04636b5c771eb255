// Stand-in for the host platform: what a custom compare-type parser gets (entity, the row to parse, all rows).
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class FilterContantParserArgs {
    private final MainEntityType mainEntityType;
    private final FilterRow filterRow;
    private final List<FilterRow> filterRows;

    public FilterContantParserArgs(MainEntityType mainEntityType, FilterRow filterRow, List<FilterRow> filterRows) {
        this.mainEntityType = mainEntityType;
        this.filterRow = filterRow;
        this.filterRows = filterRows;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public FilterRow getFilterRow() {
        return filterRow;
    }

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }
}
