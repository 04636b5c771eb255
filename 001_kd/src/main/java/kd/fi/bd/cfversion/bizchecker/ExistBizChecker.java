/*
 * Common contract for business-data checks: each implementation builds one query and hands it to
 * executeSql, which runs it on the gl route.
 */
package kd.fi.bd.cfversion.bizchecker;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 *  检查是否存在业务数据
 */
public interface ExistBizChecker {
    /**
     * 数据库路由
     */
    DBRoute route = DBRoute.of("gl");

    boolean isExist(List<Object> useOrgIds, long bizCfitemId, long assitCfitemId, List<Object> targetPeriodIds);

    /**
     * 执行sql，判断是否查询到数据
     */
    default boolean executeSql(SqlBuilder sqlBuilder) {
        // The data set is closed by try-with-resources, and the result is true as soon as one row
        // exists.
        try (DataSet ds = DB.queryDataSet("CashflowChecker", route, sqlBuilder)) {
            return ds.hasNext();
        }
    }
}
