/*
 * Tests UpdateVoucherOp. The tests cover the fields it prepares, its validator's checks of org,
 * account table, account version and leaf flag, and the account mutexes it takes during validation
 * and releases in onReturnOperation. A missing table, a non-leaf org or a held update lock makes
 * the validator throw KDBizException instead of adding a message. setUp builds the org pair and
 * keeps root as nodeOrg and sub as leafOrg, as strings for the options.
 */
package kd.fi.bd.opplugin.accountingsys;

import static kd.fi.bd.opplugin.OpTestKit.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.fi.bd.util.AccountDataMutexUtil;
import kd.fi.bd.util.AccountVersionUtil;

public class UpdateVoucherValidatorTest {

    private String leafOrg;
    private String nodeOrg;

    @Before
    public void setUp() {
        DataStore.clear();
        DynamicObject[] orgs = orgs();
        nodeOrg = String.valueOf(orgs[0].getPkValue());
        leafOrg = String.valueOf(orgs[1].getPkValue());
    }

    /**
     * An unsaved account; the op prepares only number, enddate and isleaf.
     */
    private static DynamicObject acct(String number, Date end, boolean leaf) {
        return obj("bd_accountview", "number", number, "enddate", end, "isleaf", leaf);
    }

    @Test
    public void opChecksAccountsAndReleasesTheMutexesItTookAfterwards() {
        Date end = AccountVersionUtil.getEndDate();
        DynamicObject ok = acct("1001", end, true);
        DynamicObject old = acct("1002", new Date(0), false);
        DynamicObject busy = acct("1003", end, true);
        // The test takes busy's mutex first, so the validator cannot lock it and reports a lock
        // message.
        AccountDataMutexUtil.requireMutex("bd_accountview", Collections.singleton((Long) busy.getPkValue()));
        UpdateVoucherOp op = new UpdateVoucherOp();
        PreparePropertysEventArgs fields = new PreparePropertysEventArgs();
        op.onPreparePropertys(fields);
        assertEquals(Arrays.asList("number", "enddate", "isleaf"), fields.getFieldKeys());
        List<String> messages = validate(validator(op), "bd_accountview",
                option("useorg", leafOrg, "accounttable", "5"), ok, old, busy);
        // The lock message contains the holder's name, so it is matched by prefix and suffix;
        // removeIf returning true shows it was there.
        assertTrue(messages.removeIf(m -> m.startsWith("该对象被用户") && m.endsWith("锁定")));
        // The remaining messages are compared as a set, so their order does not matter; old gets
        // both the old-version and the not-a-leaf message.
        assertEquals(new HashSet<>(Arrays.asList("科目“1002”不是最新版本科目，请重新选择。", "科目“1002”不是明细科目。")), new HashSet<>(messages));
        Set<Long> taken = new HashSet<>(Arrays.asList((Long) ok.getPkValue(), (Long) old.getPkValue()));
        // requireMutex reports ids already held, so both ok and the refused old were locked by the
        // validator.
        assertEquals(taken, AccountDataMutexUtil.requireMutex("bd_accountview", taken).keySet());
        op.onReturnOperation(new ReturnOperationArgs(new OperationResult()));
        taken.add((Long) busy.getPkValue());
        // After the op returns, only busy, still held by the test, is reported.
        assertEquals(Collections.singleton(busy.getPkValue()), AccountDataMutexUtil.requireMutex("bd_accountview", taken).keySet());

        // every account refused: no row goes on, and the locks still go when the operation returns
        DynamicObject refused = acct("1004", new Date(0), false);
        // The second run would get a lock message if the first run had kept its lock on the
        // refused row.
        for (int run = 0; run < 2; run++) {
            UpdateVoucherOp again = new UpdateVoucherOp();
            assertEquals(Arrays.asList("科目“1004”不是最新版本科目，请重新选择。", "科目“1004”不是明细科目。"),
                    validate(validator(again), "bd_accountview", option("useorg", leafOrg, "accounttable", "5"), refused));
            again.onReturnOperation(new ReturnOperationArgs(new OperationResult()));
        }
    }

    @Test
    public void needsOrgAndTableALeafOrgAndAFreeLock() {
        DynamicObject acct = acct("1001", AccountVersionUtil.getEndDate(), true);
        expectRefusal("请先选择组织和科目表。", option("useorg", leafOrg), acct);
        expectRefusal("请选择明细组织。", option("useorg", nodeOrg, "accounttable", "5"), acct);
        // The lock name is the path plus the org id and table id with no separator; finally frees
        // it so later tests can take it.
        DLock held = DLock.create("fi/bd/updatevoucher/" + leafOrg + "5");
        held.tryLock();
        try {
            expectRefusal("当前“组织”、“科目表”正在进行凭证更新，请稍后再试。", option("useorg", leafOrg, "accounttable", "5"), acct);
        } finally {
            held.unlock();
        }
    }

    private static void expectRefusal(String message, OperateOption option, DynamicObject acct) {
        assertEquals(message, assertThrows(KDBizException.class, () -> validate(validator(new UpdateVoucherOp()), "bd_accountview", option, acct)).getMessage());
    }
}
