/*
 * Tests two setting forms opened for business item 01, whose child 0101 is included when links are
 * saved. The department form builds its tree from org structure rows under a given org. The
 * expense item form builds its tree from expense items of a using org. Both tick nodes that are
 * already linked, list them in an entry, add selected tree nodes to the entry without repeats and,
 * on save, store one link per business item and node. Department links land in
 * t_bd_businessitemreldept while the bd_busitemreldept entity ends up empty.
 */
package kd.fi.bd.formplugin.business;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.formplugin.Screens;

/** Relating business items (with their children) to departments and to expense items. */
public class BusinessItemRelSettingTest {

    /**
     * Route of the department link table counted by rows.
     */
    private static final DBRoute ROUTE = DBRoute.of("fi");

    private DynamicObject item;
    /**
     * Child item 0101 under item; links saved for item go to it as well.
     */
    private DynamicObject child;

    @Before
    public void setUp() {
        DataStore.clear();
        Screens.refs("er_expenseitemedit", "parent", "er_expenseitemedit");
        item = Screens.obj("bd_businessitem", true, "number", "01", "name", "Sales");
        child = Screens.obj("bd_businessitem", true, "number", "0101", "name", "Retail", "parent", item.getPkValue());
    }

    /**
     * Custom params: the selected item ids as strings, plus the org under the key each form
     * expects.
     */
    private Map<String, Object> params(String orgKey, Object org) {
        Map<String, Object> params = new HashMap<>();
        params.put("busitems", Collections.singletonList(item.getPkValue().toString()));
        params.put(orgKey, org);
        return params;
    }

    /**
     * Adds tree selections as maps holding the node id as text.
     */
    private static void select(TreeView tree, Object... ids) {
        for (Object id : ids) {
            tree.getTreeState().getSelectedNodes().add(Collections.<String, Object>singletonMap("id", id.toString()));
        }
    }

    /**
     * Returns the first column of the first row, or -1 when the query gives no row.
     */
    private static long rows(String sql, Object id) {
        return DB.query(ROUTE, sql, new Object[] {id}, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @Test
    public void departmentsShowTheOrgTreeAndSaveOneRowPerItemAndDepartment() {
        // The table is created only when absent, so earlier rows are deleted here.
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS t_bd_businessitemreldept (fid BIGINT, fbusinesstypeid BIGINT, frelorgid BIGINT)");
        DB.execute(ROUTE, "DELETE FROM t_bd_businessitemreldept");
        DynamicObject root = Screens.obj("bos_org", true, "number", "R", "name", "Group", "enable", "1");
        DynamicObject[] depts = new DynamicObject[3];
        for (int i = 0; i < depts.length; i++) {
            depts[i] = Screens.obj("bos_org", true, "number", "D" + i, "name", "Dept" + i, "enable", "1");
            // D0 to D2 sit under the root at level 2 in view 1, and D2 is frozen.
            Screens.obj("bos_org_structure", true, "org", depts[i], "parent", root.getPkValue(), "view", 1L,
                    "isfreeze", i == 2 ? "1" : "0", "level", 2, "longnumber", "R!D" + i);
        }
        Screens.obj("bos_org_structure", true, "org", root, "parent", 0L, "view", 1L, "isfreeze", "0", "level", 1);
        // Existing link from item 01 to D0.
        Screens.obj("bd_busitemreldept", true, "businessitem", item.getPkValue(), "relorg", depts[0].getPkValue());

        BusItemRelDeptSettingPlugin plugin = new BusItemRelDeptSettingPlugin();
        FormView view = Screens.open(plugin, new FormView(), Screens.obj("bd_busitemreldept_setting", false),
                OperationStatus.ADDNEW, params("org", root.getPkValue().toString()), new Label("busitemslabel"));
        TreeView tree = view.getControl("tree_allorg");
        // The label lists the selected items as (number)name followed by a semicolon.
        assertEquals(" (01)Sales; ", ((Label) view.getControl("busitemslabel")).getText());
        assertEquals("the frozen department is left out", 3, tree.getNodes().size());
        // The linked D0 starts ticked and is the one entry row.
        assertEquals(Collections.singletonList(depts[0].getPkValue().toString()), tree.getTreeState().getCheckedNodeIds());
        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("orgrelate"));
        assertEquals("Dept0", model.getValue("orgname", 0));

        // Selecting D0 again together with D1 adds only D1.
        select(tree, depts[0].getPkValue(), depts[1].getPkValue());
        Screens.click(plugin, "btn_add");
        assertEquals("an org already in the entry is not added again", 2, model.getEntryRowCount("orgrelate"));
        assertEquals("D1", model.getValue("orgnumber", 1));

        Screens.itemClick(plugin, "bar_save");
        assertEquals("success: 保存成功。", view.getMessages().get(0));
        // After save the entity is empty, and the SQL table holds 2 items × 2 departments = 4
        // rows, none for the frozen D2; the child alone has 2.
        assertFalse(QueryServiceHelper.exists("bd_busitemreldept", new QFilter[0]));
        assertEquals(4, rows("SELECT COUNT(*) FROM t_bd_businessitemreldept WHERE frelorgid <> ?", depts[2].getPkValue()));
        assertEquals(2, rows("SELECT COUNT(*) FROM t_bd_businessitemreldept WHERE fbusinesstypeid = ?", child.getPkValue()));
    }

    @Test
    public void expenseItemsAreSearchedAddedAndSavedForTheItemAndItsChildren() {
        // Travel (non-leaf) and its leaf Taxi belong to org 100000; Old is disabled.
        DynamicObject travel = Screens.obj("er_expenseitemedit", true, "number", "01", "name", "Travel", "enable", "1", "isleaf", false,
                "createorg", 100000L);
        DynamicObject taxi = Screens.obj("er_expenseitemedit", true, "number", "0101", "name", "Taxi", "enable", "1",
                "isleaf", true, "parent", travel, "createorg", 100000L);
        Screens.obj("er_expenseitemedit", true, "number", "02", "name", "Old", "enable", "0");
        // Existing link from item 01 to Travel.
        Screens.obj("bd_busitemrelexpitem_", true, "businessitem", item.getPkValue(), "expenseitem", travel.getPkValue());

        BusitemRelExpItemSettingPlugin plugin = new BusitemRelExpItemSettingPlugin();
        FormView view = Screens.open(plugin, new FormView(), Screens.obj("bd_busitemrelexpitem_setting", false),
                OperationStatus.ADDNEW, params("useorg", "100000"), new Label("busitemslabel"));
        TreeView tree = view.getControl("expenseitem_tree");
        // The tree has one top node whose only child is Travel, labelled number then name, with
        // Taxi below it.
        TreeNode top = tree.getNodes().get(0).getChildren().get(0);
        assertEquals(1, tree.getNodes().get(0).getChildren().size());
        assertEquals("01 Travel", top.getText());
        assertEquals("0101 Taxi", top.getChildren().get(0).getText());
        assertEquals(Collections.singletonList(travel.getPkValue().toString()), tree.getTreeState().getCheckedNodeIds());
        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("expenseitem_rel"));

        // Searching Tax keeps Travel with Taxi under it and keeps the tick on the linked Travel.
        plugin.search(new SearchEnterEvent(view.getControl("searchap"), "Tax"));
        top = tree.getNodes().get(0).getChildren().get(0);
        assertEquals("0101 Taxi", top.getChildren().get(0).getText());
        assertEquals(Collections.singletonList(travel.getPkValue().toString()), tree.getTreeState().getCheckedNodeIds());
        // A keyword that matches no item leaves the top node without children.
        plugin.search(new SearchEnterEvent(view.getControl("searchap"), "Bus"));
        assertTrue(tree.getNodes().get(0).getChildren().isEmpty());

        // Travel is already in the entry and -1 adds no row, so only Taxi is added.
        select(tree, -1, travel.getPkValue(), taxi.getPkValue());
        Screens.click(plugin, "btn_add");
        assertEquals(2, model.getEntryRowCount("expenseitem_rel"));
        assertEquals("Taxi", model.getValue("expenseitemname", 1));

        // Saving twice still leaves 2 links per item, so a save replaces the links rather than
        // adding to them.
        for (int save = 1; save <= 2; save++) {
            Screens.itemClick(plugin, "bar_save");
            assertEquals("success: 保存成功", view.getMessages().get(save - 1));
            for (DynamicObject busItem : new DynamicObject[] {item, child}) {
                assertEquals("save " + save, 2, QueryServiceHelper.query("bd_busitemrelexpitem_", "id",
                        new QFilter("businessitem", "=", busItem.getPkValue()).toArray()).size());
            }
        }
    }
}
