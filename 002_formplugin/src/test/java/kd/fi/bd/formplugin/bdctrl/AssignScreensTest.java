/*
 * Exercises the account assign form and two org trees against one org view (16). That view is
 * seeded both as ORM objects and as rows in t_org_structure and t_org_org. AssignPlugin is opened
 * on a parent and a leaf account and driven through selection, tree ticks, the assign button,
 * search, the query button and progress ticks, with its messages checked in order.
 * AssignTreePlugin and AssignTreeQueryPlugin are opened without a list and searched by keyword,
 * with the ticked and focused nodes checked after the searches.
 */
package kd.fi.bd.formplugin.bdctrl;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.fi.bd.formplugin.Screens;

/** Assigning accounts to orgs of the control view, and finding orgs in the assign trees. */
public class AssignScreensTest {

    /**
     * Org ids: R is the root, A (SE) and B (AD) sit under R, and C (SW) sits under A; B is the
     * only one flagged as no control unit.
     */
    private static final long R = 901L, A = 902L, B = 903L, C = 904L;

    /**
     * Account table created in setUp; its id is part of the assign lock name.
     */
    private DynamicObject table;
    /**
     * Non-leaf account 1001 and its leaf 100101, rebuilt by each openAssign call.
     */
    private DynamicObject parent;
    private DynamicObject leaf;

    @Before
    public void setUp() {
        DataStore.clear();
        DynamicObject ctrlView = Screens.obj("bos_org_viewschema", true, "id", 16L, "number", "16");
        Screens.obj("bd_basedataview", true, "basedata", "bd_accountview", "ctrlview", ctrlView);
        DB.execute(DBRoute.basedata, "CREATE TABLE IF NOT EXISTS t_org_structure (forgid BIGINT, fparentid BIGINT,"
                + " fviewid BIGINT, fisctrlunit VARCHAR(1), flevel INT)");
        DB.execute(DBRoute.basedata, "CREATE TABLE IF NOT EXISTS t_org_org (fid BIGINT, fnumber VARCHAR(50), fname VARCHAR(100))");
        // CREATE IF NOT EXISTS keeps existing tables, so rows from an earlier test are removed
        // before reseeding.
        DB.execute(DBRoute.basedata, "DELETE FROM t_org_structure; DELETE FROM t_org_org");
        DB.execute(DBRoute.basedata, "CREATE TABLE IF NOT EXISTS t_bd_account_u (fdataid BIGINT, fuseorgid BIGINT)");
        // Each row holds id, parent id (0 for the root), number, name, control-unit flag and
        // level; every org is written to the ORM entities and to both SQL tables.
        Object[][] orgs = {{R, 0L, "R", "Group", "1", 1}, {A, R, "SE", "Sales East", "1", 2}, {B, R, "AD", "Admin", "0", 2},
            {C, A, "SW", "Sales West", "1", 3}};
        for (Object[] org : orgs) {
            Screens.obj("bos_org", true, "id", org[0], "number", org[2], "name", org[3]);
            Screens.obj("bos_org_structure", true, "org", org[0], "parent", org[1], "view", 16L);
            DB.execute(DBRoute.basedata, "INSERT INTO t_org_structure (forgid, fparentid, fviewid, fisctrlunit, flevel)"
                    + " VALUES (?, ?, 16, ?, ?)", new Object[] {org[0], org[1], org[4], org[5]});
            DB.execute(DBRoute.basedata, "INSERT INTO t_org_org (fid, fnumber, fname) VALUES (?, ?, ?)",
                    new Object[] {org[0], org[2], org[3]});
        }
        table = Screens.obj("bd_accounttable", true, "number", "T");
    }

    private ListView openAssign(AssignPlugin plugin, String ctrlStrategy) {
        // Both accounts share the given control strategy, the table and create/use org R, so R is
        // the source org of the assignment.
        parent = Screens.obj("bd_accountview", true, "number", "1001", "longnumber", "1001", "level", 1, "isleaf", false,
                "accounttable", table, "ctrlstrategy", ctrlStrategy, "masterid", 1L, "createorg", R, "useorg", R);
        leaf = Screens.obj("bd_accountview", true, "number", "100101", "longnumber", "1001_100101", "level", 2,
                "isleaf", true, "accounttable", table, "ctrlstrategy", ctrlStrategy, "masterid", 2L, "createorg", R, "useorg", R);
        // Custom params carry the entity, the two account ids that start selected and the using
        // org.
        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", "bd_accountview");
        params.put("ids", Arrays.asList(parent.getPkValue(), leaf.getPkValue()));
        params.put("useOrgId", R);
        // chkincludechild starts ticked, so checking an org also ticks its children until a test
        // clears it.
        return Screens.open(plugin, new ListView(), Screens.obj("bd_assign", false, "chkincludechild", true),
                OperationStatus.ADDNEW, params, new BillList("billlistap"));
    }

    private static void check(AssignPlugin plugin, TreeView tree, long org, boolean checked) {
        // Tree node ids are org ids as text, e.g. A becomes "902".
        plugin.treeNodeCheck(new TreeNodeCheckEvent(tree, "", String.valueOf(org), checked));
    }

    private static HashSet<String> ids(Object... ids) {
        // Checked node ids are strings, so expected sets are built from toString of the longs.
        HashSet<String> set = new HashSet<>();
        for (Object id : ids) {
            set.add(id.toString());
        }
        return set;
    }

    private static List<String> nodeIds(List<TreeNode> nodes) {
        // Keeps node order so the tree's node list can be compared with an ordered list.
        String[] ids = new String[nodes.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = nodes.get(i).getId();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void assignChecksSelectionOrgsAndLeavesBeforeItStarts() {
        AssignPlugin plugin = new AssignPlugin();
        ListView view = openAssign(plugin, "1");
        TreeView tree = view.getControl("treeviewap");
        BillList list = view.getControl("billlistap");
        // B, flagged as no control unit, is absent from the tree.
        assertEquals("control units below the org only", Arrays.asList("901", "902"), nodeIds(tree.getNodes()));
        // Both accounts passed in ids start selected.
        assertEquals(2, list.getSelectedRows().size());

        // The first click with nothing selected gives the select-data tip; the second, with rows
        // but no ticked org, gives the select-org tip.
        list.clearSelection();
        Screens.click(plugin, "btn_assign");
        list.selectAllRows();
        Screens.click(plugin, "btn_assign");
        // With include-children on, ticking A also ticks its child C and its parent R.
        check(plugin, tree, A, true);
        assertEquals("children and parents come along", ids(R, A, C), new HashSet<>(tree.getTreeState().getCheckedNodeIds()));
        // Unticking A drops A and C, while R stays ticked.
        check(plugin, tree, A, false);
        assertEquals(ids(R), new HashSet<>(tree.getTreeState().getCheckedNodeIds()));
        // Only R is ticked and R created both accounts, so the third tip refuses assigning an
        // org's own data to itself.
        Screens.click(plugin, "btn_assign");
        assertEquals(Arrays.asList("tip: 请选择要分配的数据", "tip: 请选择要分配的组织。", "tip: 不能将自己创建的数据分配给自己。"),
                view.getMessages());

        // With include-children off, ticking A leaves C unticked.
        view.getModel().setValue("chkincludechild", false);
        check(plugin, tree, A, true);
        list.clearSelection();
        // Only the non-leaf 1001 is selected, so the fourth tip asks for its detail account to be
        // included.
        list.getSelectedRows().add(new ListSelectedRow(parent.getPkValue()));
        Screens.click(plugin, "btn_assign");
        assertEquals("tip: 分配科目要包含到明细科目，当前科目1001未包含明细科目。", view.getMessages().get(3));

        list.getSelectedRows().add(new ListSelectedRow(leaf.getPkValue()));
        // Holding the lock named after this account table makes the assign click stop with the
        // lock's description as a tip.
        DLock running = DLock.create("assignlock" + table.getPkValue(), "another assignment runs");
        assertTrue(running.tryLock());
        try {
            Screens.click(plugin, "btn_assign");
        } finally {
            running.unlock();
        }
        assertEquals("tip: another assignment runs", view.getMessages().get(4));
        // The cache key is the page id followed by asignedOrgs and holds a JSON list of org id
        // strings.
        String orgs = view.getPageCache().get(view.getPageId() + "asignedOrgs");
        assertEquals("the source org is no target, the unticked child neither", ids(A), new HashSet<String>(SerializationUtils.fromJsonStringToList(orgs, String.class)));
    }

    @Test
    public void freeStrategyTreeSearchQueryFormAndProgress() {
        AssignPlugin plugin = new AssignPlugin();
        // Strategy 2 shows the same tree as strategy 1 but ticks no parents.
        ListView view = openAssign(plugin, "2");
        TreeView tree = view.getControl("treeviewap");
        assertEquals(Arrays.asList("901", "902"), nodeIds(tree.getNodes()));
        check(plugin, tree, C, true);
        assertEquals("no parents under the free strategy", ids(C), new HashSet<>(tree.getTreeState().getCheckedNodeIds()));

        // A search field entry pairs a list of field names with a list of values.
        Map<String, Object> field = new HashMap<>();
        field.put("fieldName", Collections.singletonList("number"));
        field.put("value", Collections.singletonList("0101"));
        // Searching number for 0101 keeps 100101 and drops 1001, which does not contain it.
        plugin.search(new SearchEnterEvent(view.getControl("searchap"), "0101", Collections.singletonList(field)));
        BillList list = view.getControl("billlistap");
        assertEquals(Collections.singletonList(leaf.getPkValue()), Arrays.asList(list.getRows().getPrimaryKeyValues()));

        // The query form gets useOrgId R as passed in, still a Long.
        Screens.click(plugin, "btn_assign_query");
        FormShowParameter shown = view.getFormsShown().get(0);
        assertEquals("bd_v_assign_query_new", shown.getFormId());
        assertEquals(R, shown.getCustomParams().get("useOrgId"));

        ProgressBar bar = view.getControl("progressbarap");
        bar.start();
        // A finish mark with a JSON array of two identical failure texts yields a single tip
        // starting with "operation result: ".
        view.getPageCache().put("mark", "finish");
        view.getPageCache().put("msg", "[\"1001 failed\",\"1001 failed\"]");
        plugin.onProgress(new ProgressEvent(bar));
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getMessages().get(0).startsWith("operation result: "));
        // The first tick after finish shows the result while the bar keeps running; the next tick
        // stops it without another tip.
        assertTrue(bar.isRunning());
        plugin.onProgress(new ProgressEvent(bar));
        assertFalse(bar.isRunning());
        assertEquals(1, view.getMessages().size());
    }

    /**
     * Opens a tree plugin without a bill list; useOrgId is passed as given, so a String can be
     * tried in place of a Long.
     */
    private static ListView openTree(AbstractTreeListPlugin plugin, Object useOrgId) {
        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", "bd_accountview");
        params.put("useOrgId", useOrgId);
        return Screens.open(plugin, new ListView(), Screens.obj("bd_assign", false), OperationStatus.ADDNEW, params);
    }

    private static void search(AbstractTreeListPlugin plugin, String text) {
        // Fires the search on the tree's own searchap_tree control.
        plugin.search(new SearchEnterEvent(plugin.getView().getControl("searchap_tree"), text));
    }

    @Test
    public void assignTreeFindsControlUnitsWithTheirParents() {
        AssignTreePlugin plugin = new AssignTreePlugin();
        // An org id given as the String "901" is refused with the org-id load error tip.
        assertEquals("tip: 加载组织ID异常", openTree(new AssignTreePlugin(), "901").getMessages().get(0));
        ListView view = openTree(plugin, R);
        TreeView tree = view.getControl("treeviewap");
        // A blank keyword gives the enter-keyword tip.
        search(plugin, " ");
        // West matches Sales West: C is ticked and focused, and its parents A and R are ticked
        // with it.
        search(plugin, "West");
        assertEquals(ids(C, A, R), new HashSet<>(tree.getTreeState().getCheckedNodeIds()));
        assertEquals(String.valueOf(C), tree.getTreeState().getFocusNodeId());
        // AD is the number of B, which is no control unit, and this search gives the org-missing
        // tip; SE then matches A, ticked with its parent R only.
        search(plugin, "AD");
        search(plugin, "SE");
        assertEquals(ids(A, R), new HashSet<>(tree.getTreeState().getCheckedNodeIds()));
        assertEquals(Arrays.asList("tip: 请输入查询关键字。", "tip: “组织”不存在。"), view.getMessages());
    }

    @Test
    public void assignTreeQueryFindsEveryOrgByName() {
        // The query variant matches names across all four orgs, B included, and ticks only the
        // matches without their parents; a miss clears the ticks and gives the org-missing tip
        // once.
        AssignTreeQueryPlugin plugin = new AssignTreeQueryPlugin();
        ListView view = openTree(plugin, R);
        TreeView tree = view.getControl("treeviewap");
        search(plugin, "Sales");
        assertEquals(ids(A, C), new HashSet<>(tree.getTreeState().getCheckedNodeIds()));
        search(plugin, "Adm");
        assertEquals(ids(B), new HashSet<>(tree.getTreeState().getCheckedNodeIds()));
        search(plugin, "Nobody");
        assertTrue(tree.getTreeState().getCheckedNodeIds().isEmpty());
        assertEquals(Collections.singletonList("tip: “组织”不存在。"), view.getMessages());
    }
}
