/*
 * Answers whether cash flow items are still referenced by financial data. Each getExist method
 * runs one grouped SQL query on the fi route against a ledger table, optionally narrowed to given
 * orgs, and returns the item ids found; all but the org-batched opening query go through
 * PerformanceMonitor.watch. existsBizOnOrg uses the item's control strategy to pick which item
 * versions and orgs to check, then calls existOnLaterPeriods. That method resolves the master id
 * and later periods, then asks the static checker list in order until one reports data. Results of
 * existsBizOnOrg are kept in ThreadCache per thread.
 */
package kd.fi.bd.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.cfversion.bizchecker.CashflowBalChecker;
import kd.fi.bd.cfversion.bizchecker.CashflowLogChecker;
import kd.fi.bd.cfversion.bizchecker.ExistBizChecker;
import kd.fi.bd.cfversion.bizchecker.InitCashflowChecker;
import kd.fi.bd.cfversion.bizchecker.ManualtallybillChecker;
import kd.fi.bd.cfversion.bizchecker.TempVoucherChecker;

public class CashflowItemCheckUtil {

    /**
     * 初始化的现金流量异常处理--- 查询期初
     * @param cfItemIds
     * @return
     */
    public static List<Long> getExistInitCashflow(List<Long> cfItemIds) {
        // With no ids there is nothing to match, so no query runs and a new empty list is
        // returned.
        if (cfItemIds.size() == 0) {
            return new ArrayList<>(1);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fcfitemid from t_gl_initcashflow where ");
        sqlBuilder.appendIn("fcfitemid ", new ArrayList<Object>(cfItemIds));
        // Grouping by the item column makes each matched id appear once in the result, however
        // many rows reference it.
        sqlBuilder.append("group by fcfitemid");
        return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> existIds = new ArrayList<Long>(16);
                while (rs.next()) {
                    // Column 1 is the only selected column, the item id.
                    existIds.add(rs.getLong(1));
                }
                return existIds;
            }
        }), 10, sqlBuilder);
    }

    /**
     * 查询凭证中现金流量项目记录
     * @param cfItemIds
     * @return
     */
    public static List<Long> getExistSaveVoucher(List<Long> cfItemIds) {
        if (cfItemIds.size() == 0) {
            return new ArrayList<>(1);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // This has the same shape as getExistInitCashflow but reads the temporary voucher cash
        // flow index table, whose item column is fcashflowitemid.
        sqlBuilder.append("select fcashflowitemid from t_gl_tempvoucher_cf_index where");
        sqlBuilder.appendIn("fcashflowitemid ", new ArrayList<Object>(cfItemIds));
        sqlBuilder.append("group by fcashflowitemid");
        return PerformanceMonitor
                .watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet rs) throws Exception {
                        List<Long> existIds = new ArrayList<Long>(16);
                        while (rs.next()) {
                            existIds.add(rs.getLong(1));
                        }
                        return existIds;
                    }
                }), 10, sqlBuilder);
    }

    /**
     * 查询现金流量表中现金流量项目记录
     * @param cfItemMasteridIds
     * @return
     */
    public static List<Long> getExistCashflow(List<Long> cfItemMasteridIds) {
        if (cfItemMasteridIds.size() == 0) {
            return new ArrayList<>(1);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fcfitemid from t_gl_cashflow where ");
        sqlBuilder.appendIn("fcfitemid ", new ArrayList<Object>(cfItemMasteridIds));
        sqlBuilder.append("group by fcfitemid");
        return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> existIds = new ArrayList<Long>(16);
                while (rs.next()) {
                    existIds.add(rs.getLong(1));
                }
                return existIds;
            }
        }), 10, sqlBuilder);
    }

    /**
     * 查询现金流量重算表单中现金流量项目记录
     * @param cfItemIds
     * @return
     */
    public static List<Long> getExistCashflowLog(List<Long> cfItemIds) {
        if (cfItemIds.size() == 0) {
            return new ArrayList<>(1);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fcfitemid from t_gl_cashflow_log where ");
        // Only log rows whose fcalculated flag is '0' are matched, so log entries already
        // recalculated are not reported.
        sqlBuilder.append("fcalculated = '0' ");
        sqlBuilder.appendIn("and fcfitemid ", new ArrayList<Object>(cfItemIds));
        sqlBuilder.append("group by fcfitemid");
        return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> existIds = new ArrayList<Long>(16);
                while (rs.next()) {
                    existIds.add(rs.getLong(1));
                }
                return existIds;
            }
        }), 10, sqlBuilder);
    }

    /**
     * 查询期初：按组织分批查询期初
     * @param cfItemIds
     * @param booktype
     * @param orgs
     * @return
     */
    public static List<Long> getExistInitCashflowByOrg(List<Long> cfItemIds, List<Long> booktype,
            List<Long> orgs) {
        // If either list is empty, no row can satisfy both IN clauses, so the query is skipped.
        if (cfItemIds.size() == 0 || orgs.size() == 0) {
            return new ArrayList<>(1);
        }
        // The lambda receives an org subset (splitOrg) and returns the ids found for it, while
        // every subset's query still carries the full item list; batchProcess gathers these lists
        // into result.
        List<List<Long>> result = BatchProcessUtil.batchProcess(orgs, splitOrg -> {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fcfitemid from t_gl_initcashflow where ");
            sqlBuilder.appendIn("forgid ", new ArrayList<Object>(splitOrg));
            sqlBuilder.appendIn(" and fcfitemid ", new ArrayList<Object>(cfItemIds));
            sqlBuilder.append("group by fcfitemid");
            return DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<List<Long>>() {
                @Override
                public List<Long> handle(ResultSet rs) throws Exception {
                    List<Long> existIds = new ArrayList<Long>(16);
                    while (rs.next()) {
                        existIds.add(rs.getLong(1));
                    }
                    return existIds;
                }
            });
        });

        // Concatenating the per-batch lists keeps repeats: an item found under orgs in two batches
        // is listed twice, because grouping only applies within one query.
        List<Long> existIds = new ArrayList<>();
        for (List<Long> list: result) {
            existIds.addAll(list);
        }
        return existIds;
    }

    /**
     * 查询暂存凭证
     * @param cfItemIds
     * @param orgs
     * @return
     */
    public static List<Long> getExistSaveVoucherByOrg(List<Long> cfItemIds, List<Long> orgs) {
        if (cfItemIds.size() == 0 || orgs.size() == 0) {
            return new ArrayList<>(1);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fcashflowitemid from t_gl_tempvoucher_cf_index where ");
        // The org and item filters are joined with and, so an id is returned only when a single
        // row has both an org in orgs and that item.
        sqlBuilder.appendIn("forgid ", new ArrayList<Object>(orgs));
        sqlBuilder.appendIn(" and fcashflowitemid ", new ArrayList<Object>(cfItemIds));
        sqlBuilder.append(" group by fcashflowitemid");
        return PerformanceMonitor
                .watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet rs) throws Exception {
                        List<Long> existIds = new ArrayList<Long>(16);
                        while (rs.next()) {
                            existIds.add(rs.getLong(1));
                        }
                        return existIds;
                    }
                }), 10, sqlBuilder);
    }

    /**
     * 现金流量表
     * @param cfItemMasteridIds
     * @param orgs
     * @return
     */
    public static List<Long> getExistCashflowByOrg(List<Long> cfItemMasteridIds, List<Long> orgs) {
        if (cfItemMasteridIds.size() == 0 || orgs.size() == 0) {
            return new ArrayList<>(1);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fcfitemid from t_gl_cashflow where ");
        sqlBuilder.appendIn("forgid ", new ArrayList<Object>(orgs));
        sqlBuilder.appendIn("and fcfitemid ", new ArrayList<Object>(cfItemMasteridIds));
        sqlBuilder.append("group by fcfitemid");
        return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> existIds = new ArrayList<Long>(16);
                while (rs.next()) {
                    existIds.add(rs.getLong(1));
                }
                return existIds;
            }
        }), 10, sqlBuilder);
    }

    /**
     * 现金流量重算记录表
     * @param cfItemIds
     * @param orgs
     * @return
     */
    public static List<Long> getExistCashflowLogByOrg(List<Long> cfItemIds, List<Long> orgs) {
        if (cfItemIds.size() == 0 || orgs.size() == 0) {
            return new ArrayList<>(1);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fcfitemid from t_gl_cashflow_log where ");
        sqlBuilder.appendIn("forgid ", new ArrayList<Object>(orgs));
        // The fcalculated = '0' condition sits between the two IN clauses, joined by and on both
        // sides, so all three must hold for a row.
        sqlBuilder.append("and fcalculated = '0' ");
        sqlBuilder.appendIn("and fcfitemid ", new ArrayList<Object>(cfItemIds));
        sqlBuilder.append("group by fcfitemid");
        return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> existIds = new ArrayList<Long>(16);
                while (rs.next()) {
                    existIds.add(rs.getLong(1));
                }
                return existIds;
            }
        }), 10, sqlBuilder);
    }

    /**
     * Loads the id of every account book type, using an empty filter array and an empty sort
     * string.
     */
    public static List<Long> getBookTypes() {
        List<Long> bookTypes = new ArrayList<>(1);
        try (DataSet ds = QueryServiceHelper
                .queryDataSet("CashflowItemCheckUtil", "bd_accountbookstype", "id", new QFilter[] {}, "")) {
            for (Row row : ds) {
                bookTypes.add(row.getLong("id"));
            }
        }

        return bookTypes;
    }

    /**
     * All callers share this list, and the static block fills it once; existOnLaterPeriods walks
     * it in insertion order and returns at the first checker that finds data, so the order decides
     * which checkers still run.
     */
    private static List<ExistBizChecker> checkers = new ArrayList<ExistBizChecker>(4);

    /**
     *    Checker 列表
     */
    static {
        checkers.add(new CashflowBalChecker());
        checkers.add(new InitCashflowChecker());
        checkers.add(new CashflowLogChecker());
        checkers.add(new TempVoucherChecker());
        checkers.add(new ManualtallybillChecker());
    }

    /**
     *  查询某个组织下，某天日期之后会有业务数据
     * @param masterId 基础资料ID
     * @param specificOrg
     * @param startDate
     * @return
     */
    public static boolean existsBizOnOrg(long masterId, long specificOrg, Date startDate) {
        // Example: masterId 100 and specificOrg 200 give the key "100-200-" followed by the date's
        // toString text; a null date becomes "null", so all null-date calls for that pair share
        // one answer.
        String key = String.join("-", String.valueOf(masterId), String.valueOf(specificOrg),
            String.valueOf(startDate));
        // Within one thread, repeated calls with the same key reuse the stored boolean instead of
        // querying again.
        boolean _isExistBiz = ThreadCache.get(key, () -> {
            // 1.先看项目的控制策略
            DynamicObject cfitem = QueryServiceHelper.queryOne("gl_cashflowitem", "ctrlstrategy",
                    new QFilter("id", QCP.equals, masterId).toArray());
            boolean _isExistBiz1 = false;
            // 2.1 共享类控制策略：对该项目的所有版本判断是否有数据
            if (AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(cfitem.getString("ctrlstrategy"))) {
                Set<Long> cfitemIdSet = QueryServiceHelper.query("gl_cashflowitem", "id",
                        new QFilter("masterid", QCP.equals, masterId).toArray()).stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
                for (long cfitemId : cfitemIdSet) {
                    if (existOnLaterPeriods(cfitemId, Collections.EMPTY_LIST, startDate)) {
                        _isExistBiz1 = true;
                        break;
                    }
                }
            } else {
                // 2.2 其他控制策略：对引用组织判断是否有数据
                Map<Long, Set<Long>> cfrelations =
                    CashflowItemVersionUtil.item2UserOrgRelation(masterId, specificOrg);
                // item2UserOrgRelation maps each item version id to its set of orgs; each version
                // is checked only against its own orgs, and an empty map leaves the result false.
                for (Map.Entry<Long, Set<Long>> cfIdUseOrgsEntry : cfrelations.entrySet()) {
                    long _Id = cfIdUseOrgsEntry.getKey();
                    if (CashflowItemCheckUtil.existOnLaterPeriods(_Id, new ArrayList<Object>(cfIdUseOrgsEntry.getValue()),
                        startDate)) {
                        _isExistBiz1 = true;
                        break;
                    }
                }
            }
            return _isExistBiz1;
        }, true);
        return _isExistBiz;
    }

    /**
     * 获取业务表在指定组织的后面期间存在记录,如果版本日期为空，则不限定期间
     * @param itemId
     * @param orgIds
     * @param versionDate
     * @return
     */
    public static boolean existOnLaterPeriods(long itemId, List<Object> orgIds, Date versionDate) {
        Set<Long> periods = new HashSet<>();
        QFilter fid = new QFilter("id", QCP.equals, itemId);
        // The checkers need both ids, so the master id is read from the gl_cashflowitem row of
        // this item.
        DynamicObject object = QueryServiceHelper.queryOne("gl_cashflowitem", "masterid", new QFilter[] {fid});
        long masterId = object.getLong("masterid");
        // With a null versionDate the set stays empty, so every checker receives an empty period
        // list.
        if (versionDate != null) {
            periods = BDUtil.getLaterCrossPeriods(versionDate);
        }

        for (ExistBizChecker checker : checkers) {
            // A fresh list is built from periods for each checker call.
            if (checker.isExist(orgIds, masterId, itemId, new ArrayList<>(periods))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取业务单元组织的上级组织
     *
     * @param useorgId
     * @return
     */
    public static long getParentOrgId(Object useorgId) {
        QFilter q1 = new QFilter("org", QCP.equals, useorgId);
        // The lookup keeps only structure rows whose view equals 10, and the parent field of the
        // row found is returned.
        QFilter q2 = new QFilter("view", QCP.equals, 10);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org_structure", "id,parent", new QFilter[] {q1, q2});
        return org.getLong("parent");
    }

}
