// Stand-in for the host platform: entity types by name, made on demand and cached (every one a base data type with its long key "id").
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> {
            BasedataEntityType type = new BasedataEntityType(name);
            type.setDisplayName(new LocaleString(name));
            type.getPrimaryKey();
            return type;
        });
    }

    /** The type for loading only the given fields; here the whole type (it holds every field it has). */
    public static MainEntityType getSubDataEntityType(String entityName, Collection<String> fields) {
        return getDataEntityType(entityName);
    }
}
