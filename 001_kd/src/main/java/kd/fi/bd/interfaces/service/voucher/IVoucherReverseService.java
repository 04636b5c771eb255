package kd.fi.bd.interfaces.service.voucher;

import java.util.Collection;
import java.util.Map;

import kd.fi.bd.business.vo.ReverseRelationVO;

/**
 * 凭证冲销服务
 */
public interface IVoucherReverseService {

    /**
     * 返回凭证id与错误信息的映射(凭证id, 错误信息)
     * @param vchIds 凭证id列表
     * @param breakReference 是否解除关联
     * @return key：凭证id， value：错误信息
     */
    Map<Long, String> getUnableReversedVchIds(Collection<Long> vchIds, boolean breakReference);

    /**
     * 保存凭证冲销关系
     * @param reverseRelationVOs 冲销关系
     */
    void saveReverseRelation(Collection<ReverseRelationVO> reverseRelationVOs);
}
