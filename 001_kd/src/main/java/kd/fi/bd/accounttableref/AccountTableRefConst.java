/*
 * Field and entity keys shared by the mapping-record code. AccountTableRefCastUtils reads the
 * record's header fields, mapping entries and default-value sub-entries through these names.
 */
package kd.fi.bd.accounttableref;

public class AccountTableRefConst {

    public static final String ID = "id";

    public static final String NUMBER = "number";

    public static final String NAME = "name";

    public static final String ENABLE_DATE = "enabledate";

    /**
     * 源科目表
     */
    public static final String OLD_ACT_TABLE = "oldacttable";

    /**
     * 目标科目表
     */
    public static final String NEW_ACT_TABLE = "newacttable";

    /**
     * 源科目
     */
    public static final String OLD_ACT = "oldaccount";

    /**
     * 目标科目
     */
    public static final String NEW_ACT = "newaccount";

    public static final String IS_MAPPING = "ismapping";

    public static final String CREATE_ORG = "createorg";

    /**
     * Compared with the caller's org id to decide whether the current org created the mapping
     * record.
     */
    public static final String CREATE_ORG_ID = "createorg_id";

    public static final String USEORG_ID = "useorg_id";

    public static final String ENTRY_MAPPING = "mappingentry";

    /**
     * Row flag read only in partial-disable mode to choose which rows are added.
     */
    public static final String IS_CHANGE = "ischange";

    /**
     * 是否对照关系发生变化
     */
    public static final String IS_ENTRY_CHANGE = "isentrychange";

    /**
     * Boolean header field that turns on the account type comparison between source and target.
     */
    public static final String CHECK_ACCOUNTTYPE ="checkaccounttype";

    public static final String ASSGRP_DESC = "assgrpdesc";

    // 默认值
    public static final String ENTRY_ASSGRP = "assgrpentry";

    /**
     * With the "_id" suffix this gives the dimension id used to detect duplicate dimensions and to
     * key defaults.
     */
    public static final String ASSIST_TYPE = "assisttype";

    public static final String MUST_INPUT = "mustinput";

    /**
     * Holds a default value as a string; for id-based dimensions it must parse as a long.
     */
    public static final String VALUE = "value";

    public static final String BD_ASSGRPREFSETTING = "bd_assgrprefsetting";

    public static final String SEQ = "seq";
}
