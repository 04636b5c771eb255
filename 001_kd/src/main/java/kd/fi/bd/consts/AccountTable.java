/*
 * Field keys of the account table entity "bd_accounttable", mainly those of its common-assist
 * entry. It also holds two codes for the value source type and two count limits. Only constants
 * are kept, and the private constructor blocks instances.
 */
package kd.fi.bd.consts;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AccountTable implements BaseDataField {
    private AccountTable() {
    }

    public final static String ENTITY = "bd_accounttable";

    public static final String COM_ASSIST_ENTRY = "comassistentry";
    public static final String COM_ASSIST_NUMBER = "comassistnumber";
    public static final String COM_ASSIST_NAME = "comassistname";
    public static final String COM_ASSIST_VALUE_SOURCE_TYPE = "valuesourcetype";
    public static final String COM_ASSIST_VALUE_SOURCE = "valuesource";
    /**
     * Built by concatenation into "valuesource.id"; COM_ASSIST_ASSISTANT_VALUE_SOURCE_ID likewise
     * becomes "assistantvaluesource.id".
     */
    public static final String COM_ASSIST_VALUE_SOURCE_ID = COM_ASSIST_VALUE_SOURCE + ".id";
    public static final String COM_ASSIST_ASSISTANT_VALUE_SOURCE = "assistantvaluesource";
    public static final String COM_ASSIST_ASSISTANT_VALUE_SOURCE_ID = COM_ASSIST_ASSISTANT_VALUE_SOURCE + ".id";
    public static final String IS_BALANCE = "isbalance";
    public static final String IS_REQUIRE = "isrequire";
    public static final String ACCHECK = "accheck";
    public static final String SEQ = "seq";
    public static final String BOS_ASSISTANT_DETAIL = "bos_assistantdata_detail";
    /**
     * Compared as strings against the value source type: "1" for base data, "2" for assistant
     * data.
     */
    public static final String BASE_DATA_TYPE = "1";
    public static final String ASSISTANT_DATA_TYPE = "2";

    //科目余额表中可添加的默认核算维度数量
    public static final int BALANCE_ASSIST_MAX_COUNT = 1;

    //科目余额表中动态核算维度数量
    public static final int COM_ASSIST_MAX_COUNT = 2;
}
