// Stand-in for another finance module: arguments handed to a custom flex filter plug-in (only the org is read back here).
package kd.bos.ext.fi.gl.flexplugin;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class FilterArgs {
    private long orgId;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setClearcorefilter(boolean clearcorefilter) {
    }

    public void setqFilters(List<QFilter> qFilters) {
    }

    public void setSourceType(SourceType sourceType) {
    }

    public void setBankOrgIds(Set<Long> bankOrgIds) {
    }

    public void setCurIds(List<Long> curIds) {
    }
}
