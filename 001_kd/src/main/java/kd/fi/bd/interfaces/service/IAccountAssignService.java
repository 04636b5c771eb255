package kd.fi.bd.interfaces.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bd.assign.AssignResult;

/**
 * Service for assigning an account to organizations across levels and for undoing such an
 * assignment; both operations report their outcome through an AssignResult.
 */
public interface IAccountAssignService {

    /**
     * 科目越级分配
     *
     * @param accountId             科目id
     * @param iLevelAssignStrategies 越级分配操作
     */
    AssignResult doAssign(long accountId, List<Long> iLevelAssignStrategies, List<Long> disableExcAssignOrgs);

    /**
     * 科目越级取消分配
     *
     * @param accountId             科目id
     * @param unAssignOrgId         取消分配的组织id
     * @param dataAssistTypeMap     取消分配的组织在取消分配组织之间辅助属性设置情况
     */
    AssignResult doUnAssign(long accountId, long unAssignOrgId, Map<Long, Set<String>> dataAssistTypeMap);

}
