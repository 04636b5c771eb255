// Stand-in for the host platform: permissions; the user has every permission on every org (orgs from the "bos_org" data).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** 1 = permitted. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNumber, String permItemId) {
        // Every argument is ignored and 1 comes back for any user, org, app and item, whereas the
        // platform's service answers from the permissions actually granted to the user.
        return 1;
    }

    public static int checkPermission(long userId, long orgId, String orgViewNumber, String appId, String entityNumber, String permItemId) {
        return 1;
    }

    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNumber, String permItemId) {
        return 1;
    }

    public static List<Long> getUserOrgs(Long userId) {
        return allOrgIds();
    }

    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNumber, String permItemId) {
        return allOrgIds();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult(true, allOrgIds());
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewNumber, String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult(true, allOrgIds());
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewNumber, String appId, String entityNumber, String permItemId, boolean includeSub) {
        return new HasPermOrgResult(true, allOrgIds());
    }

    private static List<Long> allOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
