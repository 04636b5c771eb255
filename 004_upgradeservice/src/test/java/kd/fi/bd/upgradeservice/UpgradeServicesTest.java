/*
 * Tests two upgrade services by calling their before and after steps directly with version "1.0",
 * previous version "0.9", route "sys" and an empty fourth argument, then checking the success
 * flag, level, log and error info.
 */
package kd.fi.bd.upgradeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeServicesTest {

    @Test
    public void expenseItemsAreNotSeededWithoutLicenceMode4() {
        UpgradeResult result = new InsertYXKExpenseitemServiceImpl().afterExecuteSqlWithResult("1.0", "0.9", "sys", "");
        assertTrue(result.isSuccess());
        // The result is a success yet carries the warning level.
        assertEquals("warning", result.getEl());
        // the stand-in licence has no mode in force, so the step stops at its start log
        assertEquals("开始预置费用项目", result.getLog());
    }

    @Test
    public void periodTypePermissionsAreGrantedBeforeTheSqlAndNothingAfter() {
        PeriodTypePermissionUpgrade upgrade = new PeriodTypePermissionUpgrade();
        // The permission grant happens in the step before the SQL, which reports success with no
        // error and no log.
        UpgradeResult before = upgrade.beforeExecuteSqlWithResult("1.0", "0.9", "sys", "");
        assertTrue(before.isSuccess());
        assertNull(before.getErrorInfo());
        assertNull(before.getLog());
        assertTrue(upgrade.afterExecuteSqlWithResult("1.0", "0.9", "sys", "").isSuccess());
    }
}
