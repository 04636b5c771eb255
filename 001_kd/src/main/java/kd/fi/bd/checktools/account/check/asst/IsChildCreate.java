/*
 * Marks each account of the org by whether the parent org has accounts under the same key.
 */
package kd.fi.bd.checktools.account.check.asst;

import java.util.Map;
import java.util.Set;

/**
 * 下级组织自建科目：上级组织没有同编码科目的，不做上下级组织校验
 */
public class IsChildCreate extends AbstractAccountCheckSubscribe {

    /**
     * Returns false, so the chain stops, when no account of the org is left to compare with the
     * parent org.
     */
    @Override
    protected boolean process(AccountCheckEvent accountCheckEvent) throws Exception {
        OrgSingleAccountCtx orgSingleAccountCtx = accountCheckEvent.getAccountChecker().getOrgSingleAccountCtx();
        OrgSingleAccountCtx porgSingleAccountCtx = accountCheckEvent.getAccountChecker().getPorgSingleAccountCtx();
        // With no parent context, no key can match, so every account is marked as not needing a
        // check.
        Map<String, Set<OrgAccount>> paccounts = porgSingleAccountCtx == null ? null : porgSingleAccountCtx.getAccounts();
        boolean needCheck = false;
        for (Map.Entry<String, Set<OrgAccount>> entry : orgSingleAccountCtx.getAccounts().entrySet()) {
            // e.g. key "1001" with a non-empty parent set marks all of the org's "1001" accounts
            // true; a missing or empty set marks them false.
            Set<OrgAccount> paccountSet = paccounts == null ? null : paccounts.get(entry.getKey());
            boolean hasParentAccount = paccountSet != null && !paccountSet.isEmpty();
            for (OrgAccount orgAccount : entry.getValue()) {
                orgAccount.setNeedCheck(hasParentAccount);
            }
            // The loop goes on after the first match so that every account gets its flag.
            needCheck = needCheck || hasParentAccount;
        }
        return needCheck;
    }
}
