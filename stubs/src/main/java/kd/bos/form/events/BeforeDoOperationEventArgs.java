// Stand-in for the host platform: an operation of a form is about to run; can be cancelled.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {

    private boolean cancel;
    private ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
