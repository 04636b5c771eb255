// Stand-in for the host platform: a toolbar/menu item click about to happen; can be cancelled.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
