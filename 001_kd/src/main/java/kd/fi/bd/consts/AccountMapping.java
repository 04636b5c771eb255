/*
 * Holds the field, entry and button keys of the account mapping form as string constants. The form
 * pairs a source account table and account with a target account table and account.
 */
package kd.fi.bd.consts;

/** 科目匹配，字段名常量
 *
 */
public class AccountMapping {

    public final static String ID = "id";
    public final static String NUMBER = "number";
    public final static String NAME = "name";

    public final static String SRC_ACT_TABLE = "srcacttable";
    public final static String GOAL_ACT_TABLE = "goalacttable";

    public final static String SRC_ACT = "srcact";
    public final static String GOAL_ACT = "goalact";

    public final static String ROW_INDEX = "rowindex";


    public final static String ACT_TB = "acttb";

    public final static String FIELD_KEY = "fieldkey";


    /**
     * Display keys written with an underscore; they differ from SRC_ACT and GOAL_ACT ("srcact",
     * "goalact"), so the two pairs are not interchangeable.
     */
    public final static String SHOW_SRC_ACT = "src_act";
    public final static String SHOW_GOAL_ACT = "goal_act";


    public final static String IS_MAPPING = "ismapping";
    public final static String CREATE_ORG = "createorg";
    public final static String CREATE_ORG_ID = "createorg_id";


    /**
     * Keys of the three entries on the form, each naming its own set of rows.
     */
    public final static String ENTRY_MAPPING_SHOW = "mappingshowentry";
    public final static String ENTRY_MAPPING_INFO = "mappinginfoentry";
    public final static String ENTRY_ACT_TB_FIELD_MAPPING = "acttbfieldmappingentry";


    public final static String MAPPING_TYPE = "mappingtype";


    public final static String BTN_AUTO_MAPPING = "automapping";

    public final static String ENABLE = "enable";
}
