/*
 * Runs the SameLevelAcctCheck form plugin as if its checkacct button were clicked. A two-level org
 * tree is saved in view 10, and account 1001 of one account table is assigned only to the child
 * org East. The check is expected to write a row for East to t_bd_accountcheckrs whose description
 * names East, its superior Root and the extra number [1001].
 */
package kd.fi.bd.checktools.account;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.TestTables;

public class SameLevelAcctCheckTest {

    private static final DBRoute FI = DBRoute.of("fi");

    @Before
    public void setUp() {
        DataStore.clear();
        TestTables.ensure("t_bd_account", "fid BIGINT", "fnumber VARCHAR(50)", "faccounttableid BIGINT");
        TestTables.ensure("t_bd_account_u", "fdataid BIGINT", "fuseorgid BIGINT");
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    @Test
    public void numbersOfAnOrgWhoseSuperiorUsesNoAccountsAreReported() {
        // View 10 with tree type 10 holds the structure: Root at level 1 with parent 0, and East
        // under it at level 2.
        DynamicObject view = saved("bos_org_viewschema", "id", 10L, "treetype", "10");
        DynamicObject root = saved("bos_org", "name", "Root");
        DynamicObject east = saved("bos_org", "name", "East");
        saved("bos_org_structure", "view", view, "org", root, "parent", 0L, "level", 1);
        saved("bos_org_structure", "view", view, "org", east, "parent", root, "level", 2);
        DynamicObject table = saved("bd_accounttable");
        // Only East uses account 1001; Root has no account assignment at all.
        DB.execute(FI, "insert into t_bd_account (fid, fnumber, faccounttableid) values (1, '1001', ?)", new Object[] {table.getLong("id")});
        DB.execute(FI, "insert into t_bd_account_u (fdataid, fuseorgid) values (1, ?)", new Object[] {east.getLong("id")});

        // The plugin gets a view whose model holds the account table, and this must be in place
        // before itemClick fires.
        SameLevelAcctCheck plugin = new SameLevelAcctCheck();
        FormView form = new FormView();
        FormDataModel model = new FormDataModel();
        model.setDataEntity(BusinessDataServiceHelper.newDynamicObject("bd_accountcheck"));
        model.setValue("accounttable", table);
        form.setModel(model);
        plugin.setView(form);
        plugin.itemClick(new ItemClickEvent(form, "checkacct"));

        // Only the row for East's org id is read.
        String desc = DB.query(FI, "select fdesc from t_bd_accountcheckrs where forgid = ?", new Object[] {east.getLong("id")},
                rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("组织“East”比上级“Root”多了以下科目：[1001]。", desc);
    }
}
