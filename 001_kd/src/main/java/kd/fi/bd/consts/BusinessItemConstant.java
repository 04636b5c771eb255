package kd.fi.bd.consts;

/**
 * 业务事项相关常量
 */
public class BusinessItemConstant {

    /**
     * 业务事项表
     */
    public static final String BUSITEM = "bd_businessitem";  

    /**
     * 报销事项关联部门表
     */
    public static final String RELDEPT = "bd_busitemreldept";
    
    /**
     * 业务事项关联单据单据类型
     */
    public static final String RELBILL = "bd_businessitembill"; 
    
    /**
     * 单据类型表
     */
    public static final String BILLTYPE = "er_billtype";  
    
    
    /**
     * 费用项目
     */
    public static final String EXPENSEITEM = "er_expenseitemedit"; 
    
    /**
     * 业务事项关联费用项目前缀
     */
    public static final String RELEXPENSEITEM = "bd_busitemrelexpitem_"; 
    
    
    /**
     * 报销事项关联部门预置参数编码
     */
    public static final String RELDEPT_SETTING = "bd_busitemreldept_setting";
    
    /**
     * 报销事项关联单据类型预置参数编码
     */
    public static final String RELBILL_SETTING = "bd_busitembill_setting"; 
    
    /**
     * 业务事项关联费用项目预置参数编码
     */
    public static final String RELEXPITEM_SETTING = "bd_busitemrelexp_setting";
    
    
    /**
     * 单据类型分录
     */
    public static final String BILLTYPEENTRY = "billtypeentry";
    
    /**
     * 关联部门自定义按钮
     */
    public static final String RELDEPTBTN = "bar_reldept";
    
    /**
     * 关联单据自定义按钮
     */
    public static final String RELBILLBTN = "bar_setrelation";
    
    /**
     * 关联费用项目自定义按钮
     */
    public static final String RELEXPENSEITEMBTN = "bar_relexpenseitem";
    
    /**
     * 保存按钮
     */
    public static final String SAVE = "bar_save";
    
    /**
     * 刷新按钮
     */
    public static final String REFRESH = "bar_refresh";

    /**
     * 单据关联字段setrelate
     */
    public static final String SETREL = "setrelate";

    /**
     * 单据类型编辑标识
     */
    public static final String EDITBILLTYPE = "editbilltype";

    /**
     * 关联费用项目标识
     */
    public static final String RELEXPENSEITEMKEY = "relexpenseitem";
    
    /**
     * 界面标识
     */
    public static final String FORMFLAG = "formFlag";
    

    /**
     * 业务事项关联参数
     */
    public static final String RELPARAM = "bd_busitemrelparam";

    /**
     * 业务事项标识
     */
    public static final String BUSINESSITEM = "bd_businessitem";

    /**
     * 新增按钮标识
     */
    public static final String BAR_NEW = "bar_new";

    /**
     * 参数分录标识
     */
    public static final String PARAMENTRY = "paramentry";

    /**
     * 是否末级标识
     */
    public static final String IS_LEAF = "isleaf";

    /**
     * 上级事项
     */
    public static final String PARENT = "parent";

    /**
     * 业务事项编码
     */
    public static final String NUMBER = "number";
}
