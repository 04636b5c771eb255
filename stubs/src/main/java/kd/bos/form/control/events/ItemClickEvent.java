// Stand-in for the host platform: a toolbar/menu item was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {

    private final String itemKey;

    /** operationKey: the operation bound to the item (not kept). */
    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        this(source, itemKey);
    }

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
