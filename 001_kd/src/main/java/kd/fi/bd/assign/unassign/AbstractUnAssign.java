/*
 * Base link of an unassign chain: each link processes the shared event and passes it to the next
 * link unless process returns false.
 */
package kd.fi.bd.assign.unassign;

public abstract class AbstractUnAssign implements IUnAssign {

    private IUnAssign nextUnAssign;

    @Override
    public IUnAssign setNextUnAssign(IUnAssign unAssign) {
        this.nextUnAssign = unAssign;
        // Returns the argument, so links can be wired in one expression.
        return nextUnAssign;
    }

    @Override
    public void excute(UnAssignEvent unAssignEvent) {
        if (!process(unAssignEvent)) {
            return;
        }
        if (null != nextUnAssign) {
            nextUnAssign.excute(unAssignEvent);
        }


    }

    /**
     * @return 返回true，继续其他链接，false，中断链接
     */
    protected abstract boolean process(UnAssignEvent unAssignEvent);





}
