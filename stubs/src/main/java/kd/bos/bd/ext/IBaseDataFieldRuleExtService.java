// Stand-in for the host platform: extension that adjusts which basedata fields are shared/updatable for an org.
package kd.bos.bd.ext;

import java.util.Map;

public interface IBaseDataFieldRuleExtService {

    void handleFieldRule(String entity, Long orgId, Map<String, Boolean> mapShare, Map<String, Boolean> mapUpdate);
}
