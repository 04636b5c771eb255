/*
 * Contract for a service that runs a check with no input or result.
 */
package kd.fi.bd.accounthealth;

public interface AccountCheckService {

    void check();
}
