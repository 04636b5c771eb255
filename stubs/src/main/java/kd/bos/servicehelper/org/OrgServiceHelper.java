// Stand-in for the host platform: subordinate org lookups over the "bos_org_structure" data.
package kd.bos.servicehelper.org;

import java.util.Collections;
import java.util.List;

public class OrgServiceHelper {

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, orgIds, includeSelf);
    }

    public static List<Long> getOrgAllSubIds(long orgId, String viewNumber, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, Collections.singletonList(orgId), includeSelf);
    }
}
