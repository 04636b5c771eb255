package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 汇率
 * 
 */
public class ExchangeRate implements Cloneable{

	/** 汇率类型：直接汇率、间接汇率 */
	private RateType rateType;

	/** 间接汇率值 */
	private BigDecimal indirectRate;

	/** 直接汇率值 */
	private BigDecimal directRate;

	/** 精度 */
	private int precision = 8;

	/** 汇率生效的日期 */
	private Date effectDate;


	/**
	 * 获取汇率类型
	 * 如果汇率类型未初始化，则默认给定直接汇率类型
	 * @return 汇率类型枚举
	 */
	public RateType getRateType() {
		// A missing type is stored as DIRECT_RATE on first read, so getValue and
		// getValueNoPrecision fall back to the direct rate.
		if (rateType == null) {
			rateType = RateType.DIRECT_RATE;
		}
		return rateType;
	}

	/**
	 * 设置汇率类型
	 * @param rateType 汇率类型枚举
	 */
	public void setRateType(RateType rateType) {
		this.rateType = rateType;
	}

	/**
	 * 获取间接汇率值
	 * @return BigDecimal
	 */
	public BigDecimal getIndirectRate() {
		return indirectRate;
	}

	/**
	 * 获取间接汇率值，未指定精确度
	 * @return BigDecimal
	 */
	public BigDecimal getIndirectRateNoPrecision() {
		return indirectRate;
	}

	/**
	 * 设置间接汇率值
	 * @param indirectRate BigDecimal
	 */
	public void setIndirectRate(BigDecimal indirectRate) {
		this.indirectRate = indirectRate;
	}

	/**
	 * 获取直接汇率值
	 * @return BigDecimal
	 *
	 * @SdkDeprecated
	 * 请改用getDirectRateNoPrecision
	 */
	@SdkDeprecated
	public BigDecimal getDirectRate() {
		// Rounds to the configured precision (default 8) on every read; the stored value keeps its
		// full scale, and getDirectRateNoPrecision returns it unchanged.
		return directRate == null ? null : directRate.setScale(getPrecision(), RoundingMode.HALF_UP);
	}

	/**
	 * 获取直接汇率值，未指定精确度（建议使用这个方法）
	 * @return BigDecimal
	 */
	public BigDecimal getDirectRateNoPrecision() {
		return directRate;
	}

	/**
	 * 设置直接汇率值
	 * @param directRate BigDecimal
	 */
	public void setDirectRate(BigDecimal directRate) {
		this.directRate = directRate;
	}

	/**
	 * 获取精度
	 * @return Int
	 */
	public int getPrecision() {
		return precision;
	}

	/**
	 * 设置精度
	 * @param precision int
	 */
	public void setPrecision(int precision) {
		this.precision = precision;
	}

	/**
	 * 获取汇率生效日期
	 * @return Date
	 */
	public Date getEffectDate() {
		return effectDate;
	}

	/**
	 * 设置汇率生效日期
	 * @param effectDate Date
	 */
	public void setEffectDate(Date effectDate) {
		this.effectDate = effectDate;
	}

	/**
	 * 根据汇率类型返回汇率值
	 * @return BigDecimal
	 *
	 * @SdkDeprecated
	 * 请改用getValueNoPrecision
	 */
	@SdkDeprecated
	public BigDecimal getValue() {
		// A TRUE value on the rate type selects the indirect rate, any other value the direct
		// rate; only the direct branch is rounded here, the indirect value is returned as stored.
		return Boolean.TRUE.equals(getRateType().getValue()) ?
				getIndirectRate() : getDirectRate();
	}

	/**
	 * 根据汇率类型返回汇率值，未指定精确度
	 * @return BigDecimal
	 */
	public BigDecimal getValueNoPrecision() {
		return Boolean.TRUE.equals(getRateType().getValue()) ?
				getIndirectRateNoPrecision() : getDirectRateNoPrecision();
	}

	@Override
	public Object clone() {
		try {
			// Shallow copy: the BigDecimal fields are immutable, but effectDate is a mutable Date
			// shared with the clone.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen because the class implements Cloneable; it is wrapped only to keep
			// clone free of a checked exception.
			throw new RuntimeException(e);
		}
	}
}
