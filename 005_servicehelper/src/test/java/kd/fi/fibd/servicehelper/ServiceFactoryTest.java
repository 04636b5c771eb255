/*
 * Tests ServiceFactory lookup by key: a known key yields a PeriodTypePermissionUpgrade instance
 * and the same object on every call, while an unknown key throws a RuntimeException whose message
 * carries the key.
 */
package kd.fi.fibd.servicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.fi.bd.upgradeservice.PeriodTypePermissionUpgrade;

public class ServiceFactoryTest {

    @Test
    public void resolvesTheUpgradeServiceToOneSharedInstance() {
        Object service = ServiceFactory.getService("PeriodTypePermissionUpgrade");
        assertEquals(PeriodTypePermissionUpgrade.class, service.getClass());
        // One shared instance, so any state it holds is seen by every caller.
        assertSame(service, ServiceFactory.getService("PeriodTypePermissionUpgrade"));
    }

    @Test
    public void unknownKeyKeepsItsMessage() {
        try {
            // This key differs only in the case of its first letter, so the lookup is
            // case-sensitive.
            ServiceFactory.getService("periodTypePermissionUpgrade");
            fail();
        } catch (RuntimeException e) {
            // The message is the requested key followed by a fixed suffix.
            assertEquals("periodTypePermissionUpgrade对应的服务实现未找到。", e.getMessage());
        }
    }
}
