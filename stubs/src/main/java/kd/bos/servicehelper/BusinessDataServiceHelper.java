// Stand-in for the host platform: loads whole stored entities (copies) and creates new ones.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    /**
     * Every overload here that takes selectFields ignores it and returns copies of whole entities,
     * unlike the platform, which loads only the listed fields; code that reads a field it did not
     * select works here but can fail on the platform.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : DataStore.select(entityName, filters, orderBys, -1)) {
            list.add(DataStore.copy(obj, true));
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject obj = DataStore.find(entityName, pk);
        return obj == null ? null : DataStore.copy(obj, true);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.select(entityName, filters, null, 1);
        return found.isEmpty() ? null : DataStore.copy(found.get(0), true);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    /** The stored entities with these keys, by key (keys not found are left out). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject obj = loadSingle(pk, entityName);
                if (obj != null) {
                    map.put(DataStore.normId(obj.getPkValue()), obj);
                }
            }
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    /** Loads always read the store, so no cache is kept to clear. */
    public static void removeCache(DynamicObjectType type) {
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadFromCache(entityName, selectFields, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectFields, filters, orderBys)) {
            map.put(DataStore.normId(obj.getPkValue()), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), null, filters, null);
    }
}
