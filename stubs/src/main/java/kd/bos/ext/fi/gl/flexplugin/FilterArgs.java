// Stand-in for another finance module: arguments handed to a custom flex filter plug-in.
package kd.bos.ext.fi.gl.flexplugin;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class FilterArgs {
    private long orgId;
    private boolean clearcorefilter;
    private List<QFilter> qFilters;
    private SourceType sourceType;
    private Set<Long> bankOrgIds;
    private List<Long> curIds;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public boolean isClearcorefilter() {
        return clearcorefilter;
    }

    public void setClearcorefilter(boolean clearcorefilter) {
        this.clearcorefilter = clearcorefilter;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public Set<Long> getBankOrgIds() {
        return bankOrgIds;
    }

    public void setBankOrgIds(Set<Long> bankOrgIds) {
        this.bankOrgIds = bankOrgIds;
    }

    public List<Long> getCurIds() {
        return curIds;
    }

    public void setCurIds(List<Long> curIds) {
        this.curIds = curIds;
    }
}
