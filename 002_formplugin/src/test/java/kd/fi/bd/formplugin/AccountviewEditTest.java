/*
 * Exercises AccountviewEdit on a new account against a saved parent account 1001 in a four-level
 * table with . as separator. The form receives org, table and type through custom params, plus a
 * parent id when opening a child. The tests cover defaults copied from the parent, the control
 * level choices, dependent field updates and finding the parent from a typed number.
 */
package kd.fi.bd.formplugin;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;

public class AccountviewEditTest {

    private final AccountviewEdit plugin = new AccountviewEdit();
    /**
     * Held as a field so the test can read the combo items the plugin fills in.
     */
    private final ComboEdit levels = new ComboEdit("orgcontrollevel");
    private final Map<String, Object> params = new HashMap<>();
    private DynamicObject org;
    private DynamicObject parent;

    @Before
    public void setUp() {
        DataStore.clear();
        Screens.refs("bd_accountview", "parent", "bd_accountview", "accounttype", "bd_accounttype", "accounttable", "bd_accounttable");
        Screens.refs("bd_accounttable", "org", "bos_org");
        org = Screens.obj("bos_org", true);
        // The . separator and four levels decide how a number such as 1001.01 splits into parent
        // and child parts.
        DynamicObject table = Screens.obj("bd_accounttable", true, "org", org, "maxlevel", 4, "seperator", ".", "isextendpnum", true);
        DynamicObject type = Screens.obj("bd_accounttype", true, "accounttype", "1");
        // The parent's direction, currency, cash and journal flags, and its one currency row are
        // the values a child is checked against.
        parent = Screens.obj("bd_accountview", false, "number", "1001", "level", 1, "accounttype", type, "accounttable", table,
                "acctcurrency", "descurrency", "iscash", true, "isjournal", true, "dc", "1", "orgcontrollevel", 1,
                "createorg", org, "useorg", org, "enddate", AccountVersionUtil.getEndDate());
        parent.getDynamicObjectCollection("currencyentry").addNew().set("currency", Screens.obj("bd_currency", true));
        // Saved so the plugin can load the parent by its id.
        SaveServiceHelper.save(new DynamicObject[] {parent});
        params.put("org", org.getPkValue());
        params.put("accTableId", table.getPkValue());
        params.put("accounttype", type.getPkValue());
    }

    private IDataModel openNew() {
        // Level starts at 1 and is raised only once a parent is known.
        DynamicObject account = Screens.obj("bd_accountview", false, "id", 0L, "masterid", 0L, "createorg", org,
                "useorg", org, "level", 1, "enddate", AccountVersionUtil.getEndDate());
        return Screens.open(plugin, new BillView(), account, OperationStatus.ADDNEW, params, levels, new ComboEdit("pltype"),
                new FieldEdit("iscash"), new FieldEdit("isbank"), new FieldEdit("iscashequivalent"), new BasedataEdit("parent"),
                new BasedataEdit("asstactitem"), new BasedataEdit("currency"), new BasedataEdit("measureunit")).getModel();
    }

    @Test
    public void newChildTakesTheParentsDefaultsAndControlLevels() {
        params.put("parent", parent.getPkValue());
        IDataModel model = openNew();
        // A child of a level 1 parent gets level 2 and copies the parent's direction, currency,
        // cash flag and currency row.
        assertEquals(2, model.getValue("level"));
        assertEquals("1", model.getValue("dc"));
        assertEquals("descurrency", model.getValue("acctcurrency"));
        assertEquals(Boolean.TRUE, model.getValue("iscash"));
        assertEquals(1, model.getEntryRowCount("currencyentry"));
        // Only three control level items remain, starting at 2.
        assertEquals(3, levels.getComboItems().size());
        assertEquals("2", levels.getComboItems().get(0).getValue());
        BillView view = (BillView) plugin.getView();
        // Settings the parent fixes are locked on the child.
        assertEquals(Boolean.FALSE, view.getEnableStates().get("allcurrencyradio"));
        assertEquals(Boolean.FALSE, view.getEnableStates().get("isjournal"));
    }

    @Test
    public void fieldChangesKeepDependentFieldsInStep() {
        IDataModel model = openNew();
        // pltype 1 sets dc to -1, and pltype 2 sets it back to 1.
        Screens.change(plugin, "pltype", "1");
        assertEquals("-1", model.getValue("dc"));
        Screens.change(plugin, "pltype", "2");
        assertEquals("1", model.getValue("dc"));
        model.createNewEntryRow("currencyentry");
        // Choosing nocurrency empties the currency rows, and clearing isqty clears the unit group.
        Screens.change(plugin, "acctcurrency", "nocurrency");
        assertEquals(0, model.getEntryRowCount("currencyentry"));
        model.setValue("measureunitgroup", Screens.obj("bd_measureunitgroup", true));
        Screens.change(plugin, "isqty", false);
        assertNull(model.getValue("measureunitgroup"));
        model.setValue("isassist", false);
        model.createNewEntryRow("checkitementry");
        // isassist follows the check item row: setting an item turns it on, and clearing the item
        // turns it off.
        Screens.change(plugin, "checkitementry", "asstactitem", Screens.obj("bd_asstacttype", true), 0);
        assertEquals(Boolean.TRUE, model.getValue("isassist"));
        Screens.change(plugin, "checkitementry", "asstactitem", null, 0);
        assertEquals(Boolean.FALSE, model.getValue("isassist"));
    }

    @Test
    public void numberFindsItsParentBySeparator() {
        IDataModel model = openNew();
        // 1001.01 splits at the separator into parent number 1001, which is found and stored as a
        // custom param with level 2. 2002.01 has no parent 2002, so a message names it and level
        // and parent are reset.
        Screens.change(plugin, "number", "1001.01");
        assertEquals(parent.getPkValue(), plugin.getView().getFormShowParameter().getCustomParam("parent"));
        assertEquals(2, model.getValue("level"));
        Screens.change(plugin, "number", "2002.01");
        assertTrue(((BillView) plugin.getView()).getMessages().get(0).contains("2002"));
        assertEquals(1, model.getValue("level"));
        assertNull(model.getValue("parent"));
    }
}
