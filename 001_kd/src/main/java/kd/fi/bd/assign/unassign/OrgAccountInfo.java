/*
 * Per-organisation, per-number record used when deciding whether accounts can be unassigned.
 * Organisation, name and number are final and fixed in the constructor. Account ids accumulate in
 * the live set returned by getAccountIds, so duplicates collapse. ref starts false and msg starts
 * null until the setters change them.
 */
package kd.fi.bd.assign.unassign;

import java.util.HashSet;
import java.util.Set;

/**
 * 组织下某编码科目的取消分配信息：科目id、是否被引用及不能取消分配的原因
 */
public class OrgAccountInfo {

    private final Long orgId;

    private final String orgName;

    private final String number;

    /**
     * Starts empty; callers add ids through getAccountIds, since there is no setter.
     */
    private final Set<Long> accountIds = new HashSet<>(4);

    /**
     * 是否被引用（如已做科目对照）
     */
    private boolean ref;

    /**
     * 错误信息，为空表示可取消分配
     */
    private String msg;

    public OrgAccountInfo(Long orgId, String orgName, String number) {
        this.orgId = orgId;
        this.orgName = orgName;
        this.number = number;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getNumber() {
        return number;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public boolean getRef() {
        return ref;
    }

    public void setRef(boolean ref) {
        this.ref = ref;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "OrgAccountInfo{orgId=" + orgId + ", orgName='" + orgName + "', number='" + number
                + "', accountIds=" + accountIds + ", ref=" + ref + ", msg='" + msg + "'}";
    }
}
