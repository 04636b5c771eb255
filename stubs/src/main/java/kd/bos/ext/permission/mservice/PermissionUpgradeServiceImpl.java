// Stand-in for the host platform: permission items held by roles, kept in the store as "perm_roleperm" rows (role, app, entitytype, permitem).
package kd.bos.ext.permission.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionUpgradeServiceImpl {

    private static final String ROLE_PERM = "perm_roleperm";

    /** Grant the new items on the new entity to every role holding the existing item on the existing entity (once each). */
    public void addPermItemsByExistPermItem(String existPermItemId, String existEntityTypeId, String existAppId,
            String newEntityTypeId, String newAppId, List<String> newPermItemIds) {
        for (DynamicObject held : DataStore.select(ROLE_PERM, holding(existPermItemId, existEntityTypeId, existAppId), null, 0)) {
            for (String permItemId : newPermItemIds) {
                QFilter[] granted = holding(permItemId, newEntityTypeId, newAppId);
                granted[0].and(new QFilter("role.id", "=", DataStore.idOf(held.get("role"))));
                if (DataStore.select(ROLE_PERM, granted, null, 0).isEmpty()) {
                    DynamicObject grant = BusinessDataServiceHelper.newDynamicObject(ROLE_PERM);
                    grant.set("role", held.get("role"));
                    grant.set("app", newAppId);
                    grant.set("entitytype", newEntityTypeId);
                    grant.set("permitem", permItemId);
                    SaveServiceHelper.save(new DynamicObject[] {grant});
                }
            }
        }
    }

    private static QFilter[] holding(String permItemId, String entityTypeId, String appId) {
        return new QFilter[] {new QFilter("permitem", "=", permItemId), new QFilter("entitytype", "=", entityTypeId),
            new QFilter("app", "=", appId)};
    }
}
