/*
 * Carries the identifiers that locate a voucher as one mutable value: its id, its organization id,
 * the source application id and the bill type. The constructor sets all four together, and the ids
 * are boxed Long values that may be null.
 */
package kd.fi.bd.business.vo;

/**
 * 凭证数据传输DTO
 */
public class VoucherParamDTO {
    /**
     * 凭证ID
     */
    private Long voucherId;

    /**
     * 凭证组织ID
     */
    private Long orgId;

    /**
     * 源应用
     */
    private String sysAppId;

    /**
     * 单据类型
     */
    private String billType;

    public VoucherParamDTO(Long voucherId, Long orgId, String sysAppId, String billType) {
        this.voucherId = voucherId;
        this.orgId = orgId;
        this.sysAppId = sysAppId;
        this.billType = billType;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSysAppId() {
        return sysAppId;
    }

    public void setSysAppId(String sysAppId) {
        this.sysAppId = sysAppId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    @Override
    public String toString() {
        // The printed label is VoucherDTO rather than the class name, so log searches must use
        // that text; the two strings are quoted and nulls print as null.
        return "VoucherDTO{" +
                "voucherId=" + voucherId +
                ", orgId=" + orgId +
                ", sysAppId='" + sysAppId + '\'' +
                ", billType='" + billType + '\'' +
                '}';
    }
}
