/*
 * Holds one change-history row for indexing CDC: the organization, period, source record and
 * source entry ids of a changed row, plus an operation type code, on top of the id, status and
 * timestamps inherited from BasePropModel. Only getters and setters act on it, and toString also
 * prints the inherited fields for logging.
 */
package kd.fi.bd.model.indexing.es;

import kd.fi.bd.model.common.BasePropModel;

/**
 * es CDC变更记录
 */
public class CDCChangedRecHist extends BasePropModel {

    private static final long serialVersionUID = 2838612348652976099L;
    private Long orgId;
    private Long periodId;
    private Long srcRecordId;
    private Long srcEntryId;
    /**
     * Kept as a primitive int, so it reads 0 when never set, while the Long ids stay null until
     * assigned.
     */
    private int operType;

    @Override
    public String toString() {
        return "CDCChangedRecHist{" +
                "orgId=" + orgId +
                ", periodId=" + periodId +
                ", srcRecordId=" + srcRecordId +
                ", srcEntryId=" + srcEntryId +
                ", operType=" + operType +
                ", id=" + id +
                ", status=" + status +
                ", createdDt=" + createdDt +
                ", lastUpdateDt=" + lastUpdateDt +
                '}';
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSrcRecordId() {
        return srcRecordId;
    }

    public void setSrcRecordId(Long srcRecordId) {
        this.srcRecordId = srcRecordId;
    }

    public Long getSrcEntryId() {
        return srcEntryId;
    }

    public void setSrcEntryId(Long srcEntryId) {
        this.srcEntryId = srcEntryId;
    }

    public int getOperType() {
        return operType;
    }

    public void setOperType(int operType) {
        this.operType = operType;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
