/*
 * Decides whether a pair of currency ids uses a direct or an indirect rate on a given date, from a
 * table of per-pair settings ordered by start date. findRateTypeConfig first checks the exact
 * original-to-target cell and picks the setting in force on the date, or the newest one when no
 * date is given. If that finds nothing, it falls back to the original-to-0L row and then to the
 * 0L-to-target row. batchFindIndirectRateConfig applies this lookup to many original currencies
 * and fills gaps with DIRECT_RATE.
 */
package kd.fi.bd.rate;

import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;

/**
 *
 * 间接汇率转换配置
 */
public class IndirectRateConfigs {

	/** 是否启用间接汇率转换 */
	private boolean enableIndirectRateConversion;
	/** 汇率类型配置表， 行为原币id， 列为目标币别id， value 存储起始日期和汇率类型（间接汇率？直接汇率？） */
	private Table<Long, Long, TreeMap<Date, RateType>> configTable;

	/**
	 * 创建未启用间接汇率转换的配置
	 * @return 汇率类型配置
	 */
	public static IndirectRateConfigs empty() {
		// The table stays null, so every lookup on this instance returns empty.
		IndirectRateConfigs configs = new IndirectRateConfigs();
		configs.setEnableIndirectRateConversion(false);
		return configs;
	}

	/**
	 * 获取是否启用间接汇率转换
	 * @return boolean
	 */
	public boolean isEnableIndirectRateConversion() {
		return enableIndirectRateConversion;
	}

	/**
	 * 设置是否启用间接汇率转换
	 * @param enableIndirectRateConversion boolean
	 */
	public void setEnableIndirectRateConversion(boolean enableIndirectRateConversion) {
		this.enableIndirectRateConversion = enableIndirectRateConversion;
	}

	/**
	 * 获取汇率类型配置表
	 * @return Table
	 */
	public Table<Long, Long, TreeMap<Date, RateType>> getConfigTable() {
		return configTable;
	}

	/**
	 * 设置汇率类型配置表
	 * @param configTable Table
	 */
	public void setConfigTable(Table<Long, Long, TreeMap<Date, RateType>> configTable) {
		this.configTable = configTable;
	}

	/**
	 * 获取币种对在指定日期的汇率类型配置
	 * @param originalCurrencyId 原币币别
	 * @param targetCurrencyId 目标币别
	 * @param effectDate 生效日期，可以为null
	 * @return Optional
	 */
	public Optional<RateType> findRateTypeConfig(Long originalCurrencyId, Long targetCurrencyId, Date effectDate) {
		// A null id, a missing or empty table, or disabled conversion each give empty before any
		// lookup is done.
		if (originalCurrencyId == null || targetCurrencyId == null || getConfigTable()==null || getConfigTable().isEmpty() || !isEnableIndirectRateConversion()) {
			return Optional.empty();
		}

		// 优先获取精确配置
		TreeMap<Date, RateType> configs = getConfigTable().get(originalCurrencyId, targetCurrencyId);
		final Optional<RateType> config;
		if (configs == null || configs.isEmpty()) {
			// 没有指定币种对的汇率类型配置
			config = Optional.empty();
		} else {
			// 根据日期取汇率类型
			if (effectDate != null) {
				// floorEntry takes the latest start date on or before effectDate. With starts d1 <
				// d2, a date between them gets d1's type, and a date before d1 gets none.
				Map.Entry<Date, RateType> floorEntry = configs.floorEntry(effectDate);
				if (floorEntry == null) {
					// 当前日期前没有配置汇率类型，取默认配置(所有币种->目标币种或者 原币->所有币种)
					config = Optional.empty();
				} else {
					// 当前日期前已配置汇率，取日期最接近的配置
					config = Optional.of(floorEntry.getValue());
				}
			} else {
				// 未指定日期，获取最新的汇率类型配置
				config = Optional.of(configs.lastEntry().getValue());
			}
		}

		// 未取到精确配置，取默认配置(所有币种->目标币种或者 原币->所有币种)
		// 优先级： 当前原币->所有币种 > 所有币种->目标币种
		if (!config.isPresent() && originalCurrencyId > 0 && targetCurrencyId > 0) {
			// 取 当前原币->所有币种 汇率
			Optional<RateType> defaultConfig = findRateTypeConfig(originalCurrencyId, 0L, effectDate);
			// The recursive calls pass 0L, which fails the `> 0` check, so fallback goes only one
			// level deep. Negative ids skip fallback entirely.
			if (!defaultConfig.isPresent()) {
				// 取 所有币种->当前目标币种 汇率
				defaultConfig = findRateTypeConfig(0L, targetCurrencyId, effectDate);
			}
			return defaultConfig;
		}
		return config;
	}

	/**
	 * 批量获取间接汇率汇率计算方式
	 *
	 * @param originalCurrencyIds 原币币别列表
	 * @param targetCurrencyId 目标币别
	 * @param effectDate 生效日期
	 * @return Map
	 */
	public Map<Long, RateType> batchFindIndirectRateConfig(Collection<Long> originalCurrencyIds, Long targetCurrencyId, Date effectDate) {
		if (!isEnableIndirectRateConversion() || CollectionUtils.isEmpty(originalCurrencyIds)) {
			return Collections.emptyMap();
		}

		// Collectors.toMap throws IllegalStateException if the collection holds the same id twice.
		return originalCurrencyIds.stream()
				.collect(Collectors.toMap(x -> x,
						x -> findRateTypeConfig(x, targetCurrencyId, effectDate).orElse(RateType.DIRECT_RATE
				)));
	}
}
