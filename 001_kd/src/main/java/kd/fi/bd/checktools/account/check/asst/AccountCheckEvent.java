package kd.fi.bd.checktools.account.check.asst;

/**
 * Carries the AccountChecker that runs the steps to each step.
 */
public class AccountCheckEvent {

    /**
     * Each step reads both org contexts through this checker. The parent context may be null.
     */
    private AccountChecker accountChecker;

    public AccountCheckEvent(AccountChecker accountChecker) {
        this.accountChecker = accountChecker;
    }

    public AccountChecker getAccountChecker() {
        return accountChecker;
    }

    public void setAccountChecker(AccountChecker accountChecker) {
        this.accountChecker = accountChecker;
    }
}
