// Stand-in for the host platform: loads stored data entities by primary key from the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    /** The stored objects with these keys; a type that is not a DynamicObjectType has none. */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        if (type instanceof DynamicObjectType) {
            return BusinessDataServiceHelper.load(pks, (DynamicObjectType) type);
        }
        return new Object[0];
    }

    /** References are held as objects in memory already, so there is nothing to load. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
