/*
 * Value object whose identity is the using organisation plus the account number, both given at
 * construction. The create organisation, latest version id and account property are filled in
 * later through setters and stay null until then. Every field is boxed, so toString prints null
 * for anything not yet set.
 */
package kd.fi.bd.accounthealth.vo;

/**
 * 待修复科目信息：使用组织下某编码科目的最新版本、创建组织及科目属性
 */
public class AccountRepairVO {
    // 使用组织
    private Long useOrgId;
    // 科目代码
    private String number;
    // 创建组织
    private Long createOrgId;
    // 最新版本科目id
    private Long lastVersionId;
    // 科目属性
    private AccPropInfo accPropInfo;

    /**
     * Only the two identifying values are required here; the rest are optional and set afterwards.
     */
    public AccountRepairVO(Long useOrgId, String number) {
        this.useOrgId = useOrgId;
        this.number = number;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public Long getLastVersionId() {
        return lastVersionId;
    }

    public void setLastVersionId(Long lastVersionId) {
        this.lastVersionId = lastVersionId;
    }

    public AccPropInfo getAccPropInfo() {
        return accPropInfo;
    }

    public void setAccPropInfo(AccPropInfo accPropInfo) {
        this.accPropInfo = accPropInfo;
    }

    @Override
    public String toString() {
        return "AccountRepairVO{useOrgId=" + useOrgId + ", number='" + number + "', createOrgId=" + createOrgId
                + ", lastVersionId=" + lastVersionId + ", accPropInfo=" + accPropInfo + '}';
    }
}
