/*
 * Tests the updatevoucher operation of AccountVersionListForUpdateVoucher, which reads the org and
 * table from the list's control filters. The test expects an error when either filter is missing
 * and an error for an org that is not a leaf in default view 10. A held lock named
 * fi/bd/updatevoucher plus org and table gives an error or a cancel. Otherwise the org and table
 * are passed on as operation variables and the lock is free afterwards.
 */
package kd.fi.bd.formplugin;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/** The voucher update operation of the account version list needs one leaf org and a free lock. */
public class AccountVersionListForUpdateVoucherTest {

    private AccountVersionListForUpdateVoucher plugin;
    private ListView view;

    @Before
    public void setUp() {
        DataStore.clear();
        // In default view 10, org 11 is a leaf, 12 is not, and 13 has no structure row.
        DynamicObject defaultView = Screens.obj("bos_org_viewschema", true, "id", 10L, "isdefault", true);
        Screens.obj("bos_org_structure", true, "org", 11L, "view", defaultView, "isleaf", true);
        Screens.obj("bos_org_structure", true, "org", 12L, "view", defaultView, "isleaf", false);
        plugin = new AccountVersionListForUpdateVoucher();
        view = Screens.open(plugin, new ListView(), Screens.obj("bd_accountview", false), OperationStatus.VIEW, null);
    }

    private FormOperate update(Object org, Object table) {
        // A null org leaves the org filter empty; otherwise the org is followed by an empty second
        // value, and the test expects only the org to reach the operation.
        view.getControlFilters().setFilter("useorg.id", org == null ? Collections.emptyList() : Arrays.asList(org, ""));
        view.getControlFilters().setFilter("accounttable.id", Collections.singletonList(table));
        FormOperate operate = new FormOperate();
        Screens.operate(plugin, operate, "updatevoucher");
        return operate;
    }

    @Test
    public void orgAndTableFiltersGoToTheOperationAndAreChecked() {
        FormOperate operate = update(null, "5");
        assertEquals("error: 请先选择“组织”和“科目表”。", view.getMessages().get(0));
        assertNull(operate.getOption().getVariableValue("useorg"));

        operate = update("11", "5");
        // No new message was added, so the check passed.
        assertEquals(1, view.getMessages().size());
        assertEquals("11", operate.getOption().getVariableValue("useorg"));
        assertEquals("5", operate.getOption().getVariableValue("accounttable"));
        assertNull("the lock is given back once checked", DLock.getLockInfo("fi/bd/updatevoucher/115"));

        // Org 12 is in view 10 but is not a leaf.
        update("12", "5");
        assertEquals("error: 请选择明细组织", view.getMessages().get(1));

        // Worked key: org 11 and table 5 give fi/bd/updatevoucher/115, so holding this lock makes
        // the next update fail with a third message.
        DLock held = DLock.create("fi/bd/updatevoucher/115");
        assertTrue(held.tryLock());
        try {
            update("11", "5");
            assertEquals("error: 当前组织和科目表正在更新对应凭证，请稍后再试。", view.getMessages().get(2));
        } finally {
            held.unlock();
        }
    }

    @Test
    public void anOrgOutsideTheDefaultView10IsNoDetailOrg() {
        update("13", "5");
        assertEquals("error: 请选择明细组织", view.getMessages().get(0));
    }

    @Test
    public void anUpdateAlreadyRunningForTheOrgAndTableCancelsTheOperation() {
        view.getControlFilters().setFilter("useorg.id", Collections.singletonList("11"));
        view.getControlFilters().setFilter("accounttable.id", Collections.singletonList("5"));
        DLock held = DLock.create("fi/bd/updatevoucher/115");
        assertTrue(held.tryLock());
        try {
            // With the lock held, the operation is cancelled and the call returns false.
            assertFalse(Screens.operate(plugin, new FormOperate(), "updatevoucher"));
        } finally {
            held.unlock();
        }
    }
}
