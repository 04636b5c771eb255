/*
 * Mutable holder for the accounts sharing one master id. masterId and number are set through
 * setters, and nums is an empty list that callers fill through getNums.
 */
package kd.fi.bd.formplugin.bdctrl.dataset;

import java.util.ArrayList;
import java.util.List;

/**
 * 同一主数据id（masterid）的科目：历次编码及其中最长的编码
 */
public class AccountData {

	private long masterId;

	private String number;

	private final List<String> nums = new ArrayList<>(4);

	public long getMasterId() {
		return masterId;
	}

	public void setMasterId(long masterId) {
		this.masterId = masterId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public List<String> getNums() {
		return nums;
	}
}
