/*
 * Holds one organization's unassign context and the head of the step chain. doUnAssign passes that
 * head an event built on this runner, so setUnAssign must be called before it.
 */
package kd.fi.bd.assign.unassign;

/**
 * description: 取消分配器
 *
 */
public class UnAssigner {
    private IUnAssign unAssign;
    private OrgSingleAssignCtx ctx;

    public UnAssigner(OrgSingleAssignCtx ctx) {
        this.ctx = ctx;
    }

    public void doUnAssign() {
        unAssign.excute(new UnAssignEvent(this));
    }

    public IUnAssign getUnAssign() {
        return unAssign;
    }

    public void setUnAssign(IUnAssign unAssign) {
        this.unAssign = unAssign;
    }

    public OrgSingleAssignCtx getCtx() {
        return ctx;
    }

    public void setCtx(OrgSingleAssignCtx ctx) {
        this.ctx = ctx;
    }
}
