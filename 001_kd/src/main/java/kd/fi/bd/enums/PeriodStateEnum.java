/*
 * Codes for how entry-row accounting periods relate to the current one: all same "0", none current
 * "1", mixed "2".
 */
package kd.fi.bd.enums;

public enum PeriodStateEnum {

  /**
   * 表体分录会计期间都相同
   */
  ALL_SAME("0"),

  /**
   * 表体分录会计期间都不是本期
   */
  ALL_NO("1"),

  /**
   * 表体分录部分会计期间相同
   */
  BOTH("2");

  private final String value;

  private PeriodStateEnum(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

}
