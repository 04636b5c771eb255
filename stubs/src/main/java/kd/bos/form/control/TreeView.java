// Stand-in for the host platform: a tree control; keeps its nodes, tree state and query listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeQueryListener> treeNodeQueryListeners = new ArrayList<>();

    public TreeView() {
    }

    public TreeView(String key) {
        super(key);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Root visibility is display-only; not kept here. */
    public void setRootVisible(boolean rootVisible) {
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> nodeList) {
        if (nodeList != null) {
            nodes.addAll(nodeList);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.clear();
    }

    public void deleteNode(String nodeId) {
        removeNode(nodes, nodeId);
        treeState.uncheck(nodeId);
    }

    public void updateNode(TreeNode node) {
        replaceNode(nodes, node);
    }

    public void updateNodes(List<TreeNode> nodeList) {
        for (TreeNode node : nodeList) {
            updateNode(node);
        }
    }

    /** Expanding is display-only; not kept here. */
    public void expand(String nodeId) {
    }

    /**
     * This stub's body is empty, so nothing is revealed or recorded, unlike the platform, where
     * the node is shown in the client's tree.
     */
    public void showNode(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        treeState.focus(toMap(node));
    }

    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = findNode(nodes, nodeId);
        if (node != null) {
            treeState.focus(toMap(node));
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("id", nodeId);
            map.put("parentid", parentId);
            treeState.focus(map);
        }
    }

    /** Ticks only the node given: a caller that means its children ticks them itself. */
    public void checkNode(TreeNode node) {
        treeState.check(toMap(node));
    }

    public void checkNodes(List<TreeNode> nodeList) {
        for (TreeNode node : nodeList) {
            checkNode(node);
        }
    }

    public void checkNodesWithoutChild(List<TreeNode> nodeList) {
        checkNodes(nodeList);
    }

    public void uncheckNode(String nodeId) {
        treeState.uncheck(nodeId);
        TreeNode node = findNode(nodes, nodeId);
        if (node != null && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                uncheckNode(child.getId());
            }
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        for (String nodeId : nodeIds) {
            uncheckNode(nodeId);
        }
    }

    public void unCheckNodesWithoutChild(List<String> nodeIds) {
        for (String nodeId : nodeIds) {
            treeState.uncheck(nodeId);
        }
    }

    /** Asks the query listeners to load the children of the node. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener listener : new ArrayList<>(treeNodeQueryListeners)) {
            listener.queryTreeNodeChildren(event);
        }
    }

    /** Clicks, checks and drags are delivered by the host calling the plug-in; these listeners are not kept here. */
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
    }

    public void addTreeNodeDragListener(TreeNodeDragListener listener) {
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        treeNodeQueryListeners.add(listener);
    }

    private static Map<String, Object> toMap(TreeNode node) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", node.getId());
        map.put("parentid", node.getParentid());
        map.put("text", node.getText());
        return map;
    }

    private static TreeNode findNode(List<TreeNode> list, String nodeId) {
        if (list == null) {
            return null;
        }
        for (TreeNode node : list) {
            if (nodeId != null && nodeId.equals(node.getId())) {
                return node;
            }
            TreeNode found = findNode(node.getChildren(), nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean removeNode(List<TreeNode> list, String nodeId) {
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            TreeNode node = list.get(i);
            if (nodeId != null && nodeId.equals(node.getId())) {
                list.remove(i);
                return true;
            }
            if (removeNode(node.getChildren(), nodeId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean replaceNode(List<TreeNode> list, TreeNode newNode) {
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            TreeNode node = list.get(i);
            if (node.getId() != null && node.getId().equals(newNode.getId())) {
                list.set(i, newNode);
                return true;
            }
            if (replaceNode(node.getChildren(), newNode)) {
                return true;
            }
        }
        return false;
    }
}
