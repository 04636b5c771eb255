/*
 * Maps voucher conversion handling modes to stored codes "0" and "1", with lookup by code.
 */
package kd.fi.bd.enums;

/**
 * 凭证换算处理方式枚举
 */
public enum ConversionMethod {

  /**
   * 系统默认
   */
  ORIGINAL("0"),

  /**
   * 替换为三方凭证
   */
  BASE("1");

  private String value;

  ConversionMethod(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public static ConversionMethod getConversionMethodByValue(String value) {
    for (ConversionMethod conversionMethod : ConversionMethod.values()) {
      if (conversionMethod.getValue().equals(value)) {
        return conversionMethod;
      }
    }
    // Unknown or null codes fall back to ORIGINAL instead of null, so this lookup never returns
    // null.
    return ORIGINAL;
  }
}
