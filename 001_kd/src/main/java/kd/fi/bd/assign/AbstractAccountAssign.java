/*
 * Links account-assignment steps into a chain: excute runs this link's process and passes the
 * event on only if process returns true.
 */
package kd.fi.bd.assign;

public abstract class AbstractAccountAssign  implements IAccountAssign{
    private IAccountAssign nextAccountAssign;

    @Override
    public IAccountAssign setNextAssigner(IAccountAssign accountAssign) {
        this.nextAccountAssign=accountAssign;
        // Returns the new link, not this, so a.setNextAssigner(b).setNextAssigner(c) builds a to b
        // to c.
        return this.nextAccountAssign;
    }

    @Override
    public void excute(AccountAssignEvent accountAssignEvent) throws Exception{
        if (!this.process(accountAssignEvent))
            return;
        if (null!=this.nextAccountAssign)
            nextAccountAssign.excute(accountAssignEvent);
    }

    //真实实现的地方
    protected abstract boolean process(AccountAssignEvent accountAssignEvent) throws Exception;
}
