// Stand-in for the host platform: a tree node was checked or unchecked.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {

    private Boolean checked;

    public TreeNodeCheckEvent(Object source, String parentNodeId, Object nodeId, Boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }

    public Boolean getChecked() {
        return checked;
    }
}
