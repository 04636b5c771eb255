/*
 * Immutable currency settings for one organization, book type and accounting system. They hold the
 * base currency and its exchange rate table, plus up to three further local currencies, each with
 * its own rate table, and the conversion method noted for the group currency. An id of zero marks
 * a further currency as unused. The isUse methods test exactly that, and isUseMulLocalCurrency is
 * true when any one of the three is set.
 */
package kd.fi.bd.vo;

import kd.fi.bd.enums.ConversionMethod;

/**
 * 多本位币属性
 *
 */
public class MulLocalCurrencyVO {
    /**
     * The field names run one step behind their ordinal notes: group is the second local currency,
     * second is the third, and third is the fourth.
     */
    private final long orgId;
    private final long bookTypeId;
    private final long accountingSysId;
    private final long baseCurrencyId;
    private final long exchangeRateTableId;
    //第二本位币
    private final long groupLocalCurrencyId;
    private final long groupExchangeRateTableId;
    //第二本位币汇率计算方式
    private final ConversionMethod conversionMethod;
    //第三本位币
    private final long secondLocalCurrencyId;
    private final long secondExchangeRateTableId;
    //第四本位币
    private final long thirdLocalCurrencyId;
    private final long thirdExchangeRateTableId;

    /**
     * Takes every value at once and offers no setters, so changing a currency needs a new object.
     * Pass 0 for a currency slot that is not used.
     */
    public MulLocalCurrencyVO(long orgId, long bookTypeId, long accountingSysId, long baseCurrencyId, long exchangeRateTableId,
                              long groupLocalCurrencyId, long groupExchangeRateTableId, ConversionMethod conversionMethod,
                              long secondLocalCurrencyId, long secondExchangeRateTableId, long thirdLocalCurrencyId,
                              long thirdExchangeRateTableId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.accountingSysId = accountingSysId;
        this.baseCurrencyId = baseCurrencyId;
        this.exchangeRateTableId = exchangeRateTableId;
        this.groupLocalCurrencyId = groupLocalCurrencyId;
        this.groupExchangeRateTableId = groupExchangeRateTableId;
        this.conversionMethod = conversionMethod;
        this.secondLocalCurrencyId = secondLocalCurrencyId;
        this.secondExchangeRateTableId = secondExchangeRateTableId;
        this.thirdLocalCurrencyId = thirdLocalCurrencyId;
        this.thirdExchangeRateTableId = thirdExchangeRateTableId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getAccountingSysId() {
        return accountingSysId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public long getGroupLocalCurrencyId() {
        return groupLocalCurrencyId;
    }

    public long getGroupExchangeRateTableId() {
        return groupExchangeRateTableId;
    }

    public ConversionMethod getConversionMethod() {
        return conversionMethod;
    }

    public long getSecondLocalCurrencyId() {
        return secondLocalCurrencyId;
    }

    public long getSecondExchangeRateTableId() {
        return secondExchangeRateTableId;
    }

    public long getThirdLocalCurrencyId() {
        return thirdLocalCurrencyId;
    }

    public long getThirdExchangeRateTableId() {
        return thirdExchangeRateTableId;
    }

    /**
     * Tests only the currency id, so a nonzero id with a zero rate table id still counts as used.
     */
    public boolean isUseGroupLocalCurrency(){
        return this.groupLocalCurrencyId!=0;
    }
    /**
     * Same zero test, applied to the slot noted as the third local currency.
     */
    public boolean isUseSecondLocalCurrency(){
        return this.secondLocalCurrencyId!=0;
    }
    public boolean isUseThirdLocalCurrency(){
        return this.thirdLocalCurrencyId!=0;
    }

    /**
     * Example: group 0, second 5 and third 0 make the three checks give false, true, false, so
     * this returns true. Only all three at 0 gives false.
     */
    public boolean isUseMulLocalCurrency(){
        return isUseGroupLocalCurrency()||isUseSecondLocalCurrency()||isUseThirdLocalCurrency();
    }

    @Override
    public String toString() {
        // Lists every field, zero ids of unused slots included.
        return "MulLocalCurrencyVO{" +
                "orgId=" + orgId +
                ", bookTypeId=" + bookTypeId +
                ", accountingSysId=" + accountingSysId +
                ", baseCurrencyId=" + baseCurrencyId +
                ", exchangeRateTableId=" + exchangeRateTableId +
                ", groupLocalCurrencyId=" + groupLocalCurrencyId +
                ", groupExchangeRateTableId=" + groupExchangeRateTableId +
                ", conversionMethod=" + conversionMethod +
                ", secondLocalCurrencyId=" + secondLocalCurrencyId +
                ", secondExchangeRateTableId=" + secondExchangeRateTableId +
                ", thirdLocalCurrencyId=" + thirdLocalCurrencyId +
                ", thirdExchangeRateTableId=" + thirdExchangeRateTableId +
                '}';
    }
}
