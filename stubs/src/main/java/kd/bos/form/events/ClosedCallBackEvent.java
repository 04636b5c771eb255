// Stand-in for the host platform: a form opened with a CloseCallBack has closed; holds the action id and returned data.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    private String actionId;
    private Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
