package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.bd.util.BDUtil;

/**
 * 直接汇率计算器
 *
 */
public class DirectRateCalculator implements IRateCalculator {

	/**
	 * 按照直接标价法计算汇率
	 * 
	 * @param oriAmount
	 *            原币金额
	 * @param locAmount
	 *            本位币金额
	 * @param precision
	 *            汇率精度
	 * @return <p>
	 *         汇率为null，表示无法查询到汇率<br>
	 *              汇率 = 本位币金额 / 原币金额
	 *         </p>
	 */
	@Override
	public BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int precision) {
		if (BDUtil.checkArgumentNonNull(oriAmount, locAmount)) {
			// A zero original amount yields a rate of zero instead of an ArithmeticException from
			// division by zero, so callers cannot tell "no rate" from "zero rate" by value alone.
			if (oriAmount.signum() == 0) {
				return BigDecimal.ZERO;
			}
			// Example: local 725.00 over original 100.00 at precision 4 gives 7.2500, rounded
			// HALF_UP at the fourth decimal.
			return locAmount.divide(oriAmount, precision, RoundingMode.HALF_UP);
		} else {
			return null;
		}
	}

	/**
	 * 按照直接标价法计算原币金额
	 * 
	 * @param rate
	 *            汇率
	 * @param locAmount
	 *            本位币金额
	 * @param oriPrecision
	 *            原币币别的币别精度
	 * @return <p>
	 *         原币金额为null，表示参数无法求出原币金额<br>
	 *              原币金额 = 本位币金额 / 汇率
	 *         </p>
	 */
	@Override
	public BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int oriPrecision) {
		if (BDUtil.checkArgumentNonNull(rate, locAmount)) {
			// A zero rate returns zero rather than dividing by zero; null only means a missing
			// argument.
			if (rate.signum() == 0) {
				return BigDecimal.ZERO;
			}
			return locAmount.divide(rate, oriPrecision, RoundingMode.HALF_UP);
		} else {
			return null;
		}
	}

	/**
	 * 汇率 NotNull,原币金额 NotNull 按照直接标价法计算本位币金额
	 *
	 * @param rate
	 *            汇率
	 * @param oriAmount
	 *            原币金额
	 * @param locPrecision
	 *            本位币币别的币别精度
	 * @return <p>
	 *         本位币金额为null，表示参数无法求出本位币金额<br>
	 *              本位币金额 = 原币金额 * 汇率
	 *         </p>
	 */
	@Override
	public BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int locPrecision) {
		if (BDUtil.checkArgumentNonNull(rate, oriAmount)) {
			// The product keeps the combined scale of both factors, so setScale fixes it to the
			// local currency precision, e.g. 100.00 × 7.2500 = 725.0000 becomes 725.00 at
			// precision 2.
			return oriAmount.multiply(rate).setScale(locPrecision, RoundingMode.HALF_UP);
		} else {
			return null;
		}
	}
}
