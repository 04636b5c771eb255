/*
 * Checks the messages that AccountViewSaveValidator returns for batches of accounts built in an
 * in-memory DataStore. setUp creates root and sub orgs, account table T with levels "4-2-2" and
 * separator ".", asset and profit-loss account types in T, and a period around START. acc builds
 * an unsaved root asset account whose fields kv can override, stored saves one as its own master,
 * and save runs the validator. Most tests put several accounts into one batch and compare the
 * whole message list with assertEquals, so both the messages and their order matter.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.fi.bd.util.AccountVersionUtil;

public class AccountViewSaveValidatorTest {

    /**
     * A fixed instant, so account start dates and the period set up around them give the same
     * results on every run.
     */
    private static final Date START = new Date(1700000000000L);
    private DynamicObject root;
    private DynamicObject sub;
    private DynamicObject table;
    private DynamicObject asset;
    private DynamicObject profit;

    @Before
    public void setUp() {
        // Clears records left by an earlier test, which would otherwise make numbers such as
        // "1001" count as already stored.
        DataStore.clear();
        tables(BIZ_TABLES);
        // Adds t_bd_accountexc, with columns fdataid and fuseorgid, alongside BIZ_TABLES.
        tables("t_bd_accountexc (fdataid bigint, fuseorgid bigint)");
        DynamicObject[] orgs = orgs();
        root = orgs[0];
        sub = orgs[1];
        // "4-2-2" allows three levels: four digits at level 1 and two at each level below, so
        // "1001.01.01" is the deepest valid code.
        table = saved("bd_accounttable", "number", "T", "org", root, "accountlevel", "4-2-2", "seperator", ".", "isextendpnum", true);
        asset = saved("bd_accounttype", "number", "01", "accounttype", "0", "accounttableid", table.getPkValue());
        profit = saved("bd_accounttype", "number", "04", "accounttype", "4", "accounttableid", table.getPkValue());
        // 86400000 ms is one day, so the period runs from one day before START to one day after
        // it.
        saved("bd_period", "begindate", new Date(START.getTime() - 86400000L), "enddate", new Date(START.getTime() + 86400000L));
    }

    /** A new asset account of root in table T; kv overrides fields. */
    private DynamicObject acc(String number, int level, DynamicObject parent, Object... kv) {
        DynamicObject a = obj("bd_accountview", "number", number, "longnumber", number, "name", "N" + number, "level", level, "parent", parent,
                "accounttable", table, "accounttype", asset, "createorg", root, "useorg", root, "pltype", "0", "orgcontrollevel", "1",
                "accrualdirection", "debit", "dc", "1", "acctcurrency", "allcurrency", "isallowca", true, "ctrlstrategy", "5", "startdate", START,
                "enddate", AccountVersionUtil.getEndDate());
        // kv is read as alternating field name and value: an odd count throws at kv[i + 1], and a
        // non-String key fails the cast.
        for (int i = 0; i < kv.length; i += 2) {
            a.set((String) kv[i], kv[i + 1]);
        }
        return a;
    }

    /** A stored (current, own-master) account. */
    private DynamicObject stored(String number, Object... kv) {
        DynamicObject a = acc(number, 1, null, kv);
        // Pointing masterid at its own key makes the stored account the master of its own version.
        a.set("masterid", a.getPkValue());
        return store(a);
    }

    private static List<String> save(DynamicObject... accounts) {
        return validate(new AccountViewSaveValidator(), "bd_accountview", option(), accounts);
    }

    @Test
    public void importedAccountsAreCheckedForNumberFormatAndRepeats() {
        // Only three messages for five accounts: "1002" and "1001.01" under a stored parent pass,
        // then come the underscore in "1002_1", five digits in level-1 "10020", and the second
        // "1002" in the same batch.
        DynamicObject parent = stored("1001");
        assertEquals(Arrays.asList("科目编码(1002_1)中不能包含特殊符号下划线。", "当前科目表级次为'4-2-2'，1级科目编码位数不符合科目表的设置。", "编码在导入列表中已存在。"),
                save(acc("1002", 1, null), acc("1001.01", 2, parent), acc("1002_1", 1, null), acc("10020", 1, null), acc("1002", 1, null)));
    }

    @Test
    public void numberRulesFollowTheAccountTable() {
        // Messages in order: "1003" is already stored, "100501" is a level-2 code without
        // separator, "1005.01.01.01" has four levels, "100.501" has a 3-digit first segment, and
        // "1005.01" does not start with its parent's number "1004".
        stored("1003");
        DynamicObject stored = stored("1004");
        assertEquals(Arrays.asList("编码已存在。", "当前科目表分隔符为“.”，非一级科目请设置分隔符。", "科目表设置的最大级次是3级，当前科目编码超过该级次，请检查科目编码的设置。",
                "当前科目表级次为'4-2-2'，2级科目编码位数不符合科目表的设置。", "编码前缀与上级编码不一致。"),
                save(acc("1003", 1, null), acc("100501", 2, null), acc("1005.01.01.01", 4, null), acc("100.501", 2, null), acc("1005.01", 2, stored)));
        // With no separator on an international table, any code containing "." is rejected.
        table.set("seperator", null);
        table.set("isinternational", true);
        store(table);
        assertEquals(Collections.singletonList("当前科目表未设置分隔符，科目不允许包含分隔符。"), save(acc("1006.01", 2, null)));
        // With the separator back and the table still international, the 3-digit second segment of
        // "1007.123" gives only the international-rule message.
        table.set("seperator", ".");
        store(table);
        assertEquals(Arrays.asList("国际准则下，每级科目编码设置不能超过对应级次的科目表级次设置。"), save(acc("1007.123", 2, null)));
    }

    @Test
    public void typeAndProfitLossTypeMustAgree() {
        // This type points at table id 1L rather than T's key, so the first account's type is not
        // found in T.
        DynamicObject otherTableType = saved("bd_accounttype", "number", "09", "accounttype", "0", "accounttableid", 1L);
        // Profit type with the default pltype "0" fails, and so does asset type with pltype "1".
        assertEquals(Arrays.asList("当前科目的科目表没有编码为09的科目类型。", "科目类型为损益类，损益类型不能为非损益类科目。", "科目类型为非损益类，损益类型必须为非损益类科目。"),
                save(acc("1001", 1, null, "accounttype", otherTableType), acc("6001", 1, null, "accounttype", profit), acc("1002", 1, null, "pltype", "1")));
    }

    @Test
    public void childMustFollowItsParent() {
        DynamicObject parent = stored("1001", "iscash", true, "isjournal", true);
        // An end date of epoch 0 makes this stored account an outdated version that no child may
        // be added under.
        DynamicObject old = stored("1002", "enddate", new Date(0));
        DynamicObject missing = acc("1009", 1, null);
        // The parent "1009" is never stored, so this child's parent cannot be found.
        DynamicObject orphan = acc("1009.01", 2, missing, "iscash", true, "isjournal", true);
        // Six accounts, six messages in order: credit under a debit parent, number equal to the
        // parent's, missing cash flag under a cash parent, profit type under an asset parent,
        // child of the outdated version, and the orphan.
        assertEquals(Arrays.asList("上级科目录入方向为借方（贷方），下级科目不能改为贷方（借方）或不控制。", "科目编码不能与上级科目编码相同。",
                "上级科目勾选现金科目时，下级科目必须与上级科目保持一致。", "科目类型和上级科目不一致。", "上级科目不是最新版本科目，无法新增，请刷新科目列表后再点击新增。",
                "基础资料（上级）数据不存在。"),
                save(acc("1001.01", 2, parent, "accrualdirection", "credit", "iscash", true, "isjournal", true),
                        acc("1001", 2, parent, "iscash", true, "isjournal", true), acc("1001.02", 2, parent),
                        acc("1003.01", 2, stored("1003"), "accounttype", profit, "pltype", "1"), acc("1002.01", 2, old), orphan));
    }

    @Test
    public void propertyRules() {
        // A dimension item named "客户" whose values come from bd_customer.
        DynamicObject item = saved("bd_asstacttype", "name", "客户", "valuesource", saved("bos_entityobject", "id", "bd_customer"), "valuetype", "1");
        DynamicObject noticeOnly = acc("1003", 1, null, "acnotice", true);
        DynamicObject twice = acc("1004", 1, null);
        // Two rows with the same item yield the duplicate-dimension message.
        for (int i = 0; i < 2; i++) {
            twice.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", item);
        }
        DynamicObject reconcile = acc("1005", 1, null);
        reconcile.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", item);
        // Turning on enaccheck for the item yields the message that a dimension with
        // reconciliation must be required.
        reconcile.getDynamicObjectCollection("checkitementry").get(0).set("enaccheck", true);
        assertEquals(Arrays.asList("现金科目、银行科目和现金等价物只能勾选其中一项。", "现金、银行科目必须勾选“登日记账”。", "当前科目为发送往来通知单科目，核算维度不能为空。",
                "核算维度“客户”重复,可能页面数据过期,请刷新页面。", "勾选往来核算的核算维度必须必录。", "登日记账的非现金类科目必须设置现金账户或银行账户核算维度。",
                "币种为指定币种核算时，币种不能为空。", "当不核算币种或者核算所有币种时，不需要增加币种分录明细。"),
                save(acc("1001", 1, null, "iscash", true, "isbank", true), acc("1002", 1, null, "isbank", true), noticeOnly, twice, reconcile,
                        acc("1006", 1, null, "isjournal", true), acc("1007", 1, null, "acctcurrency", "descurrency"), withCurrency(acc("1008", 1, null))));
    }

    /**
     * Adds a USD row while acctcurrency keeps its default "allcurrency", which yields the last
     * message in propertyRules.
     */
    private static DynamicObject withCurrency(DynamicObject a) {
        a.getDynamicObjectCollection("currencyentry").addNew().set("currency", saved("bd_currency", "number", "USD"));
        return a;
    }

    /** The stored account as loaded for an edit. */
    private static DynamicObject edit(DynamicObject stored) {
        // Finds the stored record by key and returns DataStore.copy of it; tests change this copy
        // to stand for an edited account.
        return DataStore.copy(DataStore.find("bd_accountview", stored.getPkValue()), true);
    }

    @Test
    public void editMayNotChangeTheTypeNorASharedAccountOutsideItsCreator() {
        DynamicObject edited = edit(stored("1001", "isleaf", true));
        // A second asset type in T, so only the type's identity changes and not its category.
        DynamicObject otherAsset = saved("bd_accounttype", "number", "02", "accounttype", "0", "accounttableid", table.getPkValue());
        edited.set("accounttype", otherAsset);
        assertEquals(Collections.singletonList("不能修改科目类型。"), save(edited));
        edited.set("accounttype", asset);
        // a new account in the same batch has no stored copy to compare with
        assertEquals(Collections.emptyList(), save(edited, acc("1002", 1, null)));
        // createorg stays root, so editing from sub is an edit of a shared account outside its
        // creator.
        edited.set("useorg", sub);
        assertEquals(Collections.singletonList("共享的科目只能在创建组织进行修改。"), save(edited));
    }

    @Test
    public void theBatchContextIsReleasedWhenTheSaveCheckEnds() {
        assertEquals(Collections.emptyList(), save(edit(stored("1001", "isleaf", true))));
        // After the check ends, no AccountOpContext is left on the current thread.
        assertNull(AccountOpContext.getContext());
    }

    @Test
    public void nameChangesOnlyOnALeafThatNoSubOrgHasCopied() {
        DynamicObject branch = edit(stored("1001"));
        DynamicObject leaf = edit(stored("1002", "isleaf", true));
        // A sub-org account with the same number 1002, standing for the sub org's own version of
        // it.
        stored("1002", "createorg", sub, "useorg", sub);
        branch.set("name", "新名");
        leaf.set("name", "新名");
        assertEquals(Arrays.asList("当前版本，非明细科目不能修改名称。", "下级组织该科目已做过版本化，该科目不能修改名称。"), save(branch, leaf));
    }

    @Test
    public void subOrgAddsOnlyBelowTheSuperiorOrgsControlAndNotItsNumbers() {
        // Root controls 1001 with strategy "1" down to level 2.
        DynamicObject parent = stored("1001", "ctrlstrategy", "1", "orgcontrollevel", "2");
        stored("1001.01", "level", 2, "parent", parent);
        // Expected in order: sub repeats root's stored 1001.01, sub adds a level-1 account, and
        // sub adds level 2 where root's control reaches level 2.
        assertEquals(Arrays.asList("新增的1001.01科目编码和上级组织一致，请从上级分配。", "一级科目只能由科目表的创建组织创建。", "上级组织1001科目控制到2级，当前科目级次为2，不允许新增。"),
                save(acc("1001.01", 2, parent, "createorg", sub, "useorg", sub), acc("1005", 1, null, "createorg", sub, "useorg", sub),
                        acc("1001.02", 2, parent, "createorg", sub, "useorg", sub)));
    }

    @Test
    public void subOrgMayNotAddBelowAnAccountTheSuperiorOrgClosedToIt() {
        // Root's 1001 has isallowca false; sub holds its own 1001 stored under the same number.
        stored("1001", "isallowca", false);
        DynamicObject own = stored("1001", "createorg", sub, "useorg", sub);
        assertEquals(Collections.singletonList("上级组织1001科目勾选了'不允许下级组织增加科目'选项，下级组织不允许增加该科目的下级科目。"),
                save(acc("1001.01", 2, own, "createorg", sub, "useorg", sub)));
    }
}
