/*
 * Tests the account delete validator in an in-memory store holding a root org, a sub org, an
 * account table and a book that uses it. The first test builds one account per refusal rule plus
 * one free account and checks the messages in order. It then checks that a version record passes
 * when the version-list option is set. The second test checks that earlier validators' errors are
 * kept only for accounts this validator does not refuse.
 */
package kd.fi.bd.opplugin;

import static kd.fi.bd.opplugin.OpTestKit.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.DataStore;
import kd.fi.bd.util.AccountVersionUtil;

public class AccountviewDeleteValidatorTest {

    private DynamicObject root;
    private DynamicObject sub;
    private DynamicObject table;

    @Before
    public void setUp() {
        DataStore.clear();
        tables(BIZ_TABLES);
        // This table is created so that an account id stored in it counts as a reference from the
        // cash flow mapping.
        tables("t_gl_presetcfentry (fid bigint, faccountid bigint)");
        DynamicObject[] orgs = orgs();
        root = orgs[0];
        sub = orgs[1];
        table = saved("bd_accounttable", "number", "T");
        saved("gl_accountbook", "accounttable", table, "bookstype", 7L);
    }

    private DynamicObject account(String number, DynamicObject org, DynamicObject parent) {
        DynamicObject a = obj("bd_accountview", "number", number, "createorg", org, "accounttable", table, "parent", parent,
                "startdate", new Date(0), "enddate", AccountVersionUtil.getEndDate());
        // Each account starts as its own master, with an open end date, so by default it is the
        // latest, unversioned version.
        a.set("masterid", a.getPkValue());
        return store(a);
    }

    @Test
    public void deleteIsRefusedForSubOrgChildrenVersionsAndReferencedAccounts() {
        DynamicObject parent = account("1001", root, null);
        // A child account created by the sub org, so deleting the parent is refused and the sub
        // org is named in the message.
        account("100101", sub, parent);
        DynamicObject old = account("1002", root, null);
        // A past end date makes this account a non-latest version.
        old.set("enddate", new Date(0));
        DynamicObject versioned = account("1003", root, null);
        // Pointing masterid at another account marks this one as versioned.
        versioned.set("masterid", old.getPkValue());
        DynamicObject mapped = account("1004", root, null);
        sql("INSERT INTO t_gl_presetcfentry VALUES (1, ?)", mapped.getPkValue());
        DynamicObject posted = account("1005", root, null);
        // A voucher index row for this account and the root org makes it business-referenced.
        sql("INSERT INTO t_gl_tempvoucher_index VALUES (1, ?, ?, 5)", posted.getPkValue(), root.getPkValue());
        // Six accounts give five messages, one per refusal rule in the order passed. Account 1006
        // meets none of the rules and adds no message.
        assertEquals(Arrays.asList("请先删除下级核算组织该科目的下级科目。存在下级科目的组织为：子公司(S)。", "该科目不是最新版本科目，不允许删除。",
                "该科目已被版本化，请前往版本化记录表删除。", "存在引用不能被删除，“科目现金流量映射关系”的字段“科目”引用了此资料数据。",
                "该科目存在相关业务（凭证、余额、初始化等）引用，不允许删除。"), validate(new AccountviewDeleteValidator(), "bd_accountview", option(),
                        parent, old, versioned, mapped, posted, account("1006", root, null)));
        // a version record may be deleted from the version list
        assertEquals(Collections.emptyList(), validate(new AccountviewDeleteValidator(), "bd_accountview", option("versionlist", "1"), versioned));
    }

    @Test
    public void earlierValidatorsMessagesOnRefusedAccountsAreDropped() {
        DynamicObject old = account("1002", root, null);
        old.set("enddate", new Date(0));
        DynamicObject free = account("1006", root, null);
        AbstractValidator v = new AccountviewDeleteValidator();
        ValidateResult earlier = new ValidateResult("refcheck");
        for (DynamicObject a : new DynamicObject[] {old, free}) {
            // The earlier validator flags both accounts.
            earlier.addErrorInfo(new OperateErrorInfo("refcheck", ErrorLevel.Error, a.getPkValue(), "存在引用"));
        }
        v.getValidateContext().getValidateResults().addValidateError(earlier);
        assertEquals(Collections.singletonList("该科目不是最新版本科目，不允许删除。"), validate(v, "bd_accountview", option(), old, free));
        // The earlier error on the refused "old" account is removed, and the error on the free
        // account remains.
        assertEquals(1, earlier.getAllErrorInfo().size());
        assertEquals(free.getPkValue(), earlier.getAllErrorInfo().get(0).getPkValue());
    }
}
