/*
 * Answers multi-dimension lookups over a tree of AssistDimTreeNode: the inherited matching methods
 * find nodes for a path of dimension keys, and this class merges the value sets stored on those
 * nodes. New nodes come from createTreeNode, which hands each one the tree's wildcard key.
 */
package kd.fi.bd.model.muldims;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * 多维辅助核算项数值查询树
 */
public class AssistDimLookupTree extends AbstractDimTree<String, AssistDimTreeNode> {

    public AssistDimLookupTree(String treeKey, String wildcardString, String[] dimNames) {
        super(treeKey, wildcardString, dimNames);
    }

    @Override
    public String toString() {
        return "AssistDimLookupTree{" +
            "key=" + key +
            ", dimNameIndexMap=" + dimNameIndexMap +
            ", wildcardNode=" + wildcardNode +
            ", childNodes=" + childNodes +
            '}';
    }

    @Override
    public AssistDimTreeNode createTreeNode(String nodeKey) {
        // The node receives the inherited wildcardDimKey, so the tree and its nodes share one
        // wildcard marker.
        return new AssistDimTreeNode(nodeKey, this.wildcardDimKey);
    }

    /**
     * 根据nodePath维度作为查询条件查询匹配节点上的值
     * @param nodePath 维度路径，与维度一级一级对齐
     */
    public Set<String> getMatchNodeValues(String... nodePath) {
        // Values from every matched node are merged here. The LinkedHashSet drops repeats, so
        // nodes holding {a,b} and {b,c} give a, b, c, and no match gives an empty set rather than
        // null.
        Set<String> nodeValues = new LinkedHashSet<>();
        matchChild((foundNodes) -> foundNodes.forEach(node -> {
            // A node that never received values holds null, so it is skipped.
            if (node.getNodeValues() != null) {
                nodeValues.addAll(node.getNodeValues());
            }
        }), nodePath);
        return nodeValues;
    }

    /**
     * 根据nodePath维度作为查询条件查询匹配节点上的值(枚举多个匹配)
     * @param nodePath 维度路径，与维度一级一级对齐
     */
    public Set<String> getMatchNodeValuesEx(String... nodePath) {
        Set<String> nodeValues = new LinkedHashSet<>();
        List<AssistDimTreeNode> nodeList = getChildEx(nodePath);
        nodeList.forEach(node -> {
            if (node.getNodeValues() != null) {
                nodeValues.addAll(node.getNodeValues());
            }
        });
        return nodeValues;
    }


}
