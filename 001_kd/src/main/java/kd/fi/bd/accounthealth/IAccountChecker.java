/*
 * One check run that takes no input and may throw any exception.
 */
package kd.fi.bd.accounthealth;

public interface IAccountChecker {

    void check() throws Exception;
}
