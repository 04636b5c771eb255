/*
 * Looks up links between vouchers in two ways: reverse relations in the gl_reverserelation entity,
 * queried from either side, and links from ledger vouchers to event accounting through a remote
 * DAP query service. Each public method returns an empty, modifiable collection without querying
 * when given an empty collection; a null collection fails at isEmpty. Callers see failures of the
 * remote service only as a localized KDBizException.
 */
package kd.fi.bd.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReverseRelationUtil {

    private static final Log logger = LogFactory.getLog(ReverseRelationUtil.class);

    /**
     * 通过对冲分录获取源分录
     * <p>
     * 如果没有找到对冲分录对应的源分录，也不报错，给出的返回值是“没有对应的关联”；
     * 如果找到多个，则保留最后读到的一个
     *
     * @param againstVoucherIds 对冲分录Id
     * @return map key:对冲分录id, value:源分录id
     */
    public static Map<Long, Long> getSourceVoucherIds(Collection<Long> againstVoucherIds) {

        Map<Long, Long> result = new HashMap<>(8);
        if (againstVoucherIds.isEmpty()) {
            return result;
        }

        // Reads only srcentity and targentity of the rows whose targentity is among the given ids.
        // try-with-resources closes the DataSet even if reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ReverseRelationUtil.class.getName(), "gl_reverserelation",
                String.join(",", "srcentity", "targentity"),
                new QFilter[]{new QFilter("targentity", "in", againstVoucherIds)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Ids with no matching row are simply absent from the map. For example, input {1,
                // 2} with a single row of target 1 and source 7 gives {1=7}.
                result.put(row.getLong("targentity"), row.getLong("srcentity"));
            }
        }

        return result;
    }

    /**
     * 通过源分录获取所有反冲分录
     *
     * @param sourceVoucherIds 源分录Id
     * @return 一条源分录对应多个反冲分录，没有产生关联的源分录不在结果中。
     */
    public static Map<Long, Set<Long>> getReverseVoucherIds(Collection<Long> sourceVoucherIds) {

        Map<Long, Set<Long>> result = new HashMap<>(8);
        if (sourceVoucherIds.isEmpty()) {
            return result;
        }

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ReverseRelationUtil.class.getName(), "gl_reverserelation",
                String.join(",", "srcentity", "targentity"),
                new QFilter[]{new QFilter("srcentity", "in", sourceVoucherIds)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Rows are grouped by source, and a repeated target under one source collapses in
                // the HashSet. For example, rows (7,1), (7,2), (7,1) give {7=[1, 2]}.
                result.computeIfAbsent(row.getLong("srcentity"), k -> new HashSet<>()).add(row.getLong("targentity"));
            }
        }

        return result;
    }

    /**
     * 核心账簿的凭证与事件会计的关联关系查询
     * <p>
     * 通过核心账簿的凭证分录Id，获取DAP关联的凭证Id
     *
     * @param voucherIds 核心账簿凭证分录Id
     * @return DAP关联的凭证Id
     */
    public static Set<Long> getVoucherIdFromDap(Collection<Long> voucherIds) {

        Set<Long> result = new HashSet<>(8);

        if (voucherIds.isEmpty()) {
            return result;
        }

        // Copied into a HashSet because the helper takes a Set; duplicate ids in the input drop
        // out.
        BillToVchRelationDto billToVchRelationDto = getBillToVchRelationDtoByVchIDSet(new HashSet<>(voucherIds));

        for (BillToVchRelationDto.BillToVoucherRelation billToVoucherRelation : billToVchRelationDto) {
            result.add(billToVoucherRelation.getVoucherId());
        }

        return result;

    }

    public static boolean isCreateFromDap(long id) {
        // True when the DAP service reports at least one relation for this single voucher id.
        return !getVoucherIdFromDap(Collections.singleton(id)).isEmpty();
    }

    /**
     * @param voucherIds 核心账簿凭证分录Id
     * @return DAP单据与凭证的关联关系
     */
    private static BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Set<Long> voucherIds) {

        try {
            BillToVchRelationDto result = (BillToVchRelationDto) DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getBillToVchRelationDtoByVchIDSet", new Object[]{voucherIds});
            return result;
        } catch (Exception e) {
            logger.error(e);
            // Any failure inside the try, including a returned object that fails the cast, is
            // logged and turned into a KDBizException.
            throw new KDBizException(ResManager.loadKDString("调用“事件会计服务”异常，请联系管理员排查。", "DAPServiceImpl_0", "fi-gl-common"));
        }
    }
}
