package kd.fi.bd.service.balance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 查询余额的参数对象
 */
public class QueryParam implements Serializable {

	private static final long serialVersionUID = -3124745811546480513L;
	// 是否只查询末级科目的余额
	private boolean isOnlyLeafAcctBal = false;

	// 科目过滤
	private QFilter accountFilter;

	// 核算维度条件过滤
	private Set<Long> assGrpIds;

	// 币别过滤
	private Long[] currencyIds;

	// 计量单位过滤
	private Long[] measureUnitIds;

	// 零余额不显示
	private boolean zeroBalNoDisplay = false;

	// 零发生额不显示
	private boolean zeroAmtNoDisplay = false;

	// 是否汇总核算维度
	private boolean isSumAssgrp = true;

	// 是否是特殊账户
	private boolean isSpecialAccount = false;

	// 是否累计损益
	private boolean isSubstractPL = false;

	// 科目版本期间
	private long accountVersionPeriodId = 0l;
	
	// 是否增加金额过滤条件
	private boolean isAddAmountFilter = true;

	/**
	 * 余额查询排序规则
	 */
	private String queryOrder;

	/**
	 * 余额查询数量限制
	 */
	private int queryLimit = -1;

	/**
	 * Defaults to an empty mutable list so that callers can add to it. A deserialized or set value
	 * may still be null.
	 */
	private List<QFilter> customFilter = new ArrayList<>(1);

	private MainEntityType balEntityType;

	public QueryParam() {
		super();
	}

	/**
	 * 判断是否需要增加金额条件过滤
	 */
	@SdkDeprecated
	public boolean isAddAmountFilter() {
		return isAddAmountFilter;
	}

	/**
	 * @param isAddAmountFilter
	 *            the isAddAmountFilter to set
	 */
	@SdkDeprecated
	public void setAddAmountFilter(boolean isAddAmountFilter) {
		this.isAddAmountFilter = isAddAmountFilter;
	}

	/**
	 * @return the zeroBalNoDisplay
	 */
	@SdkDeprecated
	public boolean isZeroBalNoDisplay() {
		return zeroBalNoDisplay;
	}

	/**
	 * @param zeroBalNoDisplay
	 *            the zeroBalNoDisplay to set
	 */
	@SdkDeprecated
	public void setZeroBalNoDisplay(boolean zeroBalNoDisplay) {
		this.zeroBalNoDisplay = zeroBalNoDisplay;
	}

	/**
	 * @return the zeroAmtNoDisplay
	 */
	@SdkDeprecated
	public boolean isZeroAmtNoDisplay() {
		return zeroAmtNoDisplay;
	}

	/**
	 * @param zeroAmtNoDisplay
	 *            the zeroAmtNoDisplay to set
	 */
	@SdkDeprecated
	public void setZeroAmtNoDisplay(boolean zeroAmtNoDisplay) {
		this.zeroAmtNoDisplay = zeroAmtNoDisplay;
	}

	/**
	 * @return the accountFilter
	 */
	@SdkDeprecated
	public QFilter getAccountFilter() {
		return accountFilter;
	}

	/**
	 * @param accountFilter
	 *            the accountFilter to set
	 */
	@SdkDeprecated
	public void setAccountFilter(QFilter accountFilter) {
		this.accountFilter = accountFilter;
	}

	/**
	 * @return the assGrpIds
	 */
	@SdkDeprecated
	public Set<Long> getAssGrpIds() {
		return assGrpIds;
	}

	/**
	 * @param assGrpIds
	 *            the assGrpIds to set
	 */
	@SdkDeprecated
	public void setAssGrpIds(Set<Long> assGrpIds) {
		this.assGrpIds = assGrpIds;
	}

	/**
	 * @return the currencyIds
	 */
	@SdkDeprecated
	public Long[] getCurrencyIds() {
		return currencyIds;
	}

	/**
	 * @param currencyIds
	 *            the currencyIds to set
	 */
	@SdkDeprecated
	public void setCurrencyIds(Long[] currencyIds) {
		this.currencyIds = currencyIds;
	}

	/**
	 * @return the measureUnitIds
	 */
	@SdkDeprecated
	public Long[] getMeasureUnitIds() {
		return measureUnitIds;
	}

	/**
	 * @param measureUnitIds
	 *            the measureUnitIds to set
	 */
	@SdkDeprecated
	public void setMeasureUnitIds(Long[] measureUnitIds) {
		this.measureUnitIds = measureUnitIds;
	}

	/**
	 * @return the isOnlyLeafAcctBal
	 */
	@SdkDeprecated
	public boolean isOnlyLeafAcctBal() {
		return isOnlyLeafAcctBal;
	}

	/**
	 * @param isOnlyLeafAcctBal
	 *            the isOnlyLeafAcctBal to set
	 */
	@SdkDeprecated
	public void setOnlyLeafAcctBal(boolean isOnlyLeafAcctBal) {
		this.isOnlyLeafAcctBal = isOnlyLeafAcctBal;
	}

	/**
	 * @return the isSumAssgrp
	 */
	@SdkDeprecated
	public boolean isSumAssgrp() {
		return isSumAssgrp;
	}

	/**
	 * @param isSumAssgrp
	 *            the isSumAssgrp to set
	 */
	@SdkDeprecated
	public void setSumAssgrp(boolean isSumAssgrp) {
		this.isSumAssgrp = isSumAssgrp;
	}

	/**
	 * @return the isSpecialAccount
	 */
	@SdkDeprecated
	public boolean isSpecialAccount() {
		return isSpecialAccount;
	}

	/**
	 * @param isSpecialAccount
	 *            the isSpecialAccount to set
	 */
	@SdkDeprecated
	public void setSpecialAccount(boolean isSpecialAccount) {
		this.isSpecialAccount = isSpecialAccount;
	}

	/**
	 * @return the isSubstractPL
	 */
	@SdkDeprecated
	public boolean isSubstractPL() {
		return isSubstractPL;
	}

	/**
	 * @param isSubstractPL
	 *            the isSubstractPL to set
	 */
	@SdkDeprecated
	public void setSubstractPL(boolean isSubstractPL) {
		this.isSubstractPL = isSubstractPL;
	}

	/**
	 * 获取科目版本查询期间
	 */
	@SdkDeprecated
	public long getAccountVersionPeriodId() {
		return accountVersionPeriodId;
	}

	/**
	 * 设置科目版本查询期间
	 */
	@SdkDeprecated
	public void setAccountVersionPeriodId(long accountVersionPeriodId) {
		this.accountVersionPeriodId = accountVersionPeriodId;
	}

	
	
	@Override
	@SdkDeprecated
	public String toString() {
		// The output leaves out the account version period, the amount filter flag, order, limit,
		// custom filters and the entity type.
		return "QueryParam [isOnlyLeafAcctBal=" + isOnlyLeafAcctBal + ", accountFilter=" + accountFilter
				+ ", assGrpIds=" + assGrpIds + ", currencyIds=" + Arrays.toString(currencyIds) + ", measureUnitIds="
				+ Arrays.toString(measureUnitIds) + ", zeroBalNoDisplay=" + zeroBalNoDisplay + ", zeroAmtNoDisplay="
				+ zeroAmtNoDisplay + ", isSumAssgrp=" + isSumAssgrp + ", isSpecialAccount=" + isSpecialAccount
				+ ", isSubstractPL=" + isSubstractPL + "]";
	}

	@SdkDeprecated
	public List<QFilter> getCustomFilter() {
		return customFilter;
	}

	@SdkDeprecated
	public void setCustomFilter(List<QFilter> customFilter) {
		this.customFilter = customFilter;
	}

	/**
	 * 返回查询余额表的实体类型
	 */
	@SdkDeprecated
	public MainEntityType getBalEntityType() { return balEntityType; }

	/**
	 * 设置查询余额实体类型
	 */
	@SdkDeprecated
	public void setBalEntityType(MainEntityType balEntityType) { this.balEntityType = balEntityType; }

	@SdkDeprecated
	public String getQueryOrder() {
		return queryOrder;
	}

	@SdkDeprecated
	public void setQueryOrder(String queryOrder) {
		this.queryOrder = queryOrder;
	}

	@SdkDeprecated
	public int getQueryLimit() {
		// The default of -1 leaves the number of results unlimited.
		return queryLimit;
	}

	@SdkDeprecated
	public void setQueryLimit(int queryLimit) {
		this.queryLimit = queryLimit;
	}
}
