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

    private static DynamicObject acct(String number, Date end, boolean leaf) {
        return obj("bd_accountview", "number", number, "enddate", end, "isleaf", leaf);
    }

    @Test
    public void recordsMutexIdsAndRefusesOldOrNonLeafOrBusyAccounts() {
        Date end = AccountVersionUtil.getEndDate();
        DynamicObject ok = acct("1001", end, true);
        DynamicObject old = acct("1002", new Date(0), false);
        DynamicObject busy = acct("1003", end, true);
        AccountDataMutexUtil.requireMutex("bd_accountview", Collections.singleton((Long) busy.getPkValue()));
        Set<Long> mutexIds = new HashSet<>();
        List<String> messages = validate(new UpdateVoucherValidator(mutexIds), "bd_accountview",
                option("useorg", leafOrg, "accounttable", "5"), ok, old, busy);
        assertTrue(messages.removeIf(m -> m.startsWith("该对象被用户") && m.endsWith("锁定")));
        assertEquals(new HashSet<>(Arrays.asList("科目“1002”不是最新版本科目，请重新选择。", "科目“1002”不是明细科目。")), new HashSet<>(messages));
        assertEquals(new HashSet<>(Arrays.asList(ok.getPkValue(), old.getPkValue())), mutexIds);
    }

    @Test
    public void needsOrgAndTableALeafOrgAndAFreeLock() {
        DynamicObject acct = acct("1001", AccountVersionUtil.getEndDate(), true);
        expectRefusal("请先选择组织和科目表。", option("useorg", leafOrg), acct);
        expectRefusal("请选择明细组织。", option("useorg", nodeOrg, "accounttable", "5"), acct);
        DLock held = DLock.create("fi/bd/updatevoucher/" + leafOrg + "5");
        held.tryLock();
        try {
            expectRefusal("当前“组织”、“科目表”正在进行凭证更新，请稍后再试。", option("useorg", leafOrg, "accounttable", "5"), acct);
        } finally {
            held.unlock();
        }
    }

    private static void expectRefusal(String message, OperateOption option, DynamicObject acct) {
        try {
            validate(new UpdateVoucherValidator(new HashSet<>()), "bd_accountview", option, acct);
            fail();
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
