/*
 * Collects the string keys under which the bd_accountview entity, its currency entry and the
 * currency-type choices are read and written, plus a cap of eight assist items per account. It
 * also has six getters that return localized labels for the profit-and-loss item categories.
 * Everything is static, with no instance state and no required call order, so callers just
 * reference the constants or call a getter whenever a label is needed.
 */
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.resource.ResManager;

/** 科目实体属性 */
public class Account {
  // region 实体属性
  /** 实体 */
  public static final String ENTITY = "bd_accountview";
  /** 级次 */
  public static final String LEVEL = "level";
  /** 是否末级 */
  public static final String IS_LEAF = "isleaf";
  /** 上级科目*/
  public static final String PARENT = "parent";

  /** 科目全名 */
  public static final String FULL_NAME = "fullname";
  /** 借贷方向 */
  public static final String DC = "dc";
  /** 主数据KEY */
  public static final String MASTER_ID = "masterid";
  /** 余额方向：借方、贷方*/
  public static final String DEBIT="1",CREDIT="-1";
  /** 助记码 */
  public static final String HELPCODE = "helpcode";
  /** 科目代码*/
  public static final String LONGNUMBER="longnumber";
  /** 科目表 */
  public static final String ACCOUNTTABLE = "accounttable";
  /** 科目类型*/
  public static final String ACCOUNTTYPE="accounttype";
  /** 损益表项目类别*/
  public static final String PLTYPE="pltype";
  /** 生效日期 */
  public static final String STARTDATE = "startdate";
  /** 失效日期*/
  public static final String ENDDATE = "enddate";
  /** 状态 */
  public static final String ENABLE = "enable";
  /** 科目代码 */
  public static final String NUMBER = "number";
  /** 分录方向 */
  public static final String DIRECTION = "accrualdirection";
  /** 组织控制级别 */
  public static final String CONTROLLEVEL="orgcontrollevel";
  /** 允许现金流册 */
  public static final String ISALLOWCA = "isallowca";
  /** 允许手工录入 */
  public static final String ISMANUAL = "ismanual";
  /** 是否现金科目 */
  public static final String ISCASH = "iscash";
  /** 是否银行科目 */
  public static final String ISBANK = "isbank";
  /** 是否现金等价物 */
  public static final String ISCASHEQUIVALENT = "iscashequivalent";
  /** 是否核算外币 */
  public static final String ISCHANGECURRENCY = "ischangecurrency";
  /** 是否要求数量核算*/
  public static final String ISQTY = "isqty";
  /** 数量计量类别 */
  public static final String MEASUREUNITGROUP = "measureunitgroup";
  /** 数量计量单位 */
  public static final String MEASUREUNIT = "measureunit";
  /** 是否核算辅助项*/
  public static final String ISASSIST = "isassist";
  /** 核算方式 */
  public static final String ACCHECK = "accheck";
  /** 是否通知 */
  public static final String ISACNOTICE = "acnotice";
  /** 阻止收支笔 */
  public static final String BW = "bw";
  /** 辅助项分录 */
  public static final String ASSIST_ENTRY = "checkitementry";
  /** 辅助项 */
  public static final String ASSIST_ITEM="asstactitem";
  /** 必录  */
  public static final String ISREQUIRE="isrequire";
  /** 手工录入 */
  public static final String ISDETAIL="isdetail";
  /**
   * Plain string constant like its neighbours. Changing the value changes which field any code
   * using the constant refers to, while renaming the constant only affects source references.
   */
  public static final String ENACCHECK="enaccheck";
  
  /**一个科目最多维护的辅助项目数量目前是8个*/
  public static final int MAXITEM=8;
  // endregion

  // region 币别分录
  /**币别分录属性*/
  public static final String CURRENCY_ENTRY="currencyentry";
  /**币别类型属性*/
  public static final String CURRENCY_TYPE="acctcurrency";
  /**币别属性*/
  public static final String CURRENCY = "currency";
  /**币别符号属性*/
  public static final String CURRENCY_SYMBOL="currencysymbol";
  /**币别类型：无币别*/
  public static final String NO_CURRENCY = "nocurrency";
  /**币别类型：指定币别*/
  public static final String DES_CURRENCY = "descurrency";
  /**币别类型：所有币别*/
  public static final String ALL_CURRENCY = "allcurrency";
  // endregion

  // region 方法
  /** 损益表项目类别：收入要素*/
  public static String getPLTYPE_1() {
    // Looks the label up at each call through ResManager, under key Account_0 in the fi-gl-common
    // resource group, with the Chinese text passed as the default. The result therefore follows
    // the current language rather than being fixed when the class loads. The next five getters do
    // the same with keys Account_1 to Account_5.
    return ResManager.loadKDString("收入要素", "Account_0", "fi-gl-common");
  }
  /** 损益表项目类别：成本要素*/
  public static String getPLTYPE_2() {
    // Key Account_1. Each getter pairs a fixed resource key with its category, so changing a key
    // detaches the label from the texts stored under the old key.
    return ResManager.loadKDString("成本要素", "Account_1", "fi-gl-common");
  }
  /** 损益表项目类别：管理费用*/
  public static String getPLTYPE_3() {
    return ResManager.loadKDString("管理费用", "Account_2", "fi-gl-common");
  }
  /** 损益表项目类别：销售费用*/
  public static String getPLTYPE_4() {
    return ResManager.loadKDString("销售费用", "Account_3", "fi-gl-common");
  }
  /** 损益表项目类别：财务费用*/
  public static String getPLTYPE_5() {
    return ResManager.loadKDString("财务费用", "Account_4", "fi-gl-common");
  }
  /** 损益表项目类别：其它损益类型*/
  public static String getPLTYPE_6() {
    // Key Account_5 is the last in the sequence. There is no lookup by number, so adding a
    // category means adding a new getter with its own key.
    return ResManager.loadKDString("其它损益类型", "Account_5", "fi-gl-common");
  }
  // endregion

  // region 常量
  /**科目类别一级节点*/
  public static final String ACCOUNTTYPETREEROOTKEY="8609760E-EF83-4775-A9FF-CCDEC7C0B689";
  // endregion
}
