/*
 * Skip mode codes stored as strings: none "0", general ledger "1", check "2" and automatic "3".
 */
package kd.fi.bd.enums;

public enum SkipMode {

  /**
   * 默认值-实体显示数据
   */
  NONE("0"),

  /**
   * 总账跳过
   */
  GL_MODE("1"),

  /**
   * 校验跳过
   */
  CHECK_MODE("2"),

  /**
   * 自动跳过
   */
  SELF_MODE("3");

  private final String value;

  private SkipMode(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
