// Stand-in for the host platform: the event before a list opens a bill form; can cancel it.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent {

    private final BillShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(BillShowParameter parameter) {
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
