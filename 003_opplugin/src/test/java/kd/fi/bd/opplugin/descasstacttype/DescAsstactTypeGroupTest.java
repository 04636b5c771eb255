/*
 * Tests the save and delete plug-ins for combinations of descriptive types against a store emptied
 * before each test. setUp stores four types and creates an entry table. group builds unsaved
 * combinations, storeEntries writes stored entry rows straight into that table, and save runs the
 * save validation with a fresh plug-in. The tests cover duplicates in either row order, the
 * entry-row limits, locks that one plug-in instance holds until its return event, and refusals for
 * combinations that associated accounts reference.
 */
package kd.fi.bd.opplugin.descasstacttype;

import static kd.fi.bd.opplugin.OpTestKit.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class DescAsstactTypeGroupTest {

    /**
     * The four stored types T0 to T3, each with its own flexfield f0 to f3, rebuilt in setUp so
     * every test gets fresh primary keys.
     */
    private final DynamicObject[] t = new DynamicObject[4];

    @Before
    public void setUp() {
        // Clearing first keeps entities and tables from earlier tests out of the duplicate and
        // reference checks.
        DataStore.clear();
        // The table is created by SQL because storeEntries inserts into it directly, and the first
        // test shows the duplicate check reads stored combinations from it.
        tables("t_bd_desc_flexes_entry (fid bigint, fdescasstypeid bigint)");
        for (int i = 0; i < t.length; i++) {
            t[i] = saved("bd_descasstype", "name", "T" + i, "flexfield", "f" + i);
        }
    }

    /** A combination whose entry rows hold the given types (null: a blank row). */
    private static DynamicObject group(DynamicObject... rowTypes) {
        DynamicObject g = obj("bd_desc_flexes");
        // Rows keep argument order, so a test can give the same types in another order.
        for (DynamicObject type : rowTypes) {
            g.getDynamicObjectCollection("entry").addNew().set("descasstype", type);
        }
        return g;
    }

    /**
     * Writes one row per type under fid without storing a combination entity, so in the first test
     * fid 77 has entry rows but no header.
     */
    private static void storeEntries(Object fid, DynamicObject... rowTypes) {
        for (DynamicObject type : rowTypes) {
            sql("INSERT INTO t_bd_desc_flexes_entry VALUES (?, ?)", fid, type.getPkValue());
        }
    }

    /**
     * A new plug-in each call, so no locks carry over between calls to save.
     */
    private static List<String> save(DynamicObject... groups) {
        return validateAndReturn(new DescAsstactTypeGroupSavePlugin(), "bd_desc_flexes", groups);
    }

    @Test
    public void saveRefusesAnExistingCombinationAndHoldsItsLocksUntilReturn() {
        // Stored as T1,T0, so refusing T0,T1 shows the comparison ignores row order.
        storeEntries(77L, t[1], t[0]);
        DescAsstactTypeGroupSavePlugin plugin = new DescAsstactTypeGroupSavePlugin();
        // Validating through this plug-in instance lets the later save, made with another
        // instance, meet the lock it takes for T0,T2.
        DynamicObject other = group(t[0], t[2]);
        assertEquals(Collections.singletonList("已存在相同组合，不允许保存。"), validate(validator(plugin), "bd_desc_flexes", option(), group(t[0], t[1]), other));
        // The message names the current user and lists the types in the order of the group being
        // saved, T2,T0, though the lock was taken for T0,T2.
        String busy = "“" + RequestContext.get().getUserName() + "”正在引入或编辑相同的组合“T2,T0”，请稍后重试。";
        assertEquals(Collections.singletonList(busy), save(group(t[2], t[0])));
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(new DynamicObject[] {other}));
        plugin.onReturnOperation(new ReturnOperationArgs(new OperationResult()));
        assertEquals(Collections.emptyList(), save(group(t[2], t[0])));
        // After these events the store holds a bd_gl_dataupgrade record naming this upgrade
        // service.
        assertEquals("DescFlexUpgradeServiceImpl", QueryServiceHelper.queryOne("bd_gl_dataupgrade", "servicename", null).getString("servicename"));
    }

    @Test
    public void entryRulesOnSave() {
        // Only the empty group is reported; the one-type group passes.
        assertEquals(Collections.singletonList("说明性维度组合分录不允许为空。"), save(group(), group(t[0])));
        // Rows that are all blank give a different message from no rows at all.
        assertEquals(Collections.singletonList("分录至少有一行不能为空。"), save(group(null, null)));
        // Four types plus a blank fifth row are refused.
        assertEquals(Collections.singletonList("说明性维度不能超过4个。"), save(group(t[0], t[1], t[2], t[3], null)));
    }

    @Test
    public void anEmptyCombinationDoesNotLetTwoEqualOnesOfTheBatchThrough() {
        // The empty group's error does not stop the duplicate check between the second and third
        // groups, and the messages come in batch order.
        assertEquals(Arrays.asList("说明性维度组合分录不允许为空。", "已存在相同组合，不允许保存。"), save(group(), group(t[0], t[1]), group(t[1], t[0])));
    }

    /** The edit of a stored two-type combination that keeps only the first type. */
    private DynamicObject storedAndEdited(DynamicObject first, DynamicObject second) {
        // Stores the combination, writes its entry rows under its key, and returns a copy with the
        // same id marked as loaded from the database.
        DynamicObject stored = store(group(first, second));
        storeEntries(stored.getPkValue(), first, second);
        DynamicObject edited = group(first);
        edited.set("id", stored.getPkValue());
        edited.getDataEntityState().setFromDatabase(true);
        return edited;
    }

    @Test
    public void removingATypeFromAReferencedCombinationIsRefused() {
        DynamicObject referenced = storedAndEdited(t[0], t[1]);
        DynamicObject free = storedAndEdited(t[2], t[3]);
        // Only referenced gets an associated account, so the edit of free passes and one message
        // remains.
        saved("bd_associated_account", "group", referenced);
        assertEquals(Collections.singletonList("维度组合已被关联科目引用，请先删除关联科目。"), save(free, referenced));
    }

    @Test
    public void deleteIsRefusedWhileAnAssociatedAccountUsesTheCombination() {
        // An empty stored combination is enough for the reference check; the other unreferenced
        // one in the batch gets no message.
        DynamicObject used = saved("bd_desc_flexes");
        // The creating organization's name appears in the refusal message.
        saved("bd_associated_account", "group", used, "createorg", saved("bos_org", "name", "华南公司"));
        assertEquals(Collections.singletonList("维度组合已被“华南公司”组织的关联科目引用，不允许删除。"),
                validate(validator(new DescAsstactTypeGroupDelPlugin()), "bd_desc_flexes", option(), saved("bd_desc_flexes"), used));
    }
}
