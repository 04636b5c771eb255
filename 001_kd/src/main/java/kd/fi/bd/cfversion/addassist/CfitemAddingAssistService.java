/*
 * Declares the lookups that the assist-dimension adding task draws on: reading a single cash flow
 * item, building org and cash flow item subtrees, resolving the latest item versions within a set
 * of using orgs, bulk loading items, orgs and assist types by id, and checking assist inclusion
 * and business data against a version date.
 */
package kd.fi.bd.cfversion.addassist;

import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgCfitemOwnershipVO;
import kd.fi.bd.vo.OrgVO;

/**
 * @Description 辅助维度添加的任务服务借口
 */
public interface CfitemAddingAssistService {
    /**
     * 查询现金流量项目
     *
     * @param itemId    项目Id
     * @param qtyFields 查询字段
     * @return DynamicObject
     */
    DynamicObject queryCfitemObj(long itemId, String ... qtyFields);

    /***
     *  创建组织树
     * @param orgViewId 组织视图
     * @param orgId 组织ID
     * @return kd.fi.bd.util.BiTreeNode<java.lang.Long,kd.fi.bd.vo.OrgVO>
     */
    BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(final int orgViewId, final long orgId);

    BiTreeNode<String, CashflowItemVo> buildSubTreeByCfitemNumber(final String number, final String longNumber, List<Long> useOrgIdList);
    Map<Long, OrgCfitemOwnershipVO> getAllSubLatestCfitemInfoInUseOrgRange(final long rootId, final List<Long> useOrgIdRange, final Date versionDate);
    Map<Long, DynamicObject> loadCfitemIdDynObjMap(Collection<Long> cfitemIds);
    Map<Long, DynamicObject> loadOrgIdDynObjMap(Collection<Long> orgIds);
    Map<Long, DynamicObject> loadAssistIdDynObjMap(Collection<Long> assistIds);
    /**
     * The validate task reads the result with org id as the outer key and item number as the inner
     * key; TRUE means the item already includes every assist entry being added.
     */
    Map<Long, Map<String, Boolean>> isCfitemIncludeAssist (final Map<Long, OrgCfitemOwnershipVO> orgCfitemDetailMap, final List<AssistEntryVO> assisttypes);
    /**
     * The validate task reads this with get(orgId, itemId), so the row key is org id and the
     * column key is item id; a positive value encodes the business data types found.
     */
    Table<Long, Long, Integer> batchCheckAfterSpecificDate(final Map<Long, Set<Long>> orgCfitemMap, final Date versionDate);
}
