/*
 * Checks that each account of an org meets the control relation with the same-numbered account of
 * its parent org. It pairs the child org's context with the parent org's context from the same
 * checker and matches accounts by number key. Each mismatch is recorded as a failed task result in
 * the child context's ControlCheckCtx. Accounts whose needCheck flag is false are skipped, and it
 * returns true whatever it finds.
 */
package kd.fi.bd.checktools.account.check.asst;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * 上下级组织 相同科目 校验
 */
public class CheckSubscribeWithSupOrgExcuter extends AbstractAccountCheckSubscribe {

    @Override
    protected boolean process(AccountCheckEvent accountCheckEvent) throws Exception {

        OrgSingleAccountCtx orgSingleAccountCtx = accountCheckEvent.getAccountChecker().getOrgSingleAccountCtx();
        OrgSingleAccountCtx porgSingleAccountCtx = accountCheckEvent.getAccountChecker().getPorgSingleAccountCtx();
        ControlCheckCtx ctx = orgSingleAccountCtx.getCtx();
        Map<String, Set<OrgAccount>> accounts = orgSingleAccountCtx.getAccounts();
        Map<String, Set<OrgAccount>> paccounts = porgSingleAccountCtx.getAccounts();
        for (Map.Entry<String, Set<OrgAccount>> entry : accounts.entrySet()) {
            String key = entry.getKey();
            Set<OrgAccount> accountSet = entry.getValue();
            for (OrgAccount orgAccount : accountSet) {
                // needCheck is a Boolean, so it must be non-null here; OrgAccount's constructor
                // sets it to true.
                if (!orgAccount.getNeedCheck()) {
                    // 不走上下级组织校验
                    continue;
                }
                DynamicObject account = orgAccount.getAccount();

                //查询上级组织中同编码的科目
                Set<OrgAccount> paccountSet = paccounts.get(key);
                // Only the first element the set's iterator yields is compared, so when there are
                // several same-numbered parent accounts just one is checked.
                DynamicObject paccount = paccountSet.iterator().next().getAccount();

                Map<String, Object> accountProp = AccountVersionControlChecker.getAccountProp(account);
                Map<String, Object> parentProp = AccountVersionControlChecker.getAccountProp(paccount);
                Optional<String> errMsg = AccountVersionControlChecker.validateAccountControlRelation(accountProp, parentProp, AccountVersionControlChecker.AccPropType.allTypes());
                if (errMsg.isPresent()) {
                    // As in the same-org check, a missing child org name prints as "null", and the
                    // parent's org and account lead the message.
                    String createorgName = Optional.ofNullable(account.getString("createorg.name")).orElseGet(() -> "null");
                    String resultTip = String.format(
                            ResManager.loadKDString("组织“%1$s”的“%2$s”科目，与组织“%3$s”的“%4$s”科目不满足管控关系。",
                                    "ChecksWithSupOrgExcuter_1", "fi-bd-formplugin", new Object[0]),
                            paccount.getString("createorg.name") + "(" + paccount.getString("createorg.number") + ")",
                            paccount.getString("name") + "(" + paccount.getString("number") + ")",
                            createorgName + "(" + account.getString("createorg.number") + ")",
                            account.getString("name") + "(" + account.getString("number") + ")") + errMsg.get();
                    // The result is attributed to the child org being checked, not to the parent
                    // org.
                    AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(account.getString("number"), orgSingleAccountCtx.getOrgId());
                    ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip,
                            ResManager.loadKDString("上下级组织相同科目", "ChecksWithSupOrgExcuter_2", "fi-bd-formplugin", new Object[0])));
                }
            }
        }
        return true;
    }
}
