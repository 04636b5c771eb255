// Stand-in for the host platform: the event of entry rows having been deleted.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs {

    private final EntryProp entryProp;

    public AfterDeleteRowEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
