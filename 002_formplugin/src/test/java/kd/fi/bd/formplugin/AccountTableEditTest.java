/*
 * Checks AccountTableEdit on a new account table: the default create org, rewriting and validating
 * the level pattern, counting levels into maxlevel on save, refusing new assist rows, and
 * switching an assist row between its two value source kinds.
 */
package kd.fi.bd.formplugin;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Save;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class AccountTableEditTest {

    private final AccountTableEdit plugin = new AccountTableEdit();
    private BillView view;

    @Before
    public void setUp() {
        DataStore.clear();
        Screens.refs("bd_accounttable", "org", "bos_org", "createorg", "bos_org");
        DynamicObject table = Screens.obj("bd_accounttable", false, "isinternational", false, "accountlevel", "");
        // One assist row of type 1 exists from the start, so the value source test can use row 0.
        table.getDynamicObjectCollection("comassistentry").addNew().set("valuesourcetype", "1");
        view = Screens.open(plugin, new BillView(), table, OperationStatus.ADDNEW, null,
                new BasedataEdit("valuesource"), new BasedataEdit("assistantvaluesource"), new OrgEdit("org"));
    }

    @Test
    public void newTableGetsRootOrgAndLevelsAreSplitCheckedAndCounted() {
        // A new table gets the root org as its create org.
        assertEquals(OrgUnitServiceHelper.getRootOrgId(), ((Number) view.getModel().getValue("createorg_id")).longValue());

        // Digits typed without separators are split one per level, so 422 becomes 4-2-2.
        Screens.change(plugin, "accountlevel", "422");
        assertEquals("4-2-2", view.getModel().getValue("accountlevel"));
        // the host fires the rewrite again; a later entry is checked again
        Screens.change(plugin, "accountlevel", "4-2-2");
        // Only rejected entries add messages. 4-x-2 gives an error; 4-10-2 is rejected too,
        // raising the count to two.
        Screens.change(plugin, "accountlevel", "4-x-2");
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getMessages().get(0).startsWith("error: "));
        Screens.change(plugin, "accountlevel", "4-10-2");
        assertEquals(2, view.getMessages().size());

        // Set straight on the model without the change handler; save still counts four parts into
        // maxlevel.
        view.getModel().setValue("accountlevel", "4-2-2-3");
        assertTrue(Screens.operate(plugin, new Save(), "save"));
        assertEquals(4, view.getModel().getValue("maxlevel"));
    }

    @Test
    public void addingAssistRowsNeedsTheLicence() {
        // The new entry operation is refused, and exactly one form is shown instead.
        assertFalse(Screens.operate(plugin, new NewEntry(), "newentry"));
        assertEquals(1, view.getFormsShown().size());
    }

    @Test
    public void pickingAnAssistantSourceSwitchesTheTypeAndKeepsTheValue() {
        Object source = Screens.obj("bos_assistantdatagroup", true, "number", "G1");
        view.getModel().setValue("valuesource", "bd_customer", 0);
        // Picking an assistant data group on row 0 switches that row's type to 2.
        Screens.change(plugin, "comassistentry", "assistantvaluesource", source, 0);
        assertEquals("2", view.getModel().getValue("valuesourcetype", 0));
        // the host fires the type change: the picked source stays, the other is cleared only on a later change
        Screens.change(plugin, "comassistentry", "valuesourcetype", "2", 0);
        assertEquals(source, view.getModel().getValue("assistantvaluesource", 0));
        assertEquals(Boolean.TRUE, view.getEnableStates().get("assistantvaluesource#0"));
        assertEquals(Boolean.FALSE, view.getEnableStates().get("valuesource#0"));
        // Switching back to type 1 clears both the assistant source and the plain source.
        Screens.change(plugin, "comassistentry", "valuesourcetype", "1", 0);
        assertNull(view.getModel().getValue("assistantvaluesource", 0));
        assertNull(view.getModel().getValue("valuesource", 0));
    }
}
