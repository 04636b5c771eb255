// Stand-in for the host platform: one node of a tree control (id, parent id, text, children, attached data).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String parentid;
    private String text;
    private String longNumber;
    private List<TreeNode> children;
    private Object data;
    private boolean leaf;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** Open, expanded and checkable states are display-only; not kept here. */
    public void setIsOpened(boolean isOpened) {
    }

    public void setExpend(boolean expend) {
    }

    public void setCheckable(boolean checkable) {
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /** Depth of the node with the given id below this node (this node being at the given level), or -1. */
    public int getNodeLevel(String nodeId, int level) {
        if (nodeId != null && nodeId.equals(id)) {
            return level;
        }
        if (children != null) {
            for (TreeNode child : children) {
                int found = child.getNodeLevel(nodeId, level + 1);
                if (found >= 0) {
                    return found;
                }
            }
        }
        return -1;
    }

    /** The node with the given id, found at the given depth below this node (this node being depth 0). */
    public TreeNode getTreeNode(String nodeId, int level) {
        if (level < 0) {
            return null;
        }
        if (level == 0) {
            return nodeId != null && nodeId.equals(id) ? this : null;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, level - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Removes the node with the given id from the children below this node; true when found. */
    public boolean deleteChildNode(String nodeId) {
        if (children == null) {
            return false;
        }
        for (int i = 0; i < children.size(); i++) {
            if (nodeId != null && nodeId.equals(children.get(i).getId())) {
                children.remove(i);
                return true;
            }
            if (children.get(i).deleteChildNode(nodeId)) {
                return true;
            }
        }
        return false;
    }

    /** The nodes from this node down to the node with the given id (both included); empty when not found. */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (nodeId != null && nodeId.equals(id)) {
            path.add(this);
            return path;
        }
        if (children != null) {
            for (TreeNode child : children) {
                List<TreeNode> sub = child.getChildPathNodes(nodeId);
                if (!sub.isEmpty()) {
                    path.add(this);
                    path.addAll(sub);
                    return path;
                }
            }
        }
        return path;
    }
}
