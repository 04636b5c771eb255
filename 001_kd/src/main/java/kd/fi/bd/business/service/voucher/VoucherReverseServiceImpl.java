/*
 * Records and checks reversal links between vouchers in gl_reverserelation. saveReverseRelation
 * writes one effective record for each source/target pair. getUnableReversedVchIds reads those
 * records back and flags source vouchers that were already reversed through the other route,
 * picking the route by whether the targets are DAP vouchers.
 */
package kd.fi.bd.business.service.voucher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.vo.ReverseRelationVO;
import kd.fi.bd.interfaces.service.voucher.IVoucherReverseService;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.ReverseRelationUtil;

public class VoucherReverseServiceImpl implements IVoucherReverseService {

    private static final String IS_EFFECTIVE = "iseffective";

    @Override
    public Map<Long, String> getUnableReversedVchIds(Collection<Long> ids, boolean createFromGL) {
        // An empty or null ID collection is rejected with IllegalArgumentException.
        if (CollectionUtils.isEmpty(ids)) {
            throw new IllegalArgumentException("ids is empty");
        }
        Map<Long, Set<Long>> srcVchIdToAgainstVchIdMap = new HashMap<>(8);
        // 查询冲销源凭证对应的目标凭证
        DataSet dataSet = BatchProcessUtil.batchQueryDataSet(ids, batchData ->
                QueryServiceHelper.queryDataSet(VoucherReverseServiceImpl.class.getName(),
                        "gl_reverserelation",
                        String.join(",", "srcentity", "targentity"),
                        new QFilter[]{new QFilter("srcentity", "in", batchData)}, null));
        // The data set is closed in the finally block even when reading a row fails.
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                srcVchIdToAgainstVchIdMap.computeIfAbsent(row.getLong("srcentity"), k -> new HashSet<>()).add(row.getLong("targentity"));
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // 从dap凭证库查询dap凭证集合
        Set<Long> fromDapVchIdSet = ReverseRelationUtil.getVoucherIdFromDap(srcVchIdToAgainstVchIdMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));

        Map<Long, String> result = new HashMap<>(8);
        // One message serves every flagged voucher and is chosen by createFromGL, telling the
        // caller which route earlier reversals used.
        String errMsg = createFromGL ? ResManager.loadKDString("该凭证已通过事件发起冲销，请继续通过事件发起冲销。",
                "VoucherReverseServiceImpl_0", "fi-bd-common", new Object[0])
                : ResManager.loadKDString("该凭证已被总账冲销，请继续在总账进行冲销。",
                "VoucherReverseServiceImpl_1", "fi-bd-common", new Object[0]);
        srcVchIdToAgainstVchIdMap.forEach((sourceVchId, againstVchIds) -> {
            // 目标是dap凭证
            boolean isDapVoucher = fromDapVchIdSet.containsAll(againstVchIds);
            if (!againstVchIds.isEmpty() && createFromGL == isDapVoucher) {
                result.put(sourceVchId, errMsg);
            }
        });

        return result;
    }

    @Override
    public void saveReverseRelation(Collection<ReverseRelationVO> relations) {
        // Null or empty input does nothing.
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }

        List<DynamicObject> relationDynList = new ArrayList<>();
        relations.forEach(relation -> {
            DynamicObject relationDyn = BusinessDataServiceHelper.newDynamicObject("gl_reverserelation");
            relationDyn.set("srcentity", relation.getSourceVoucherId());
            relationDyn.set("targentity", relation.getTargetVoucherId());
            relationDyn.set("againsttype", relation.getAgainstType());
            // Every newly saved relation is marked effective.
            relationDyn.set(IS_EFFECTIVE, true);
            relationDynList.add(relationDyn);
        });
        if (CollectionUtils.isNotEmpty(relationDynList)) {
            SaveServiceHelper.save(relationDynList.toArray(new DynamicObject[0]));
        }
    }
}
