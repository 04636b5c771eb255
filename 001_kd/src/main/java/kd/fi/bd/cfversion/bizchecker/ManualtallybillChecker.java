/*
 * Reports whether a manual split bill exists whose entry uses the assist item as its main cash
 * flow item, for one of the given tally companies and optionally within the given periods.
 */
package kd.fi.bd.cfversion.bizchecker;

import java.util.List;

import kd.bos.db.SqlBuilder;
import kd.bos.util.CollectionUtils;

/**
 * 手工拆分
 */
public class ManualtallybillChecker implements ExistBizChecker {

    @Override
    public boolean isExist(List<Object> useOrgIds, long bizCfitemId, long assitCfitemId, List<Object> targetPeriodIds) {
        // 检查手工拆分
        if (assitCfitemId == 0 || useOrgIds.isEmpty()) {
            // Unlike the balance and log checks, an empty org list gives false, because the query
            // opens with the IN clause on ftallycompany.
            return false;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.appendIn("select TOP 1 v.fid from t_fr_manutalbill v inner join t_fr_manutalentry ve on v.fid=ve.fid where ftallycompany ", useOrgIds);
        sqlBuilder.append(" and fmaincfitem = ?", new Object[]{assitCfitemId});
        if (CollectionUtils.isNotEmpty(targetPeriodIds)) {
            sqlBuilder.appendIn(" and v.fperiod ", targetPeriodIds);
        }
        return executeSql(sqlBuilder);
    }
}
