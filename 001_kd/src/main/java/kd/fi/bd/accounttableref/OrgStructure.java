/*
 * Builds, once at construction, a flat list of nodes for the organisations under a root, each
 * holding an org id, its direct child ids and a level. initNodes always adds the root at level 0
 * and hands each child to initChildNodes. initChildNodes recurses depth first, adds a node only
 * for orgs that still have children, and raises maxLevel as it goes. The retain and remove sets
 * are applied to each level's children before descending, so a pruned org also hides its whole
 * subtree.
 */
package kd.fi.bd.accounttableref;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.servicehelper.org.OrgViewServiceHelper;

/**
 * 组织结构<br>
 * 包含根节点。
 * 
 *
 */
public class OrgStructure implements Serializable {

    private static final long serialVersionUID = 868868624772539443L;

    /**
     * 根组织
     */
    private final long rootOrgId;
    
    /**
     * 层级内组织节点
     */
    private final List<OrgNode> nodes ;

    /**
     * 最大层级
     */
    private int maxLevel = 0;
    
    /**
     * 组织层结构
     * @param rootOrgId 根组织ID
     * @param retainOrgIds 缩小组织范围
     * @param removeOrgIds 排除组织范围
     */
    protected OrgStructure(long rootOrgId, Set<Long> retainOrgIds, Set<Long> removeOrgIds){
        this.rootOrgId = rootOrgId;
        this.nodes = initNodes(rootOrgId, retainOrgIds, removeOrgIds);
    }
    
    /**
     * 根组织
     * @return long
     */
    protected final long getRootOrgId() {
        return rootOrgId;
    }
    
    /**
     * 获取本层下的所有组织
     * @return List<OrgNode>
     */
    protected final List<OrgNode> getAllNodes(){
        return this.nodes;
    }
    
    /**
     * 获取指定层数的组织节点
     * @param level 层级
     * @return List<OrgNode>
     */
    protected final List<OrgNode> getNodesWithLevel(int level){
        // Filters on the level passed in when the node was built: 0 for the root, 1 for the root's
        // direct children that have children of their own, and so on.
        return this.nodes.stream().filter(x -> x.getParentLevel() == level).collect(Collectors.toList());
    }
    
    /**
     * 获取最大层级
     * @return int
     */
    protected final int getMaxLevel() {
        return maxLevel;
    }
    
    /**
     * 初始化组织节点
     * @param rootOrgId 根组织ID
     * @param retainOrgIds 缩小组织范围
     * @param removeOrgIds 排除组织范围
     * @return List<OrgNode>
     */
    private List<OrgNode> initNodes(long rootOrgId, Set<Long> retainOrgIds, Set<Long> removeOrgIds){
        List<OrgNode> result = new ArrayList<>(10);
        // retainAll and removeAll below change this list in place, and the same list is then
        // stored in the root node.
        List<Long> childOrgIds = OrgViewServiceHelper.getChildOrgId("10", rootOrgId, false);
        //缩小范围
        if(!Objects.isNull(retainOrgIds)) {
            childOrgIds.retainAll(retainOrgIds);
        }
        //排除范围
        if(!Objects.isNull(removeOrgIds)) {
            childOrgIds.removeAll(removeOrgIds);
        }
        // The root node is added even when no child survives the filters, so the list is never
        // empty.
        OrgNode node = new OrgNode(rootOrgId, childOrgIds, 0);
        result.add(node);
        //初始化下级层
        if(!childOrgIds.isEmpty()) {
            for (Long childOrgId : childOrgIds) {
                result.addAll(initChildNodes(childOrgId, 1, retainOrgIds, removeOrgIds));
            }
        }
        return result;
    }
    
    /**
     * 初始化组织节点
     * @param rootOrgId 根组织ID
     * @param parentLevel 父节点层数
     * @param retainOrgIds 缩小组织范围
     * @param removeOrgIds 排除组织范围
     * @return List<OrgNode>
     */
    private List<OrgNode> initChildNodes(long rootOrgId, int parentLevel, Set<Long> retainOrgIds, Set<Long> removeOrgIds){
        List<OrgNode> result = new ArrayList<>(10);
        List<Long> childOrgIds = OrgViewServiceHelper.getChildOrgId("10", rootOrgId, false);
        //缩小范围
        if(!Objects.isNull(retainOrgIds)) {
            childOrgIds.retainAll(retainOrgIds);
        }
        //排除范围
        if(!Objects.isNull(removeOrgIds)) {
            childOrgIds.removeAll(removeOrgIds);
        }
        // Leaf orgs produce no node of their own; they appear only as child ids inside their
        // parent's node.
        if(!childOrgIds.isEmpty()) { //判断是否需要添加下级层
            OrgNode node = new OrgNode(rootOrgId, childOrgIds, parentLevel);
            result.add(node);
            for (Long childOrgId : childOrgIds) {
                // parentLevel is raised for each call and lowered after it, so every sibling is
                // built with the same level. Example: root R with child A, where A has child B and
                // B is a leaf. The nodes are (R,[A],0) and (A,[B],1), and maxLevel becomes 2 while
                // handling B, even though B adds no node.
                parentLevel = parentLevel + 1;
                //更新最大层级
                if(this.getMaxLevel() < parentLevel) {
                    this.maxLevel = parentLevel;
                }
                result.addAll(initChildNodes(childOrgId, parentLevel, retainOrgIds, removeOrgIds));
                parentLevel = parentLevel - 1;
            }
        }
        return result;
    }

}
