/*
 * Lists the three accounting-subject property categories with codes "1", "2" and "3", each paired
 * with a multilingual display name; AccountPropDetail groups its entries by these codes.
 */
package kd.fi.bd.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 会计科目属性大类<br>
 *
 */
public enum AccountPropCategory {

  /**
   * 1：维度类, 2：属性类, 3：其他
   */
  ASST("1", new MultiLangEnumBridge("维度类", "AccountPropCategory_0", "fi-bd-common")),
  PROP("2", new MultiLangEnumBridge("属性类", "AccountPropCategory_1", "fi-bd-common")),
  OTHER("3", new MultiLangEnumBridge("其他", "AccountPropCategory_2", "fi-bd-common"));

  private final String type;
  private MultiLangEnumBridge bridge;

  AccountPropCategory(String type, MultiLangEnumBridge bridge) {
    this.type = type;
    this.bridge = bridge;
  }

  public String getType() {
    return type;
  }

  /**
   * Resolves the localized label through the bridge on each call, so the text follows the current
   * language.
   */
  public String getName() {
    return bridge.loadKDString();
  }
}
