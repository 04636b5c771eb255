// Stand-in for the host platform: the type of a bill or base data entity, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This type and every entry type below it, by name (entries by their property name). */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        collectEntries(this, entities);
        return entities;
    }

    /** The fields of this type and of all its entry types, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : type.getFields().entrySet()) {
                fields.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return fields;
    }

    /** Property lookups are made on demand here, so there is no index to rebuild. */
    public void createPropIndexsNoCache() {
    }

    private static void collectEntries(DynamicObjectType type, Map<String, EntityType> entities) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
            DynamicObjectType item = cp.getItemType();
            if (item == null) {
                continue;
            }
            if (!(item instanceof EntityType)) {
                // an entry type made as a plain type: turn it into an entry type with the same properties
                EntryType entry = new EntryType(item.getName());
                entry.setAlias(item.getAlias());
                entry.setParent(type);
                for (IDataEntityProperty ip : item.getProperties()) {
                    entry.addProperty(ip);
                }
                cp.setItemType(entry);
                item = entry;
            }
            entities.put(p.getName(), (EntityType) item);
            collectEntries(item, entities);
        }
    }
}
