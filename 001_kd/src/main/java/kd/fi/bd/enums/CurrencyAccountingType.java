/*
 * Defines the currency accounting modes for multi-currency reports, each holding a string key and
 * a CurrencyChecker lambda deciding whether a currency ID is acceptable. Callers resolve the mode
 * with fromValue, then call check with the candidate currency, the local currency and the book's
 * currency set.
 */
package kd.fi.bd.enums;

import java.util.Set;

/**
 * 多币账表币种核算类型<br>
 *
 * no_currency 本位币核算（不选择币别，带出账簿本位币）
 * des_currency 目标币核算(选择账簿下的币别或本位币)
 * all_currency 不限
 */
public enum CurrencyAccountingType {

  /**
   * 本位币核算
   */
  NO_CURRENCY("nocurrency", (curId, locCurId, accountingCurIds) -> curId.equals(locCurId)),

  /**
   * 目标币核算
   */
  DEST_CURRENCY("descurrency", (curId, locCurId, accountingCurIds) -> curId.equals(locCurId)
      || accountingCurIds.contains(curId)),

  /**
   * 不限
   */
  ALL_CURRENCY("allcurrency", (curId, locCurId, accountingCurIds) -> true);

  /**
   * 枚举标识值
   */
  private final String value;

  /**
   * 币种检测器
   */
  private final CurrencyChecker currencyChecker;

  CurrencyAccountingType(String value, CurrencyChecker currencyChecker) {
    this.value = value;
    this.currencyChecker = currencyChecker;
  }

  public String getValue() {
    return value;
  }

  /**
   * NO_CURRENCY and DEST_CURRENCY call curId.equals, so a null curId throws; DEST_CURRENCY with
   * curId 5, locCurId 1 and set {1, 5} passes through contains.
   */
  public CurrencyChecker getCurrencyChecker() {
    return currencyChecker;
  }

  /**
   * 根据字符串获取对应枚举值
   *
   * @param value 枚举标识值
   */
  public static CurrencyAccountingType fromValue(String value) {
    // A null value throws NullPointerException at the switch; an unknown key reaches default and
    // throws IllegalArgumentException.
    switch (value) {
      case "nocurrency":
        return NO_CURRENCY;
      case "descurrency":
        return DEST_CURRENCY;
      case "allcurrency":
        return ALL_CURRENCY;
      default:
        throw new IllegalArgumentException("illegal type:" + value);
    }
  }

  /**
   * 币种合法性检测函数式接口
   */
  @FunctionalInterface
  public interface CurrencyChecker {

    /**
     * 检查币别合法性
     *
     * @param curId 待检币别ID
     * @param locCurId 本位币ID
     * @param accountingCurIds 账簿下的币别包含本位币
     * @return 是否合法
     */
    boolean check(Long curId, Long locCurId, Set<Long> accountingCurIds);
  }
}
