/*
 * Reports whether a temporary voucher for the given orgs references the assist item, in two steps.
 * The cash flow index table first supplies voucher ids. Only when periods are given are those ids
 * checked against the periods in t_gl_voucher.
 */
package kd.fi.bd.cfversion.bizchecker;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.util.CollectionUtils;

/**
 * 临时凭证
 */
public class TempVoucherChecker implements ExistBizChecker {

    @Override
    public boolean isExist(List<Object> useOrgIds, long bizCfitemId, long assitCfitemId, List<Object> targetPeriodIds) {
        // 检查临时凭证
        if (assitCfitemId == 0 || useOrgIds.isEmpty()) {
            // A zero assist id or an empty org list gives false before any query.
            return false;
        }
        // 先查询索引表，再根据索引表查询临时凭证
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Unlike the other checks, this query has no TOP 1, because every matching voucher id is
        // needed for the second step.
        sqlBuilder.appendIn("select fvoucherid from t_gl_tempvoucher_cf_index where forgid", useOrgIds);
        sqlBuilder.append(" and fcashflowitemid=?", new Object[]{assitCfitemId});
        // 查询索引表中的凭证id, 如果没有直接返回false
        DataSet ds = DB.queryDataSet("temvoucherchecker", DBRoute.of("gl"), sqlBuilder);
        List<Object> ids;
        try {
            ids = new ArrayList<>();
            for (Row row : ds) {
                ids.add(row.getLong("fvoucherid"));
            }
            if (ids.isEmpty()) {
                return false;
            }
            // 查询是否在期间中，如果期间为空，则返回true
            if (CollectionUtils.isEmpty(targetPeriodIds)) {
                // With no target periods, any indexed voucher counts, so the period query is
                // skipped.
                return true;
            }
            sqlBuilder = new SqlBuilder();
            sqlBuilder.appendIn("select top 1 fid from t_gl_voucher where fid ", ids);
            sqlBuilder.appendIn(" and fperiodid", targetPeriodIds);
            return executeSql(sqlBuilder);
        } finally {
            // The first data set is closed here on every path, including the early returns.
            if (ds != null) {
                ds.close();
            }
        }
    }

}
