/*
 * A mutable holder for one account's repair result row, carrying org, account and property text
 * plus status, description, version time and the id of the account to repair. The workbook export
 * reads the create org, use org, account number, quantity and repair info strings to fill the
 * sheet cells.
 */
package kd.fi.bd.accounthealth.vo;

import java.util.Date;

public class AccountRepairResVO {
    // 处理结果
    private String resultStatus;
    // 修复明细描述
    private String desc;
    // 创建组织信息
    private String createOrgInfo;
    // 使用组织信息
    private String useOrgInfo;
    // 科目代码
    private String accNumber;
    // 修复属性信息
    private String repairAccInfo;
    // 数量
    private String qty;

    // 版本化时间
    private Date versionDate;

    // 待修复科目id
    private long repairAccId;


    /**
     * Arguments are positional and qty comes before accNumber, unlike the field order, so swapping
     * these two strings compiles silently and puts the values in the wrong columns.
     */
    public AccountRepairResVO(String resultStatus, String desc, String createOrgInfo, String useOrgInfo, String qty, String accNumber, String repairAccInfo, Date versionDate, long repairAccId) {
        this.resultStatus = resultStatus;
        this.desc = desc;
        this.createOrgInfo = createOrgInfo;
        this.useOrgInfo = useOrgInfo;
        this.qty = qty;
        this.accNumber = accNumber;
        this.repairAccInfo = repairAccInfo;
        this.versionDate = versionDate;
        this.repairAccId = repairAccId;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCreateOrgInfo() {
        return createOrgInfo;
    }

    public void setCreateOrgInfo(String createOrgInfo) {
        this.createOrgInfo = createOrgInfo;
    }

    public String getUseOrgInfo() {
        return useOrgInfo;
    }

    public void setUseOrgInfo(String useOrgInfo) {
        this.useOrgInfo = useOrgInfo;
    }

    public String getAccNumber() {
        return accNumber;
    }

    public void setAccNumber(String accNumber) {
        this.accNumber = accNumber;
    }

    public String getRepairAccInfo() {
        return repairAccInfo;
    }

    public void setRepairAccInfo(String repairAccInfo) {
        this.repairAccInfo = repairAccInfo;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public Date getVersionDate() {
        return versionDate;
    }

    public void setVersionDate(Date versionDate) {
        this.versionDate = versionDate;
    }

    public long getRepairAccId() {
        return repairAccId;
    }

    public void setRepairAccId(long repairAccId) {
        this.repairAccId = repairAccId;
    }
}
