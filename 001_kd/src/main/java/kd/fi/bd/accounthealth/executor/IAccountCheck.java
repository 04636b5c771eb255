/*
 * Runs one kind of account check over the data an IAccountChecker supplies.
 */
package kd.fi.bd.accounthealth.executor;

import kd.fi.bd.accounthealth.IAccountChecker;

public interface IAccountCheck {
    boolean check(IAccountChecker accountChecker) throws Exception;
}
