/*
 * Tests the cleanup that runs when a business item import returns. A failed result deletes the
 * related parameter and bill rows of the items listed in its bill numbers. A successful result
 * leaves the rows in place.
 */
package kd.fi.bd.opplugin;

import static kd.fi.bd.opplugin.OpTestKit.*;
import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class BusinessItemImportOpPluginTest {

    @Test
    public void failedImportDropsOnlyTheFailedItemsRelatedData() {
        DataStore.clear();
        DynamicObject failed = saved("bd_businessitem", "number", "B1");
        DynamicObject imported = saved("bd_businessitem", "number", "B2");
        for (DynamicObject item : new DynamicObject[] {failed, imported}) {
            saved("bd_busitemrelparam", "businessitem", item);
            saved("bd_businessitembill", "businessitem", item);
        }
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        // Only the item listed in the result's bill numbers counts as failed, so B2's rows must
        // survive.
        result.getBillNos().put(failed.getPkValue(), "B1");
        new BusinessItemImportOpPlugin().onReturnOperation(new ReturnOperationArgs(result));
        assertEquals(imported.getPkValue(), QueryServiceHelper.queryOne("bd_busitemrelparam", "businessitem", null).get("businessitem"));
        assertEquals(imported.getPkValue(), QueryServiceHelper.queryOne("bd_businessitembill", "businessitem", null).get("businessitem"));

        result.setSuccess(true);
        result.getBillNos().put(imported.getPkValue(), "B2");
        new BusinessItemImportOpPlugin().onReturnOperation(new ReturnOperationArgs(result));
        // A successful result removes nothing, even with B2 now listed: one bill row remains.
        assertEquals(1, QueryServiceHelper.query("bd_businessitembill", "id", null).size());
    }
}
