// Stand-in for another finance module: the filter a custom flex filter plug-in returns.
package kd.bos.ext.fi.gl.flexplugin;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final QFilter filter;
    private final boolean ignoreSysFilter;

    public FilterInfo(QFilter filter, boolean ignoreSysFilter) {
        this.filter = filter;
        this.ignoreSysFilter = ignoreSysFilter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public boolean isIgnoreSysFilter() {
        return ignoreSysFilter;
    }
}
