// Stand-in for the host platform: coding rules; none are defined here.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    /** No coding rule exists, so there is none for any entity. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return null;
    }
}
