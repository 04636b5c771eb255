// Stand-in for the host platform: tells the JSON serializer the root entity type and which properties to write.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    private final DynamicObjectType dataEntityType;
    private boolean onlyDbProperty;

    public DynamicObjectSerializationBinder(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    /** Kept for the caller; every property of the type is written either way. */
    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }
}
