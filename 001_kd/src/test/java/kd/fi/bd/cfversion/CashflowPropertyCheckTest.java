/*
 * Checks CashflowPropertyCheck.saveCheck for a child cash flow item against its saved parent. Each
 * child differs from the parent in one way: no dimension rows, another dimension type, a different
 * required flag, or the opposite direction. Each expects a specific status, and every non-success
 * result must come from the CUR_SUPERIOR check. A second case shows that a parent dimension row
 * without a type demands nothing of the child.
 */
package kd.fi.bd.cfversion;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.cfversion.CashflowPropertyCheck.CheckType;
import kd.fi.bd.cfversion.CashflowPropertyCheck.Status;
import kd.fi.bd.util.CashflowItemVersionUtil;

public class CashflowPropertyCheckTest {

    /**
     * Org id used both as the parent's create org and as the org passed to saveCheck.
     */
    private long org;
    private DynamicObject customer;
    private DynamicObject supplier;

    @Before
    public void setUp() {
        DataStore.clear();
        DynamicObject bosOrg = saved("bos_org");
        org = bosOrg.getLong("id");
        // Puts the org at the top of view 10, with parent 0, so it has an org-structure entry.
        saved("bos_org_structure", "org", bosOrg, "parent", 0L, "view", 10L);
        customer = saved("bd_asstacttype", "name", "Customer");
        // Two distinct dimension types, so a child can differ from the parent by type alone.
        supplier = saved("bd_asstacttype", "name", "Supplier");
    }

    /**
     * Builds an unsaved item with the given number and direction, type 0, both flags false and the
     * end date from CashflowItemVersionUtil; callers add createorg or parent.
     */
    private static DynamicObject item(String number, String direction) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("gl_cashflowitem");
        item.set("number", number);
        item.set("direction", direction);
        item.set("type", "0");
        item.set("isdealactivity", false);
        item.set("isexchangerate", false);
        item.set("enddate", CashflowItemVersionUtil.getEndDate());
        return item;
    }

    /**
     * Adds one dimension row with the given type and required flag. isdetail is always false here,
     * so it never differs between parent and child.
     */
    private static void assist(DynamicObject item, DynamicObject type, boolean required) {
        DynamicObject row = item.getDynamicObjectCollection("assistentry").addNew();
        row.set("asstypeid", type);
        row.set("isrequire", required);
        row.set("isdetail", false);
    }

    /**
     * Runs saveCheck with true and the test org. Any non-success status that comes from a check
     * type other than CUR_SUPERIOR fails the test.
     */
    private Status check(DynamicObject item) {
        CheckResult result = new CashflowPropertyCheck().saveCheck(item, true, org);
        if (result.getStatus() != Status.SUCCESS) {
            assertEquals(CheckType.CUR_SUPERIOR, result.getCheckType());
        }
        return result.getStatus();
    }

    @Test
    public void childItemMustKeepItsParentsDimensionsFlagsAndDirection() {
        // Parent 01 has direction 1 and one required Customer dimension; it is saved so children
        // can refer to it.
        DynamicObject parent = item("01", "1");
        parent.set("createorg", org);
        assist(parent, customer, true);
        SaveServiceHelper.save(new DynamicObject[] {parent});

        // No dimension rows against the parent's one gives SIZE_DIFF.
        DynamicObject fewer = item("0101", "1");
        fewer.set("parent", parent);
        assertEquals(Status.SIZE_DIFF, check(fewer));

        // Same row count but Supplier instead of Customer gives MISS.
        DynamicObject other = item("0102", "1");
        other.set("parent", parent);
        assist(other, supplier, true);
        assertEquals(Status.MISS, check(other));

        // Customer but not required gives PROPERTY_DIFF.
        DynamicObject optional = item("0103", "1");
        optional.set("parent", parent);
        assist(optional, customer, false);
        assertEquals(Status.PROPERTY_DIFF, check(optional));

        // A matching dimension with direction -1 against the parent's 1 gives PROPERTY_DIFF.
        DynamicObject opposite = item("0104", "-1");
        opposite.set("parent", parent);
        assist(opposite, customer, true);
        assertEquals(Status.PROPERTY_DIFF, check(opposite));

        // Once the parent's direction is saved as b, the same -1 child passes.
        parent.set("direction", "b");
        SaveServiceHelper.save(new DynamicObject[] {parent});
        assertEquals(Status.SUCCESS, check(opposite));
    }

    @Test
    public void parentDimensionRowWithoutADimensionIsSkipped() {
        DynamicObject parent = item("02", "1");
        parent.set("createorg", org);
        // The parent gets one empty dimension row with no asstypeid. The child with one required
        // Customer row still succeeds, so neither the row count nor the missing type is reported.
        parent.getDynamicObjectCollection("assistentry").addNew();
        SaveServiceHelper.save(new DynamicObject[] {parent});

        DynamicObject child = item("0201", "1");
        child.set("parent", parent);
        assist(child, customer, true);
        assertEquals(Status.SUCCESS, check(child));
    }
}
