/*
 * A mutable per-account record shared by the assignment steps. One instance describes an account
 * in an org, its base-data master id, its parent account, and the flags that steps set while
 * deciding whether and where it is assigned. The parent-lookup step fills the parent name, number
 * and master id from pAcctId, and check steps clear isNeedDeal so that later steps skip the entry.
 * Its clone is the shallow Object copy, so a clone shares the sets and the failed-org list with
 * its original.
 */
package kd.fi.bd.assign;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 上级科目对象
 */
public class OrgAcctParent implements Cloneable, Serializable {

    /**
     * Fixed so that serialized instances stay readable as long as the field layout is unchanged.
     */
    private static final long serialVersionUID = -7818289837483311493L;


    /**
     * 是否需要处理 默认true
     * 处理中发现不需要再处理的为false 即之后不用再验证
     */
    private boolean isNeedDeal = true;

    /**
     * 是否分配
     */
    private boolean isAssign = false;

    /**
     * 是否需要版本化
     */
    private boolean isNeedVerison = true;

    /**
     * 特别参数,用于标记是否分配失败
     */
    private boolean failedAssign = false;

    /**
     * 组织id{当前组织的id}
     */
    private Long orgId;
    /**
     * 会计科目id{当前科目的id}
     */
    private Long acctId;
    /**
     * 会计科目编码{当前科目number}
     */
    private String acctNum;

    /**
     * 会计科目名称{当前科目Name}
     */
    private String acctName;

    /**
     * 会计科目元数据_ID{当前会计科目对应基础资料id}
     */
    private Long acctMasterId;

    /**
     * 会计科目元数据_ID集合
     */
    private Set<Long> acctMasterIds;


    /**
     * 会计科目表ID{当前科目所属表ID}
     */
    private Long acctTableId;

    /**
     * 创建组织ID
     */
    private Long createOrgId;


    /**
     * The constructor starts this as an empty set, so the getter returns a usable set unless a
     * setter later passes null.
     */
    private Set<Long> useregIds;
    /**
     * Like useregIds, this starts as an empty set and can be replaced as a whole through
     * setExcIds.
     */
    private Set<Long> excIds;


    /**
     * 上级科目ID{上级科目ID}
     */
    private Long pAcctId;

    /**
     * 上级科目基础资料ID{上级科目元数据_ID}
     */
    private Long pAcctMasterId;

    /**
     * 上级科目编码{上级科目number}
     */
    private String pAcctNum;

    /**
     * 上级科目名称
     */
    private String pAcctName;


    /**
     * 科目控制策略
     */
    private String ctrlstrategy;

    /**
     * 失败的组织列表
     */
    private List<Long> failedOorgIds = new ArrayList<>(10);

    /**
     * 最终分配到组织id
     */
    private Long assignOrgId;


    /**
     * Creates the three sets here rather than at their declarations. failedOorgIds is created at
     * its declaration and has no setter.
     */
    public OrgAcctParent() {
        // 本组织被哪些组织使用
        useregIds = new HashSet<>(10);
        // 组织使用的科目id
        acctMasterIds = new HashSet<>(10);
        //除外组织
        excIds = new HashSet<>(10);
    }


    /**
     * Object.clone copies field values only, so the sets and the failedOorgIds list are the same
     * objects in both copies, and a change through one shows in the other. Because the method is
     * protected, only the package and subclasses can call it.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAcctId() {
        return acctId;
    }

    public void setAcctId(Long acctId) {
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

    /**
     * Used as the identity of the base account: two entries with the same number but different
     * master ids are treated as different accounts.
     */
    public Long getAcctMasterId() {
        return acctMasterId;
    }

    public void setAcctMasterId(Long acctMasterId) {
        this.acctMasterId = acctMasterId;
    }

    public Set<Long> getAcctMasterIds() {
        return acctMasterIds;
    }

    public void setAcctMasterIds(Set<Long> acctMasterIds) {
        this.acctMasterIds = acctMasterIds;
    }

    public Long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(Long acctTableId) {
        this.acctTableId = acctTableId;
    }

    /**
     * Null and 0 both mean the account has no parent, and the parent lookup skips entries holding
     * either.
     */
    public Long getpAcctId() {
        return pAcctId;
    }

    public void setpAcctId(Long pAcctId) {
        this.pAcctId = pAcctId;
    }

    /**
     * Set by the parent lookup from fmasterid of the row for pAcctId; it stays null when that id
     * was not found.
     */
    public Long getpAcctMasterId() {
        return pAcctMasterId;
    }

    public void setpAcctMasterId(Long pAcctMasterId) {
        this.pAcctMasterId = pAcctMasterId;
    }

    /**
     * Stays null when no parent was found, and the version check skips entries whose value is
     * empty.
     */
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
     * There is no setter, so one list lives for the object's lifetime and callers record failing
     * org ids by adding to it.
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

    /**
     * Starts true. CheckOorgCreateSameAcctByNum turns it false when the same number maps to a
     * different master id, and both check steps skip entries where it is false.
     */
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

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public boolean isAssign() {
        return isAssign;
    }

    public void setAssign(boolean assign) {
        isAssign = assign;
    }

    public Long getAssignOrgId() {
        return assignOrgId;
    }

    public void setAssignOrgId(Long assignOrgId) {
        this.assignOrgId = assignOrgId;
    }

    /**
     * Prints every field, with the sets and the list shown through their own toString, for log
     * output.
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
