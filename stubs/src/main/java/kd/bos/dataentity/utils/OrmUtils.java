// Stand-in for the host platform: entity type of an annotated class (one plain type per class) and deep copies of data entities.
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    private static final Map<Class<?>, IDataEntityType> TYPES = new ConcurrentHashMap<>();

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return TYPES.computeIfAbsent(type, t -> new DynamicObjectType(t.getName()));
    }

    /** The two flags are passed on to CloneUtils as given. */
    public static Object clone(Object dataEntity, boolean flag1, boolean flag2) {
        return new CloneUtils(flag1, flag2).clone((DynamicObject) dataEntity);
    }
}
