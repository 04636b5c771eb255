/*
 * Checks that BillParamUtil caches a value per app and key. Once the stored row changes, app02's
 * first read sees the new value, while app01 keeps its cached one until removeKeyFromCache drops
 * the key.
 */
package kd.fi.bd.util;

import static kd.fi.bd.TestData.billParam;
import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BillParamUtilTest {

    @Test
    public void eachAppReadsItsOwnValueOfAKey() {
        String key = "fi.bd.test.shared.key";
        try {
            billParam(key, "1");
            assertEquals("1", BillParamUtil.getStringValue("app01", key));
            DB.execute(DBRoute.of("fi"), "UPDATE t_fa_billparam SET fvalue = '2' WHERE fparam = ?", new Object[] {key});
            // the second app is looked up for itself, not served the value cached for the first
            assertEquals("2", BillParamUtil.getStringValue("app02", key));
            assertEquals("1", BillParamUtil.getStringValue("app01", key));
            // Removing the key names no app, and app01 then reads 2 from the table.
            BillParamUtil.removeKeyFromCache(key);
            assertEquals("2", BillParamUtil.getStringValue("app01", key));
        } finally {
            billParam(key, null);
        }
    }
}
