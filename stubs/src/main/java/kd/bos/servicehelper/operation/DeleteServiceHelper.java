// Stand-in for the host platform: deletes stored entities by filters or keys.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return DataStore.deleteByIds(type.getName(), pks);
    }
}
