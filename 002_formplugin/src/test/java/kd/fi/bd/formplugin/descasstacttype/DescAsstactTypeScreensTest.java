/*
 * Tests three screens built around description-type groups. The group edit form asks before saving
 * when a type is added to an already saved group. A new associated-account form copies its group's
 * number and name. The associated-account list needs a table and a group before "new", and it
 * passes the filtered org to delete. Each test seeds the in-memory store, then opens a plugin on a
 * view that carries the controls that plugin reads.
 */
package kd.fi.bd.formplugin.descasstacttype;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.formplugin.Screens;

/** Description-type groups and the accounts associated with them. */
public class DescAsstactTypeScreensTest {

    @Before
    public void setUp() {
        DataStore.clear();
        Screens.refs("bd_desc_flexes", "entry.descasstype", "bd_asstacttype");
        Screens.refs("bd_associated_account", "group", "bd_desc_flexes", "accounttable", "bd_accounttable", "createorg", "bos_org");
    }

    @Test
    public void addingATypeToASavedGroupAsksBeforeSaving() {
        DynamicObject dept = Screens.obj("bd_asstacttype", true, "flexfield", "f1");
        DynamicObject group = Screens.obj("bd_desc_flexes", false);
        group.getDynamicObjectCollection("entry").addNew().set("descasstype", dept);
        SaveServiceHelper.save(new DynamicObject[] {group});
        // Marking the group as loaded from the database makes it a saved group, which is the case
        // where adding a type needs confirmation.
        group.getDataEntityState().setFromDatabase(true);
        DescAsstactTyeGroupEdit plugin = new DescAsstactTyeGroupEdit();
        BillView view = Screens.open(plugin, new BillView(), group, OperationStatus.EDIT, null, new BasedataEdit("descasstype"));
        BeforeClickEvent save = new BeforeClickEvent(view.getControl("button_save"));
        // With only the type that was saved in the entry, the save click goes ahead without a
        // prompt.
        plugin.beforeClick(save);
        assertFalse(save.isCancel());

        // Adding a second type (f2) to the saved group makes the next save click cancelled until
        // the user answers.
        group.getDynamicObjectCollection("entry").addNew().set("descasstype", Screens.obj("bd_asstacttype", true, "flexfield", "f2"));
        plugin.beforeClick(save);
        assertTrue(save.isCancel());
        // Answering Yes to the "is_add_descasstacttype" box runs the save operation itself, once
        // and with no other operation.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "is_add_descasstacttype", MessageBoxResult.Yes));
        assertEquals(Collections.singletonList("save"), view.getInvokedOperations());
    }

    @Test
    public void newAssociationTakesTheGroupsNumberAndName() {
        DynamicObject group = Screens.obj("bd_desc_flexes", true, "number", "G1", "name", "Group");
        Map<String, Object> params = new HashMap<>();
        // The account table id reaches the form as a show parameter, not as a field on the object.
        params.put("accTableId", Screens.obj("bd_accounttable", true).getPkValue());
        FormView view = Screens.open(new AssociatedAccountEditPlugin(), new FormView(),
                Screens.obj("bd_associated_account", false, "group", group), OperationStatus.ADDNEW, params, new BasedataEdit("mulaccount"));
        // The number and name come from the group set on the new association, not from user input.
        assertEquals("G1", view.getModel().getValue("number"));
        assertEquals("Group", view.getModel().getValue("name"));
    }

    @Test
    public void listNeedsATableAndAGroupAndDeletesForTheChosenOrg() {
        AssociatedAccountList plugin = new AssociatedAccountList();
        FilterContainer filter = new FilterContainer("filtercontainerap");
        ListView view = new ListView();
        view.setFormShowParameter(new ListShowParameter());
        Screens.open(plugin, view, Screens.obj("bd_associated_account", false), OperationStatus.VIEW, null, filter);
        plugin.beforeClick(new BeforeClickEvent(view.getControl("btnnew")));
        // With no account table or group chosen, clicking new produces exactly one message.
        assertEquals(1, view.getMessages().size());

        // The page cache holds strings, so the table id and creating org are stored as text.
        view.getPageCache().put("accTableId", "5");
        view.getPageCache().put("createOrg", "100");
        // Selecting a tree node supplies the group that the list requires before "new".
        TreeView tree = view.getControl("treeview");
        Map<String, Object> root = new HashMap<>();
        root.put("id", "8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        tree.getTreeState().getSelectedNodes().add(root);
        assertFalse(Screens.operate(plugin, new FormOperate(), "new"));

        Map<String, Object> selected = new HashMap<>();
        selected.put("useorg.id", 200L);
        filter.setSelectedValues(selected);
        FormOperate delete = new FormOperate();
        Screens.operate(plugin, delete, "del");
        // The org picked in the filter, 200L, reaches the delete operation as the string option
        // useorg_id = "200".
        assertEquals("200", delete.getOption().getVariableValue("useorg_id"));
    }
}
