/*
 * Mutable data holder for one account health log header (org, account table, creator, operation
 * type, request id, result and create time) and the entry rows under it. It only stores and
 * returns values through accessors and validates or derives nothing.
 */
package kd.fi.bd.business.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Mutable holder for one account health log header and its entry rows.
 */
public class AccountHealthLogVO {

	/**
	 * Primitive ids read as 0 until set, never null.
	 */
	private long orgId;
	private Date createTime;
	private long accountTableId;
	private long creater;
	private String opType;
	private String requestId;
	private String exeResult;
	/**
	 * Pre-created, so the getter returns a usable list until the setter replaces it. The getter
	 * hands out this same list, so callers can add entries to it directly.
	 */
	private List<AccountHealthLogEntryVO> healthLogEntryVOList = new ArrayList<>(8);

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}

	public long getCreater() {
		return creater;
	}

	public void setCreater(long creater) {
		this.creater = creater;
	}

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getExeResult() {
		return exeResult;
	}

	public void setExeResult(String exeResult) {
		this.exeResult = exeResult;
	}

	public List<AccountHealthLogEntryVO> getHealthLogEntryVOList() {
		return healthLogEntryVOList;
	}

	/**
	 * Stores the given list reference; passing null makes the getter return null.
	 */
	public void setHealthLogEntryVOList(List<AccountHealthLogEntryVO> healthLogEntryVOList) {
		this.healthLogEntryVOList = healthLogEntryVOList;
	}
}
