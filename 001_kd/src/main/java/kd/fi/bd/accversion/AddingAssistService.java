package kd.fi.bd.accversion;

import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

/**
 * Loads the data that the assist-adding validation reads, in bulk.
 */
public interface AddingAssistService {

    /**
     * 查询核算项动态对象
     * @param id 核算项id
     * @param selectProperties 要查询的属性值
     * @return 核算项动态对象
     */
    DynamicObject queryAccountDynObj(long id, String... selectProperties);

    /**
     * 基于组织构造组织递归树
     * @param bookTypeRangeType 账簿类型范围类型
     * @param orgId 组织id
     * @return 树根节点
     */
    BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(int bookTypeRangeType, long orgId);

    /**
     * 基于核算项初始化编码结构构造递归树
     * @param orgId 组织id
     * @param accountNumber 核算项编码
     * @return 树根节点
     */
    BiTreeNode<String, AccountVO> buildSubTreeByAccountNumber(long orgId, String accountNumber,
        String versionBookTypeNumber, List<Long> useOrgIds);

    /**
     * 取当前使用组织及所有上级使用组织范围内的最新核算项信息
     * @param orgId 组织ID
     * @param accOrgIds 核算组织id集合
     * @param versionDate 版本日期
     * @return 层级内最新核算项信息
     */
    Map<Long, OrgAccOwnershipVO> getAllSubLatestAccountInfoInUseOrgRange(long orgId, List<Long> accOrgIds, Date versionDate);

    /**
     * 加载核算项id动态对象map
     * @param accountIds 核算项id集合
     * @return  核算项id与核算项动态对象map映射
     */
    Map<Long,DynamicObject> loadAccountIdDynObjMap(Collection<Long> accountIds);

    /**
     * 加载组织id动态对象map
     * @param orgIds 组织id集合
     * @return  组织id与组织动态对象map映射
     */
    Map<Long,DynamicObject> loadOrgIdDynObjMap(Collection<Long> orgIds);

    /**
     * 加载辅助资料id动态对象map
     * @param assistIds 辅助资料id集合
     * @return  辅助资料id与辅助资料动态对象map映射
     */
    Map<Long, DynamicObject> loadAssistIdDynObjMap(Collection<Long> assistIds);

    /**
     * 是否包含辅助核算项
     * @param orgAccOwnershipMap 组织与核算项信息map
     * @param assistEntries 辅助核算项集合
     * @return 核算项中是否包含辅助核算项
     */
    Map<Long, Map<String, Boolean>> isAccountIncludeAssist(
        Map<Long, OrgAccOwnershipVO> orgAccOwnershipMap, List<AssistEntryVO> assistEntries);

    /**
     * 批量检查是否有时间范围之后的相关数据发生。
     * @param originAccounts 核算项id与组织id对
     * @param date 检查日期选择
     */
    Table<Long, Long, Integer> batchCheckAfterSpecificDate(Map<Long, Set<Long>> originAccounts, Date date);

}
