/*
 * Covers the accounting system edit form, the editor for one of its views and the list of its
 * views. setUp declares the reference fields these forms read and stores three orgs: R, A and B.
 * structure builds an org tree for a view: R alone, or R with A and B under it. Each test stores
 * the views, trees and account books it needs, opens its plug-in through Screens and checks the
 * tree, entries, messages or store afterwards.
 */
package kd.fi.bd.formplugin.accountingsys;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.formplugin.Screens;

/** Accounting system edit, its view editor and its view list. */
public class AccountingSysScreensTest {

    /**
     * The root org R, created anew for each test.
     */
    private DynamicObject root;
    /**
     * Org A, the child of R kept in the trees.
     */
    private DynamicObject a;
    /**
     * Org B, the child of R that account books reference.
     */
    private DynamicObject b;

    @Before
    public void setUp() {
        DataStore.clear();
        // The metadata declares these references, so the plug-ins' queries can follow org and view
        // links.
        Screens.refs("bd_accountingsys", "acctviewschema", "bd_accountingsysviewsch", "vbizorgentry.vbizorg", "bos_org");
        Screens.refs("bos_org_structure", "org", "bos_org", "parent", "bos_org");
        Screens.refs("gl_accountbook", "org", "bos_org");
        root = Screens.obj("bos_org", true, "name", "R", "enable", "1");
        a = Screens.obj("bos_org", true, "name", "A", "enable", "1");
        b = Screens.obj("bos_org", true, "name", "B", "enable", "1");
    }

    /**
     * Stores the tree rows of a view: R with parent 0, leaf only when alone, long number R; with
     * children, A and B under R with long numbers R!A and R!B.
     */
    private void structure(Object view, boolean withChildren) {
        Screens.obj("bos_org_structure", true, "view", view, "org", root, "parent", 0L, "isleaf", !withChildren, "longnumber", "R");
        for (DynamicObject org : withChildren ? new DynamicObject[] {a, b} : new DynamicObject[0]) {
            Screens.obj("bos_org_structure", true, "view", view, "org", org, "parent", root, "isleaf", true, "longnumber", "R!" + org.get("name"));
        }
    }

    @Test
    public void newSystemGetsAnIdTheChosenViewsTreeAndPickedOrgs() {
        AccountingSysEdit plugin = new AccountingSysEdit();
        BasedataEdit currency = new BasedataEdit("vbasecurrrency");
        // A new system is opened with id 0 so that the plug-in has to assign a real id.
        FormView view = Screens.open(plugin, new FormView(), Screens.obj("bd_accountingsys", false, "id", 0L, "islegal", true,
                "isdefault", false, "enablegrplocalcur", false), OperationStatus.ADDNEW, null,
                new BasedataEdit("acctviewschema"), currency, new BasedataEdit("vexratetable"), new ComboEdit("conversionmethod"));
        assertNotEquals(0L, view.getModel().getValue("id"));
        assertEquals(Boolean.FALSE, view.getEnableStates().get("flexpanelap3"));
        // The first save is allowed; after another legal system is stored, the same save is
        // refused.
        assertTrue(Screens.itemClick(plugin, "bar_save"));
        Screens.obj("bd_accountingsys", true, "islegal", true);
        assertFalse(Screens.itemClick(plugin, "bar_save"));

        DynamicObject schema = Screens.obj("bd_accountingsysviewsch", true, "ismainview", true);
        structure(schema.getPkValue(), false);
        // Picking a view schema whose tree holds only R fills orgtree with R as the first node.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "acctviewschema", schema.getPkValue()));
        assertEquals(root.getPkValue().toString(), ((TreeView) view.getControl("orgtree")).getNodes().get(0).getId());
        // The chosen schema is a main view, and the form is expected to mark itself default and
        // make the base currency required.
        assertEquals(Boolean.TRUE, view.getModel().getValue("isdefault"));
        assertTrue(currency.isMustInput());

        // Row 0 already holds A, so the org picker must leave A out.
        view.getModel().createNewEntryRow("vbizorgentry");
        view.getModel().setValue("vbizorg", a, 0);
        // The default org view with tree type 10 holds A and B; with A taken, the list filter
        // holds only B's id.
        Object orgView = Screens.obj("bos_org_viewschema", true, "isdefault", "1", "treetype", "10").getPkValue();
        Screens.obj("bos_org_structure", true, "view", orgView, "org", a);
        Screens.obj("bos_org_structure", true, "view", orgView, "org", b);
        Screens.click(plugin, "addbizorg");
        ListShowParameter list = (ListShowParameter) view.getFormsShown().get(0);
        assertEquals("[" + b.getPkValue() + "]", String.valueOf(list.getListFilterParameter().getQFilters().get(0).getValue()));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(b.getPkValue()));
        // Returning B from the picker is expected to add it as a second row next to A.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "bizorg", picked));
        assertEquals(2, view.getModel().getEntryRowCount("vbizorgentry"));
    }

    @Test
    public void viewEditorRefusesToRemoveAnOrgThatABookUses() {
        // The default org view and the main view V01 of system 77 both hold R with A and B
        // beneath.
        structure(Screens.obj("bos_org_viewschema", true, "isdefault", "1", "treetype", "10").getPkValue(), true);
        DynamicObject mainView = Screens.obj("bd_accountingsysviewsch", true, "number", "V01", "ismainview", true, "accountingsys", 77L);
        structure(mainView.getPkValue(), true);
        // A book of system 77 uses B, which is what blocks B's removal at the first save.
        Screens.obj("gl_accountbook", true, "org", b, "accountingsys", 77L);
        // opened from the view list of the system's edit form
        FormView system = new FormView();
        system.setModel(new FormDataModel());
        ListView list = new ListView();
        list.setParentView(system);
        FormView view = new FormView();
        view.setParentView(list);
        Map<String, Object> params = new HashMap<>();
        params.put("id", mainView.getPkValue().toString());
        params.put("accsysid", "77");
        AccountingSysAddViewEdit plugin = new AccountingSysAddViewEdit();
        Screens.open(plugin, view, Screens.obj("bd_accountingsysviewsch", false), OperationStatus.ADDNEW, params);
        TreeView right = view.getControl("bizviewtree");
        // B is checked at level 1 under the root node of the right tree and then removed from it.
        right.checkNode(right.getNodes().get(0).getTreeNode(b.getPkValue().toString(), 1));
        Screens.click(plugin, "btn_deletenode");

        Donothing save = new Donothing();
        // The save is cancelled while a book still references B, and the error names the org.
        assertFalse(Screens.operate(plugin, save, "save"));
        assertEquals("error: 以下组织被账簿引用，不允许移除：[B]", view.getMessages().get(0));
        DeleteServiceHelper.delete("gl_accountbook", new QFilter[0]);
        // With the books deleted, the same save goes through and leaves its data on the
        // operation's options.
        assertTrue(Screens.operate(plugin, save, "save"));
        // The schema number is the system id and the view number joined by a colon.
        assertEquals("77:V01", save.getOption().getVariableValue("viewschemanumber"));
        // A stays under R and is listed as a node to save; B is the only node to delete.
        assertEquals("{\"" + a.getPkValue() + "\":\"" + root.getPkValue() + "\"}", save.getOption().getVariableValue("savenode"));
        assertEquals("[\"" + b.getPkValue() + "\"]", save.getOption().getVariableValue("deletenode"));
    }

    @Test
    public void viewListKeepsMainViewsThatBooksUse() {
        // Three views: plain is not a main view, used and unused are. Each main view's tree holds
        // one org.
        DynamicObject plain = Screens.obj("bd_accountingsysviewsch", true, "ismainview", false);
        DynamicObject used = Screens.obj("bd_accountingsysviewsch", true, "ismainview", true);
        DynamicObject unused = Screens.obj("bd_accountingsysviewsch", true, "ismainview", true);
        Screens.obj("bos_org_structure", true, "view", used.getPkValue(), "org", a);
        Screens.obj("bos_org_structure", true, "view", unused.getPkValue(), "org", b);
        // Org A, in used's tree, has a book of system 9, the system this list belongs to; org B's
        // book belongs to system 8, so unused counts as free.
        Screens.obj("gl_accountbook", true, "org", a, "accountingsys", 9L);
        Screens.obj("gl_accountbook", true, "org", b, "accountingsys", 8L);
        Map<String, Object> params = new HashMap<>();
        params.put("accsysid", "9");
        AccountingSysAddViewList plugin = new AccountingSysAddViewList();
        ListView view = Screens.open(plugin, new ListView(), Screens.obj("bd_accountingsysviewsch", false), OperationStatus.VIEW,
                params, new Label("clickdelete"), new BillList("billlistap"));
        for (DynamicObject v : new DynamicObject[] {plain, used, unused}) {
            // Only the row of the used view carries the name Used, which the refusal message is
            // expected to quote.
            view.getSelectedRows().add(new ListSelectedRow(v.getPkValue(), null, v == used ? "Used" : "x"));
        }
        Screens.click(plugin, "clickdelete");
        assertEquals("tip: 视图“Used”存在核算体系的引用，不可删除。", view.getMessages().get(0));
        // plain and unused are deleted, used is kept, and only used's tree row is left in the
        // store.
        assertNull(DataStore.find("bd_accountingsysviewsch", plain.getPkValue()));
        assertNull(DataStore.find("bd_accountingsysviewsch", unused.getPkValue()));
        assertNotNull(DataStore.find("bd_accountingsysviewsch", used.getPkValue()));
        assertEquals(1, DataStore.select("bos_org_structure", null, null, -1).size());
    }
}
