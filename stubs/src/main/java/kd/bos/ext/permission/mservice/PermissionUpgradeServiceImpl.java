// Stand-in for the host platform: accepts permission items to add (no permission store here).
package kd.bos.ext.permission.mservice;

import java.util.List;

public class PermissionUpgradeServiceImpl {

    /** Grant the new items on the new entity to whoever holds the existing item on the existing entity. */
    public void addPermItemsByExistPermItem(String existPermItemId, String existEntityTypeId, String existAppId,
            String newEntityTypeId, String newAppId, List<String> newPermItemIds) {
    }
}
