package kd.fi.bd.service.budgetaccounting.dao;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.fi.bd.service.budgetaccounting.vo.VoucherEntryVO;

/**
 * 凭证数据访问对象
 *
 */
public interface VoucherDao {
    /**
     * 根据IDs批量查询凭证分录VO
     *
     * @param ids 要查询的ID集合
     * @return 凭证分录VO集
     */
    List<VoucherEntryVO> getBatchByIds(Collection<Long> ids);

    /**
     * 批量持久化凭证分录
     *
     * @param entryVOS 待持久化的凭证分录
     */
    void batchSaveVoucherEntryVOList(Collection<VoucherEntryVO> entryVOS);

    /**
     * 查询凭证对应的最大分录号
     *
     * @param voucherIds 凭证ID集合
     * @return 凭证ID和最大分录号的映射
     */
    Map<Long, Long> getMaxSeqMap(Collection<Long> voucherIds);
}
