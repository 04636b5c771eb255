/*
 * Immutable carrier for one versioning call, holding an organization id, an account table id, a
 * date and an account table reference, all set once in the constructor and exposed through
 * getters.
 */
package kd.fi.bd.accounttableref;

import java.io.Serializable;
import java.util.Date;

import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.sdk.annotation.SdkDeprecated;

public class AccountTableRefServiceParam implements Serializable {

	private static final long serialVersionUID = 6012334394940629690L;

	private final long orgId;

	private final Date date;

	private final long tableId;

	private final AccountTableRef tableref;

	@SdkDeprecated
	public AccountTableRefServiceParam(long orgId, long tableId, Date date, AccountTableRef tableref) {
		this.orgId = orgId;
		this.tableId = tableId;
		this.date = date;
		this.tableref = tableref;
	}

	public Date getDate() {
		return date;
	}

	public long getOrgId() {
		return orgId;
	}

	/**
	 * Returns the tableId passed as the second constructor argument.
	 */
	public long getAccountTableId() {
		return tableId;
	}

	@SdkDeprecated
	public AccountTableRef getAccountTableRef() {
		return tableref;
	}
}
