/*
 * Execution outcome codes: failure "0", success "1" and skip "2", read through getValue.
 */
package kd.fi.bd.enums;

public enum ExeState {

  /**
   * 失败
   */
  FAIL("0"),

  /**
   * 成功
   */
  SUCCESS("1"),

  /**
   * 跳过
   */
  SKIP("2");

  private final String value;

  private ExeState(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
