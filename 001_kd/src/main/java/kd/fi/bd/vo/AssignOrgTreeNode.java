/*
 * Describes one org in an assignment tree. The parent is kept both as an id and as a linked node,
 * while children are held only by id. The enable and freeze flags are boxed and stay null until
 * set, so null means not yet known.
 */
package kd.fi.bd.vo;

import java.util.HashSet;
import java.util.Set;

/**
 * 分配组织树节点：组织、上级组织、下级组织及组织状态
 */
public class AssignOrgTreeNode {
    private Long id;
    private Long parentId;
    private AssignOrgTreeNode parent;
    /**
     * Starts as an empty set, so it is null only after setChildIds(null). The getter hands out
     * this live set, and adding to it changes the node itself.
     */
    private Set<Long> childIds = new HashSet<>(8);
    private Boolean enable;
    private Boolean isfreeze;

    public AssignOrgTreeNode(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public AssignOrgTreeNode getParent() {
        return parent;
    }

    /**
     * Setting the linked parent leaves parentId as it was; the two are set separately and nothing
     * here keeps them in step.
     */
    public void setParent(AssignOrgTreeNode parent) {
        this.parent = parent;
    }

    public Set<Long> getChildIds() {
        return childIds;
    }

    public void setChildIds(Set<Long> childIds) {
        this.childIds = childIds;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Boolean getIsfreeze() {
        return isfreeze;
    }

    public void setIsfreeze(Boolean isfreeze) {
        this.isfreeze = isfreeze;
    }

    @Override
    public String toString() {
        // Prints the parent only as parentId, so the output covers this node alone and does not
        // walk up through the parent nodes.
        return "AssignOrgTreeNode{" +
                "id=" + id +
                ", parentId=" + parentId +
                ", childIds=" + childIds +
                ", enable=" + enable +
                ", isfreeze=" + isfreeze +
                '}';
    }
}
