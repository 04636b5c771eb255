// Stand-in for the host platform: a list is about to query; plug-ins add filters.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private List<QFilter> qFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
