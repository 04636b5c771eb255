/*
 * Contract for one account-check step, run against an AccountCheckEvent.
 */
package kd.fi.bd.checktools.account.check.asst;

/**
 * 科目订阅
 */
public interface IAccountCheckSubscribe {
    boolean excute(AccountCheckEvent accountEvent) throws Exception;
}
