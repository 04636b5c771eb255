package kd.fi.bd.interfaces.service;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.bd.enums.StatusIndication;

/**
 * description: 取指标数据
 */
public interface ISystemInfoService {


    /**
     * 企业账簿规模：企业账簿一套/企业账簿2-5套/企业账簿大于5套
     * @return StatusIndication
     */
    StatusIndication getBookCountScale();


    /**
     * 企业账簿科目总量：账簿小于50科目/账簿50-300科目/账簿大于300科目
     * @return StatusIndication
     */
    StatusIndication getAccountCountScale();


    /**
     * 科目总租用关系：科目租用关联关系小于50/科目租用关联关系50-300/科目租用关联关系大于300
     * @return StatusIndication
     */
    StatusIndication getAccountUseRelationScale();


    /**
     * 客制化科目占比：客制化科目小于10%/客制化科目10%-30%/客制化科目大于30%
     * @return StatusIndication
     */
    StatusIndication getPrivateAccountRatioScale();



    /**
     * 停用基础资料设置比例：停用基础资料比例在0-10%/基础资料比例10%-30%/基础资料比例大于30%
     * @param flexProperty 基础资料字段属性
     * @return StatusIndication
     */
    StatusIndication getDisabledBaseDataScale(FlexProperty flexProperty);


    /**
     * 启用基础资料非末级比例：基础资料末级比例大于90%/基础资料末级比例70%-90%/基础资料末级比例小于70%
     * @param flexProperty 基础资料字段属性
     * @return StatusIndication
     */
    StatusIndication getNonLeafBaseDataScale(FlexProperty flexProperty);
}
