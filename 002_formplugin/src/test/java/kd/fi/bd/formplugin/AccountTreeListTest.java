/*
 * Drives the AccountTreeList list plugin through Screens against an in-memory DataStore. Each test
 * opens the plugin on an account view list with a filter container and puts the root org id into
 * the page cache as createOrg. The tests check the account table filter offered for an org, the
 * leaf flag of parents after a delete, clearing the cache when no createOrg is cached, and when
 * the new operation is allowed.
 */
package kd.fi.bd.formplugin;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class AccountTreeListTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh plugin and view.
     */
    private final AccountTreeList plugin = new AccountTreeList();
    private final ListView view = new ListView();
    private DynamicObject root;

    @Before
    public void setUp() {
        DataStore.clear();
        Screens.refs("bd_accountview", "parent", "bd_accountview", "createorg", "bos_org");
        root = Screens.obj("bos_org", true);
        view.setFormShowParameter(new ListShowParameter());
        Screens.open(plugin, view, Screens.obj("bd_accountview", false), OperationStatus.VIEW, null, new FilterContainer("filtercontainerap"));
        // Tests that need another org, or no org, change or remove this entry.
        view.getPageCache().put("createOrg", root.getPkValue().toString());
    }

    @Test
    public void filterOffersTheEnabledTablesOfTheOrgAndItsSuperiors() {
        DynamicObject child = Screens.obj("bos_org", true);
        // Org tree in view 10: root on top with parent 0, and child under root.
        Screens.obj("bos_org_structure", true, "org", root.getPkValue(), "parent", 0L, "view", 10L);
        Screens.obj("bos_org_structure", true, "org", child.getPkValue(), "parent", root.getPkValue(), "view", 10L);
        // Root's table is enabled, child's own table is disabled, and org 9 has an enabled table
        // but is not a superior of child.
        DynamicObject rootTable = Screens.obj("bd_accounttable", true, "org", root.getPkValue(), "enable", true);
        Screens.obj("bd_accounttable", true, "org", child.getPkValue(), "enable", false);
        Screens.obj("bd_accounttable", true, "org", 9L, "enable", true);
        CommonFilterColumn org = new CommonFilterColumn("useorg.id");
        // The use org filter starts on child.
        org.setDefaultValues(child.getPkValue());
        CommonFilterColumn table = new CommonFilterColumn("accounttable.id");
        FilterContainerInitEvent event = new FilterContainerInitEvent();
        event.getCommonFilterColumns().addAll(Arrays.asList(org, table));
        plugin.filterContainerInit(new FilterContainerInitArgs(event));

        // Worked case: of the three tables, only root's is both enabled and owned by child or a
        // superior. So one item is offered, and it becomes the default, is cached as accTableId
        // and filters the tree.
        assertEquals(1, table.getComboItems().size());
        assertEquals(rootTable.getPkValue().toString(), table.getDefaultValues().get(0));
        assertEquals(rootTable.getPkValue().toString(), view.getPageCache().get("accTableId"));
        assertEquals(rootTable.getPkValue(), view.getTreeListView().getTreeModel().getTreeFilter().get(0).getValue());
    }

    @Test
    public void deletingTheLastChildMakesTheParentALeaf() {
        view.getPageCache().put("accTableId", "5");
        // p1 gets one child, c1; p2 gets two, c2 and an unnamed third.
        DynamicObject p1 = Screens.obj("bd_accountview", true, "level", 1, "isleaf", false, "createorg", root);
        DynamicObject p2 = Screens.obj("bd_accountview", true, "level", 1, "isleaf", false, "createorg", root);
        DynamicObject c1 = Screens.obj("bd_accountview", true, "parent", p1);
        DynamicObject c2 = Screens.obj("bd_accountview", true, "parent", p2);
        Screens.obj("bd_accountview", true, "parent", p2);
        view.getSelectedRows().add(new ListSelectedRow(c1.getPkValue()));
        view.getSelectedRows().add(new ListSelectedRow(c2.getPkValue()));
        FormOperate delete = new FormOperate("delete");
        // The hooks wrap the real delete: the before hook runs, then the rows go, then the after
        // hook.
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(delete));
        DeleteServiceHelper.delete("bd_accountview", new QFilter[] {new QFilter("id", "in", Arrays.asList(c1.getPkValue(), c2.getPkValue()))});
        plugin.afterDoOperation(new AfterDoOperationEventArgs(delete, "delete", new OperationResult()));

        // Deleting c1 leaves p1 without children, so it turns into a leaf with orgcontrollevel 1.
        // p2 keeps its third child and stays a parent.
        assertTrue(DataStore.find("bd_accountview", p1.getPkValue()).getBoolean("isleaf"));
        assertEquals("1", DataStore.find("bd_accountview", p1.getPkValue()).getString("orgcontrollevel"));
        assertFalse(DataStore.find("bd_accountview", p2.getPkValue()).getBoolean("isleaf"));
    }

    @Test
    public void clearingTheCacheOutsideTheVersionListUsesTheFilterOrg() {
        // With createOrg gone, the org comes from the useorg.id filter value.
        view.getPageCache().remove("createOrg");
        view.setBillFormId("bd_accountview");
        ((FilterContainer) view.getControl("filtercontainerap")).getSelectedValues().put("useorg.id", root.getPkValue());
        assertTrue(Screens.itemClick(plugin, "v_clearcache"));
        assertEquals("success: 清除缓存完成。", view.getMessages().get(0));
    }

    @Test
    public void newNeedsADetailTypeOrATypeFromARow() {
        view.getPageCache().put("accTableId", "5");
        Map<String, Object> node = new HashMap<>();
        // With this node selected, the new operation is refused.
        node.put("id", "8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        ((TreeView) view.getControl("treeview")).getTreeState().getSelectedNodes().add(node);
        assertFalse(Screens.operate(plugin, new FormOperate(), "new"));
        node.put("id", "77");
        // A node with id 77 that is a parent is refused too; the same node as a non-parent is
        // accepted.
        node.put("isParent", true);
        assertFalse(Screens.operate(plugin, new FormOperate(), "new"));
        node.put("isParent", false);
        assertTrue(Screens.operate(plugin, new FormOperate(), "new"));
    }
}
