/*
 * Checks distributed transactions from four voucher scenes for failure or long runs in the past
 * week. It first maps the scene codes to scene ids, then queries t_cbs_dtx_transaction for
 * matching scene ids, then loads the code and name of each scene found. It passes when any step
 * finds nothing. Otherwise it logs the tenant, saves a failed result listing the scenes, and
 * returns false.
 */
package kd.fi.bd.checktools.dtx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.checktools.asstacttype.AccountingDimensionCheckTask;

/**
 * 扫描特定dtx事务，统计过去一周内可能存在失败或者执行时间超过一天的分布式事务。
 *
 */
public class DtxFailedCheck implements FIDataCheckTask {
    private final Log logger = LogFactory.getLog(AccountingDimensionCheckTask.class);

    /**
     * Only transactions from scenes with these codes are checked; the codes are turned into scene
     * ids before the transaction query.
     */
    private static final String[] SCENES_NUMBER = {"adjust_voucher","delete_voucher","submit_voucher","modify_voucher"};

    @Override
    public boolean execute() {
        DynamicObjectCollection BusinessScenes = QueryServiceHelper.query("bos_kdtx_scenes",
                String.join(",", "id"),
                new QFilter("code","in",SCENES_NUMBER).toArray());
        List<Long> ScenesTx = BusinessScenes.stream().map(s -> s.getLong("id")).collect(Collectors.toList());

        // 统计过去一周内可能存在失败或者执行时间超过一天的分布式事务。
        String sql = "/*dialect*/SELECT distinct fscenes_tx_id FROM t_cbs_dtx_transaction " +
                "WHERE (EXTRACT(DAY FROM (fupdate_time - fcreate_time)) > 1 OR fstatus IN ('6', '7')) " +
                "AND EXTRACT(DAY FROM( NOW() - fcreate_time)) <= 7";

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(sql);
        // The scene-id IN clause is appended after the time and status conditions, so only the
        // four voucher scenes are scanned.
        sqlBuilder.appendIn("AND fscenes_tx_id", ScenesTx.toArray());

        // try-with-resources closes the query DataSet on every return path.
        try (DataSet dataSet = DB.queryDataSet(DtxFailedCheck.class.getName(), DBRoute.base, sqlBuilder)) {
            DataSet copy = dataSet.copy();
            if (copy.isEmpty()) {
                return true;
            }
            Iterator<Row> iterator = copy.iterator();
            List<String> failedScenesTx = new ArrayList<>();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // Ids are read as strings and reused as the id filter on bos_kdtx_scenes below.
                failedScenesTx.add(row.getString("fscenes_tx_id"));
            }

            if (CollectionUtils.isEmpty(failedScenesTx)) {
                return true;
            }

            RequestContext rc = RequestContext.get();
            String tenantId = rc.getTenantId();

            DynamicObjectCollection query = QueryServiceHelper.query("bos_kdtx_scenes", String.join(",", "code", "name"),
                    new QFilter("id", "in", failedScenesTx).toArray());
            // If none of the returned ids resolves to a scene, the check still passes.
            if (query.size() == 0) {
                return true;
            }

            String tenantName = rc.getTenantInfo().getName();
            StringBuilder sb = new StringBuilder();
            logger.error(
                    "###### Distributed transactions that failed or took more than one day to execute in the past week are displayed in the scheduling task result. Please check in time! [tenantId:"
                            + tenantId + ",tenantName:" + tenantName + "]");
            sb.append(ResManager.loadKDString(
                    "分布式事务工具检查出过去一周内可能存在失败或者执行时间超过一天的分布式事务。 业务场景编码、名称如下：", "DtxFailedCheck_1",
                    "fi-bd-common"));
            sb.append("\n");

            // Each scene becomes "code, name", and scenes are separated by "; ", for example
            // "submit_voucher, Submit; delete_voucher, Delete".
            List<String> failedScenesTxCodeName = query.stream().map(x -> String.join(", ", x.getString("code"), x.getString("name")))
                    .collect(Collectors.toList());

            sb.append(String.join("; ", failedScenesTxCodeName));
            // The key DtxFailedCheck and the module fibd identify this check in the saved results.
            FIDataCheckUtil.saveResult("DtxFailedCheck", "fibd", false, sb.toString(), "DtxFailedCheck");
            return false;
        }
    }
}
