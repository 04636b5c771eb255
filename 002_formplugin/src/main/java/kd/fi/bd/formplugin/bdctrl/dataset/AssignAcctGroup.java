/*
 * Mutable holder for one group of accounts to assign. number and level are set by callers. subNums
 * and mastermap start empty and are filled through their getters, with mastermap mapping a master
 * id to its AccountData.
 */
package kd.fi.bd.formplugin.bdctrl.dataset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 按一级科目编码分组的待分配科目：所选最深层级、所选科目编码及按主数据id归集的科目
 */
public class AssignAcctGroup {

	private String number;

	private int level;

	private final Set<String> subNums = new HashSet<>(16);

	private final Map<Long, AccountData> mastermap = new HashMap<>(16);

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Set<String> getSubNums() {
		return subNums;
	}

	public Map<Long, AccountData> getMastermap() {
		return mastermap;
	}
}
