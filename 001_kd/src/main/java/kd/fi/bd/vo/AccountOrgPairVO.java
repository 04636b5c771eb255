/*
 * Holds an account number and an org id as one value for hash sets and maps. Equality and hash use
 * only the number and the org id, so the org name can be filled in or changed later without
 * changing which entry the pair matches.
 */
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 科目编码与组织对：树形任务的执行对象
 */
public class AccountOrgPairVO implements Serializable {
    private String accountNumber;
    private long orgId;
    private String orgName;

    /**
     * The org name stays null until setOrgName is called.
     */
    public AccountOrgPairVO(String accountNumber, long orgId) {
        this.accountNumber = accountNumber;
        this.orgId = orgId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * Changing the number or the org id of a pair already held in a hash set or map changes its
     * hash, and it can no longer be found there.
     */
    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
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
        AccountOrgPairVO that = (AccountOrgPairVO) o;
        // Objects.equals lets two pairs with null account numbers count as equal.
        return orgId == that.orgId && Objects.equals(accountNumber, that.accountNumber);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields equals compares, which keeps equal pairs in the same hash
        // bucket.
        return Objects.hash(accountNumber, orgId);
    }

    @Override
    public String toString() {
        return "AccountOrgPairVO{" +
                "accountNumber='" + accountNumber + '\'' +
                ", orgId=" + orgId +
                ", orgName='" + orgName + '\'' +
                '}';
    }
}
