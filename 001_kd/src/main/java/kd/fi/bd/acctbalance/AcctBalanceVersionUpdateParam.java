/*
 * Serializable parameter that carries a list of OrgAndMasterIdList groups, each pairing an org and
 * a book type with its master id groups. Both the constructor and the setter keep the given list
 * reference itself, and the no-arg constructor leaves it null.
 */
package kd.fi.bd.acctbalance;

import java.io.Serializable;
import java.util.List;

public class AcctBalanceVersionUpdateParam implements Serializable {

    private static final long serialVersionUID = -1648204001949447265L;

    private List<OrgAndMasterIdList> orgAndMasterIdLists;

    public List<OrgAndMasterIdList> getOrgAndMasterIdLists() {
        return orgAndMasterIdLists;
    }

    public void setOrgAndMasterIdLists(List<OrgAndMasterIdList> orgAndMasterIdLists) {
        this.orgAndMasterIdLists = orgAndMasterIdLists;
    }

    public AcctBalanceVersionUpdateParam() {
    }

    /**
     * The argument is stored as is, so later changes to the caller's list show through this
     * object.
     */
    public AcctBalanceVersionUpdateParam(List<OrgAndMasterIdList> orgAndMasterId) {
        this.orgAndMasterIdLists = orgAndMasterId;
    }

}
