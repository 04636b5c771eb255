// Stand-in for the host platform: runs an entity operation; "save" and "delete" work on the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {

    /** "save" stores the entities, "delete" removes them; other operations have nothing to do here and succeed. */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        if ("save".equals(operationKey)) {
            DataStore.save(dataEntities);
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            pks.add(obj.getPkValue());
        }
        if ("delete".equals(operationKey)) {
            DataStore.deleteByIds(entityName, pks.toArray());
        }
        return success(pks);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        if ("delete".equals(operationKey)) {
            DataStore.deleteByIds(entityName, pks);
        } else if ("save".equals(operationKey)) {
            List<DynamicObject> objs = new ArrayList<>();
            for (Object pk : pks) {
                if (DataStore.find(entityName, pk) != null) {
                    objs.add(DataStore.find(entityName, pk));
                }
            }
            DataStore.save(objs.toArray(new DynamicObject[0]));
        }
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(pk);
        }
        return success(ids);
    }

    private static OperationResult success(List<Object> pks) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setSuccessPkIds(pks);
        return result;
    }
}
