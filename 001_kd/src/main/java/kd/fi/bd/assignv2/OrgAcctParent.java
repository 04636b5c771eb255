/*
 * A mutable, serializable record for one account handled while assigning accounts to an
 * organization, carrying the account's own identifiers next to those of its parent account (the
 * p-prefixed fields). Three flags steer processing and start as deal-needed, not assigned and
 * version-needed until a caller changes them through their setters. The constructor creates the id
 * sets and the failed-org list at declaration, so they start empty and non-null. Callers fill the
 * collections through the live references the getters return, and clone gives a shallow copy that
 * shares those collections.
 */
package kd.fi.bd.assignv2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrgAcctParent implements Cloneable, Serializable {

    private static final long serialVersionUID = -7818289837483311493L;

    /**
     * Starts true, so the record counts as needing processing until setNeedDeal(false) is called.
     */
    private boolean isNeedDeal = true;//是否需要处理

    /**
     * Starts false and changes only through setAssign.
     */
    private boolean isAssign = false;//是否分配

    /**
     * Starts true, so multi-version handling is assumed unless cleared through
     * setNeedVerison(false).
     */
    private boolean isNeedVerison = true;//是否需要多版本

    private boolean failedAssign = false;//分配失败标记

    private long orgId;

    private long acctId;

    private String acctNum;

    private String acctName;

    private long acctMasterId;

    /**
     * Created empty in the constructor; setAcctMasterIds replaces the reference, so passing null
     * leaves it null.
     */
    private Set<Long> acctMasterIds;

    private long acctTableId;

    private long createOrgId;

    /**
     * Created empty in the constructor and replaced wholesale by setUseregIds, with no copy made.
     */
    private Set<Long> useregIds;

    /**
     * Created empty in the constructor and replaced wholesale by setExcIds, with no copy made.
     */
    private Set<Long> excIds;

    private long pAcctId;

    private long pAcctMasterId;

    private String pAcctNum;

    private String pAcctName;

    private String ctrlstrategy;

    /**
     * Has no setter, so callers add failed organization ids by mutating the list returned from
     * getFailedOorgIds.
     */
    private List<Long> failedOorgIds=new ArrayList<>(10);

    private long assignOrgId;

    /**
     * Creating the three sets here lets callers add to them at once without null checks, as long
     * as no setter has put null in their place.
     */
    public OrgAcctParent() {
        acctMasterIds = new HashSet<>(10);
        useregIds = new HashSet<>(10);
        excIds = new HashSet<>(10);
    }

    /**
     * Object.clone copies field by field, so primitives and String references are duplicated, but
     * the sets and the failed-org list stay shared with the original. Adding an id to a clone's
     * excIds therefore also changes the source record.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getAcctId() {
        return acctId;
    }

    public void setAcctId(long acctId) {
        this.acctId = acctId;
    }

    public String getAcctNum() {
        return acctNum;
    }

    public void setAcctNum(String acctNum) {
        this.acctNum = acctNum;
    }

    public String getAcctName() {
        return acctName;
    }

    public void setAcctName(String acctName) {
        this.acctName = acctName;
    }

    public long getAcctMasterId() {
        return acctMasterId;
    }

    public void setAcctMasterId(long acctMasterId) {
        this.acctMasterId = acctMasterId;
    }

    /**
     * Returns the live set, so changes made through it alter this record.
     */
    public Set<Long> getAcctMasterIds() {
        return acctMasterIds;
    }

    public void setAcctMasterIds(Set<Long> acctMasterIds) {
        this.acctMasterIds = acctMasterIds;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public long getpAcctId() {
        return pAcctId;
    }

    public void setpAcctId(long pAcctId) {
        this.pAcctId = pAcctId;
    }

    public long getpAcctMasterId() {
        return pAcctMasterId;
    }

    public void setpAcctMasterId(long pAcctMasterId) {
        this.pAcctMasterId = pAcctMasterId;
    }

    public String getpAcctNum() {
        return pAcctNum;
    }

    public void setpAcctNum(String pAcctNum) {
        this.pAcctNum = pAcctNum;
    }

    public void setCtrlstrategy(String ctrlstrategy) {
        this.ctrlstrategy = ctrlstrategy;
    }

    public String getCtrlstrategy() {
        return ctrlstrategy;
    }

    /**
     * Returns the live list, which is the only way to record failures.
     */
    public List<Long> getFailedOorgIds() {
        return failedOorgIds;
    }

    public String getpAcctName() {
        return pAcctName;
    }

    public void setpAcctName(String pAcctName) {
        this.pAcctName = pAcctName;
    }

    public boolean isNeedDeal() {
        return isNeedDeal;
    }

    public void setNeedDeal(boolean needDeal) {
        isNeedDeal = needDeal;
    }

    public boolean isNeedVerison() {
        return isNeedVerison;
    }

    public void setNeedVerison(boolean needVerison) {
        isNeedVerison = needVerison;
    }

    public Set<Long> getUseregIds() {
        return useregIds;
    }

    public void setUseregIds(Set<Long> useregIds) {
        this.useregIds = useregIds;
    }

    public Set<Long> getExcIds() {
        return excIds;
    }

    public void setExcIds(Set<Long> excIds) {
        this.excIds = excIds;
    }

    public long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public boolean isAssign() {
        return isAssign;
    }

    public void setAssign(boolean assign) {
        isAssign = assign;
    }

    public long getAssignOrgId() {
        return assignOrgId;
    }

    public void setAssignOrgId(long assignOrgId) {
        this.assignOrgId = assignOrgId;
    }

    /**
     * Lists every field, collections included, through their own toString; a null String prints as
     * 'null' inside the quotes.
     */
    @Override
    public String toString() {
        return "OrgAcctParent{" +
                "isNeedDeal=" + isNeedDeal +
                ", isAssign=" + isAssign +
                ", isNeedVerison=" + isNeedVerison +
                ", failedAssign=" + failedAssign +
                ", orgId=" + orgId +
                ", acctId=" + acctId +
                ", acctNum='" + acctNum + '\'' +
                ", acctName='" + acctName + '\'' +
                ", acctMasterId=" + acctMasterId +
                ", acctMasterIds=" + acctMasterIds +
                ", acctTableId=" + acctTableId +
                ", createOrgId=" + createOrgId +
                ", useregIds=" + useregIds +
                ", excIds=" + excIds +
                ", pAcctId=" + pAcctId +
                ", pAcctMasterId=" + pAcctMasterId +
                ", pAcctNum='" + pAcctNum + '\'' +
                ", pAcctName='" + pAcctName + '\'' +
                ", ctrlstrategy='" + ctrlstrategy + '\'' +
                ", failedOorgIds=" + failedOorgIds +
                ", assignOrgId=" + assignOrgId +
                '}';
    }
}
