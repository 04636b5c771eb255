/*
 * Businesses must implement enable and disable. The two check methods are optional hooks that
 * return a fresh passing CheckResult unless overridden. Every call receives the organisation id,
 * the effective date and the AccountTableRef.
 */
package kd.bos.ext.fi.accountref;

import java.util.Date;

/**
 * 科目表版本化业务接口：各业务在组织启用、反启用科目表对照时调整自己引用的科目
 */
public interface IAccountTableRefService {

    /**
     * 启用校验；默认通过
     */
    default CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        return new CheckResult();
    }

    /**
     * 启用：把原科目表的科目替换为新科目表的科目
     */
    void enable(long orgId, Date enableDate, AccountTableRef accountIdRef);

    /**
     * 反启用校验；默认通过
     */
    default CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        return new CheckResult();
    }

    /**
     * 反启用：恢复为原科目表的科目
     */
    void disable(long orgId, Date disableDate, AccountTableRef accountIdRef);
}
