/*
 * Loads the account versions that a set of organizations may use and indexes them so a caller can
 * pick the version valid on a date. init runs one SQL union to collect account ids per
 * organization. It bulk-loads those accounts from cache with start date, end date and master id
 * added to the caller's fields. It then builds, per organization, a table of master id by date
 * range. The returned collection answers get from those tables and throws AccountNotFoundException
 * when no range covers the date.
 */
package kd.fi.bd.service.account;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BDUtil;

/**
 * 科目版本匹配查询工具
 */
public class AccountVersionMatchHelper {

    /**
     * 初始化科目匹配信息
     *
     * @param orgs         需要初始化的组织ID
     * @param masterIds    需要初始化的科目ID,如果为空则初始化所有科目
     * @param selectFields 需要查询那些字段，多个字段用逗号拼接
     * @return 科目匹配集合
     */
    public static AccountMatchCollection init(Collection<Long> orgs, Collection<Long> masterIds, String selectFields) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(orgs));
        // 这里预计算一块容量，减少后续扩容开销
        Map<Long, Collection<Long>> org2Accounts = new HashMap<>(orgs.size());
        // Each org gets its own list first, so shared rows can be added to all of them and
        // org-specific rows find a list to add to.
        orgs.forEach(x -> org2Accounts.put(x, new ArrayList<>(300)));
        String afterWrapSelectFileds = wrapSelectFields(selectFields);
        // sql 取出组织对应的对应科目的id列表
        SqlBuilder sql = getSqlBuilder(orgs, masterIds);
        try (DataSet dataSet = DB.queryDataSet("AccountMatchHelper.init", DBRoute.of("fi"), sql)) {
            for (Row row : dataSet) {
                // orgId为0的行表示全局共享的科目，需加入所有组织
                Long useOrgId = row.getLong("fuseorgid");
                Long accountId = row.getLong("id");
                if (useOrgId == 0) {
                    org2Accounts.values().forEach(x -> x.add(accountId));
                    continue;
                }
                org2Accounts.get(useOrgId).add(accountId);
            }
        }

        Map<Object, DynamicObject> pk2Dyn = parseIdToDyn(org2Accounts, afterWrapSelectFileds);

        // 获取<组织id,<科目主数据id,<日期范围,科目>>> Table
        Map<Long, Table<Long, Tuple<Date, Date>, DynamicObject>> org2Table = org2Accounts.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, x -> {
            Table<Long, Tuple<Date, Date>, DynamicObject> table = HashBasedTable.create();
            x.getValue().forEach(acctId -> {
                DynamicObject acctDyn = pk2Dyn.get(acctId);
                // Row key is the master id and column key is the (startdate, enddate) pair; an
                // account with the same master and range as an earlier one replaces it.
                table.put(acctDyn.getLong("masterid"), Tuple.create(acctDyn.getDate("startdate"), acctDyn.getDate("enddate")), acctDyn);
            });
            return table;
        }));
        return new AccountMatchCollection(org2Table);
    }

    public static class AccountMatchCollection implements Closeable {

        private final Map<Long/*组织id*/, Table<Long/*科目主数据id*/, Tuple<Date, Date>, DynamicObject>> org2Table;

        AccountMatchCollection(Map<Long, Table<Long, Tuple<Date, Date>, DynamicObject>> org2Table) {
            this.org2Table = org2Table;
        }

        /**
         * Precondition: orgId must be one of the orgs given to init. The master's row is scanned
         * and the first entry whose range contains date per BDUtil.dateInRange is returned; an
         * unknown master gives an empty row and so the exception.
         */
        public DynamicObject get(long orgId, long masterId, Date date) {
            return org2Table.get(orgId).row(masterId).entrySet().stream()
                    .filter(x -> BDUtil.dateInRange(date, x.getKey().item1, x.getKey().item2))
                    .findFirst().orElseThrow(() -> new AccountNotFoundException(orgId, masterId, date)).getValue();
        }

        @Override
        public void close() {
            // After clearing, get finds no organization, so the collection cannot be used again.
            org2Table.clear();
        }
    }

    /**
     * 基础信息与dynamicObjectCollection 解析工具
     *
     * @param org2Accounts        使用关系与科目信息关系
     * @param afterWrapSelectFileds 需要加载的选择字段信息
     * @return 科目id与科目数据的映射
     */
    private static Map<Object, DynamicObject> parseIdToDyn(Map<Long, Collection<Long>> org2Accounts, String afterWrapSelectFileds) {
        // Ids are merged into a set because shared accounts sit in every org's list; each account
        // is loaded once.
        Set<Long> allAccountIds = org2Accounts.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // 从缓存加载所有科目数据
        Map<Object, DynamicObject> pk2Dyn = BusinessDataServiceHelper.loadFromCache("bd_accountview", afterWrapSelectFileds, new QFilter[]{
                new QFilter("id", "in", allAccountIds)
        });
        return pk2Dyn;
    }

    /**
     * 构建查询SQL
     *
     * @param orgs     需要初始化的组织ID
     * @param masterIds 需要初始化的科目ID,如果为空则初始化所有科目
     * @return 查询SQL
     */
    private static SqlBuilder getSqlBuilder(Collection<Long> orgs, Collection<Long> masterIds) {
        SqlBuilder sql = new SqlBuilder();
        // First branch: accounts with status 'C' joined to their use-organization rows, limited to
        // the requested orgs, and to the masters when any are given.
        sql.append("SELECT c.fid id, u.fuseorgid FROM T_BD_ACCOUNT AS c LEFT JOIN T_BD_ACCOUNT_U AS u ON u.fdataid = c.fid WHERE").append("c.fstatus='C'");
        if (!masterIds.isEmpty()) {
            sql.appendIn("AND c.fmasterid", masterIds.toArray());
        }
        sql.append("AND").appendIn("u.fuseorgid", orgs.toArray());
        // union 第二查询
        sql.append("UNION ").append("SELECT c.fid, 0 as fuseorgid FROM T_BD_ACCOUNT as c where c.fctrlstrategy='5'");
        if (!masterIds.isEmpty()) {
            sql.appendIn("AND c.fmasterid", masterIds.toArray());
        }
        return sql;
    }


    /**
     * 拼接需要查询的字段
     *
     * @param selectFileds 调用方指定的查询字段
     */
    private static String wrapSelectFields(String selectFileds) {
        // Example: "number,name" becomes "startdate,enddate,masterid,number,name"; init reads the
        // three leading fields to build the table keys.
        return String.join(",", "startdate", "enddate", "masterid") + "," + selectFileds;
    }
}
