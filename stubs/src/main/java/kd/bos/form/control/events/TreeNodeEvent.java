// Stand-in for the host platform: an event on a tree node (click, query of children).
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {

    private String parentNodeId;
    private Object nodeId;

    public TreeNodeEvent(Object source, String parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
