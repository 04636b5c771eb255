package kd.fi.bd.consts;

/**
 *  现金流量项目
 *  
 */
public class CashFlowItem implements BaseDataField {
    /**
     * 母版实体字段
     */
    public static final String MASTERID = "masterid";
           
    /**
     * 现金流量项目
     */
    public static final String ENTITY = "gl_cashflowitem"; 
   
    /**
     * 现金流量项目别名
     */  
    public static final String ALIAS ="t_gl_cashflowitem";
    /**
     * 创建组织字段
     */      
    public static final String CREATEORG ="createorg";
    /**
     * 创建组织字段
     */  
    public static final String CREATEORG_ID ="createorg_id";
    
    /**
     * 使用组织字段
     */
    public static final String USEORG ="useorg";
    
    /**
     * 使用组织字段
     */
    public static final String USEORG_ID ="useorg_id";
    
    /**
     * 父级字段
     */
    public static final String PARENT ="parent";
    
    /**
     * 父级字段ID
     */
    public static final String PARENT_ID ="parent_id";
    /**
     * 层次字段
     */
    public static final String LEVEL ="level";
    
    /**
     * 启用字段
     */
    public static final String ENABLE ="enable";  
    /**
     * 是否末级字段
     */
    public static final String ISLEAF ="isleaf";
    
    /**
     * 现金科目字段
     */
    public static final String ISPREFIT ="isprefit";
    
    /**
     * 使用说明字段
     */
    public static final String NOTICE ="notice";
    
    /**
     * 是否辅助项目字段
     */
    public static final String ISASSIST ="isassist";
    
    /**
     * 辅助项目分录
     */
    public static final String ASSISTENTRY ="assistentry";
    /**
     * 是否必填字段
     */
    public static final String ENTRY_ISREQUIRE ="isrequire";
    /**
     * 是否明细字段
     */
    public static final String ENTRY_ISDETAIL ="isdetail";
    /**
     * 辅助项目字段
     */
    public static final String ENTRY_ITEM ="asstypeid";
    
    /**
     * 流向字段
     */
    public static final String DIRECTION ="direction";    
    
    
    /**
     * 是否处理活动字段
     */
    public static final String DEALACTIVITY ="isdealactivity";
    /**
     * 现金类型字段
     */
    public static final String TYPE ="type";
    
    /**
     * 主表项目： 值为“1”
     */
    public static final String TYPE_MAIN ="1";
    
    /**
     * 补充资料字段： 值为“3”
     */
    public static final String TYPE_SUPP = "3";
    
    /**
     * 是否调整汇率字段
     */
    public static final String EXCHANGERATE ="isexchangerate";
    
    /**
     * 是否期末没结转项目字段
     */
    public static final String SCHEDULEITEM ="isscheduleitem";
   
    
    /**
     * 长编码字段
     */
    public static final String LONGNUMBER ="longnumber";
    
    /**
     * 最大层级
     */
    public static final int MAXITEM =8;

    /**
     * 全名字段
     */
    public static final String FULLNAME ="fullname";
    
    /**
     * 控制策略
     */
    public static final String CTRLSTRATEGY = "ctrlstrategy";





    /**
     * 生效日期字段
     */
    public static final String STARTDATE = "startdate";
    
    /**
     * 失效日期字段
     */
    public static final String ENDDATE = "enddate";

}
