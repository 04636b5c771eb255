/*
 * Catalogues sixteen accounting-subject property details, each with a two-digit code, the code of
 * the AccountPropCategory it belongs to and a multilingual name. Static helpers scan values()
 * linearly: given a category they return the matching details or only their codes, in declaration
 * order, and given a code they find a single detail. A fixed list of the bank, cash and
 * cash-equivalent codes answers whether a code is a cash-type property.
 */
package kd.fi.bd.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 会计科目属性明细<br>
 *
 */
public enum AccountPropDetail {

  /**
   * 01：核算维度类型, 1：维度类
   */
  ASST_TYPE("01", "1", new MultiLangEnumBridge("核算维度类型", "AccountPropDetail_0",
      "fi-bd-common")),

  /**
   * 02：核算维度明细, 1：维度类
   */
  ASST_DETAIL("02", "1", new MultiLangEnumBridge("核算维度明细", "AccountPropDetail_1",
      "fi-bd-common")),

  /**
   * 03：核算维度必录, 1：维度类
   */
  ASST_REQUIRE("03", "1", new MultiLangEnumBridge("核算维度必录", "AccountPropDetail_2",
      "fi-bd-common")),

  /**
   * 04：往来核算, 1：维度类
   */
  AC_CHECK("04", "1", new MultiLangEnumBridge("往来核算", "AccountPropDetail_3", "fi-bd-common")),

  /**
   * 05：数量核算, 1：维度类
   */
  QTY("05", "1", new MultiLangEnumBridge("数量核算", "AccountPropDetail_4", "fi-bd-common")),

  /**
   * 06：现金科目, 3：其他
   */
  CASH("06", "3", new MultiLangEnumBridge("现金", "AccountPropDetail_5", "fi-bd-common")),

  /**
   * 07：银行科目, 3：其他
   */
  BANK("07", "3", new MultiLangEnumBridge("银行", "AccountPropDetail_6", "fi-bd-common")),

  /**
   * 08：现金等价物科目, 3：其他
   */
  CASH_EQUIVALENT("08", "3", new MultiLangEnumBridge("现金等价物", "AccountPropDetail_7",
      "fi-bd-common")),

  /**
   * 09：登日记账, 2：属性类
   */
  JOURNAL("09", "2", new MultiLangEnumBridge("登日记账", "AccountPropDetail_8", "fi-bd-common")),

  /**
   * 10：期末调汇, 2：属性类
   */
  CHANGE_CURRENCY("10", "2", new MultiLangEnumBridge("期末调汇", "AccountPropDetail_9",
      "fi-bd-common")),

  /**
   * 11：往来通知, 2：属性类
   */
  AC_NOTICE("11", "2", new MultiLangEnumBridge("往来通知", "AccountPropDetail_10", "fi-bd-common")),

  /**
   * 12：科目录入方向控制, 2：属性类
   */
  ACC_RUAL_DIRECTION("12", "2", new MultiLangEnumBridge("科目录入方向控制",
      "AccountPropDetail_11", "fi-bd-common")),

  /**
   * 13：控制级次, 3：其他
   */
  CONTROL_LEVEL("13", "3", new MultiLangEnumBridge("控制级次", "AccountPropDetail_12",
      "fi-bd-common")),

  /**
   * 14：允许公司增加下级科目, 2：属性类
   */
  ALLOW_ADD("14", "2", new MultiLangEnumBridge("允许公司增加下级科目", "AccountPropDetail_13",
      "fi-bd-common")),

  /**
   * 15：手工录入, 2：属性类
   */
  MANUAL("15", "2", new MultiLangEnumBridge("手工录入", "AccountPropDetail_14", "fi-bd-common")),

  /**
   * 16：币种核算,3：其他
   */
  CURRENCY("16", "3", new MultiLangEnumBridge("币种核算", "AccountPropDetail_15",
      "fi-bd-common")),
  /**
   * The lone semicolon ends the constant list, so a new detail can be appended above it with a
   * trailing comma without touching this line.
   */
  ;

  private final String type;
  /**
   * Holds the AccountPropCategory code ("1" dimension, "2" property, "3" other) that the category
   * lookups below match against.
   */
  private final String checkCategory;
  private MultiLangEnumBridge bridge;

  AccountPropDetail(String type, String checkCategory, MultiLangEnumBridge bridge) {
    this.type = type;
    this.checkCategory = checkCategory;
    this.bridge = bridge;
  }

  public String getType() {
    return type;
  }

  public String getName() {
    return bridge.loadKDString();
  }

  public String getCheckCategory() {
    return this.checkCategory;
  }

  /**
   * 根据核算属性大类，获取该大类在枚举中的具体核算属性明细
   * @param checkCategory {@link AccountPropCategory#type}
   * @return
   */
  public static List<AccountPropDetail> getAccountPropDetails(String checkCategory) {
    // Capacity 8 covers the largest category, "2", which has six entries (09, 10, 11, 12, 14 and
    // 15); the list grows if more are added.
    List<AccountPropDetail> details = new ArrayList<>(8);
    for (AccountPropDetail detail : AccountPropDetail.values()) {
      // Compares from the detail side, so a null checkCategory matches nothing and yields an empty
      // list rather than an exception; "1" returns ASST_TYPE through QTY in declaration order.
      if (detail.getCheckCategory().equals(checkCategory)) {
        details.add(detail);
      }
    }
    return details;
  }

  /**
   * 根据核算属性大类，获取该大类在枚举中的具体核算属性明细类别
   * @param checkCategory {@link AccountPropCategory#type}
   * return
   */
  public static List<String> getAccountPropDetailTypes(String checkCategory) {
    List<String> details = new ArrayList<>(8);
    for (AccountPropDetail detail : AccountPropDetail.values()) {
      // Same filter as getAccountPropDetails but collects codes, so "3" yields "06", "07", "08",
      // "13" and "16".
      if (detail.getCheckCategory().equals(checkCategory)) {
        details.add(detail.getType());
      }
    }
    return details;
  }

  public static AccountPropDetail getEnumByType(String type) {
    for (AccountPropDetail value : AccountPropDetail.values()) {
      if (value.getType().equals(type)) {
        return value;
      }
    }
    // Reached when no detail has the code, including for null input, so callers must check the
    // result before using it.
    return null;
  }

  /**
   * Filled once in the static block below; enum constants are created before later static
   * initializers run, so BANK, CASH and CASH_EQUIVALENT already exist there.
   */
  private static final List<String> CASH_PROP_TYPE_LIST = new ArrayList<>(8);
  static {
    CASH_PROP_TYPE_LIST.add(BANK.getType());
    CASH_PROP_TYPE_LIST.add(CASH.getType());
    CASH_PROP_TYPE_LIST.add(CASH_EQUIVALENT.getType());
  }

  /**
   * Returns a boxed result of List.contains, so it is never null; "06", "07" and "08" give true,
   * while "13" or null give false.
   */
  public static Boolean isCashPropType(String type) {
    return CASH_PROP_TYPE_LIST.contains(type);
  }

}
