// Stand-in for the host platform: child org lookups over the "bos_org_structure" data.
package kd.bos.servicehelper.org;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OrgViewServiceHelper {

    /** Direct children, or every org below when allLevels is true. */
    public static List<Long> getChildOrgId(String viewNumber, long orgId, boolean allLevels) {
        Map<Long, Long> parents = OrgUnitServiceHelper.parents(viewNumber);
        return allLevels ? OrgUnitServiceHelper.subordinates(parents, Collections.singletonList(orgId), false)
                : OrgUnitServiceHelper.children(parents, orgId);
    }
}
