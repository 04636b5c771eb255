/*
 * Tests CashflowItemVersionUtil against saved data and raw tables on the fi route. It covers
 * finding a previous version and deciding on personalization, and choosing the old or new version
 * model from bill parameters and a control strategy row. It also covers mapping each version of a
 * master item to its use orgs, and listing the sub-items of an item in given use orgs. Each test
 * starts from an empty DataStore and ends with TestTables.dropAll, so rows and tables do not carry
 * over between tests.
 */
package kd.fi.bd.util;

import static kd.fi.bd.TestData.billParam;
import static kd.fi.bd.TestData.d;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.business.service.CashflowItemNewModelRelationServiceImpl;
import kd.fi.bd.business.service.CashflowItemUseRelationServiceImpl;
import kd.fi.bd.cashflow.CashflowRelationFactory;
import kd.fi.bd.vo.OrgCfitemOwnershipVO;

public class CashflowItemVersionUtilTest {

    /**
     * Route for the raw SQL that fills the tables made with TestTables.ensure.
     */
    private static final DBRoute FI = DBRoute.of("fi");

    @Before
    public void setUp() {
        DataStore.clear();
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    @Test
    public void personalizationAndPreviousVersionFollowMasterOrgAndDates() {
        DynamicObject org1 = saved("bos_org", "name", "A");
        DynamicObject org2 = saved("bos_org", "name", "B");
        DynamicObject old = saved("gl_cashflowitem", "number", "01", "createorg", org1,
                "startdate", d("2020-01-01"), "enddate", d("2022-01-01"));
        // The first save assigns the id, so masterid can point back to the row only afterwards,
        // which needs a second save.
        old.set("masterid", old.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {old});
        // The current version shares the old one's master, starts on its end date 2022-01-01, and
        // takes the open end date from getEndDate.
        DynamicObject cur = saved("gl_cashflowitem", "number", "01", "createorg", org1, "masterid", old.getLong("id"),
                "startdate", d("2022-01-01"), "enddate", CashflowItemVersionUtil.getEndDate());

        // The previous version is found through the shared masterid, here the old row itself.
        assertEquals(old.getLong("id"),
                CashflowItemVersionUtil.findPreVersion(cur, org1.getLong("id")).get().getLong("id"));
        // another version with the same number under the creating org: not a first personalization
        assertFalse(CashflowItemVersionUtil.personalize(org1.getLong("id"), old.getLong("id"), cur.getLong("id"), "01"));
        // org2 did not create the item, so the same call counts as a first personalization there.
        assertTrue(CashflowItemVersionUtil.personalize(org2.getLong("id"), old.getLong("id"), cur.getLong("id"), "01"));
    }

    @Test
    public void newModelNeedsBothVersionFlags() {
        String oldFlag = "fi.gl.cashlowitem.enableversion";
        String newFlag = "fi.gl.cashlowitem.newmodelenableversion";
        try {
            // With only the old flag set, the util reports the old model with versions enabled,
            // and the factory hands out the use relation service.
            billParam(oldFlag, "true");
            assertFalse(CashflowItemVersionUtil.isNewModel("gl_cashflowitem"));
            assertTrue(CashflowItemVersionUtil.isEnableVersion());
            assertTrue(CashflowRelationFactory.get() instanceof CashflowItemUseRelationServiceImpl);

            // A control strategy row for gl_cashflowitem with upgradestatus 2 is what switches
            // isNewModel to true here.
            saved("bd_bddefctrlstrtgy", "basedataid", "gl_cashflowitem", "upgradestatus", "2");
            assertTrue(CashflowItemVersionUtil.isNewModel("gl_cashflowitem"));
            // the relation service follows the model on every call
            assertTrue(CashflowRelationFactory.get() instanceof CashflowItemNewModelRelationServiceImpl);
            // Under the new model, enablement is expected to be false while the new flag is unset;
            // clearing its cache entry makes the lookup read the table again.
            BillParamUtil.removeKeyFromCache(newFlag);
            assertFalse(CashflowItemVersionUtil.isEnableVersion());
        } finally {
            // Only the old flag was written, so only it is reset.
            billParam(oldFlag, null);
        }
    }

    @Test
    public void useOrgsOfEachVersionJoinUseRangesAndAssignmentsWithinTheOrgTree() {
        // A tree in view 10: root at level 1 with parent 0, and child at level 2 under root.
        DynamicObject view = saved("bos_org_viewschema", "id", 10L, "treetype", "10");
        DynamicObject root = saved("bos_org", "name", "R");
        DynamicObject child = saved("bos_org", "name", "C");
        saved("bos_org_structure", "view", view, "org", root, "parent", 0L, "level", 1);
        saved("bos_org_structure", "view", view, "org", child, "parent", root, "level", 2);
        long r = root.getLong("id");
        long c = child.getLong("id");
        TestTables.ensure("t_gl_cashflowitem", "fid BIGINT", "fmasterid BIGINT");
        TestTables.ensure("t_gl_cashflowitem_u", "fdataid BIGINT", "fuseorgid BIGINT");
        TestTables.ensure("t_gl_cashflowitemusereg", "fdataid BIGINT", "fuseorgid BIGINT");
        // Versions 1 and 2 share master 7; version 3 belongs to master 8 and must not appear.
        DB.execute(FI, "insert into t_gl_cashflowitem (fid, fmasterid) values (1, 7), (2, 7), (3, 8)");
        // Use rows as {version, org}; org 999 is not in the tree.
        long[][] uses = {{1, r}, {1, c}, {1, 999}, {2, r}, {3, r}};
        for (long[] use : uses) {
            DB.execute(FI, "insert into t_gl_cashflowitem_u (fdataid, fuseorgid) values (?, ?)", new Object[] {use[0], use[1]});
        }
        // version 1 was assigned to the child org
        DB.execute(FI, "insert into t_gl_cashflowitemusereg (fdataid, fuseorgid) values (1, ?)", new Object[] {c});

        // Worked case from root: version 1 has uses r, c and 999. 999 drops out because it lies
        // outside the tree, giving {r, c}. Version 2 gives {r}. Version 3 is under another master,
        // so the map has two keys.
        Map<Long, Set<Long>> got = CashflowItemVersionUtil.item2UserOrgRelation(7L, r);
        assertEquals(new HashSet<>(Arrays.asList(r, c)), got.get(1L));
        assertEquals(Collections.singleton(r), got.get(2L));
        assertEquals(2, got.size());
        // Asked from the child, version 1 keeps only c and the root drops out.
        assertEquals(Collections.singleton(c), CashflowItemVersionUtil.item2UserOrgRelation(7L, c).get(1L));
    }

    @Test
    public void subItemVersionsInUseOrgsLeaveOutASiblingWhoseLongNumberStartsWithTheItems() {
        long org = saved("bos_org", "name", "A").getLong("id");
        // Control strategy 1 is also written into the raw rows below.
        DynamicObject item = saved("gl_cashflowitem", "number", "0101", "longnumber", "01@0101", "ctrlstrategy", "1");
        long id = item.getLong("id");
        // As above, masterid is set to the new id and the row is saved again.
        item.set("masterid", id);
        SaveServiceHelper.save(new DynamicObject[] {item});
        // Raw columns the sub-item query reads; fenddate gets the open end date from getEndDate.
        TestTables.ensure("t_gl_cashflowitem", "fid BIGINT", "fmasterid BIGINT", "fnumber VARCHAR(50)",
                "flongnumber VARCHAR(200)", "fctrlstrategy VARCHAR(10)", "fenddate DATE");
        TestTables.ensure("t_gl_cashflowitem_u", "fdataid BIGINT", "fuseorgid BIGINT");
        // the item, its child, and the sibling 01010 with its child
        Object[][] rows = {{id, "0101", "01@0101"}, {id + 1, "010101", "01@0101@010101"},
                {id + 2, "01010", "01@01010"}, {id + 3, "0101010", "01@01010@0101010"}};
        // Each row is its own master and is in use by the one org.
        for (Object[] row : rows) {
            DB.execute(FI, "insert into t_gl_cashflowitem (fid, fmasterid, fnumber, flongnumber, fctrlstrategy, fenddate)"
                    + " values (?, ?, ?, ?, '1', ?)", new Object[] {row[0], row[0], row[1], row[2], CashflowItemVersionUtil.getEndDate()});
            DB.execute(FI, "insert into t_gl_cashflowitem_u (fdataid, fuseorgid) values (?, ?)", new Object[] {row[0], org});
        }

        // Worked case: 01@01010 begins with the item's long number 01@0101, yet only 0101 and its
        // child 010101 are expected. So a bare string prefix does not make a row a sub-item.
        Map<Long, OrgCfitemOwnershipVO> got = CashflowItemVersionUtil.getAllSubLatestCfitemInfoInUseOrgRange(id,
                Collections.singletonList(org), d("2024-01-01"));
        assertEquals(new HashSet<>(Arrays.asList("0101", "010101")), got.get(org).getAllCfNums());
    }
}
