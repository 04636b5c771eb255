package kd.fi.bd.service.budgetaccounting.dao;

import java.util.Collection;
import java.util.List;

import kd.fi.bd.service.budgetaccounting.vo.AccountVO;

/**
 * 科目信息数据访问对象
 *
 */
public interface AccountDao {
    /**
     * 根据ID集批量查询科目信息
     *
     * @param accountIds 科目ID数组
     * @return 科目信息
     */
    List<AccountVO> getBatchByIds(Collection<Long> accountIds);
}
