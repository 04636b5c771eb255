// Stand-in for the host platform: runs an entity operation's standard work on the in-memory store (the example host uses it too).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class OperationServiceHelper {

    /**
     * "save" stores the entities, "delete" removes them; "enable"/"disable" store them with field enable "1"/"0",
     * "submit"/"audit"/"unaudit" with field status "B"/"C"/"A". Other operations have nothing to do here and succeed.
     * As the platform's required-field check, "save" refuses a row whose type has a number field left empty.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            dataEntities = refuseEmptyNumber(dataEntities, result);
        }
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
        result.setSuccessPkIds(pks);
        return result;
    }

    /** The rows that pass; each refused row fails the result with an error and its key in the bill numbers. */
    private static DynamicObject[] refuseEmptyNumber(DynamicObject[] dataEntities, OperationResult result) {
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            if (obj.getDataEntityType().getProperty("number") == null || !StringUtils.isBlank(obj.getString("number"))) {
                passed.add(obj);
                continue;
            }
            result.setSuccess(false);
            result.getBillNos().put(obj.getPkValue(), obj.getString("number"));
            result.addErrorInfo(new OperateErrorInfo("", ErrorLevel.Error, obj.getPkValue(), "number: a value is required"));
        }
        return passed.toArray(new DynamicObject[0]);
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
