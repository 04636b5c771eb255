/*
 * Implements the assist-adding service. Tree building, version resolution, assist inclusion and
 * business checks are passed straight to utility classes. The single-item query and the three bulk
 * loads are done here, and the bulk loads share one private helper that differs only in entity
 * name.
 */
package kd.fi.bd.cfversion.addassist;

import com.google.common.base.Preconditions;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.CashflowBizCheckUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgCfitemOwnershipVO;
import kd.fi.bd.vo.OrgVO;

public class CfitemAddingAssistServiceImpl implements CfitemAddingAssistService {

    @Override
    public DynamicObject queryCfitemObj(long itemId, String... fields) {
        // A null varargs array is rejected here; String.join below would otherwise throw a less
        // clear NullPointerException.
        Preconditions.checkArgument(Objects.nonNull(fields));

        return QueryServiceHelper.queryOne("gl_cashflowitem", String.join(",", fields),
                new QFilter("id", "=", itemId).toArray());
    }

    @Override
    public BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(final int orgViewId, final long orgId) {
        // The primitive org id is boxed, so this Optional is never empty.
        return BDUtil.buildSubTreeByOrgId(orgViewId, Optional.of(orgId));
    }

    @Override
    public BiTreeNode<String, CashflowItemVo> buildSubTreeByCfitemNumber(final String number, final String longNumber, List<Long> useOrgIdList) {
        return CashflowItemVersionUtil.buildSubTreeByCfitemNumber(number, longNumber, useOrgIdList);
    }

    @Override
    public Map<Long, OrgCfitemOwnershipVO> getAllSubLatestCfitemInfoInUseOrgRange(final long rootId, final List<Long> useOrgIdRange, final Date versionDate) {
        return CashflowItemVersionUtil.getAllSubLatestCfitemInfoInUseOrgRange(rootId, useOrgIdRange, versionDate);
    }

    @Override
    public Map<Long, DynamicObject> loadCfitemIdDynObjMap(Collection<Long> cfitemIds) {
        return this.loadIdDynObjMap(cfitemIds, "gl_cashflowitem");
    }

    @Override
    public Map<Long, DynamicObject> loadOrgIdDynObjMap(Collection<Long> orgIds) {
        return this.loadIdDynObjMap(orgIds, "bos_org");
    }

    @Override
    public Map<Long, DynamicObject> loadAssistIdDynObjMap(Collection<Long> assistIds) {
        return this.loadIdDynObjMap(assistIds, "bd_asstacttype");
    }

    @Override
    public Map<Long, Map<String, Boolean>> isCfitemIncludeAssist(Map<Long, OrgCfitemOwnershipVO> orgCfitemDetailMap, final List<AssistEntryVO> assisttypes) {
        return CashflowItemVersionUtil.isCfitemIncludeAssist(orgCfitemDetailMap, assisttypes);
    }

    @Override
    public Table<Long, Long, Integer> batchCheckAfterSpecificDate(Map<Long, Set<Long>> orgCfitemMap, final Date versionDate) {
        return CashflowBizCheckUtil.batchCheckAfterSpecificDate(orgCfitemMap, versionDate);
    }

    /**
     * Loads full business objects for the given ids of one entity type and indexes them by their
     * "id" field.
     */
    private Map<Long, DynamicObject> loadIdDynObjMap(Collection<Long> ids, String entityName) {
        // toArray() is called on the collection, so a null collection throws before any load is
        // attempted.
        DynamicObject[] loadDatas = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        // The merge function keeps the later object when two have the same id, so duplicates never
        // make toMap throw IllegalStateException.
        return Arrays.stream(loadDatas).collect(Collectors.toMap(x-> x.getLong("id"), x -> x, (oldVal, newVal) -> newVal));
    }
}
