package kd.fi.bd.rate;

import java.math.BigDecimal;

/**
 *
 * 汇率计算器接口
 */
public interface IRateCalculator {

	/**
	 * 计算汇率
	 * @param oriAmount 原币金额
	 * @param locAmount 本位币金额
	 * @param precision 汇率精度
	 * @return BigDecimal
	 */
	BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int precision);

	/**
	 * 计算原币金额
	 * @param rate 汇率
	 * @param locAmount 本位币金额
	 * @param oriPrecision 原币精度
	 * @return BigDecimal
	 */
	BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int oriPrecision);

	/**
	 * 计算本位币金额
	 * @param rate 汇率
	 * @param oriAmount 原币金额
	 * @param locPrecision 本位币精度
	 * @return BigDecimal
	 */
	BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int locPrecision);
}
