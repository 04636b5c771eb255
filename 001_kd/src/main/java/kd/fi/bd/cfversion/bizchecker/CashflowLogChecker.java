/*
 * Reports whether the cash flow log table still holds an uncalculated row (fcalculated '0') for
 * the business item, optionally narrowed to the given orgs and periods, and stops at the first
 * match.
 */
package kd.fi.bd.cfversion.bizchecker;

import java.util.List;

import kd.bos.db.SqlBuilder;
import kd.bos.util.CollectionUtils;

/**
 * 现金流量日志表
 */
public class CashflowLogChecker implements ExistBizChecker {

    @Override
    public boolean isExist(List<Object> useOrgIds, long bizCfitemId, long assitCfitemId, List<Object> targetPeriodIds) {
        // 检查现金流量日志表中未计算的记录
        if (bizCfitemId == 0) {
            // A zero business item id gives false before any SQL is built.
            return false;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select TOP 1 fid from t_gl_cashflow_log where ");
        sqlBuilder.append("fcalculated = '0' ");
        sqlBuilder.append(" and fcfitemid = ?", new Object[]{bizCfitemId});
        // Empty org or period lists leave that filter out and widen the search, rather than
        // matching nothing.
        if (CollectionUtils.isNotEmpty(useOrgIds)) {
            sqlBuilder.appendIn(" and forgid ", useOrgIds);
        }
        if (CollectionUtils.isNotEmpty(targetPeriodIds)) {
            sqlBuilder.appendIn(" and fperiodid ", targetPeriodIds);
        }
        return executeSql(sqlBuilder);
    }
}
