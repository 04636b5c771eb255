// Stand-in for the host platform: a tree node is to be refreshed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {

    private Object nodeId;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
