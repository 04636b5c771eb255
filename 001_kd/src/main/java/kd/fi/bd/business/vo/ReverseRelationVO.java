/*
 * Value object for one reversal link between two voucher ids with a reversal type; equality and
 * hashing cover all three fields.
 */
package kd.fi.bd.business.vo;

import java.util.Objects;

/**
 * 冲销关系数据VO对象
 *
 */
public class ReverseRelationVO {

    private long sourceVoucherId; // 冲销凭证FID
    private long targetVoucherId; // 被冲凭证FID
    private String againstType; // 冲销类型

    /**
     * Ids are primitive longs, so an unset id cannot be null and defaults to 0.
     */
    public ReverseRelationVO(long sourceVoucherId, long targetVoucherId, String againstType) {
        this.sourceVoucherId = sourceVoucherId;
        this.targetVoucherId = targetVoucherId;
        this.againstType = againstType;
    }

    public long getSourceVoucherId() {
        return sourceVoucherId;
    }

    public void setSourceVoucherId(long sourceVoucherId) {
        this.sourceVoucherId = sourceVoucherId;
    }

    public long getTargetVoucherId() {
        return targetVoucherId;
    }

    public void setTargetVoucherId(long targetVoucherId) {
        this.targetVoucherId = targetVoucherId;
    }

    public String getAgainstType() {
        return againstType;
    }

    public void setAgainstType(String againstType) {
        this.againstType = againstType;
    }

    @Override
    public boolean equals(Object o) {
        // There is no identity shortcut; an instance still equals itself because each field
        // compares equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReverseRelationVO that = (ReverseRelationVO) o;
        return sourceVoucherId == that.sourceVoucherId &&
                targetVoucherId == that.targetVoucherId &&
                Objects.equals(againstType, that.againstType);
    }

    @Override
    public int hashCode() {
        // Covers the same three fields as equals; changing them through the setters changes the
        // hash.
        return Objects.hash(sourceVoucherId, targetVoucherId, againstType);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ReverseRelationVO{");
        sb.append("sourceVoucherId=").append(sourceVoucherId);
        sb.append(", targetVoucherId=").append(targetVoucherId);
        sb.append(", againstType='").append(againstType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
