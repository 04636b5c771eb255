package kd.fi.bd.interfaces.service;

import java.util.List;

import kd.fi.bd.business.vo.AccountHealthLogVO;

/**
 * 科目影响日志服务层接口
 */
public interface AccountHealthLogService {

    /**
     * 保存影响日志
     * @param accountHealthLogList 影响日志
     */
    void saveLog(List<AccountHealthLogVO> accountHealthLogList);
}
