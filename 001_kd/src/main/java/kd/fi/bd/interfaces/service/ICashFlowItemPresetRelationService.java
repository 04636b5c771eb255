package kd.fi.bd.interfaces.service;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.fi.bd.business.vo.PresetCashFlowItemVO;

/**
 * 预置现金流量项目关系服务
 */
public interface ICashFlowItemPresetRelationService {

    /**
     * 获取可用的预置规则列表
     * @param orgId 业务组织
     * @param type 记账准则/计价方法
     * @return 按照时间降序的
     */
    List<PresetCashFlowItemVO> getAvailableRelations(Long orgId, Long type);

    /**
     * 根据凭证信息获取现金流量项目
     * @param items 记账规则信息
     * @param orgId 记账组织
     * @param presetId 预置规则ID
     * @param date 会计期间
     * @return 获取到的现金流量项目
     */
    Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> items, long orgId, long presetId, long date);

}
