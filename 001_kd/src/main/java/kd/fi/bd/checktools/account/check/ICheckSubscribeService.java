/*
 * One check; returning false stops AccountCheckPublishSubscribe from running later checks.
 */
package kd.fi.bd.checktools.account.check;

public interface ICheckSubscribeService {
    boolean check();
}
