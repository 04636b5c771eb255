/*
 * Pairs a cash flow item number with an org id as a value for hash sets and maps. Equality and
 * hash use only these two fields, and orgName stays outside both.
 */
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 现金流量项目编码与组织对：树形任务的执行对象
 */
public class CashflowItemOrgVo implements Serializable {
    private String itemNumber;
    /**
     * Filled only through setOrgName and left out of equals, hashCode and toString.
     */
    private String orgName;
    private long orgId;

    public CashflowItemOrgVo(String itemNumber, long orgId) {
        this.itemNumber = itemNumber;
        this.orgId = orgId;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CashflowItemOrgVo that = (CashflowItemOrgVo) o;
        // Objects.equals makes two null item numbers compare equal.
        return orgId == that.orgId && Objects.equals(itemNumber, that.itemNumber);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects always hash alike.
        return Objects.hash(itemNumber, orgId);
    }

    @Override
    public String toString() {
        return "CashflowItemOrgVo{" +
                "itemNumber='" + itemNumber + '\'' +
                ", orgId=" + orgId +
                '}';
    }
}
