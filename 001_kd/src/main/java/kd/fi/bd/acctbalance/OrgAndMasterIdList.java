/*
 * Serializable group that ties one organization id and one book type id to a list of
 * MasterIdNewAndOld entries, used as an element of AcctBalanceVersionUpdateParam. The ids are
 * primitive longs, so an instance built with the no-arg constructor reads 0 for both until the
 * setters run. The list is kept by reference from the constructor or setter, with no copy.
 */
package kd.fi.bd.acctbalance;

import java.io.Serializable;
import java.util.List;

public class OrgAndMasterIdList implements Serializable {
    private static final long serialVersionUID = 2294465939633182127L;
    /**
     * Because these are primitive, an unset org or book type id is 0, never null.
     */
    private long orgId;
    private long bookTypeId;
    private List<MasterIdNewAndOld> masterIdGroups;

    /**
     * Leaves masterIdGroups null; callers must set it before they iterate the groups.
     */
    public OrgAndMasterIdList() {
    }

    public OrgAndMasterIdList(long orgId, long bookTypeId, List<MasterIdNewAndOld> masterIdGroups) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.masterIdGroups = masterIdGroups;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public List<MasterIdNewAndOld> getMasterIdGroups() {
        return masterIdGroups;
    }

    public void setMasterIdGroups(List<MasterIdNewAndOld> masterIdGroups) {
        this.masterIdGroups = masterIdGroups;
    }

}
