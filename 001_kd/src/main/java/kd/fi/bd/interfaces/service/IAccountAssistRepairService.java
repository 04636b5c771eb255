/*
 * Declares one repair operation: it takes a repair context, one account id and a set of assist
 * type ids, and returns a list of repair results.
 */
package kd.fi.bd.interfaces.service;

import java.util.List;
import java.util.Set;

import kd.fi.bd.accounthealth.accountrepair.repair.AccountRepairContext;
import kd.fi.bd.accounthealth.vo.AccountRepairResVO;

public interface IAccountAssistRepairService {

    /**
     * 辅助账形态修复接口
     * @param accountRepairContext
     * @param accountId
     * @param assistTypeIds
     */
    List<AccountRepairResVO> repairAssist(AccountRepairContext accountRepairContext, long accountId, Set<String> assistTypeIds);
}
