/*
 * Holds state for one account-save validation: a period lookup cache that callers fill and read,
 * and the set of period types used by books, loaded once per instance on first request. A static
 * helper compares two accounts' check-item entries to find an assist dimension that the second has
 * and the first lacks.
 */
package kd.fi.bd.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BDUtil;

/**
 * 科目保存校验的通用参数：期间缓存、账簿使用的期间类型
 */
public class AccountSaveParam {

	/** key为 期间类型id-日期毫秒数，value为包含该日期的期间 */
	private final Map<String, List<DynamicObject>> periodTypeDatePeriodMap = new HashMap<>(8);

	/**
	 * Stays null until getPeriodTypeIds first runs, then the loaded set is reused for the rest of
	 * this instance.
	 */
	private Set<Long> periodTypeIds;

	private AccountSaveParam() {
	}

	/**
	 * 每次校验取一份新的参数，期间缓存只在本次校验内有效
	 */
	public static AccountSaveParam getInstance() {
		return new AccountSaveParam();
	}

	public Map<String, List<DynamicObject>> getPeriodTypeDatePeriodMap() {
		// Returns the field itself, so entries put by a caller are seen by later callers of the
		// same instance.
		return periodTypeDatePeriodMap;
	}

	/**
	 * 账簿使用的期间类型，首次使用时查询
	 */
	public Set<Long> getPeriodTypeIds() {
		if (periodTypeIds == null) {
			periodTypeIds = BDUtil.getPeriodType();
		}
		return periodTypeIds;
	}

	/**
	 * 判断 account 是否有 baseAcct 没有的核算维度
	 *
	 * @param baseAcct 比较的基准科目
	 * @param account 当前科目
	 * @return 是否增加了核算维度，以及增加的第一个核算维度（未增加时为null）
	 */
	public static Tuple<Boolean, DynamicObject> isAssistItemAdd(DynamicObject baseAcct, DynamicObject account) {
		// Items are compared by primary key. Rows with no item are skipped on both sides.
		Set<Object> baseItemIds = new HashSet<>(8);
		for (DynamicObject entryRow : baseAcct.getDynamicObjectCollection("checkitementry")) {
			DynamicObject item = entryRow.getDynamicObject("asstactitem");
			if (item != null) {
				baseItemIds.add(item.getPkValue());
			}
		}
		for (DynamicObject entryRow : account.getDynamicObjectCollection("checkitementry")) {
			DynamicObject item = entryRow.getDynamicObject("asstactitem");
			// Returns on the first new item in entry order: base {A}, account {A, B, C} gives
			// (true, B). Equal or fewer items give (false, null).
			if (item != null && !baseItemIds.contains(item.getPkValue())) {
				return new Tuple<>(true, item);
			}
		}
		return new Tuple<>(false, null);
	}
}
