package kd.fi.bd.interfaces.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * description: 会计科目查询接口
 * 该接口统一业务层的会计科目查询
 * 使用该接口不需要再关注是否职能化、科目是否核算组维护等等问题
 */
public interface IAccountQueryService {

    /**
     * 查询所有生效科目
     * @param orgIds 组织id集合
     * @param accountTblId 科目表id
     * @param balanceDate 余额日期
     * @param filters 查询过滤条件科目条件，自带组织和科目表条件
     * @param selectProperties 查询字段
     * @return
     */
    DataSet queryAccount(Collection<Long> orgIds, long accountTblId, long balanceDate, List<QFilter> filters, String selectProperties);


    /**
     * description: 查询科目：
     * 使用当前科目表
     * 按照用户筛选条件过滤
     * 按照当前分录科目 = 用户直接使用科目+用户辅助属性核算组所引用的科目
     * 授权科目、状态、逻辑删除科目、禁用科目 过滤
     *
     * @param orgOrBooks       组织
     * @param accountTablePkId 科目表主键
     * @param balanceDate      期间
     * @param filters          用户筛选条件
     * @param includeDisabled  是否包含禁用科目
     * @return 科目主键集合
     */
    Set<Long> queryAccountMasterIds(Collection<Long> orgOrBooks,
                                    long accountTablePkId, long balanceDate, List<QFilter> filters, boolean includeDisabled);

    /**
     * 查询当前科目表，同一级的可租用科目
     * @param orgIds
     * @param accountTablePkId
     * @param balanceDate
     * @param filters
     * @param includeSelf 是否包含当前科目
     * @return
     */
    DataSet queryAccountUseRelation(Collection<Long> orgIds, long accountTablePkId, long balanceDate, List<QFilter> filters, boolean includeSelf);

    /**
     * 按辅助维度查可用科目信息
     * @param asstTypeNumber
     * @param orgIds
     * @param accountTablePkId
     * @param extQFilters
     * @param asstitems
     * @return
     */
    DataSet queryAccountByAssistItems(String asstTypeNumber, Collection<Long> orgIds,
                                      long accountTablePkId, List<QFilter> extQFilters, Collection<String> asstitems);

    /**
     * 查询符合日期要求的历史科目数据
     * @param selectProperties
     * @param orgIds
     * @param accountTablePkId
     * @param startDate
     * @param endDate
     * @param filters
     * @return
     */
    DataSet queryHistoryAccount(String selectProperties, Collection<Long> orgIds, long accountTablePkId, Date startDate, Date endDate, List<QFilter> filters);

    /**
     * 查询符合日期要求的历史科目数据，这里只返回master_id
     * @param orgIds
     * @param accountTablePkId
     * @param startDate
     * @param endDate
     * @param filters
     * @param queryTop 最大记录数
     * @return
     */
    Set<Long> queryHistoryAccountIds(Collection<Long> orgIds, long accountTablePkId, Date startDate, Date endDate, List<QFilter> filters , int queryTop);

    /**
     * 若科目表账号条件都是已选辅助属性“必录”父类，且一级核算类型在辅助属性表中也是必录，则判定为无非必录父类
     *
     * @param accountMasterIds 待删除科目
     * @param assistTypeIds    辅助属性
     * @return 是否存在非必录父类
     */
    boolean existsUnRequiredAccount(Set<String> assistTypeIds, Set<Long> accountMasterIds);

    /**
     * 查找当前用户的所有生效科目ID(过滤状态、禁用、授权、组织共享)
     * @param orgId
     * @return
     */
    Set<Long> queryUseAccountIdsByOrgId(long orgId);
}
