/*
 * Checks how the account F7 controller reworks the list filters it receives. Accounts and
 * use-range rows are stored for org 7077, then the same use-range and table filters are passed
 * once with the isCustom flag and once without. With the flag the filters stay as given; without
 * it they collapse into a single id filter. The expected ids are those of accounts both in the
 * chosen table and used by org 7077.
 */
package kd.fi.bd.formplugin.account;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.formplugin.Screens;

/** The account F7 replaces the use range filter of one org by the ids of that org's accounts. */
public class AccountviewControllerTest {

    private static final DBRoute GL = DBRoute.of("gl");

    @Test
    public void oneUseOrgBecomesAnIdFilterUnlessCustom() {
        // Clearing the store and creating the tables only if absent lets the test run again in the
        // same JVM.
        DataStore.clear();
        DB.execute(GL, "CREATE TABLE IF NOT EXISTS t_bd_account (fid BIGINT, fctrlstrategy VARCHAR(1), fstatus VARCHAR(1))");
        DB.execute(GL, "CREATE TABLE IF NOT EXISTS t_bd_account_u (fdataid BIGINT, fuseorgid BIGINT)");
        DynamicObject table = Screens.obj("bd_accounttable", true);
        DynamicObject used = Screens.obj("bd_accountview", true, "number", "1001", "accounttable", table);
        // Account 1002 points to another table id, so its use row alone must not let it through.
        DynamicObject otherTable = Screens.obj("bd_accountview", true, "number", "1002", "accounttable", 5L);
        // Account 1003 is in the table but has no use row for org 7077, so it is expected to drop
        // out.
        Screens.obj("bd_accountview", true, "number", "1003", "accounttable", table);
        for (DynamicObject account : new DynamicObject[] {used, otherTable}) {
            DB.execute(GL, "INSERT INTO t_bd_account_u (fdataid, fuseorgid) VALUES (?, 7077)", new Object[] {account.getPkValue()});
        }
        // The use-range filter names org 7077 inside its subquery, which the controller has to
        // recognise as a single use org.
        QFilter useRange = QFilter.of("(ctrlstrategy = '5' AND status = 'C' OR id in ((select fdataid from T_BD_Account_U"
                + " where fuseorgid = 7077)))");
        QFilter tableFilter = new QFilter("accounttable", "=", table.getPkValue());

        ListShowParameter custom = new ListShowParameter();
        custom.setCustomParam("isCustom", true);
        custom.getListFilterParameter().getQFilters().addAll(Arrays.asList(useRange, tableFilter));
        new AccountviewController().buildBaseDataCoreFilter(new BaseDataCustomControllerEvent(this, custom));
        // With isCustom set, both filters are expected to stay untouched.
        assertEquals(2, custom.getListFilterParameter().getQFilters().size());

        ListShowParameter parameter = new ListShowParameter();
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(useRange, tableFilter));
        new AccountviewController().buildBaseDataCoreFilter(new BaseDataCustomControllerEvent(this, parameter));
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        assertEquals(1, filters.size());
        assertEquals("id", filters.get(0).getProperty());
        // Of 1001, 1002 and 1003, only 1001 is in the table and used by org 7077, so the id filter
        // holds just its id.
        assertEquals(Arrays.asList(used.getPkValue()), Arrays.asList(((Collection<?>) filters.get(0).getValue()).toArray()));
    }
}
