// Stand-in for the host platform: saves entities into the in-memory store (new ids for id 0/null), beans also into their H2 table.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return DataStore.save(dataEntities);
    }

    /** Saves entities of a type; plain beans are kept by their primary key value and written to the type's table. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DataStore.saveBeans(type, dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
    }
}
