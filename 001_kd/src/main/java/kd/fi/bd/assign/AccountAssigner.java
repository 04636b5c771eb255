/*
 * Starts the assign chain for one organisation. The caller sets the head IAccountAssign, then
 * assign wraps this assigner in an AccountAssignEvent and hands the event to that head. Handlers
 * reach ctx and pCtx through the event. The constructor takes only the two contexts and leaves the
 * chain head unset.
 */
package kd.fi.bd.assign;

/**
 * description: 分配器：当前组织的分配上下文及其上级组织的分配上下文
 */
public class AccountAssigner {

    /**
     * Chain head that receives the event; it stays null until setAccountAssign is called.
     */
    private IAccountAssign accountAssign;

    private OrgSingleAssignCtx ctx;

    /**
     * 上级组织的分配上下文，根组织为空
     */
    private OrgSingleAssignCtx pCtx;

    public AccountAssigner(OrgSingleAssignCtx ctx, OrgSingleAssignCtx pCtx) {
        this.ctx = ctx;
        this.pCtx = pCtx;
    }

    /**
     * setAccountAssign must be called first; the chain head receives an event carrying this
     * assigner and its contexts.
     */
    public void assign() throws Exception {
        accountAssign.excute(new AccountAssignEvent(this));
    }

    public IAccountAssign getAccountAssign() {
        return accountAssign;
    }

    public void setAccountAssign(IAccountAssign accountAssign) {
        this.accountAssign = accountAssign;
    }

    public OrgSingleAssignCtx getCtx() {
        return ctx;
    }

    public void setCtx(OrgSingleAssignCtx ctx) {
        this.ctx = ctx;
    }

    public OrgSingleAssignCtx getpCtx() {
        return pCtx;
    }

    public void setpCtx(OrgSingleAssignCtx pCtx) {
        this.pCtx = pCtx;
    }
}
