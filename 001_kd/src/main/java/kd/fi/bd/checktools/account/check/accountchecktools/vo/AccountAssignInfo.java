/*
 * Immutable value for one account assignment: account code, account id and creating org, compared
 * by all three.
 */
package kd.fi.bd.checktools.account.check.accountchecktools.vo;

import java.util.Objects;

/**
 * 科目分配关系：科目编码、科目id 及分配（创建）组织
 */
public class AccountAssignInfo {

    private final String number;

    private final Long accId;

    private final Long createOrgId;

    public AccountAssignInfo(String number, Long accId, Long createOrgId) {
        this.number = number;
        this.accId = accId;
        this.createOrgId = createOrgId;
    }

    public String getNumber() {
        return number;
    }

    public Long getAccId() {
        return accId;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    /**
     * Null-safe on every field, and the class must match exactly, so an instance never equals a
     * subclass instance. Two assignments that differ only in createOrgId are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccountAssignInfo that = (AccountAssignInfo) o;
        return Objects.equals(number, that.number) && Objects.equals(accId, that.accId)
                && Objects.equals(createOrgId, that.createOrgId);
    }

    /**
     * Hashes the same three fields as equals, so instances can serve as set elements or map keys.
     */
    @Override
    public int hashCode() {
        return Objects.hash(number, accId, createOrgId);
    }

    @Override
    public String toString() {
        return "AccountAssignInfo{number='" + number + "', accId=" + accId + ", createOrgId=" + createOrgId + '}';
    }
}
