package kd.fi.bd.assign;

/**
 * Carries the AccountAssigner that raised the event to the assign chain.
 */
public class AccountAssignEvent {

    private AccountAssigner accountAssigner;

    /**
     * The assigner carries both contexts, so handlers read ctx and pCtx through it.
     */
    public AccountAssignEvent(AccountAssigner accountAssigner) {
        this.accountAssigner = accountAssigner;
    }

    public AccountAssigner getAccountAssigner() {
        return accountAssigner;
    }

    public void setAccountAssigner(AccountAssigner accountAssigner) {
        this.accountAssigner = accountAssigner;
    }
}
