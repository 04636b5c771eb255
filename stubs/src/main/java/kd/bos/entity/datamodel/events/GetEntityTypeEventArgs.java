// Stand-in for the host platform: lets a plug-in replace the entity type a form uses.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs {

    private final MainEntityType originalEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    /** The replacement is not taken up here. */
    public void setNewEntityType(MainEntityType newEntityType) {
    }
}
