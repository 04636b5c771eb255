/*
 * Holds one org's account during unassignment together with data about its parent account. This
 * includes the version ids to unassign, use-registration ids, version ids to exclude, the parent's
 * code, name and control strategy, and each parent version's end date. Most fields are plain
 * get/set pairs. The three id sets and the end-date map start as empty non-null collections.
 */
package kd.fi.bd.assign.unassign;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Description: 虚拟化后续会经常使用到的组织科目，或是在处理中动态获得的组织科目，定义成此类进行处理
 *
 */
public class OrgAcctParent implements Cloneable, Serializable {

    private static final long serialVersionUID = 228356168451126924L;
    /**
     * Set and read only through isVerison/setVerison. It is not part of toString.
     */
    private boolean isVerison;
    private boolean failedAssign;
    /**
     * 核算组织
     */
    private Long orgId;
    /**
     * 科目编码
     */
    private String acctNum;
    /**
     * 科目名称
     */
    private String acctName;
    /**
     * 科目主数据ID
     */
    private Long acctMasterId;
    /**
     * 科目表
     */
    private Long acctTableId;
    /**
     * 创建组织
     */
    private Long createOrgId;
    /**
     * 待取消分配的科目版本ID集合
     */
    private Set<Long> versionIds = new HashSet<>(10);
    /**
     * 使用登记ID集合
     */
    private Set<Long> useregIds = new HashSet<>(10);
    /**
     * 与上级科目相同并且已经存在，不需要生成的，其科目版本Id
     */
    private Set<Long> excIds = new HashSet<>(10);
    /**
     * 上级科目编码
     */
    private String pAcctNum;
    /**
     * 上级科目名称
     */
    private String pAcctName;
    /**
     * 上级科目控制策略
     */
    private String ctrlstrategy;
    /**
     * Description: 上级科目版本IDMap数据集合：key每一个细化版本上级科目版本ID，value:每一个细化版本的细化记录的结束时间
     */
    private Map<Long, Date> versionAcctIDEndDateMap = new HashMap<>(10);

    /**
     * Calls Object.clone, a shallow copy. The clone shares the same versionIds, useregIds, excIds
     * and end-date map with the original, so changing one changes the other.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isVerison() {
        return isVerison;
    }

    public void setVerison(boolean verison) {
        isVerison = verison;
    }

    public boolean isFailedAssign() {
        return failedAssign;
    }

    public void setFailedAssign(boolean failedAssign) {
        this.failedAssign = failedAssign;
    }

    public Set<Long> getVersionIds() {
        return versionIds;
    }

    /**
     * Replaces the set instance. A reference obtained earlier from getVersionIds still points to
     * the old set.
     */
    public void setVersionIds(Set<Long> versionIds) {
        this.versionIds = versionIds;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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

    public Long getAcctMasterId() {
        return acctMasterId;
    }

    public void setAcctMasterId(Long acctMasterId) {
        this.acctMasterId = acctMasterId;
    }

    public Long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(Long acctTableId) {
        this.acctTableId = acctTableId;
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

    public String getpAcctName() {
        return pAcctName;
    }

    public void setpAcctName(String pAcctName) {
        this.pAcctName = pAcctName;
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

    /**
     * This map has no setter. Callers fill it through the returned reference, keyed by parent
     * version id with that version's end date.
     */
    public Map<Long, Date> getVersionAcctIDEndDateMap() {
        return versionAcctIDEndDateMap;
    }

    @Override
    public String toString() {
        // Includes only the scalar ids and names. The flags, id sets and end-date map are left
        // out.
        return "OrgAcctParent{" + "orgId=" + orgId + ", acctNum='" + acctNum + '\''
                + ", acctName='" + acctName + '\'' + ", acctMasterId=" + acctMasterId
                + ", acctTableId=" + acctTableId + ", pAcctNum='" + pAcctNum + '\''
                + ", pAcctName='" + pAcctName + '\'' + ", ctrlstrategy='" + ctrlstrategy
                + '\'' + '}';
    }
}
