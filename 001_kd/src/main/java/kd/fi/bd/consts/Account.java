/*
 * Collects the field keys of the account entity "bd_accountview" as static string constants, so
 * that queries, forms and serialization refer to fields by one shared name. Beside the keys it
 * builds localized labels for profit-and-loss natures through ResManager. It maps the three
 * currency-type keys to the numbers 1 to 3 and forms dotted ".id" paths with getDotId. No state is
 * kept between calls; the only shared structure is the map filled by the static block when the
 * class loads.
 */
package kd.fi.bd.consts;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 科目的上下文，属性名称
 *
 */
@SdkDeprecated
public class Account implements BaseDataField {
	public final static String ENTITY = "bd_accountview";
	// 属性名称
	public final static String IS_LEAF = "isleaf";
	public final static String HELPCODE = "helpcode";
	public final static String LEVEL = "level";
	public final static String LONGNUMBER = "longnumber";
	public final static String FULLNAME = "fullname";
	public final static String ACCOUNTTABLE = "accounttable";
	public final static String ACCOUNTTABLE_ID = "accounttable_id";
	public final static String ACCOUNTTYPE = "accounttype";
	public final static String ACCOUNTTYPE_ID = "accounttype_id";
	public final static String PARENT = "parent";
	public final static String PARENT_ID = "parent_id";
	public final static String PLTYPE = "pltype";
	public final static String DC = "dc";
	public final static String ISLEAF = "isleaf";
	public final static String MASTERID = "masterid";
	public final static String DIRECTION = "accrualdirection";
	public final static String CONTROLLEVEL = "orgcontrollevel";
	public final static String ISALLOWCA = "isallowca";
	public final static String ISMANUAL = "ismanual";
	public final static String ISCASH = "iscash";
	public final static String ISBANK = "isbank";
	public final static String ISCASHEQUIVALENT = "iscashequivalent";
	public static final String ISJOURNAL = "isjournal";
    public final static String ISACNOTICE = "acnotice";

	public final static String ACCHECK = "accheck";

	public final static String ISCHANGECURRENCY = "ischangecurrency";
	public final static String ISQTY = "isqty";
	
	//计量组
	public final static String MEASUREUNITGROUP = "measureunitgroup";
	
	/**
	 * Keys ending in "_id" name the id column of a reference field, e.g. MEASUREUNITGROUP_id reads
	 * the id of MEASUREUNITGROUP without loading the group itself.
	 */
	public final static String MEASUREUNITGROUP_id = "measureunitgroup_id";

	//计量单位
	public final static String MEASUREUNIT = "measureunit";
			
	public final static String MEASUREUNIT_id = "measureunit_id";
			
	public final static String ISASSIST = "isassist";
	public final static String BW = "bw";
	public final static String ASSIST_ENTRY = "checkitementry";
	public final static String ASSIST_ITEM = "asstactitem";

	
	public final static String ISREQUIRE = "isrequire"; // 是否必录在前面定义
	public final static String ISDETAIL = "isdetail";
	public final static String ENACCHECK = "enaccheck"; 
	
	/**
	 * Used as an integer limit, not as a field key like its neighbours.
	 */
	public final static int MAXITEM = 8;	// 最高级别

	public final static String DEFAULTVAL = "defaultval";   // 默认值
	public final static String DEFAULTVALID = "defaulid";   // 默认值
	
	public final static String CURRENCY_ENTRY = "currencyentry";
	public final static String CURRENCY_TYPE = "acctcurrency";
	public final static String CURRENCY = "currency";	
	public final static String CURRENCY_SYMBOL = "currencysymbol";
	
	  /**
     * 核算币别类型：无核算币别，指定核算币别，全部核算币别（包括原币 本位币）
     */
    public final static String NO_CURRENCY = "nocurrency";
    public final static String DES_CURRENCY = "descurrency";
    public final static String ALL_CURRENCY = "allcurrency";

    /**
     * 损益类科目性质设置
     */
    public static String getPLTYPE_1() {
        // Each getPLTYPE_n loads its label by resource id from the "fi-bd-common" project, so the
        // text follows the current language. The ids run Account_0 to Account_5 for getPLTYPE_1 to
        // getPLTYPE_6, and Account_6 for getPLTYPE_0.
        return ResManager.loadKDString("收入要素", "Account_0", "fi-bd-common");
    }

    public static String getPLTYPE_2() {
        return ResManager.loadKDString("成本要素", "Account_1", "fi-bd-common");
    }

    public static String getPLTYPE_3() {
        return ResManager.loadKDString("管理费用", "Account_2", "fi-bd-common");
    }

    public static String getPLTYPE_4() {
        return ResManager.loadKDString("销售费用", "Account_3", "fi-bd-common");
    }

    public static String getPLTYPE_5() {
        return ResManager.loadKDString("财务费用", "Account_4", "fi-bd-common");
    }

    public static String getPLTYPE_6() {
        return ResManager.loadKDString("其它损益类型", "Account_5", "fi-bd-common");
    }

    /**
     * Label for accounts outside profit and loss; the other getters cover the profit-and-loss
     * natures.
     */
    public static String getPLTYPE_0() {
        return ResManager.loadKDString("非损益类科目", "Account_6", "fi-bd-common");
    }

    /**
     * Filled once by the static block below, with the three currency-type constants as keys.
     */
    private static final Map<String, Integer> CURTYPEVALS = new HashMap<>();
    
    static {
        CURTYPEVALS.put(NO_CURRENCY, 1);
        CURTYPEVALS.put(DES_CURRENCY, 2);
        CURTYPEVALS.put(ALL_CURRENCY, 3);
    }

    /**
     * 获取枚举值
     * @return
     */
    public static Map<String, Integer> getCurtypevals() {
        // Returns the map itself, e.g. getCurtypevals().get("descurrency") gives 2, while a key
        // other than the three gives null.
        return CURTYPEVALS;
    }

    /**
     * 获取带id后缀的字段名称.
     * 
     * <p>基础资料序列化时，关联属性如果没有指定子属性，序列化结果只包含id值，不包含基础资料的number、name属性</p>
     * 
     * @param key 字段名称
     * @return 带id后缀的字段名称.
     */
    public static String getDotId(final String key) {
    	// Appends ".id" to the key, e.g. getDotId("parent") gives "parent.id"; a null key gives
    	// "null.id" because String.format prints null as text.
    	return String.format("%s.id", key);
    }
    
    /**
     * 契约的开始日期
     */
    public static final String STARTDATE = "startdate";
    /**
     * 契约的结束日期
     */
    public static final String ENDDATE = "enddate";
    /**
     * 会计科目类型表的根key
     */
    public static final String ACCOUNTTYPETREEROOTKEY = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * 科目导入方式
     *
     */
    public static final String UPDATE_IMPORT_OP = "update_import";
    /**
     *
     * 科目导入：新增模式
     *
     */
    public static final String NEW = "new";
    /**
     *
     * 科目导入：覆盖模式
     *
     */
    public static final String OVERRIDE = "override";
    /**
     *
     * 科目导入：覆盖新增已有
     *
     */
    public static final String OVERRIDE_NEW = "overridenew";
    /**
     * 批量导入前缓存key
     */
    public static final String PRE_IMPORT_KEY = "accountupdateimport_";
}
