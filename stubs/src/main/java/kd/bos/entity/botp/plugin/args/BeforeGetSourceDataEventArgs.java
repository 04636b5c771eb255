// Stand-in for the host platform: the filters a push will read its source bills with.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeGetSourceDataEventArgs {
    private final List<QFilter> qFilters;

    public BeforeGetSourceDataEventArgs(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
