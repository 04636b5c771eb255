/*
 * Adds permission items for the period type entity, modelled on a view permission the period tree
 * already has, before the upgrade SQL runs. beforeExecuteSqlWithResult creates a
 * PermissionUpgradeServiceImpl and passes it to addPermission. addPermission forwards the existing
 * item, both entity ids and the new item list, giving FIBD as the app on both sides.
 */
package kd.fi.bd.upgradeservice;

import java.util.Arrays;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description: 依据“期间”的查看权限，为“期间类型”新增增加/修改/删除/查看权限
 */
public class PeriodTypePermissionUpgrade implements IUpgradeService {
    private static final String PERM_VIEW = "47150e89000000ac";
    private static final String PERM_ADD = "47156aff000000ac";
    private static final String PERM_MODIFY = "4715a0df000000ac";
    private static final String PERM_DEL = "4715e1f1000000ac";
    private static final String FIBD = "P9H6JC5EVP1";
    private static final String PERIODTYPE = "bd_period_type";
    private static final String PERIOD = "bd_periodoutline_tree";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String version, String versionBefor, String dbRouteKey, String description) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
            addPermission(permissionUpgradeService, PERM_VIEW, PERIOD,PERIODTYPE,
                    PERM_ADD,PERM_MODIFY,PERM_DEL,PERM_VIEW);
        } catch (Exception e) {
            // Any exception becomes a failed result, with its message in both the error info and
            // the log, instead of propagating.
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setLog(e.getMessage());
        }
        return upgradeResult;
    }

    private void addPermission(PermissionUpgradeServiceImpl permissionUpgradeService, String existPermItemID,String existEntityTypeID,String newEntityTypeID, String... newPermItemIds) {
        // With no new items there is nothing to request, so the service is not called. The only
        // caller passes four.
        if (newPermItemIds == null || newPermItemIds.length == 0) {
            return;
        }
        permissionUpgradeService.addPermItemsByExistPermItem(existPermItemID,existEntityTypeID, FIBD,
                newEntityTypeID, FIBD, Arrays.asList(newPermItemIds));
    }
}
