// Stand-in for the host platform: the condition built from one filter row.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterResult {
    private QFilter qFilter;

    public FilterResult() {
    }

    public FilterResult(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
