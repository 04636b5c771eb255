/*
 * Mutable holder for the outcome of one cash flow property check. It records which check ran, its
 * status and an error message, typed by CashflowPropertyCheck's CheckType and Status. Every field
 * is null until its setter is called.
 */
package kd.fi.bd.cfversion;

public class CheckResult {

	private CashflowPropertyCheck.CheckType checkType;

	private String errorMsg;

	private CashflowPropertyCheck.Status status;

	public CashflowPropertyCheck.CheckType getCheckType() {
		return checkType;
	}

	public void setCheckType(CashflowPropertyCheck.CheckType checkType) {
		this.checkType = checkType;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public CashflowPropertyCheck.Status getStatus() {
		return status;
	}

	public void setStatus(CashflowPropertyCheck.Status status) {
		this.status = status;
	}

}
