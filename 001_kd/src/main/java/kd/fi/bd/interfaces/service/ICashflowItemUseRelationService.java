/*
 * Declares queries and writes about which organizations may use, are assigned or are excluded from
 * cash flow items, keyed by org, master id or item number. Most members are abstract, but the
 * default methods work directly through platform helpers. isAssigned asks the base data assignment
 * service about one item. queryDataCreateByOrg runs SQL on the gl route and groups ids by number.
 * The queryDataInfoByNumber overloads chain down to one method that combines a base data use
 * filter with an optional number filter.
 */
package kd.fi.bd.interfaces.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public interface ICashflowItemUseRelationService {

    /**
     * 获取当前核算组织的直属下级（指定一级父节点的子节点 + 分页 or 所有的子节点）
     * @param itemParentId 一级父节点Id，所有的子集
     * @param itemCreateOrgId 现金流量项目创建组织Id
     * @param pageInfos 父节点相关的分页的查询信息
     * @param withParent 是否返回父节点
     * @return 多个子结点
     */
    Map<Long, Long> getAllSubCfIncludeAssign(Long itemParentId, String itemCreateOrgId,List<Long> pageInfos ,boolean withParent);


    /**
     * 查询现金流量项目可以在哪些财务组织引用
     * @param orgId 业务组织id
     * @param numbers 现金流量项目编码
     * @return 键值为现金流量项目编码，值是可以使用当前现金流量项目的财务组织Id
     */
    Map<String,Set<Long>> queryExcDataId(long orgId,String[] numbers);

    /**
     * 查询现金流量项目可以使用的财务组织
     *
     * @param orgId
     * @param numbers
     * @return
     */
    DataSet queryExcDataIdByNumber(long orgId, List<Object> numbers);


    /**
     * 针对指定业务组织 + 现金流量项目  获取其可以排除分配的组织
     * @param masterId
     * @param orgIds 所有可选范围
     * @return 不可用的组织
     */
    Set<Long> queryIndivisionOrgIds(long masterId, List<Long> orgIds);

    /**
     * 查询分配的业务组织
     *
     * @return
     */
    Set<Long> queryAssignOrgIds(long masterId);

    /**
     * 查询多个数据可使用被分配的组织
     *
     * @return
     */
    Set<Long> queryAssignDataIds(long orgId, Set<Long> dataIds);


    /**
     * 查询多个数据，被排除在外的数据ID
     *
     * @param orgId
     * @param dataIds
     * @return
     */
    Set<Long> queryExcnDataIds(long orgId, Set<Long> dataIds);


    /**
     * 查询多个数据的分配情况
     *
     * @param orgId
     * @param masterIds
     * @return key:mid value:set(orgid)
     */
    Map<Long, Set<Long>> queryAssignRelationByMid(long orgId, List<Object> masterIds);


    /**
     * Returns a DataSet for the given numbers and long argument, which the caller should close, as
     * queryDataCreateByOrg does with its own DataSet.
     */
    DataSet queryAssignDataByNumbers(long field, List<Object> numbers);

    /**
     * 查询现金流量项目数据可以使用的业务组织
     *
     * @param orgId
     * @param nums
     * @return
     */
    Map<String, Set<Long>> queryAssignDataId(long orgId, String[] nums);

    /**
     * 上一个版本
     *
     * @param orgId
     * @param number
     * @return
     */
    Optional<DynamicObject> findPreVersion(long orgId, String number);

    /**
     * 新增关系设置
     *
     * @param addInsertRows
     * @param addUpdateRows
     */
    void writeUseRange(final List<Object[]> addInsertRows, final List<Object[]> addUpdateRows);


    /**
     * 清除使用范围
     *
     * @param deleteRows
     */
    void deleteUseRange(final List<Object[]> deleteRows);

    /**
     * 现金流量项目在指定的财务组织内是否已经向下分配过了（以使用组织的分配记录为标准）
     *
     * @param itemId 现金流量项目id
     * @param createOrgId 创建组织id
     * @return
     */
    default boolean isAssigned(long itemId, long createOrgId) {
        // Queries the assignment of this one item under entity gl_cashflowitem in app gl, with
        // createOrgId as the assigning org.
        AssignQueryResponse queryResponse = BaseDataServiceHelper.assignQueryByData(Collections.singletonList(itemId), "gl_cashflowitem",
                createOrgId, "gl");
        // A failed query response is treated as not assigned rather than raising an error.
        if (queryResponse.isSuccess()) {
            // The response data maps item id to assigned org ids, so a missing key yields null
            // here.
            List<Long> assignOrgs = queryResponse.getData().get(itemId);
            // Counts as assigned only if at least one org is listed; null and empty both give
            // false.
            return null != assignOrgs && !assignOrgs.isEmpty();
        }
        return false;
    }

    /**
     * 查询创建组织下的指定编码的数据,k:number 数据相关的数据范围
     *
     * @param orgId
     * @param nums
     * @return
     */
    default Map<String, Set<Long>> queryDataCreateByOrg(final long orgId, final String[] nums) {
        // Values are bound through SqlBuilder parameters instead of being concatenated into the
        // SQL text.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid,a.fnumber from t_gl_cashflowitem a  ");
        sqlBuilder.append(" where a.fcreateorgid = ? ", orgId);
        // appendIn expands the numbers into an IN condition, and the rows are limited to items
        // created by orgId.
        sqlBuilder.appendIn(" and a.fnumber ", nums);
        // One number can map to several item ids, hence a set per number; no matching rows give an
        // empty map.
        final Map<String, Set<Long>> assignOrgUseregDatas = new HashMap<>(16);

        // try-with-resources closes the DataSet even if reading a row throws.
        try (final DataSet dataSet = DB.queryDataSet("ICashflowItemUseRelationService.queryDataCreateByOrg", DBRoute.of("gl"), sqlBuilder)) {
            for (final Row row : dataSet) {
                // computeIfAbsent creates the set on the first row for a number, and repeated ids
                // collapse in the HashSet.
                assignOrgUseregDatas.computeIfAbsent(row.getString("fnumber"), k -> new HashSet<>()).add(row.getLong("fid"));
            }
        }
        return assignOrgUseregDatas;
    }


    /**
     * Wraps the single org id in a singleton list and delegates.
     */
    default DataSet queryDataInfoByNumber(long useOrgId, List<String> number, String selectField){
        return this.queryDataInfoByNumber(Collections.singletonList(useOrgId), number, selectField);
    }

    /**
     * Delegates with a top of -1 as the row limit argument.
     */
    default DataSet queryDataInfoByNumber(List<Long> useOrgId, List<String> number, String selectField){
        return this.queryDataInfoByNumber(useOrgId, number, selectField, -1);
    }

    default DataSet queryDataInfoByNumber(List<Long> useOrgId, List<String> number, String selectField, int top) {
        List<QFilter> filters = new ArrayList<>(2);
        // Restricts rows to gl_cashflowitem data that the given orgs may use.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", useOrgId,false);
        filters.add(filter);
        // A null number list skips the number filter, so all items visible to the orgs are
        // queried.
        if(number!=null){
            filters.add(new QFilter("number","in", number));
        }
        // No order-by is passed, so row order is left to the query, and the DataSet is returned
        // open for the caller to close.
        DataSet dataSet = QueryServiceHelper.queryDataSet("ICashflowItemUseRelationService.queryDataInfoByNumber", "gl_cashflowitem", selectField, filters.toArray(new QFilter[0]), null, top);
        return dataSet;
    }
}
