// Stand-in for the host platform: calls a service of another application. No other application runs here, so each
// call answers the plain empty result of the type the called method returns (nothing for a method without a result).
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;

public class DispatchServiceHelper {

    /** The result class of each called service method, by method name. */
    private static final Map<String, String> RESULT_TYPES = new HashMap<>();

    static {
        // the account-table versioning checks: a new result is a passed check
        RESULT_TYPES.put("enableCheck", "kd.bos.ext.fi.accountref.CheckResult");
        RESULT_TYPES.put("disableCheck", "kd.bos.ext.fi.accountref.CheckResult");
        // event accounting's bill-to-voucher relations: none
        RESULT_TYPES.put("getBillToVchRelationDtoByVchIDSet", BillToVchRelationDto.class.getName());
    }

    /** A new instance of the method's result class, or null for a method without a result. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String type = RESULT_TYPES.get(methodName);
        if (type == null) {
            return null;
        }
        try {
            return Class.forName(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
