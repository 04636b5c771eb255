/*
 * Reports whether initial cash flow balances exist for the assist item; this check is keyed by the
 * assist id, not the business id. It first keeps only those given orgs that have a gl_accountbook
 * with cashinitperiod above 0. It then looks for a t_gl_initcashflow row that is not deleted and
 * is joined to the org's account book of the same book type.
 */
package kd.fi.bd.cfversion.bizchecker;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 初始化台账
 */
public class InitCashflowChecker implements ExistBizChecker {
    @Override
    public boolean isExist(List<Object> useOrgIds, long bizCfitemId, long assitCfitemId, List<Object> targetPeriodIds) {
        // A zero assist item id gives false without any query.
        if (assitCfitemId == 0) {
            return false;
        }
        List<Object> newOrgIds = getSetInitPeriodOrgIds(useOrgIds);
        // If none of the orgs has an initial period set, no initial data can match, so the cash
        // flow query is skipped.
        if (newOrgIds.isEmpty()) {
            return false;
        }
        //t_gl_initcashflow.fcfitemid、t_gl_initcashflow.forgid、t_gl_initcashflow.fbooktypeid、t_gl_accountbooks.fstartperiodid
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select TOP 1 b.fid from t_gl_initcashflow as  b ");
        sqlBuilder.append(" inner join t_bd_accountbooks as a on b.forgid=a.forgid ");
        sqlBuilder.append(" and b.fbooktypeid = a.fbookstypeid where ");
        sqlBuilder.append(" b.fcfitemid = ? ", new Object[]{assitCfitemId});
        sqlBuilder.append(" and b.ftabdelete = ? ", new Object[]{'0'});
        if (CollectionUtils.isNotEmpty(targetPeriodIds)) {
            // Periods are matched against the account book's start period, so a hit means the book
            // starts in one of the target periods.
            sqlBuilder.appendIn(" and a.fstartperiodid ", targetPeriodIds);
        }
        if (CollectionUtils.isNotEmpty(newOrgIds)) {
            sqlBuilder.appendIn(" and b.forgid ", newOrgIds);
        }
        return executeSql(sqlBuilder);
    }

    /**
     * 查看组织列表中设置初始化期间的组织
     * @param useOrgIds 组织
     * @return 设置了初始化期间的组织
     */
    protected List<Object> getSetInitPeriodOrgIds(List<Object> useOrgIds) {
        // Keeps org ids from gl_accountbook rows where cashinitperiod is above 0; an org is added
        // once per matching book, so the list can hold duplicates.
        QFilter filter = new QFilter("cashinitperiod", ">", 0L);
        QFilter forg = new QFilter("org", "in", useOrgIds);
        List<Object> newOrgIds = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryBook", "gl_accountbook", "org", new QFilter[]{filter, forg}, null)) {
            for (Row row : ds) {
                newOrgIds.add(row.getLong("org"));
            }
        }
        return newOrgIds;
    }
}
