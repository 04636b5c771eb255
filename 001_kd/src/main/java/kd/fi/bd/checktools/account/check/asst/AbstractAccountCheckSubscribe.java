package kd.fi.bd.checktools.account.check.asst;

/**
 * Template for one step of an account check: the step's result decides whether the checker goes
 * on with the next step.
 */
public abstract class AbstractAccountCheckSubscribe implements IAccountCheckSubscribe {

    @Override
    public boolean excute(AccountCheckEvent accountEvent) throws Exception {
        // The result of process is passed on unchanged. AccountChecker stops at the first false.
        return process(accountEvent);
    }

    /**
     * @return 返回true，继续后面的检查，false，中断
     */
    protected abstract boolean process(AccountCheckEvent accountCheckEvent) throws Exception;
}
