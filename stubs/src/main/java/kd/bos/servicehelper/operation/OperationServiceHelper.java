// Stand-in for the host platform: runs an entity operation's standard work on the in-memory store (the example host uses it too).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    /**
     * "save" stores the entities, "delete" removes them; "enable"/"disable" store them with field enable "1"/"0",
     * "submit"/"audit"/"unaudit" with field status "B"/"C"/"A". Other operations have nothing to do here and succeed.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        String[] fieldValue = standardFieldValue(operationKey);
        if (fieldValue != null) {
            for (DynamicObject obj : dataEntities) {
                obj.set(fieldValue[0], fieldValue[1]);
            }
        }
        if ("save".equals(operationKey) || fieldValue != null) {
            DataStore.save(dataEntities);
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            pks.add(obj.getPkValue());
        }
        if ("delete".equals(operationKey)) {
            DataStore.deleteByIds(entityName, pks.toArray());
        }
        OperationResult result = new OperationResult();
        result.setSuccessPkIds(pks);
        return result;
    }

    /** The same on the stored entities with these keys (keys not stored are left out). */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entityName);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return executeOperate(operationKey, entityName, objs.toArray(new DynamicObject[0]), option);
    }

    private static String[] standardFieldValue(String operationKey) {
        switch (operationKey) {
            case "enable":
                return new String[] {"enable", "1"};
            case "disable":
                return new String[] {"enable", "0"};
            case "submit":
                return new String[] {"status", "B"};
            case "audit":
                return new String[] {"status", "C"};
            case "unaudit":
                return new String[] {"status", "A"};
            default:
                return null;
        }
    }
}
