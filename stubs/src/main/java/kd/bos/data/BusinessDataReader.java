// Stand-in for the host platform: loads stored data entities by primary key from the in-memory store.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    /** The stored objects with these keys: plain beans saved for the type, else stored DynamicObjects. */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        List<Object> beans = new ArrayList<>();
        for (Object pk : pks) {
            Object bean = DataStore.findBean(type.getName(), pk);
            if (bean != null) {
                beans.add(bean);
            }
        }
        if (!beans.isEmpty()) {
            return beans.toArray();
        }
        if (type instanceof DynamicObjectType) {
            return BusinessDataServiceHelper.load(pks, (DynamicObjectType) type);
        }
        return new Object[0];
    }

    /** References are held as objects in memory already, so there is nothing to load. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
