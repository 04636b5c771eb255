/*
 * A tree node that carries a lazily created set of string values alongside the inherited key,
 * wildcard node and child nodes.
 */
package kd.fi.bd.model.muldims;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * 多维辅助核算项树节点
 */
public class AssistDimTreeNode  extends AbstractDimTreeNode<String, AssistDimTreeNode> {

    /**
     * 节点值
     */
    protected Set<String> nodeValues;

    public AssistDimTreeNode(String nodeKey, String wildcardDimKey) {
        super(nodeKey, wildcardDimKey);
    }

    @Override
    public String toString() {
        return "AssistDimTreeNode{" +
            "key=" + key +
            ", nodeValues=" + nodeValues +
            ", wildcardNode=" + wildcardNode +
            ", childNodes=" + childNodes +
            '}';
    }


    /**
     * Returns false and changes nothing for a null or empty array. Otherwise it creates the set on
     * first use, sized to the array, and returns true even if every value was already present; for
     * example, adding "a","a" stores one a.
     */
    public boolean addNodeValue(String... values) {
        if (values != null && values.length > 0) {
            if (nodeValues == null) {
                nodeValues = new HashSet<>(values.length);
            }
            nodeValues.addAll(Arrays.asList(values));
            return true;
        }
        return false;
    }

    /**
     * Returns the live set, or null before any value was added, so callers must check for null.
     */
    public Set<String> getNodeValues() {
        return nodeValues;
    }

    public void setNodeValues(Set<String> nodeValues) {
        this.nodeValues = nodeValues;
    }
}
