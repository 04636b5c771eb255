/*
 * Reports whether the cash flow table holds any row for the business item, optionally narrowed to
 * the given orgs and periods, and stops at the first match.
 */
package kd.fi.bd.cfversion.bizchecker;

import java.util.List;

import kd.bos.db.SqlBuilder;
import kd.bos.util.CollectionUtils;

/**
 * 现金流量主表
 */
public class CashflowBalChecker implements ExistBizChecker {

    @Override
    public boolean isExist(List<Object> useOrgIds, long bizCfitemId, long assitCfitemId, List<Object> targetPeriodIds) {
        // 检查现金流量表中是否有该现金流量项目的数据
        if (bizCfitemId == 0) {
            // A zero business item id short-circuits to false with no database call.
            return false;
        }
        SqlBuilder balSql = new SqlBuilder();
        balSql.append("select TOP 1 fid from t_gl_cashflow where ");
        balSql.append(" fcfitemid = ? ", new Object[]{bizCfitemId});
        // An empty org list drops the org filter, so the search spans every org; the period list
        // works the same way.
        if (CollectionUtils.isNotEmpty(useOrgIds)) {
            balSql.appendIn(" and forgid", useOrgIds);
        }
        if (CollectionUtils.isNotEmpty(targetPeriodIds)) {
            balSql.appendIn(" and fperiodid ", targetPeriodIds);
        }
        return executeSql(balSql);
    }
}
