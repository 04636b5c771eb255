// Stand-in for the host platform: a tree node was dragged under another parent.
package kd.bos.form.control.events;

public class TreeNodeDragEvent extends TreeNodeEvent {

    private Object toParentId;

    public TreeNodeDragEvent(Object source, String parentNodeId, Object nodeId, Object toParentId) {
        super(source, parentNodeId, nodeId);
        this.toParentId = toParentId;
    }

    public Object getToParentId() {
        return toParentId;
    }
}
