/*
 * Tests AccountingSysUtil on org structures held in the in-memory DataStore, which is cleared
 * before each test. It covers the enabled org tree of a view, the non-legal orgs of a set, the
 * default view schema, org membership in an accounting system, and deleting a system's views.
 * Every row is created with TestData.saved, so no SQL tables are involved.
 */
package kd.fi.bd.util;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountingSysUtilTest {

    /**
     * View id shared by every structure row the org helper writes.
     */
    private static final long VIEW = 77L;

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /**
     * Saves an org with its own pattern and one structure row in VIEW, storing a null parent as
     * 0L. isleaf is always saved false, so the "1" read back for A1 must come from the tree
     * itself.
     */
    private static DynamicObject org(String name, DynamicObject parent, String longNumber, boolean enable, String pattern) {
        DynamicObject org = saved("bos_org", "name", name, "number", name, "enable", enable ? "1" : "0",
                "orgpattern", saved("bos_orgpattern", "patterntype", pattern));
        saved("bos_org_structure", "view", VIEW, "org", org, "parent", parent == null ? (Object) 0L : parent, "isleaf", false, "longnumber", longNumber);
        return org;
    }

    @Test
    public void treeOfEnabledOrgsSortedWithLevelsAndFullNames() {
        // B is created before A, so the child order checked below comes from sorting, not
        // insertion. X is disabled.
        DynamicObject group = org("G", null, "G", true, "1");
        DynamicObject b = org("B", group, "G!B", true, "3");
        DynamicObject a = org("A", group, "G!A", true, "1");
        org("A1", a, "G!A!A1", true, "3");
        org("X", group, "G!X", false, "3");

        TreeNode root = AccountingSysUtil.getTreeNode(VIEW);
        assertEquals("G", root.getText());
        // A and B only; the disabled X is left out of the tree.
        assertEquals(2, root.getChildren().size());
        TreeNode first = root.getChildren().get(0);
        assertEquals("A", first.getText());
        assertEquals("0", ((Map<?, ?>) first.getData()).get("isleaf"));
        TreeNode leaf = first.getChildren().get(0);
        // The full name joins the long number's parts with _ in place of !. The level counts depth
        // from 1 at the root G, so A1 is at level 3.
        assertEquals("G_A_A1", ((Map<?, ?>) leaf.getData()).get("fullname"));
        assertEquals("3", ((Map<?, ?>) leaf.getData()).get("level"));
        assertEquals("1", ((Map<?, ?>) leaf.getData()).get("isleaf"));
        assertEquals("A1", AccountingSysUtil.getTreeNodeById(leaf.getId(), root).getText());
        // A view with no structure rows gives null, not an empty root.
        assertNull(AccountingSysUtil.getTreeNode(VIEW + 1));

        // orgs of the set whose pattern type is 3 (not legal entities), disabled ones included
        String names = AccountingSysUtil.getNonlegalOrgName(VIEW, new HashSet<>(Arrays.asList(
                b.getLong("id"), a.getLong("id")))).get();
        assertEquals("B", names);
        // A alone has pattern type 1, so the Optional is empty.
        assertFalse(AccountingSysUtil.getNonlegalOrgName(VIEW, new HashSet<>(Arrays.asList(a.getLong("id")))).isPresent());
    }

    @Test
    public void accountingSystemViewsFindTheirOrgsAndAreDeletedTogether() {
        // A default schema of tree type 16 isn't picked; with no default of tree type 10 the id is
        // 0.
        saved("bos_org_viewschema", "isdefault", "1", "treetype", "16");
        assertEquals(Long.valueOf(0L), AccountingSysUtil.getDefaultViewSchemaInfoId());
        DynamicObject main = saved("bos_org_viewschema", "isdefault", "1", "treetype", "10");
        DynamicObject stat = saved("bos_org_viewschema", "isdefault", "0", "treetype", "10");
        // Only main is both a default and of tree type 10.
        assertEquals(Long.valueOf(main.getLong("id")), AccountingSysUtil.getDefaultViewSchemaInfoId());

        DynamicObject sys = saved("bd_accountingsys", "number", "S1");
        // The view rows reuse the schema ids and link both to system S1; only main is flagged as
        // the main view.
        saved("bd_accountingsysviewsch", "id", main.getLong("id"), "accountingsys", sys, "ismainview", "1");
        saved("bd_accountingsysviewsch", "id", stat.getLong("id"), "accountingsys", sys, "ismainview", "0");
        saved("bos_org_structure", "view", main.getLong("id"), "org", 501L);
        saved("bos_org_structure", "view", stat.getLong("id"), "org", 502L);
        long sysId = sys.getLong("id");
        assertTrue(AccountingSysUtil.checkOrgInAccountingSys(sysId, 501L));
        // only the main view counts
        assertFalse(AccountingSysUtil.checkOrgInAccountingSys(sysId, 502L));

        // After this, two of the three schema rows are gone, along with every view row and
        // structure row.
        AccountingSysUtil.delAccountingsysViewsch(sysId);
        assertFalse(QueryServiceHelper.exists("bd_accountingsysviewsch", new QFilter[0]));
        assertFalse(QueryServiceHelper.exists("bos_org_structure", new QFilter[0]));
        assertEquals(1, QueryServiceHelper.query("bos_org_viewschema", "id", new QFilter[0]).size());
        assertFalse(AccountingSysUtil.checkOrgInAccountingSys(sysId, 501L));
    }
}
