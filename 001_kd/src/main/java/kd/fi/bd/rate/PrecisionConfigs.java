package kd.fi.bd.rate;

import com.google.common.collect.Table;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 *
 * 汇率精度配置
 *
 */
public class PrecisionConfigs {

	/** 是否启用汇率精度控制 */
	private boolean enablePrecisionControl;
	/** 默认精度 */
	private Integer defaultPrecision;
	/** 精度配置表，其中行为原币id，列为目标币id，value为精度值 */
	private Table<Long, Long, Integer> configTable;

	/**
	 * 初始化汇率精度配置为不启用
	 * @return 汇率精度配置
	 */
	public static PrecisionConfigs empty() {
		PrecisionConfigs configs = new PrecisionConfigs();
		configs.setEnablePrecisionControl(false);
		return configs;
	}

	/**
	 * 获取是否启用汇率精度配置
	 * @return boolean
	 */
	public boolean isEnablePrecisionControl() {
		return enablePrecisionControl;
	}

	/**
	 * 设置是否启用汇率精度配置
	 * @param enablePrecisionControl boolean
	 */
	public void setEnablePrecisionControl(boolean enablePrecisionControl) {
		this.enablePrecisionControl = enablePrecisionControl;
	}

	/**
	 * 获取默认精度
	 * @return Integer
	 */
	public Integer getDefaultPrecision() {
		return defaultPrecision;
	}

	/**
	 * 设置默认精度
	 * @param defaultPrecision Integer
	 */
	public void setDefaultPrecision(Integer defaultPrecision) {
		this.defaultPrecision = defaultPrecision;
	}

	/**
	 * 获取精度配置表
	 * @return Table
	 */
	public Table<Long, Long, Integer> getConfigTable() {
		return configTable;
	}

	/**
	 * 设置精度配置表
	 * @param configTable Table
	 */
	public void setConfigTable(Table<Long, Long, Integer> configTable) {
		this.configTable = configTable;
	}

	/**
	 * 取精度配置
	 * 次递取值直接币种>间接币种>参数
	 * @param originalCurrencyId 原币币别
	 * @param targetCurrencyId 目标币别
	 * @return Optional
	 */
	public Optional<Integer> findPrecisionConfig(Long originalCurrencyId, Long targetCurrencyId) {
		// Disabled control yields empty even when a default precision is set, so the batch result
		// is then an empty map.
		if (originalCurrencyId == null || targetCurrencyId == null || !isEnablePrecisionControl()) {
			return Optional.empty();
		}

		Integer precision;
		// With no table at all the default precision is used directly, which may itself be null
		// and then yields empty.
		if (getConfigTable() == null || getConfigTable().isEmpty()) {
			// 查不到汇率精度，使用默认的汇率精度
			precision = getDefaultPrecision();
		} else {
			// 按照 原币->目标币 取精度配置
			precision = getConfigTable().get(originalCurrencyId, targetCurrencyId);
			// Precision is treated as symmetric, so a setting for the reverse pair also applies.
			if (precision == null) {
				// 按照 目标币->原币 取精度配置
				precision = getConfigTable().get(targetCurrencyId, originalCurrencyId);
			}

			if (precision == null) {
				// 当前币种无精度，取默认值
				precision = getDefaultPrecision();
			}
		}

		return Optional.ofNullable(precision);
	}

	/**
	 * 批量取精度配置
	 * 次递取值直接币种>间接币种>参数
	 *
	 * @param originalCurrencyIds 原币币别id列表
	 * @param targetCurrencyId 目标币别 id
	 * @return Map
	 */
	public Map<Long, Integer> batchFindPrecisionConfig(Collection<Long> originalCurrencyIds, Long targetCurrencyId) {
		// 预计一种原币查到一种目标币，size大小参考原币的参数
		Map<Long, Integer> result = new HashMap<>(originalCurrencyIds.size());

		for (Long originalCurrencyId: originalCurrencyIds) {
			// Ids with no resolved precision are left out of the map rather than mapped to null.
			findPrecisionConfig(originalCurrencyId, targetCurrencyId)
					.ifPresent(x -> result.put(originalCurrencyId, x));
		}

		return result;
	}
}
