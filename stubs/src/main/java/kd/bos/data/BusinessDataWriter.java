// Stand-in for the host platform: writes data entities to the in-memory store.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    private static DynamicObject[] dynamicObjects(Object[] dataEntities) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                list.add((DynamicObject) o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** Stores the objects (ids assigned where missing) and returns the same array. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        SaveServiceHelper.save(dynamicObjects(dataEntities));
        return dataEntities;
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        SaveServiceHelper.save(dynamicObjects(dataEntities));
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        DeleteServiceHelper.delete(type.getName(), new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static void delete(String entityName, QFilter[] filters) {
        DeleteServiceHelper.delete(entityName, filters);
    }
}
