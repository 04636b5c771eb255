// Stand-in for the host platform: a list export is about to query with these filters.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

public class BeforeQueryOfExportEvent extends EventObject {

    private QFilter[] filters;

    public BeforeQueryOfExportEvent(Object source, QFilter[] filters) {
        super(source);
        this.filters = filters == null ? new QFilter[0] : filters;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
