// Stand-in for the host platform: what is checked, focused and selected in a tree control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Here this state changes only through TreeView's calls in this package, unlike the platform,
 * where the client reports what the user checked and focused.
 */
public class TreeState {

    private final Map<String, Map<String, Object>> checkedNodes = new LinkedHashMap<>();
    private Map<String, Object> focusNode;
    private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

    public List<String> getCheckedNodeIds() {
        return new ArrayList<>(checkedNodes.keySet());
    }

    public List<Map<String, Object>> getCheckedNodes() {
        return new ArrayList<>(checkedNodes.values());
    }

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public String getFocusNodeId() {
        return focusNode == null ? null : (String) focusNode.get("id");
    }

    public List<Map<String, Object>> getSelectedNodes() {
        return selectedNodes;
    }

    public List<String> getSelectedNodeId() {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> node : selectedNodes) {
            ids.add((String) node.get("id"));
        }
        return ids;
    }

    void check(Map<String, Object> node) {
        checkedNodes.put((String) node.get("id"), node);
    }

    void uncheck(String id) {
        checkedNodes.remove(id);
    }

    void focus(Map<String, Object> node) {
        focusNode = node;
        selectedNodes.clear();
        if (node != null) {
            selectedNodes.add(node);
        }
    }

    void clear() {
        checkedNodes.clear();
        focus(null);
    }
}
