package kd.fi.bd.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 基础资料字段
 *
 */
@SdkDeprecated
public interface BaseDataField {

    /**
     * ID字段
     */
    String ID = "id";
    
    /**
     * MASTERID字段
     */
    String MASTERID = "masterid";
  
    /**
     * USEORG字段
     */
    String USEORG = "useorg";

    /**
     * USEORG_ID字段
     */
    String USEORG_ID = "useorg_id";
    
    /**
     * ORG字段
     */
    String ORG = "org";
    
    /**
     * ORG_ID字段
     */
    String ORG_ID = "org_id";

    /**
     * createtime字段
     */
    String CREATETIME = "createtime";

    /**
     * modifytime字段
     */
    String MODIFYTIME = "modifytime";

    /**
     * creator_id字段
     */
    String CREATOR_ID = "creator_id";

    /**
     *modifier_id字段
     */
    String MODIFIER_ID = "modifier_id";

    
    /**
     * CREATEORG字段（创建组织）
     */
    String CREATEORG = "createorg";

    /**
     * CREATEORG字段（创建组织）的ID字段
     */
    String CREATEORG_ID = "createorg_id";

    /**
     * ENABLE字段
     */
    String ENABLE = "enable";
    
    /**
     * ISLEAF字段
     */
    String ISLEAF = "isleaf";
    
    /**
     * 编号字段
     */
    String NUMBER = "number";
    
    /**
     * 名称字段
     */
    String NAME = "name";
    
    /**
     * 长编码字段
     */
    String LONGNUMBER = "longnumber";

    /**
     * 控制策略字段
     */
    String CTRLSTRATEGY = "ctrlstrategy";

    /**
     * 科目字段
     */
    String ACCT = "account";

    /**
     * 辅助核算类字段
     */
    String ASSGRP = "assgrp";

    /**
     * 计量单位字段
     */
    String UNIT = "measureunit";

    /**
     * 账簿类型字段
     */
    String BOOKTYPE = "booktype";

    /**
     * 账簿类型ID字段
     */
    String BOOKTYPE_ID = "booktype_id";

    /**
     * 期间字段
     */
    String PERIOD = "period";

    /**
     * 币别字段
     */
    String CURRENCY = "currency";

    /**
     * PERIOD.ID
     */
    String PERIOD_ID = "period.id";
    /**
     * 逗号
     */
    String COMMA = ",";
    /**
     * 点
     */
    String POINT = ".";
    /**
     * 空格
     */
    String BLANK_SPACE = " ";
    
    /**
     * 科目表
     */
    String ACCTTABLE = "accounttable";
}
