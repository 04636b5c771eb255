/*
 * Serves IAccountTableRefService for common document types by passing enable and disable calls,
 * with their org, date and reference, straight to AcctUpdateUtil.
 */
package kd.bos.ext.fi.accountref.impl;

import java.util.Date;

import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;

/**
 * 
 * @Description  常用单据类的业务引用处理方式
 */

public class CommonFormImpl implements IAccountTableRefService {

    @Override
    public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        AcctUpdateUtil.enable(orgId,enableDate,accountIdRef);
    }

    /**
     * Performs no check of its own and returns a freshly built CheckResult.
     */
    @Override
    public CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        return new CheckResult();
    }

    @Override
    public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        AcctUpdateUtil.disable(orgId,disableDate,accountIdRef);
    }

    /**
     * Like enableCheck, no check is made and a new CheckResult is returned.
     */
    @Override
    public CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        return new CheckResult();
    }


}
