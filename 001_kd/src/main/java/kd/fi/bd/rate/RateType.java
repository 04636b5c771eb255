/*
 * Lists the two rate conventions. Each pairs a Boolean flag, a rate calculator and the string code
 * ("0" or "1") used for storage. getRateType maps a code back to its constant.
 */
package kd.fi.bd.rate;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 汇率类型
 *
 */
@SdkDeprecated
public enum RateType {
    /**
     * 直接汇率
     */
    DIRECT_RATE(Boolean.FALSE, new DirectRateCalculator(), "0"),

    /**
     * 间接汇率
     */
    INDIRECT_RATE(Boolean.TRUE, new IndirectRateCalculator(), "1");

    private final IRateCalculator rateCalculator;
    private final Boolean value;
    private final String strValue;

    RateType(Boolean value, IRateCalculator rateCalculator, String strValue) {
        this.value = value;
        this.rateCalculator = rateCalculator;
        this.strValue = strValue;
    }

    public IRateCalculator getRateCalculator() {
        return rateCalculator;
    }

    public Boolean getValue() {
        return value;
    }

    public String getStrValue() {
        return strValue;
    }

    /**
     * Any code other than "0" or "1", including null, falls back to DIRECT_RATE.
     */
    public static RateType getRateType(String value) {
        RateType[] values = RateType.values();
        for (RateType rateType : values) {
            if (rateType.getStrValue().equals(value)) {
                return rateType;
            }
        }
        return DIRECT_RATE;
    }
}
