package kd.fi.bd.interfaces.service.flex;

import java.util.Optional;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.bd.business.vo.flex.FlexPropertyValidationInfo;

/**
 * 辅助属性转换器
 */
public interface IFlexPropertyTransformer {

    /**
     * 转换辅助属性至禁用属性校验信息
     * @param flexProperty 辅助属性
     * @return 禁用属性校验信息。如果不存在，则返回空。
     */
    Optional<FlexPropertyValidationInfo> transformToDisabledValidationInfo(FlexProperty flexProperty);

    /**
     * 转换辅助属性至非末级属性校验信息
     * @param flexProperty 辅助属性
     * @return 非末级属性校验信息。如果不存在，则返回空。
     */
    Optional<FlexPropertyValidationInfo> transformToNonLeafValidationInfo(FlexProperty flexProperty);

}
