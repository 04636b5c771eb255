// Stand-in for the host platform: a form is about to close; can be cancelled or told to skip the unsaved-change check.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** No unsaved-change check runs here, so there is nothing to skip. */
    public void setSkipNoField(boolean skipNoField) {
    }
}
