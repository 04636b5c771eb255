// Stand-in for the host platform: records the permission items it is asked to add.
package kd.bos.ext.permission.mservice;

import java.util.ArrayList;
import java.util.List;

public class PermissionUpgradeServiceImpl {
    private final List<String> requests = new ArrayList<>();

    /** Records: grant the new items on the new entity to whoever holds the existing item on the existing entity. */
    public void addPermItemsByExistPermItem(String existPermItemId, String existEntityTypeId, String existAppId,
            String newEntityTypeId, String newAppId, List<String> newPermItemIds) {
        requests.add(existAppId + "/" + existEntityTypeId + "/" + existPermItemId + " -> " + newAppId + "/"
                + newEntityTypeId + "/" + newPermItemIds);
    }

    public List<String> getRequests() {
        return requests;
    }
}
