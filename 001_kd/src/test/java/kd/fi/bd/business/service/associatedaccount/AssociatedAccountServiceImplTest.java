/*
 * Checks the associated-account service against rows written straight into t_bd_account and
 * t_bd_associated_account on the fi route. setUp clears the data store and the
 * bd_associated_account cache and creates both tables, and tearDown drops them, so each test
 * starts from empty tables. The account helper saves a bd_accountview object and copies its id,
 * number and table into t_bd_account, while associate adds one link row. The tests then ask for
 * the flex id of each account for an org, and for the description type ids of each flex.
 */
package kd.fi.bd.business.service.associatedaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.fi.bd.TestTables;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;

public class AssociatedAccountServiceImplTest {

    private static final DBRoute FI = DBRoute.of("fi");

    private IAssociatedAccountService service;

    @Before
    public void setUp() {
        DataStore.clear();
        // Clears the entity cache for bd_associated_account so data cached by an earlier test
        // cannot answer this one.
        new DataEntityCacheManager("bd_associated_account").removeByDt();
        TestTables.ensure("t_bd_account", "fid BIGINT", "fnumber VARCHAR(50)", "faccounttableid BIGINT");
        TestTables.ensure("t_bd_associated_account", "fid BIGINT", "forgid BIGINT", "faccountid BIGINT", "fdescflexesid BIGINT",
                "fenable VARCHAR(1)", "fctrlstrategy VARCHAR(1)");
        service = BDGLServiceFactory.getService(IAssociatedAccountService.class);
    }


    /**
     * Test accounts chain the numbers of their ancestors with underscores in the long number, as
     * in 1001_100101_10010101, so one chart holds three levels under 1001.
     */
    private long account(long table, String number, String longNumber) {
        DynamicObject acc = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        acc.set("number", number);
        acc.set("longnumber", longNumber);
        acc.set("accounttable_id", table);
        // The id is read only after save, so the SQL row and the saved object share the same id.
        SaveServiceHelper.save(new DynamicObject[] {acc});
        DB.execute(FI, "insert into t_bd_account (fid, fnumber, faccounttableid) values (?, ?, ?)",
                new Object[] {acc.getLong("id"), number, table});
        return acc.getLong("id");
    }

    /**
     * Adds one link row with a fresh id; enable and strategy are stored as the one-character codes
     * the tests pass, such as "1" or "0" and "5" or "7".
     */
    private void associate(long org, long accountId, long flex, String enable, String strategy) {
        DB.execute(FI, "insert into t_bd_associated_account (fid, forgid, faccountid, fdescflexesid, fenable, fctrlstrategy)"
                + " values (?, ?, ?, ?, ?, ?)", new Object[] {DataStore.newId(), org, accountId, flex, enable, strategy});
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    @Test
    public void accountTakesTheFlexOfItsNearestAssociatedLevel() {
        long table = DataStore.newId();
        long org = DataStore.newId();
        long a1001 = account(table, "1001", "1001");
        long a100101 = account(table, "100101", "1001_100101");
        long a10010101 = account(table, "10010101", "1001_100101_10010101");
        long a1002 = account(table, "1002", "1002");
        associate(org, a1001, 11L, "1", "5");
        associate(org, a100101, 22L, "1", "7");
        associate(DataStore.newId(), a1002, 33L, "1", "7"); // private to another org
        associate(org, a1002, 44L, "0", "5"); // disabled

        Map<Long, Long> flex = service.queryAssociatedAccounts(org,
                new HashSet<>(Arrays.asList(a10010101, a100101, a1001, a1002)));
        assertEquals(Long.valueOf(22L), flex.get(a10010101));
        assertEquals(Long.valueOf(22L), flex.get(a100101));
        assertEquals(Long.valueOf(11L), flex.get(a1001));
        assertEquals(Long.valueOf(0L), flex.get(a1002));
        // Org 0 has no link rows, so the result is expected to be empty, with no 0 entry even for
        // a requested account.
        assertTrue(service.queryAssociatedAccounts(0L, Collections.singleton(a1001)).isEmpty());
    }

    @Test
    public void descFlexGroupsCollectEveryEntryType() {
        // Builds a bd_desc_flexes object with one entry row each for types 7 and 8, each pointing
        // at a bd_descasstype object that holds only an id, and expects both ids grouped under the
        // saved flex id.
        DynamicObject flex = BusinessDataServiceHelper.newDynamicObject("bd_desc_flexes");
        for (long type : new long[] {7L, 8L}) {
            DynamicObject row = flex.getDynamicObjectCollection("entry").addNew();
            DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bd_descasstype");
            t.set("id", type);
            row.set("descasstype", t);
        }
        SaveServiceHelper.save(new DynamicObject[] {flex});

        Map<Long, java.util.Set<Long>> groups = service.getDescAssTyeGroupByDescFlexId(Collections.singleton(flex.getLong("id")));
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), groups.get(flex.getLong("id")));
    }
}
