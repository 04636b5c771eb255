/*
 * Narrows a list of period ids to those that may hold data in a given balance table.
 * getBizHappenPeriods is the entry point: it sorts the periods and splits them into the first ten
 * and the rest. For each part it chooses by org count between filterByOrgs, which matches rows by
 * both org and period, and existFilterByOrgs, which only asks whether any row exists for each
 * period. The org-count thresholds are read once, when the class loads.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;

public class BalancePeriodQueryOptimizer {

    /**
     * 最大标识期间ID，用以判断期初期间之类的情况
     */
    private final static Long MAX_PERIOD = 99999999999L;

    /**
     * 不配置参数的情况下，首先以组织数据阈值1判定，分两步：<br>
     * 1、如果需要查询的组织数量大于阈值，使用“判断【余额表是否存在】”的方式查询，对组织范围不敏感；<br>
     * 2、如果小于阈值，使用“综合匹配【组织、期间】”的方式查询；
     */
    private final static int ORGCOUNT_THRSHOLD_1 =
        BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.gl.BalancePeriodQueryOptimizer.orgcount1", 100);

    /**
     * 添加参数控制<br>
     * 1、如果需要查询的组织数量大于阈值，使用“判断【余额表是否存在】”的方式查询，对组织范围不敏感；<br>
     * 2、如果小于阈值，使用“综合匹配【组织、期间】”的方式查询；<br>
     */
    private final static int ORGCOUNT_THRSHOLD_2 =
        BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.gl.BalancePeriodQueryOptimizer.orgcount2", 100);

    /**
     * 查询分析有业务发生的列表
     * 
     * @param balanceTable 余额表名
     * @param orgIds 业务组织ID列表
     * @param periodIds 期间ID列表范围
     * @return 期间ID 列表
     */
    public static List<Long> getBizHappenPeriods(String balanceTable, Long[] orgIds, List<Long> periodIds) {
        // A null or empty period list is rejected with KDBizException. The result always includes
        // MAX_PERIOD and is built from a HashSet, so it has no duplicates and no defined order.
        if (CollectionUtils.isEmpty(periodIds)) {
            throw new KDBizException("the parameter 'periodIds' is empty.");
        }
        // 期初期间固定添加
        Set<Long> resultPeriods = new HashSet<>();
        resultPeriods.add(MAX_PERIOD);
        // With no org ids there is nothing to narrow by, so every given period is returned.
        if (orgIds == null || orgIds.length == 0) {
            // 1, 组织为空时，全部添加
            resultPeriods.addAll(periodIds);
            return new ArrayList<>(resultPeriods);
        }
        // 处理一下ID列表，最大ID剔除
        periodIds.removeIf(x -> MAX_PERIOD.compareTo(x) == 0);
        // id 本来就是按照时间顺序来的，排一下顺序，兼容MYSQL中group操作不排序的隐患
        Collections.sort(periodIds);
        // 将期间分为前10个和其余两部分，分别判断
        int latestCount = 10;
        List<Long> latestPeriods = new ArrayList<>(latestCount);
        List<Long> otherPeriods = new ArrayList<>(8);
        // The caller's list is changed in place: MAX_PERIOD is removed and the rest sorted
        // ascending, so the first ten are the smallest ids. With both thresholds at 100, 25
        // periods and 50 orgs give 10 and 15 periods, each checked by filterByOrgs. With 150 orgs,
        // both parts go through existFilterByOrgs, which ignores orgs.
        for (int i = 0; i < periodIds.size(); i++) {
            if (i < latestCount) {
                latestPeriods.add(periodIds.get(i));
            } else {
                otherPeriods.add(periodIds.get(i));
            }
        }
        // 分别处理，跟组织数量有关
        // LatestPeriods
        if (!latestPeriods.isEmpty()) {
            // At or under the threshold, the org ids go into an IN clause. Above it, the org list
            // is dropped and a period counts if any row in the table has it.
            if (orgIds.length <= ORGCOUNT_THRSHOLD_1) {
                // 范围内精确查询
                resultPeriods.addAll(filterByOrgs(balanceTable, latestPeriods, Arrays.asList(orgIds)));
            } else {
                // 范围外判断存在，不使用组织ID
                resultPeriods.addAll(existFilterByOrgs(balanceTable, latestPeriods, Collections.emptyList()));
            }
        }
        // otherPeriods
        if (!otherPeriods.isEmpty()) {
            if (orgIds.length <= ORGCOUNT_THRSHOLD_2) {
                // 范围内, 不必模糊查询期初
                resultPeriods.addAll(filterByOrgs(balanceTable, otherPeriods, Arrays.asList(orgIds)));
            } else {
                // 范围外判断存在，不使用组织ID
                resultPeriods.addAll(existFilterByOrgs(balanceTable, otherPeriods, Collections.emptyList()));
            }
        }
        return new ArrayList<>(resultPeriods);
    }

    /**
     * 模糊查询（s），字面意思，不带其它条件，七七八八的期间ID列表返回
     * 
     * @param balanceTable 余额表名字
     * @param periods 期间ID集合
     * @return 存在余额数据的期间ID
     */
    protected static List<Long> fuzzyQueryPeriods(String balanceTable, List<Long> periods) {
        // Returns the distinct period ids found in the table among the given ones, with no org
        // filter. An empty list returns at once without a query.
        if (CollectionUtils.isEmpty(periods)) {
            return Collections.emptyList();
        }
        List<Long> resultPeriods = new ArrayList<>(8);
        SqlBuilder sql = new SqlBuilder();
        sql.appendIn("select distinct(fperiodid) from " + balanceTable + " where fperiodid ", periods.toArray(new Long[0]));
        // 查库，
        try (DataSet ds = DB.queryDataSet("BalancePeriodQueryOptimizer.fuzzyQueryPeriods", DBRoute.of(
            "fi"), sql)) {
            for (Row row : ds) {
                resultPeriods.add(row.getLong("fperiodid"));
            }
        }
        return resultPeriods;
    }

    /**
     * 根据筛选条件快速查询可能存在的期间
     * 
     * @param balanceTable 余额表名
     * @param periods 期间ID列表
     * @param orgs 组织ID列表
     * @return 存在余额数据的期间ID列表
     */
    protected static List<Long> filterByOrgs(String balanceTable, List<Long> periods, List<Long> orgs) {
        // Returns each distinct period with at least one row for one of the given orgs, in
        // whatever order the database yields. An empty period list returns at once without a
        // query.
        if (CollectionUtils.isEmpty(periods)) {
            return Collections.emptyList();
        }
        List<Long> resultPeriods = new ArrayList<>(8);
        SqlBuilder sql = new SqlBuilder();
        // 添加数据
        sql.append("select distinct(fperiodid) from " + balanceTable + " where ");
        sql.appendIn(" forgid ", orgs.toArray());
        sql.appendIn("and fperiodid ", periods.toArray());
        // 查库，
        try (DataSet ds = DB.queryDataSet("BalancePeriodQueryOptimizer.filterByOrgs", DBRoute.of(
            "fi"), sql)) {
            for (Row row : ds) {
                resultPeriods.add(row.getLong("fperiodid"));
            }
        }
        return resultPeriods;
    }

    /**
     * 根据筛选条件，逐个判断期间，是否有余额数据
     * 
     * @param balanceTable 余额表名字
     * @param periods 期间ID列表
     * @param orgs 组织ID列表, 可空
     * @return 存在余额数据的期间ID
     */
    protected static List<Long> existFilterByOrgs(String balanceTable, List<Long> periods, List<Long> orgs) {
        // Checks each given period through t_bd_period with an EXISTS subquery on the balance
        // table, so only ids that also exist as period records come back. orgs must not be null.
        // The org condition is added only when orgs is non-empty, and getBizHappenPeriods always
        // passes an empty list.
        if (CollectionUtils.isEmpty(periods)) {
            return Collections.emptyList();
        }
        List<Long> resultPeriods = new ArrayList<>(8);

        SqlBuilder sql = new SqlBuilder();

        sql.append("select p.fid from t_bd_period p where ");
        sql.appendIn(" p.fid ", periods.toArray());
        sql.append("and exists ( ");
        sql.append("  select 1 from " + balanceTable + " where ").append(" fperiodid = p.fid ");
        if (!orgs.isEmpty()) {
            sql.append(" and ").appendIn(" forgid ", orgs.toArray());
        }
        sql.append(" ) ");

        // 查库
        try (DataSet ds = DB.queryDataSet("BalancePeriodQueryOptimizer.existFilterByOrgs", DBRoute.of(
            "fi"), sql)) {
            for (Row row : ds) {
                resultPeriods.add(row.getLong("fid"));
            }
        }
        return resultPeriods;
    }

}
