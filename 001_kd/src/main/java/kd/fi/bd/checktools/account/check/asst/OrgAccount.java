package kd.fi.bd.checktools.account.check.asst;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * This wraps an account together with a flag that says whether the cross-org check applies to it.
 */
public class OrgAccount {

    private DynamicObject account;

    private Boolean needCheck;

    public OrgAccount(DynamicObject account) {
        this.account = account;
        // Every account starts out checked until a step turns the flag off.
        this.needCheck = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrgAccount that = (OrgAccount) o;
        // Equality rests on the account alone, so changing the flag on an account that is already
        // in a HashSet keeps it in its hash bucket.
        return Objects.equals(account, that.account);
    }

    @Override
    public int hashCode() {
        return Objects.hash(account);
    }

    public DynamicObject getAccount() {
        return account;
    }

    public void setAccount(DynamicObject account) {
        this.account = account;
    }

    public Boolean getNeedCheck() {
        return needCheck;
    }

    public void setNeedCheck(Boolean needCheck) {
        this.needCheck = needCheck;
    }
}
