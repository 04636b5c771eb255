// Stand-in for the host platform: the parameters of a report query (its filter).
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return "ReportQueryParam{" + filter + "}";
    }
}
