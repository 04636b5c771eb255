/*
 * Immutable record of one parent organisation, its direct children and the parent's level. The
 * child list is stored by reference as given, so whoever holds that list can still change its
 * contents.
 */
package kd.fi.bd.accounttableref;

import java.util.List;

/**
 * 组织结构中的一个节点：上级组织、其直接下级组织及上级组织所在层级
 */
public class OrgNode {

    private final long parentOrgId;

    private final List<Long> childOrgIds;

    private final int parentLevel;

    public OrgNode(long parentOrgId, List<Long> childOrgIds, int parentLevel) {
        this.parentOrgId = parentOrgId;
        this.childOrgIds = childOrgIds;
        this.parentLevel = parentLevel;
    }

    public long getParentOrgId() {
        return parentOrgId;
    }

    public List<Long> getChildOrgIds() {
        return childOrgIds;
    }

    public int getParentLevel() {
        return parentLevel;
    }

    @Override
    public String toString() {
        return "OrgNode{parentOrgId=" + parentOrgId + ", childOrgIds=" + childOrgIds + ", parentLevel=" + parentLevel + '}';
    }
}
