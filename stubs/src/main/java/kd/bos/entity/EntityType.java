// Stand-in for the host platform: an entity type (main entity or entry) whose properties are those added to it.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** This type's own fields by name (entry properties left out). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
