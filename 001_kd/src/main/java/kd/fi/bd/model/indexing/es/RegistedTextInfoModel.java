/*
 * Models a registered text for an organization and period, with an id, a reference count and a
 * flag that marks the record as new. The three-argument constructor sets newRec to true, and the
 * four-argument one builds on it and then assigns the id. The id-only constructor leaves newRec
 * false and the other fields null. toParamArray gives the values used as SQL parameters, and
 * addRefCount accumulates references.
 */
package kd.fi.bd.model.indexing.es;

import kd.fi.bd.model.common.BasePropModel;

/**
 * 已注册文本信息模型
 */
public class RegistedTextInfoModel extends BasePropModel {


    private static final long serialVersionUID = -1785482592957237383L;
    protected Long orgId;
    protected Long periodId;
    protected String regText;
    protected int refCount;
    private boolean newRec;

    /**
     * Only the id is set. newRec stays false and refCount stays 0, which marks the model as an
     * existing record.
     */
    public RegistedTextInfoModel(Long id) {
        this.id = id;
    }

    /**
     * Runs the three-argument form first, so newRec is true even though an id is supplied.
     */
    public RegistedTextInfoModel(Long id, Long orgId, Long periodId, String regText) {
        this(orgId, periodId, regText);
        this.id = id;

    }

    public RegistedTextInfoModel(Long orgId, Long periodId, String regText) {
        // Leaves id unset; the caller or the 4-argument form assigns it.
        super();
        this.orgId = orgId;
        this.periodId = periodId;
        this.setRegText(regText);
        newRec = true;
    }

    /**
     * Order is id, orgId, periodId, regText. refCount and newRec are not included.
     */
    public Object[] toParamArray() {
        return new Object[]{id, orgId, periodId, regText};
    }

    @Override
    public String toString() {
        return "RegistedTextInfoModel{" +
                "orgId=" + orgId +
                ", periodId=" + periodId +
                ", regText='" + regText + '\'' +
                ", refCount=" + refCount +
                ", newRec=" + newRec +
                ", id=" + id +
                ", status=" + status +
                ", createdDt=" + createdDt +
                ", lastUpdateDt=" + lastUpdateDt +
                '}';
    }

    public String getRegText() {
        return regText;
    }

    public void setRegText(String regText) {
        this.regText = regText;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public boolean isNewRec() {
        return newRec;
    }

    /**
     * Returns this so the call can be chained after a constructor.
     */
    public RegistedTextInfoModel setNewRec(boolean newRec) {
        this.newRec = newRec;
        return this;
    }

    public int getRefCount() {
        return refCount;
    }

    public void setRefCount(int refCount) {
        this.refCount = refCount;
    }

    /**
     * Adds the argument to the current count, so 2 plus 3 gives 5, and a negative argument lowers
     * the count.
     */
    public RegistedTextInfoModel addRefCount(int newRefCount) {
        refCount += newRefCount;
        return this;
    }

}
