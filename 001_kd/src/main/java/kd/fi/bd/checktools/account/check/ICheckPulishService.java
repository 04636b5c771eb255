/*
 * Entry contract for starting a check run; CheckHandle implements it.
 */
package kd.fi.bd.checktools.account.check;

/**
 * 发布
 *
 */
public interface ICheckPulishService {
    void check() throws Exception;
}
