/*
 * Serves the assist-adding context with base data for its inputs. It forwards tree building,
 * org-to-account ownership, assist inclusion checks and business-use checks to BDUtil and
 * AccountBizCheckUtil. It also loads account view, organization and assist type records by id. The
 * class holds no state, so its methods can be called in any order.
 */
package kd.fi.bd.accversion;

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
import kd.fi.bd.util.AccountBizCheckUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

public class AddingAssistServiceImpl implements AddingAssistService {

    @Override
    public DynamicObject queryAccountDynObj(long accountId, String... fields) {
        // A null varargs array fails here with IllegalArgumentException before any query runs.
        // Otherwise the names are joined into one select list, e.g. ("number", "longnumber",
        // "ctrlstrategy") becomes "number,longnumber,ctrlstrategy".
        Preconditions.checkArgument(Objects.nonNull(fields));
        return QueryServiceHelper.queryOne("bd_accountview", String.join(",", fields),
                new QFilter("id", "=", accountId).toArray());
    }

    @Override
    public BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(int orgViewId, long rootOrgId) {
        // rootOrgId is a primitive, so Optional.of can never receive null here. orgViewId picks
        // which organization view the subtree is built from.
        return BDUtil.buildSubTreeByOrgId(orgViewId, Optional.of(rootOrgId));
    }

    @Override
    public BiTreeNode<String, AccountVO> buildSubTreeByAccountNumber(long accountTableId,
                                                                     String accountNumber,
                                                                     String longnumber,
                                                                     List<Long> useOrgIdList) {
        return BDUtil.buildSubTreeByAccountNumber(accountTableId, accountNumber, longnumber, useOrgIdList);
    }

    @Override
    public Map<Long, OrgAccOwnershipVO> getAllSubLatestAccountInfoInUseOrgRange(
            long rootAccountId, List<Long> useOrgIdList, Date versionDate) {
        return BDUtil.getAllSubLatestAccountInfoInUseOrgRange(rootAccountId, useOrgIdList, versionDate);
    }

    @Override
    public Map<Long, DynamicObject> loadAccountIdDynObjMap(Collection<Long> accountIds) {
        // bd_accountview is the account view entity, so keys are account view ids rather than
        // account numbers.
        return loadIdDynObjMap(accountIds, "bd_accountview");
    }

    @Override
    public Map<Long, DynamicObject> loadOrgIdDynObjMap(Collection<Long> orgIds) {
        return loadIdDynObjMap(orgIds, "bos_org");
    }

    @Override
    public Map<Long, DynamicObject> loadAssistIdDynObjMap(Collection<Long> assistIds) {
        return loadIdDynObjMap(assistIds, "bd_asstacttype");
    }

    @Override
    public Map<Long, Map<String, Boolean>> isAccountIncludeAssist(
            Map<Long, OrgAccOwnershipVO> orgNumberIdMap, List<AssistEntryVO> addingAssitList) {
        return BDUtil.isAccountIncludeAssist(orgNumberIdMap, addingAssitList);
    }

    @Override
    public Table<Long, Long, Integer> batchCheckAfterSpecificDate(Map<Long, Set<Long>> orgAccountMap, Date versionDate) {
        return AccountBizCheckUtil.batchCheckAfterSpecificDate(orgAccountMap, versionDate);
    }

    /**
     * Loads every id in one batch call and keys the returned objects by their own "id" field. The
     * map holds only what load returns. If two returned objects share an id, the merge function
     * keeps the later one instead of letting toMap throw IllegalStateException.
     */
    private Map<Long, DynamicObject> loadIdDynObjMap(Collection<Long> ids, String entityName) {
        DynamicObject[] loadDatas = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        return Arrays.stream(loadDatas).collect(Collectors.toMap(
                x -> x.getLong("id"),
                x -> x, (oldVal, newVal) -> newVal));
    }

}
