package kd.fi.bd.interfaces.service;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * @description: 客户供应商双科目关联服务类，主要角色为对外提供科目关联关系的查询，使用平台的特性，可以做到读写分离，所有的 insert/update/delete
 * 都由平台部分直接维护。
 * 需要注意的是要区分出商机客户库和客户组织的科目关联关系，{@link #queryAssociatedAccounts(long, Set)}否则会产生逻辑混乱。
 * 两套体系使用自销售记账基础数据后产生的区分
 */
public interface IAssociatedAccountService {

    /**
     *
     * @param accountId    科目 id
     * @param useOrgIds    使用组织
     * @return
     */
    Map<Long, Long> queryAssociatedAccounts(long accountId, Set<Long> useOrgIds);

    /**
     * 根据科目查询，配置的科目关联，适用于科目树的递归查询，可以区分商机客户和客户， 关联关系
     *
     * @param accountIds 科目
     * @param useOrgIds  使用组织
     * @return {key:主科目ID, value: key:商机客户：组织 key：客户 组织 t_bd_customer.fuseorgid}
     */
    Map<Long, Map<Long, Long>> queryAssociatedAccounts(Set<Long> accountIds, Set<Long> useOrgIds);

    /**
     * 关联科目是否等于自己
     * @param accountId
     * @param orgId
     * @return
     */
    boolean existAssociatedAccount(long accountId, long orgId);

     /**
     * 查询辅助属性的关联关联科目信息，用于填充关联科目字段
     * @param assistDataIds 基础资料ids
     * @param orgId 指定组织（商机账簿也要开放组织条件，自销售记账启用后，平台添加了自动分配到商机账簿的逻辑，所以不需要考虑账簿问题）
     * @return
     */
    DataSet getAssociatedAccountInfo(Collection<Long> assistDataIds, long orgId);

     /**
     * 查询辅助属性的关联科目的辅助属性类型，用于录单页面控制辅助属性显示改变
     *
     * @param descAssistItemIds 描述型字段（对应辅助属性选项)
     * @return
     */
    Map<Long, Set<Long>> getDescAssTyeGroupByDescFlexId(Set<Long> descAssistItemIds);
}
