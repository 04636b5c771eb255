/*
 * Checks that the book count scale switches from Normal to Huge once t_bd_accountbooks holds 1000
 * rows.
 */
package kd.fi.bd.business.service;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.TestTables;
import kd.fi.bd.enums.StatusIndication;
import kd.fi.bd.interfaces.service.ISystemInfoService;

public class SystemInfoServiceImplTest {

    private static final DBRoute FI = DBRoute.of("fi");

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    @Test
    public void bookScaleTurnsHugeFromAThousandBooks() {
        TestTables.ensure("t_bd_accountbooks", "fid BIGINT");
        // system_range(1, 999) inserts 999 rows, one short of the threshold.
        DB.execute(FI, "insert into t_bd_accountbooks (fid) select x from system_range(1, 999)");
        assertEquals(StatusIndication.Normal, BDGLServiceFactory.getService(ISystemInfoService.class).getBookCountScale());

        DB.execute(FI, "insert into t_bd_accountbooks (fid) values (1000)");
        // A new instance, built directly rather than through the factory, counts the 1000 rows.
        assertEquals(StatusIndication.Huge, new SystemInfoServiceImpl().getBookCountScale());
    }
}
