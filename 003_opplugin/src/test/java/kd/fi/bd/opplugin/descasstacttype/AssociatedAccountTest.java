/*
 * Tests the associated account save and delete plug-ins. setUp empties the business tables and the
 * association and voucher entry tables. It stores orgs O1 and O2, table T1, accounts 1001, 100101
 * under 1001 by long number, and 1002, each also in t_bd_account. It also stores combination F12
 * of types T1 and T2 and F1 of T1 only. record builds an unsaved association with one mulaccount
 * entry per account. save validates and then returns the operation, so the plug-in's locks are
 * released between calls.
 */
package kd.fi.bd.opplugin.descasstacttype;

import static kd.fi.bd.opplugin.OpTestKit.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;

public class AssociatedAccountTest {

    /**
     * The cache the plug-ins evict after saving or deleting; keys come from cacheKey.
     */
    private static final DistributeCache CACHE = CacheHelper.getDistributeCache(CacheModule.BD_ASSOCIATED_ACCOUNT);
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject table;
    private DynamicObject a1001;
    private DynamicObject a100101;
    private DynamicObject a1002;
    private DynamicObject f12;
    private DynamicObject f1;

    @Before
    public void setUp() {
        DataStore.clear();
        tables(BIZ_TABLES);
        tables("t_bd_associated_account (forgid bigint, fdescflexesid bigint, faccountid bigint, fctrlstrategy varchar(2), fenable varchar(2))",
                "t_gl_voucherentry (faccountid bigint, forgid bigint, fperiodid bigint, fdescflexesid bigint, fdescassgrpid bigint)");
        org1 = saved("bos_org", "number", "O1", "name", "一公司");
        org2 = saved("bos_org", "number", "O2", "name", "二公司");
        table = saved("bd_accounttable", "number", "T1");
        a1001 = account("1001", "1001", 1);
        a100101 = account("100101", "1001_100101", 2);
        a1002 = account("1002", "1002", 1);
        DynamicObject t1 = saved("bd_descasstype", "name", "T1");
        f12 = flexes("F12", t1, saved("bd_descasstype", "name", "T2"));
        f1 = flexes("F1", t1);
    }

    private DynamicObject account(String number, String longnumber, int level) {
        // Each account is its own master and is also inserted as a SQL row with the same id,
        // number, table and master, so SQL lookups find it.
        DynamicObject a = obj("bd_accountview", "number", number, "longnumber", longnumber, "level", level, "accounttable", table, "ctrlstrategy", "5", "status", "C");
        a.set("masterid", a.getPkValue());
        sql("INSERT INTO t_bd_account VALUES (?, ?, ?, ?)", a.getPkValue(), number, table.getPkValue(), a.getPkValue());
        return store(a);
    }

    private static DynamicObject flexes(String name, DynamicObject... types) {
        DynamicObject f = obj("bd_desc_flexes", "name", name);
        for (DynamicObject t : types) {
            f.getDynamicObjectCollection("entry").addNew().set("descasstype", t);
        }
        return store(f);
    }

    private DynamicObject record(DynamicObject org, DynamicObject group, String strategy, DynamicObject... accounts) {
        DynamicObject r = obj("bd_associated_account", "createorg", org, "accounttable", table, "group", group, "ctrlstrategy", strategy, "number", "R", "name", "关联");
        for (DynamicObject a : accounts) {
            r.getDynamicObjectCollection("mulaccount").addNew().set("fbasedataid", a);
        }
        return r;
    }

    private static List<String> save(DynamicObject... records) {
        return validateAndReturn(new AssociatedAccountSavePlugin(), "bd_associated_account", records);
    }

    private String cacheKey() {
        // Org1 id and table id under the module's prefix, the entry expected to be gone after the
        // operation.
        return "bd_associated_account_" + org1.getPkValue() + "_" + table.getPkValue();
    }

    @Test
    public void saveSplitsARecordPerAccountAndEvictsTheCachedLookup() {
        AssociatedAccountSavePlugin plugin = new AssociatedAccountSavePlugin();
        DynamicObject r = record(org1, f12, "7", a1001, a1002);
        assertEquals(Collections.emptyList(), validate(validator(plugin), "bd_associated_account", option(), r));
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(new DynamicObject[] {r});
        // beginOperationTransaction replaces the one record with one clone per account, in entry
        // order, each with its org taken from createorg.
        plugin.beginOperationTransaction(begin);
        DynamicObject[] clones = begin.getDataEntities();
        assertEquals(Arrays.asList(a1001.getPkValue(), a1002.getPkValue()), Arrays.asList(clones[0].get("account_id"), clones[1].get("account_id")));
        assertEquals(org1.getPkValue(), clones[1].getDynamicObject("org").getPkValue());
        CACHE.put(cacheKey(), "cached");
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(clones));
        assertNull(CACHE.get(cacheKey()));
        // the org + combination stays locked until the operation returns
        assertEquals(1, save(record(org1, f12, "7", a100101)).size());
        plugin.onReturnOperation(new ReturnOperationArgs(new OperationResult()));
        assertEquals(Collections.emptyList(), save(record(org1, f12, "7", a100101)));
    }

    @Test
    public void saveChecksStoredAssociationsOfTheOrgAndParentAccounts() {
        // A stored association of 1001 with F12 at org1.
        sql("INSERT INTO t_bd_associated_account VALUES (?, ?, ?, '7', '1')", org1.getPkValue(), f12.getPkValue(), a1001.getPkValue());
        // 1001 is already associated at org1, so adding it under F1 is refused naming F12.
        assertEquals(Collections.singletonList("当前组织已存在组合“F12”的关联科目“1001”。"), save(record(org1, f1, "7", a1001)));
        // Child 100101 under F1 lacks type T2 of its parent's F12 and is refused; under F12 it
        // passes, and at org2 no parent association exists.
        assertEquals(Collections.singletonList("科目“100101”未包含上级科目“1001”的维度组合范围。"), save(record(org1, f1, "7", a100101)));
        assertEquals(Collections.emptyList(), save(record(org1, f12, "7", a100101)));
        assertEquals(Collections.emptyList(), save(record(org2, f1, "7", a100101)));
    }

    @Test
    public void everyRowOfTheBatchIsCheckedAgainstTheStoredAssociations() {
        sql("INSERT INTO t_bd_associated_account VALUES (?, ?, ?, '7', '1')", org1.getPkValue(), f12.getPkValue(), a1001.getPkValue());
        sql("INSERT INTO t_bd_associated_account VALUES (?, ?, ?, '7', '1')", org2.getPkValue(), f12.getPkValue(), a1002.getPkValue());
        // Each row gets its own message, so no row is skipped after the first is refused.
        assertEquals(Arrays.asList("当前组织已存在组合“F12”的关联科目“1001”。", "当前组织已存在组合“F12”的关联科目“1002”。"),
                save(record(org1, f1, "7", a1001), record(org2, f1, "7", a1002)));
    }

    @Test
    public void saveRefusesRepeatsInTheBatchAndMixedTables() {
        // The same account twice in one record, or in two records of the batch, is refused once.
        assertEquals(Collections.singletonList("科目(1002)在组织(一公司)已存在关联科目。"), save(record(org1, f1, "7", a1002, a1002)));
        assertEquals(Collections.singletonList("科目(1002)在组织(二公司)已存在关联科目。"), save(record(org1, f1, "7", a1002), record(org2, f12, "5", a1002)));
        DynamicObject otherTable = record(org2, f1, "7", a1001);
        otherTable.set("accounttable", saved("bd_accounttable", "number", "T2"));
        // Three records give two messages: one for the second table T2, and one for the record
        // without accounts.
        assertEquals(Arrays.asList("不支持引入多科目表数据。", "科目信息不允许为空。"), save(record(org1, f1, "7", a1002), otherTable, record(org1, f12, "7")));
    }

    @Test
    public void deleteIsRefusedForOtherOrgsAndWhileVouchersUseTheCombination() {
        DynamicObject stored = saved("bd_associated_account", "createorg", org1, "accounttable", table, "group", f12, "account", a1001, "ctrlstrategy", "7");
        AssociatedAccountDelPlugin plugin = new AssociatedAccountDelPlugin();
        // useorg_id is org2 while the record was created by org1.
        assertEquals(Collections.singletonList("当前业务组织不是基础数据的创建组织，不允许删除。"),
                validate(validator(plugin), "bd_associated_account", option("useorg_id", String.valueOf(org2.getPkValue())), stored));
        // the child account 100101 has a balance and a voucher entry in org1 with the combination, but no assigned group yet
        sql("INSERT INTO t_gl_balance (faccountid, forgid, fperiodid) VALUES (?, ?, 5)", a100101.getPkValue(), org1.getPkValue());
        // The entry sits on the child 100101, not on 1001; with group 0 it does not block the
        // delete.
        sql("INSERT INTO t_gl_voucherentry VALUES (?, ?, 5, ?, 0)", a100101.getPkValue(), org1.getPkValue(), f12.getPkValue());
        assertEquals(Collections.emptyList(), validate(validator(plugin), "bd_associated_account", option(), stored));
        // Once entries have a nonzero assigned group, the delete check throws instead of adding a
        // message.
        sql("UPDATE t_gl_voucherentry SET fdescassgrpid = 9");
        assertEquals("科目“100101”的维度组合已被组织“一公司”凭证引用，不允许删除。",
                assertThrows(KDBizException.class, () -> validate(validator(plugin), "bd_associated_account", option(), stored)).getMessage());
        CACHE.put(cacheKey(), "cached");
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(new DynamicObject[] {stored}));
        assertNull(CACHE.get(cacheKey()));
    }
}
