/*
 * Tests the cash flow item delete plug-in and the enable validator against the data store and SQL
 * tables. setUp clears the store, creates and empties the metadata and cash flow tables, and
 * builds the root/sub org pair. Each test stores item versions with item and seeds use,
 * customization or balance rows with sql. It then runs a validator through OpTestKit.validate and
 * compares the messages in the order of the rows passed in. The delete-operation test drives the
 * plug-in through onAddValidators, beforeExecuteOperationTransaction, the row deletion and
 * endOperationTransaction, in that order, and then reads the tables back.
 */
package kd.fi.bd.opplugin;

import static kd.fi.bd.opplugin.OpTestKit.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.DataStore;
import kd.fi.bd.util.CashflowItemVersionUtil;

public class CashflowItemTest {

    /**
     * Root org (level 1, not a leaf) from orgs(); it is rebuilt before every test.
     */
    private DynamicObject root;
    /**
     * Leaf org under root; messages that name the org with items or customizations show it as
     * 子公司(S).
     */
    private DynamicObject sub;

    @Before
    public void setUp() {
        // Clearing the store and emptying every table keeps entities and rows of one test out of
        // the next.
        DataStore.clear();
        tables(META_REF, "t_meta_bizunitrelform (fformid varchar(50), fbizappid bigint)", "t_meta_bizapp (fid bigint, fbizcloudid bigint)",
                "t_meta_bizcloud (fid bigint, fnumber varchar(20))", "t_meta_entityinfo (fid varchar(50), ftablename varchar(50))",
                "t_gl_cashflowitem (fid bigint, fenddate timestamp)", "t_gl_cashflowitemusereg (fdataid bigint, fuseorgid bigint, fcreateorgid bigint)",
                "t_gl_cashflowitemexc (fdataid bigint, fuseorgid bigint, fcreateorgid bigint)", "t_gl_cashflowitem_u (fdataid bigint, fuseorgid bigint)",
                "t_gl_cashflow (fid bigint, fcfitemid bigint, forgid bigint, fperiodid bigint)",
                "t_gl_cashflow_log (fid bigint, fcalculated char(1), fcfitemid bigint, forgid bigint, fperiodid bigint)");
        DynamicObject[] orgs = orgs();
        root = orgs[0];
        sub = orgs[1];
    }

    /** A stored, current, disabled, shared item version of org; its own master unless master is given. */
    private static DynamicObject item(String number, DynamicObject org, DynamicObject parent, DynamicObject master) {
        // Control strategy "5" and enable "0" make each item shared and disabled. The start and
        // end dates from CashflowItemVersionUtil make it the current version; tests move enddate
        // to turn an item into an old version.
        DynamicObject i = obj("gl_cashflowitem", "number", number, "createorg", org, "parent", parent, "ctrlstrategy", "5", "enable", "0",
                "startdate", CashflowItemVersionUtil.getBeginDate(), "enddate", CashflowItemVersionUtil.getEndDate());
        // The id exists once obj runs, so a new item can be its own master; passing master instead
        // makes the item a later version of that master, as with 07.
        i.set("masterid", master == null ? i.getPkValue() : master.getPkValue());
        return store(i);
    }

    /**
     * A fresh op per call, with the option set on the op as well as on its validator, so both see
     * the same use org and flags.
     */
    private List<String> delete(OperateOption option, DynamicObject... items) {
        CashflowItemDeleteOp op = new CashflowItemDeleteOp();
        op.setOption(option);
        return validate(validator(op), "gl_cashflowitem", option, items);
    }

    /**
     * The use org goes in as the root id turned into a string, the form the option values take.
     */
    private OperateOption useRoot() {
        return option("useorg", String.valueOf(root.getPkValue()));
    }

    @Test
    public void deleteIsRefusedForOldVersionsItemsWithSubOrgChildrenAndUsedItems() {
        // Four rows give three messages in row order: parent 01 has the child 0101 created by sub,
        // item 02 passes, old is not the latest version and used has cash flow data.
        DynamicObject parent = item("01", root, null, null);
        item("0101", sub, parent, null);
        DynamicObject old = item("03", root, null, null);
        // Only the in-memory object gets the epoch end date; the validator judges the object it is
        // handed.
        old.set("enddate", new Date(0));
        DynamicObject used = item("04", root, null, null);
        // A t_gl_cashflow row for root that points at used is enough to count as existing data.
        sql("INSERT INTO t_gl_cashflow VALUES (1, ?, ?, 5)", used.getPkValue(), root.getPkValue());
        assertEquals(Arrays.asList("请先删除下级核算组织该现金流量项目的下级。存在下级项目的组织为：子公司(S)。", "不是最新版本记录，不允许删除，请刷新界面重试。",
                "当前现金流量项目存在凭证，初始化或余额数据，不允许删除。"), delete(useRoot(), parent, item("02", root, null, null), old, used));
    }

    @Test
    public void deleteIsRefusedForCustomizedItemsAndForTheFirstVersionInAVersionDelete() {
        DynamicObject customized = item("05", root, null, null);
        // A customization of the item at sub, created by root, blocks the delete and the message
        // names sub.
        sql("INSERT INTO t_gl_cashflowitemexc VALUES (?, ?, ?)", customized.getPkValue(), sub.getPkValue(), root.getPkValue());
        assertEquals(Collections.singletonList("请先删除下级核算组织该项目的个性化数据。（组织：子公司(S)）"), delete(useRoot(), customized));
        OperateOption versionDelete = useRoot();
        // With versiondelete set to "1", an item that is its own master and starts on the begin
        // date is refused as the first version.
        versionDelete.setVariableValue("versiondelete", "1");
        assertEquals(Collections.singletonList("现金流量项目的初始化版本，请前往现金流量列表删除。"), delete(versionDelete, item("06", root, null, null)));
    }

    @Test
    public void deleteOpReopensTheRemainingVersionAndRestoresTheAssignedOrgsUse() {
        CashflowItemDeleteOp op = new CashflowItemDeleteOp();
        op.setOption(option("createOrg", String.valueOf(sub.getPkValue())));
        op.onAddValidators(new AddValidatorsEventArgs());
        // onAddValidators writes the referencing entities to skip into the option as a
        // comma-separated list; containsAll allows more entries than the three checked.
        assertTrue(Arrays.asList(op.getOption().getVariableValue("ignorerefentityids").split(",")).containsAll(Arrays.asList("gl_voucher", "gl_cashflow", "ai_voucher")));

        // sub deletes the newest version of its item 07 and its copy of root's item 08, which it had assigned to org 42
        DynamicObject oldVersion = item("07", sub, null, null);
        // The older version of 07 ends at 1000 ms, and a matching SQL row lets the test read its
        // end date back after the op has run.
        oldVersion.set("enddate", new Date(1000L));
        store(oldVersion);
        sql("INSERT INTO t_gl_cashflowitem VALUES (?, ?)", oldVersion.getPkValue(), new Date(1000L));
        // newest has oldVersion as master, so deleting newest leaves oldVersion as the remaining
        // version.
        DynamicObject newest = item("07", sub, null, oldVersion);
        DynamicObject r8 = item("08", root, null, null);
        DynamicObject copy = item("08", sub, null, r8);
        // Assignments: root's 08 is assigned to sub, and sub's copy is assigned on to org 42.
        sql("INSERT INTO t_gl_cashflowitemusereg VALUES (?, ?, ?), (?, 42, ?)", r8.getPkValue(), sub.getPkValue(), root.getPkValue(), copy.getPkValue(), sub.getPkValue());
        // Customizations of root's 08 exist at sub and at 42; after the delete only sub's should
        // remain.
        sql("INSERT INTO t_gl_cashflowitemexc VALUES (?, ?, ?), (?, 42, ?)", r8.getPkValue(), sub.getPkValue(), root.getPkValue(), r8.getPkValue(), root.getPkValue());
        DynamicObject[] deleted = {newest, copy};
        // The host's order is kept: the plug-in sees the rows before they are deleted, and
        // endOperationTransaction runs after they are gone from the store.
        op.beforeExecuteOperationTransaction(new BeforeOperationArgs(deleted));
        DataStore.deleteByIds("gl_cashflowitem", new Object[] {newest.getPkValue(), copy.getPkValue()});
        op.endOperationTransaction(new EndOperationTransactionArgs(deleted));
        // The one remaining row's end date is set back to the open end date, so the old version of
        // 07 is current again.
        assertEquals(CashflowItemVersionUtil.getEndDate().getTime(), ((java.sql.Timestamp) column("select fenddate from t_gl_cashflowitem").get(0)).getTime());
        // org 42 goes back to using root's 08
        assertEquals(Collections.singletonList(sub.getPkValue()), column("select fuseorgid from t_gl_cashflowitemexc"));
        assertEquals(Collections.singletonList(42L), column("select fuseorgid from t_gl_cashflowitem_u"));
    }

    @Test
    public void enableIsRefusedWhileAParentOrTheSuperiorOrgsItemStaysDisabled() {
        // Child 1101 is refused because its parent 11 is disabled, and sub's 12 because root's 12
        // is disabled; enabling parent and child together passes.
        DynamicObject parent = item("11", root, null, null);
        DynamicObject child = item("1101", root, parent, null);
        item("12", root, null, null);
        assertEquals(Arrays.asList("有未启用的上级现金流量项目“11”，请先启用该项目。", "上级组织有未启用现金流量项目“12”，请先启用该项目。"),
                validate(new CashflowItemEnableValidator(), "gl_cashflowitem", useRoot(), child, item("12", sub, null, null)));
        assertEquals(Collections.emptyList(), validate(new CashflowItemEnableValidator(), "gl_cashflowitem", useRoot(), parent, child));
    }

    @Test
    public void enablingAChildWithItsParentIsRefusedOnlyForADisabledParentOutsideTheBatch() {
        DynamicObject top = item("21", root, null, null);
        DynamicObject parent = item("2101", root, top, null);
        DynamicObject child = item("210101", root, parent, null);
        // other's parent 22 is stored disabled and is not in the batch.
        DynamicObject other = item("2201", root, item("22", root, null, null), null);
        top.set("enable", "1");
        store(top);
        // With top enabled, parent and child pass because the parent is in the batch; only other
        // is refused, naming 22.
        assertEquals(Collections.singletonList("有未启用的上级现金流量项目“22”，请先启用该项目。"),
                validate(new CashflowItemEnableValidator(), "gl_cashflowitem", useRoot(), parent, child, other));
        top.set("enable", "0");
        store(top);
        // With top disabled, both rows are refused naming 21, so child is checked against its
        // ancestor top and not only its direct parent.
        assertEquals(Arrays.asList("有未启用的上级现金流量项目“21”，请先启用该项目。", "有未启用的上级现金流量项目“21”，请先启用该项目。"),
                validate(new CashflowItemEnableValidator(), "gl_cashflowitem", useRoot(), parent, child));
    }
}
