/*
 * Field keys of the account view entity "bd_accountview" as static string constants. Also provides
 * localized labels for the profit-and-loss natures and the getDotId helper for ".id" paths. It
 * repeats much of Account, but names its entity constant ENTITYNAME and loads its labels from
 * resource ids prefixed "AccountView_". Nothing keeps state between calls.
 */
package kd.fi.bd.consts;

import kd.bos.dataentity.resource.ResManager;

public class AccountView implements BaseDataField {

    /**
     * 属性名称
     */
    public final static String ENTITYNAME = "bd_accountview";

    public final static String HELPCODE = "helpcode";
    public final static String LEVEL = "level";
    public final static String LONGNUMBER = "longnumber";
    public final static String FULLNAME = "fullname";

    public final static String ACCOUNTTABLE = "accounttable";
    public final static String ACCOUNTTABLE_ID = "accounttable_id";
    /**
     * ACCOUNTTYPE names the reference and ACCOUNTTYPE_ID reads its id; ACCOUNTTABLE and PARENT
     * follow the same pairing.
     */
    public final static String ACCOUNTTYPE = "accounttype";
    public final static String ACCOUNTTYPE_ID = "accounttype_id";
    public final static String PARENT = "parent";
    public final static String PARENT_ID = "parent_id";

    public final static String PLTYPE = "pltype";
    public final static String DC = "dc";

    public final static String ISLEAF = "isleaf";
    /**
     * The key is "accrualdirection", not "direction", so queries must use this constant rather
     * than guess the key from the name.
     */
    public final static String DIRECTION = "accrualdirection";

    public final static String CONTROLLEVEL = "orgcontrollevel";

    public final static String ISALLOWCA = "isallowca";
    public final static String ISMANUAL = "ismanual";
    public final static String ISCASH = "iscash";
    public final static String ISBANK = "isbank";
    public final static String ISCASHEQUIVALENT = "iscashequivalent";

    public final static String ISACNOTICE = "acnotice";

    public final static String ACCHECK = "accheck";

    public final static String ISCHANGECURRENCY = "ischangecurrency";
    public final static String ISQTY = "isqty";
    
    //计量组
    public final static String MEASUREUNITGROUP = "measureunitgroup";

    //计量单位
    public final static String MEASUREUNIT = "measureunit";

    public final static String ISASSIST = "isassist";
    public final static String BW = "bw";
    public final static String ASSIST_ENTRY = "checkitementry";
    public final static String ASSIST_ITEM = "asstactitem";

    public final static String ISREQUIRE = "isrequire"; // 是否必录在前面定义
    public final static String ISDETAIL = "isdetail";
    public final static String ENACCHECK = "enaccheck";

    /**
     * An integer limit, not a field key.
     */
    public final static int MAXITEM = 8;	// 最高级别

    public final static String CURRENCY_ENTRY = "currencyentry";
    public final static String CURRENCY_TYPE = "acctcurrency";
    public final static String CURRENCY = "currency";
    public final static String CURRENCY_SYMBOL = "currencysymbol";

    /**
     * 核算币别类型：无核算币别，指定核算币别，全部核算币别（包括原币 本位币）
     */
    public final static String NO_CURRENCY = "nocurrency";
    /**
     * These keys match the ones in Account, but no numeric map for them is kept here.
     */
    public final static String DES_CURRENCY = "descurrency";
    public final static String ALL_CURRENCY = "allcurrency";

    /**
     * 损益类科目性质设置
     */
    public static String getPLTYPE_1() {
        // Each getPLTYPE_n loads its text by resource id AccountView_(n-1) in "fi-bd-common", e.g.
        // getPLTYPE_3 loads "AccountView_2". Unlike Account, there is no getPLTYPE_0.
        return ResManager.loadKDString("收入要素", "AccountView_0", "fi-bd-common");
    }

    public static String getPLTYPE_2() {
        return ResManager.loadKDString("成本要素", "AccountView_1", "fi-bd-common");
    }

    public static String getPLTYPE_3() {
        return ResManager.loadKDString("管理费用", "AccountView_2", "fi-bd-common");
    }

    public static String getPLTYPE_4() {
        return ResManager.loadKDString("销售费用", "AccountView_3", "fi-bd-common");
    }

    public static String getPLTYPE_5() {
        return ResManager.loadKDString("财务费用", "AccountView_4", "fi-bd-common");
    }

    public static String getPLTYPE_6() {
        return ResManager.loadKDString("其它损益类型", "AccountView_5", "fi-bd-common");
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
        // Appends ".id", e.g. getDotId("accounttable") gives "accounttable.id", the path that
        // reads only the referenced id.
        return String.format("%s.id", key);
    }

    /**
     * Same string as Account.ACCOUNTTYPETREEROOTKEY.
     */
    public static final String ACCOUNTTYPETREEROOTKEY = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

}
