/*
 * Tests the account batch-update import plug-in. Its validator matches imported bd_accountview
 * rows with stored accounts of the same org and table, merges updates into the stored entity and
 * checks numbers, parents and types. It also derives level, control level and enable for new
 * children, and beforeExecuteOperationTransaction then saves the rows that passed. setUp empties
 * the business tables, sets the newAccColumn bill parameter to false and drops its cached value,
 * then stores root, table T, account type 1 and the assist item types AI1 and AI2.
 */
package kd.fi.bd.opplugin.accountimport;

import static kd.fi.bd.opplugin.OpTestKit.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BillParamUtil;

public class AccountBatchUpdateImportPluginTest {

    private DynamicObject root;
    private DynamicObject table;
    private DynamicObject type;
    private DynamicObject item1;
    private DynamicObject item2;

    @Before
    public void setUp() {
        DataStore.clear();
        tables(BIZ_TABLES);
        tables("t_fa_billparam (fparam varchar(100), fvalue varchar(200))");
        sql("INSERT INTO t_fa_billparam VALUES ('fi.bd.account.import.newAccColumn', 'false')");
        // Without removing the cached key, a value read before this setUp could be used instead of
        // the row just inserted.
        BillParamUtil.removeKeyFromCache("fi.bd.account.import.newAccColumn");
        root = orgs()[0];
        table = saved("bd_accounttable", "number", "T", "org", root);
        type = saved("bd_accounttype", "number", "1");
        item1 = saved("bd_asstacttype", "number", "AI1", "name", "客户");
        item2 = saved("bd_asstacttype", "number", "AI2", "name", "供应商");
    }

    /** An imported account row of root for table T. */
    private DynamicObject row(String number, String name, int level, DynamicObject parent) {
        // An unsaved row with a fresh id at root, control level 1, enabled, for table T and type
        // 1.
        return obj("bd_accountview", "number", number, "name", name, "level", level, "orgcontrollevel", 1, "parent", parent, "accounttable", table,
                "accounttype", type, "useorg", root, "createorg", root, "pltype", "0", "enable", "1");
    }

    private DynamicObject stored(String number, String name) {
        DynamicObject a = row(number, name, 1, null);
        // The stored account is its own master, ends on the open end date and starts at the epoch,
        // so it counts as the latest version.
        a.set("masterid", a.getPkValue());
        a.set("enddate", AccountVersionUtil.getEndDate());
        a.set("startdate", new Date(0));
        return store(a);
    }

    private static List<String> check(OperateOption option, DynamicObject... rows) {
        return validate(validator(new AccountBatchUpdateImportPlugin()), "bd_accountview", option, rows);
    }

    @Test
    public void importUpdatesTheStoredAccountAndSavesTheNewOne() {
        DynamicObject stored = stored("1001", "现金");
        // the import step listed only AI1 as the assist item of 1001
        CacheHelper.getDistributeCache(CacheModule.report).put("accountupdateimport_" + RequestContext.get().getGlobalSessionId(),
                "{\"asstactitem\":{\"R_T_1001\":[\"AI1\"]}}");
        DynamicObject upd = row("1001", "库存现金", 1, null);
        // Two assist entries come in, but only AI1 is listed, so the merged account keeps one
        // entry; its enaccheck true is expected to set accheck.
        upd.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", item1);
        upd.getDynamicObjectCollection("checkitementry").get(0).set("enaccheck", true);
        upd.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", item2);
        DynamicObject add = row("1002", "银行存款", 1, null);
        AccountBatchUpdateImportPlugin plugin = new AccountBatchUpdateImportPlugin();
        // In override mode an existing number updates the stored account instead of being refused.
        OperateOption option = option("importtype", "override");
        plugin.setOption(option);
        AbstractValidator v = validator(plugin);
        assertEquals(Collections.emptyList(), validate(v, "bd_accountview", option, upd, add));

        // The validator swapped the row's entity for the stored account, keeping the stored id and
        // taking the imported name.
        DynamicObject updated = v.getDataEntities()[0].getDataEntity();
        assertEquals(stored.getPkValue(), updated.getPkValue());
        assertEquals("库存现金", updated.getString("name"));
        assertEquals(1, updated.getDynamicObjectCollection("checkitementry").size());
        assertEquals(item1.getPkValue(), updated.getDynamicObjectCollection("checkitementry").get(0).getDynamicObject("asstactitem").getPkValue());
        assertTrue(updated.getBoolean("isassist") && updated.getBoolean("accheck"));

        // Both the merged and the new account are in the data store afterwards.
        plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(new DynamicObject[] {updated, add}));
        assertEquals("库存现金", DataStore.find("bd_accountview", stored.getPkValue()).getString("name"));
        assertEquals("银行存款", DataStore.find("bd_accountview", add.getPkValue()).getString("name"));
    }

    @Test
    public void importRefusesExistingNumbersInNewModeRepeatsMissingParentsAndTypeChanges() {
        stored("1001", "现金");
        // In new mode an existing number at the org is refused.
        assertEquals(Collections.singletonList("科目编码“1001”的科目在组织编码“R”已存在，无法新增。"), check(option("importtype", "new"), row("1001", "现金", 1, null)));
        // A number repeated in the batch yields one message per repeated row.
        assertEquals(Collections.nCopies(2, "导入列表中存在2个编码为1003的科目。"), check(option(), row("1003", "A", 1, null), row("1003", "B", 1, null)));
        // a child whose parent is only in this batch (not stored yet)
        DynamicObject newParent = row("1004", "A", 1, null);
        DynamicObject child = row("100401", "B", 1, null);
        // The parent exists only in this batch and not in the store, so the child is still
        // refused.
        child.set("parent_id", newParent.getPkValue());
        assertEquals(Collections.singletonList("当前组织总部(R)，100401科目无上级科目或未分配上级科目，请先创建上级科目。"),
                check(option(), newParent, child));
        DynamicObject otherType = row("1001", "现金", 1, null);
        // Number 1001 matches the stored account but the type differs, and an update may not
        // change the type.
        otherType.set("accounttype", saved("bd_accounttype", "number", "2"));
        assertEquals(Collections.singletonList("更新导入不支持修改科目类型。"), check(option(), otherType));
    }

    @Test
    public void refusedRowsLeaveTheRowsAfterThemToBeSaved() {
        stored("1001", "现金");
        DynamicObject add = row("1002", "银行存款", 1, null);
        AccountBatchUpdateImportPlugin plugin = new AccountBatchUpdateImportPlugin();
        OperateOption option = option("importtype", "new");
        plugin.setOption(option);
        // 1001 exists (refused in "new" mode), 1003 twice (both refused by the common checks)
        assertEquals(3, validate(validator(plugin), "bd_accountview", option, row("1001", "现金", 1, null), row("1003", "A", 1, null),
                row("1003", "B", 1, null), add).size());
        plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(new DynamicObject[] {add}));
        assertEquals("银行存款", DataStore.find("bd_accountview", add.getPkValue()).getString("name"));
    }

    @Test
    public void newChildTakesItsLevelFromTheParentAndAControlLevelNotBelowTheParents() {
        DynamicObject parent = stored("1001", "现金");
        // Parent control level 4: the child's 3 is raised to 4, while deep's 6 is kept because it
        // is not below the parent's.
        parent.set("orgcontrollevel", 4);
        store(parent);
        DynamicObject child = row("100101", "零钱", 1, parent);
        child.set("orgcontrollevel", 3);
        child.set("enable", "0");
        DynamicObject deep = row("100102", "备用金", 1, parent);
        deep.set("orgcontrollevel", 6);
        assertEquals(Collections.emptyList(), check(option(), child, deep));
        // The child's level becomes the parent's level plus one, 1 + 1 = 2, and enable is set to
        // "1" although the row had "0".
        assertEquals(Arrays.asList(2, 4, "1"), Arrays.asList(child.getInt("level"), child.getInt("orgcontrollevel"), child.getString("enable")));
        assertEquals(6, deep.getInt("orgcontrollevel"));
    }
}
