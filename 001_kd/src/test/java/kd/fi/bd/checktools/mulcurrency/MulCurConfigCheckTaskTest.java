/*
 * Checks that MulCurConfigCheckTask returns true and sets finishupdatedb only on enabled
 * bd_mulcurconfig records, reloading each record to read the stored value.
 */
package kd.fi.bd.checktools.mulcurrency;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MulCurConfigCheckTaskTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /**
     * Saves a config whose number and name are equal, with the given enable flag and
     * finishupdatedb false, and sets all five metadata and field-name properties to x.
     */
    private static DynamicObject config(String number, boolean enable) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bd_mulcurconfig");
        obj.set("number", number);
        obj.set("name", number);
        obj.set("enable", enable);
        obj.set("finishupdatedb", false);
        for (String f : new String[] {"controlmetadata", "curfieldname", "curdbname", "exratetablefieldname", "exratetabledbname"}) {
            obj.set(f, "x");
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    @Test
    public void enabledConfigsAreMarkedAsUpdated() {
        // The two configs differ only in number and enable flag.
        DynamicObject enabled = config("ExtLocalCurrency", true);
        DynamicObject disabled = config("OtherLocalCurrency", false);

        assertTrue(new MulCurConfigCheckTask().execute());
        // Records are reloaded by primary key, so the flags come from storage rather than from the
        // objects in memory.
        assertTrue(BusinessDataServiceHelper.loadSingle(enabled.getPkValue(), "bd_mulcurconfig").getBoolean("finishupdatedb"));
        assertFalse(BusinessDataServiceHelper.loadSingle(disabled.getPkValue(), "bd_mulcurconfig").getBoolean("finishupdatedb"));
    }
}
