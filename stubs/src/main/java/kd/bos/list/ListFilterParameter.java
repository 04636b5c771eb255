// Stand-in for the host platform: the filters and order of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(QFilter filter, String orderBy) {
        this.filter = filter;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** All filters: the single filter (if set) and the list of filters. */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        if (qFilters != null) {
            all.addAll(qFilters);
        }
        return all;
    }
}
