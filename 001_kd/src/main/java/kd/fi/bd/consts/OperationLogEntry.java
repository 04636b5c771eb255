/*
 * Mutable record of one operation on one account in one org, with its outcome and log text. The
 * constructor fills org, account, operation type and result, and takes the trace id from the
 * current request. The number and account name fields exist for when the account cannot be looked
 * up. They start null, as does the log, and are filled through setters.
 */
package kd.fi.bd.consts;

import kd.bos.context.RequestContext;

/**
 * 科目操作日志分录：组织、科目、操作类型、结果及日志
 */
public class OperationLogEntry {

    /** 请求跟踪 id */
    private String traceId;
    /** 组织 */
    private Long orgId;
    /** 科目 id */
    private Long accountId;
    /** 科目代码，查不到科目时使用 */
    private String number;
    /** 科目名称，查不到科目时使用 */
    private String accountName;
    /** 操作类型，为空时取日志头的操作类型 */
    private AccountOperationType operationType;
    /** 操作结果 */
    private boolean success;
    /** 日志 */
    private String log;

    /**
     * The trace id of the current request is taken when the entry is built.
     */
    public OperationLogEntry(long orgId, long accountId, AccountOperationType operationType, boolean success) {
        // Captured at construction, so the entry keeps the trace of the request that built it even
        // if it is logged later; setTraceId can replace it.
        this.traceId = RequestContext.get().getTraceId();
        // The constructor boxes primitives, so orgId and accountId start non-null; only the
        // setters can make them null.
        this.orgId = orgId;
        this.accountId = accountId;
        this.operationType = operationType;
        this.success = success;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public AccountOperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(AccountOperationType operationType) {
        this.operationType = operationType;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    @Override
    public String toString() {
        // Leaves out traceId and accountName.
        return "OperationLogEntry{orgId=" + orgId + ", accountId=" + accountId + ", number='" + number
                + "', operationType=" + operationType + ", success=" + success + ", log='" + log + "'}";
    }
}
