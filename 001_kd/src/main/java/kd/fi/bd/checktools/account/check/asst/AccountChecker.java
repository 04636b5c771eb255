/*
 * Runs account check steps one after another, in the order they were added. Each step receives an
 * event pointing back to this checker and reads the org context, and the parent org context when
 * there is one, through it.
 */
package kd.fi.bd.checktools.account.check.asst;

import java.util.ArrayList;
import java.util.List;

/**
 * 科目检查器：按加入顺序执行检查步骤，某一步返回 false 时不再执行后面的步骤
 */
public class AccountChecker {

    private OrgSingleAccountCtx orgSingleAccountCtx;

    /**
     * 上级组织的检查上下文，不与上级比较时为空
     */
    private OrgSingleAccountCtx porgSingleAccountCtx;

    private final List<IAccountCheckSubscribe> accountChecks = new ArrayList<>(4);

    public AccountChecker(OrgSingleAccountCtx orgSingleAccountCtx, OrgSingleAccountCtx porgSingleAccountCtx) {
        this.orgSingleAccountCtx = orgSingleAccountCtx;
        this.porgSingleAccountCtx = porgSingleAccountCtx;
    }

    /**
     * Returns this so calls can be chained. The call order sets the run order, and a step added
     * twice runs twice.
     */
    public AccountChecker addAccountChecks(IAccountCheckSubscribe accountCheck) {
        accountChecks.add(accountCheck);
        return this;
    }

    /**
     * All steps share one event. The first step that returns false ends the run. A thrown
     * exception also ends it and reaches the caller, and an empty chain does nothing.
     */
    public void check() throws Exception {
        AccountCheckEvent event = new AccountCheckEvent(this);
        for (IAccountCheckSubscribe accountCheck : accountChecks) {
            if (!accountCheck.excute(event)) {
                return;
            }
        }
    }

    public OrgSingleAccountCtx getOrgSingleAccountCtx() {
        return orgSingleAccountCtx;
    }

    public void setOrgSingleAccountCtx(OrgSingleAccountCtx orgSingleAccountCtx) {
        this.orgSingleAccountCtx = orgSingleAccountCtx;
    }

    public OrgSingleAccountCtx getPorgSingleAccountCtx() {
        return porgSingleAccountCtx;
    }

    public void setPorgSingleAccountCtx(OrgSingleAccountCtx porgSingleAccountCtx) {
        this.porgSingleAccountCtx = porgSingleAccountCtx;
    }
}
