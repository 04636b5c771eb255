package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.bd.util.BDUtil;

/**
 * 间接汇率计算器
 *
 */
public class IndirectRateCalculator implements IRateCalculator {

	/**
	 * 按照间接标价法计算汇率
	 *
	 * @param oriAmount
	 *            原币金额
	 * @param locAmount
	 *            本位币金额
	 * @param precision
	 *            汇率精度
	 * @return 汇率 = 原币金额 / 本位币金额
	 */
	@Override
	public BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int precision) {
		if (BDUtil.checkArgumentNonNull(oriAmount, locAmount)) {
			// A zero local amount returns zero instead of dividing by zero.
			if (locAmount.signum() == 0) {
				return BigDecimal.ZERO;
			}
			// Indirect quote is the inverse of direct: original 100.00 over local 725.00 at
			// precision 6 gives 0.137931.
			return oriAmount.divide(locAmount, precision, RoundingMode.HALF_UP);
		} else {
			return null;
		}
	}

	/**
	 * 按照间接标价法计算原币金额
	 * 
	 * @param rate
	 *            汇率
	 * @param locAmount
	 *            本位币金额
	 * @param oriPrecision
	 *            原币金额精度
	 * @return 原币金额 = 本位币金额 * 汇率
	 */
	@Override
	public BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int oriPrecision) {
		if (BDUtil.checkArgumentNonNull(rate, locAmount)) {
			// Multiplying by an indirect rate gives the original amount; setScale applies the
			// original currency precision, e.g. 725.00 × 0.137931 = 99.999975 becomes 100.00.
			return locAmount.multiply(rate).setScale(oriPrecision, RoundingMode.HALF_UP);
		} else {
			return null;
		}
	}

	/**
	 * 按照间接标价法计算本位币金额
	 * 
	 * @param rate
	 *            汇率
	 * @param oriAmount
	 *            原币金额
	 * @param locPrecision
	 *            本位币金额精度
	 * @return 本位币金额 = 原币金额 / 汇率
	 */
	@Override
	public BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int locPrecision) {
		if (BDUtil.checkArgumentNonNull(rate, oriAmount)) {
			// A zero rate returns zero rather than throwing on division.
			if (rate.signum() == 0) {
				return BigDecimal.ZERO;
			}
			return oriAmount.divide(rate, locPrecision, RoundingMode.HALF_UP);
		} else {
			return null;
		}
	}
}
