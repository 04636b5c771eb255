/*
 * Checks, within one org, that each loaded account meets the control relation with its parent
 * account. It walks the accounts that the org's context holds by number, loads each account's
 * parent and compares the two property maps over every property type. Each mismatch is recorded as
 * a failed task result in the shared ControlCheckCtx. It returns true in every case, so a mismatch
 * is reported but does not stop the flow.
 */
package kd.fi.bd.checktools.account.check.asst;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * 同组织 上下级 科目校验
 */
public class CheckSubscribeWithOwnExcuter extends AbstractAccountCheckSubscribe {


    @Override
    protected boolean process(AccountCheckEvent accountCheckEvent) throws Exception {
        OrgSingleAccountCtx orgSingleAccountCtx = accountCheckEvent.getAccountChecker().getOrgSingleAccountCtx();
        ControlCheckCtx ctx = orgSingleAccountCtx.getCtx();
        Map<String, Set<OrgAccount>> accounts = orgSingleAccountCtx.getAccounts();
        for (Map.Entry<String, Set<OrgAccount>> entry : accounts.entrySet()) {
            String key = entry.getKey();
            Set<OrgAccount> accountSet = entry.getValue();

            for (OrgAccount orgAccount : accountSet) {
                DynamicObject account = orgAccount.getAccount();

                //查询上级科目
                DynamicObject paccount = account.getDynamicObject("parent");
                // Top-level accounts have no parent and are skipped.
                if (paccount == null) {
                    continue;
                }
                // The parent is loaded afresh as a bd_accountview record by its id, one load for
                // each account that has a parent.
                paccount = BusinessDataServiceHelper.loadSingle(paccount.getLong("id"), "bd_accountview");

                Map<String, Object> accountProp = AccountVersionControlChecker.getAccountProp(account);
                Map<String, Object> parentProp = AccountVersionControlChecker.getAccountProp(paccount);
                Optional<String> errMsg = AccountVersionControlChecker.validateAccountControlRelation(accountProp, parentProp, AccountVersionControlChecker.AccPropType.allTypes());
                if (errMsg.isPresent()) {
                    // A missing creating-org name on the child is shown as the text "null"; the
                    // parent's name has no such fallback.
                    String createorgName = Optional.ofNullable(account.getString("createorg.name")).orElseGet(() -> "null");
                    // The message names the parent's org and account first and the child's second,
                    // each as name(number), with the validator's text appended.
                    String resultTip = String.format(ResManager.loadKDString("组织“%1$s”的“%2$s”科目，与组织“%3$s”的“%4$s”科目不满足管控关系。", "ChecksWithOwnExcuter_1", "fi-bd-formplugin", new Object[0]),
                            paccount.getString("createorg.name") + "(" + paccount.getString("createorg.number") + ")",
                            paccount.getString("name") + "(" + paccount.getString("number") + ")",
                            createorgName + "(" + account.getString("createorg.number") + ")",
                            account.getString("name") + "(" + account.getString("number") + ")")
                            + errMsg.get();
                    // The failure is keyed by the child's account number and the id of the org
                    // being checked.
                    AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(account.getString("number"), orgSingleAccountCtx.getOrgId());
                    ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip,
                            ResManager.loadKDString("同组织上下级科目", "ChecksWithOwnExcuter_2", "fi-bd-formplugin", new Object[0])));
                }
            }
        }
        return true;
    }
}
