/*
 * Mutable bean with one plain getter and setter per field and no other logic.
 */
package kd.fi.bd.business.vo;

import java.util.Date;

public class AccountHealthLogEntryVO {

	/**
	 * seq and repairAccId are primitives and default to 0; the String and Date fields default to
	 * null until set.
	 */
	private int seq;
	private String acctNumber;
	private String categories;
	private String description;
	private String exeState;
	/**
	 * The setter keeps the caller's Date object itself, so changing that object afterwards also
	 * changes this entry's value.
	 */
	private Date versionDate;
	private long repairAccId;

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getAcctNumber() {
		return acctNumber;
	}

	public void setAcctNumber(String acctNumber) {
		this.acctNumber = acctNumber;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExeState() {
		return exeState;
	}

	public void setExeState(String exeState) {
		this.exeState = exeState;
	}

	public Date getVersionDate() {
		return versionDate;
	}

	public void setVersionDate(Date versionDate) {
		this.versionDate = versionDate;
	}

	public long getRepairAccId() {
		return repairAccId;
	}

	public void setRepairAccId(long repairAccId) {
		this.repairAccId = repairAccId;
	}
}
