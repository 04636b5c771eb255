/*
 * Query helpers for the account update import. getCurrOrgAccount finds latest-version accounts by
 * table and number. It then maps each org that uses one of them, from the assignment table and
 * from its creating org, to the account id, and fills two maps supplied by the caller as it goes.
 * getParentOrg looks up an org's direct parent in an org tree.
 */
package kd.fi.bd.opplugin.accountimport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;

/**
 * 科目更新导入的查询工具
 */
public class AccountImportUtil {

    private AccountImportUtil() {
    }

    /**
     * 查询科目表中指定编码的最新版本科目在各使用组织的科目
     *
     * @param accTableId 科目表
     * @param numbers 科目编码
     * @param orgAccMap 输出：使用组织 -> 科目id
     * @param accCtrlStrategyMap 输出：科目id -> (控制策略, 控制级次)
     * @return (科目表, 使用组织, 科目编码) -> 科目id
     */
    public static Map<AccountKeyVO, Long> getCurrOrgAccount(long accTableId, Set<String> numbers,
            Map<Long, Set<Long>> orgAccMap, Map<Long, Tuple<String, Integer>> accCtrlStrategyMap) {
        Map<AccountKeyVO, Long> result = new HashMap<>(8);
        // Null or empty numbers return an empty map and leave both output maps untouched.
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        QFilter[] filters = {new QFilter("accounttable", "=", accTableId), new QFilter("number", "in", numbers),
                new QFilter("enddate", "=", AccountVersionUtil.getEndDate())};
        Map<Long, DynamicObject> accounts = new HashMap<>(8);
        for (DynamicObject acct : QueryServiceHelper.query("bd_accountview",
                "id,number,createorg,ctrlstrategy,orgcontrollevel", filters)) {
            long accId = acct.getLong("id");
            accounts.put(accId, acct);
            accCtrlStrategyMap.put(accId, new Tuple<>(acct.getString("ctrlstrategy"), acct.getInt("orgcontrollevel")));
        }
        // If no account is found, the assignment query is skipped.
        if (accounts.isEmpty()) {
            return result;
        }
        // 分配给使用组织的科目
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fdataid, fuseorgid from t_bd_account_u where ", new Object[0]);
        // The assignment rows for all found accounts are read in one IN query on the gl route.
        sql.appendIn("fdataid", accounts.keySet().toArray());
        try (DataSet dataSet = DB.queryDataSet(AccountImportUtil.class.getName(), DBRoute.of("gl"), sql)) {
            for (Row row : dataSet) {
                long accId = row.getLong("fdataid");
                // accounts.get cannot return null here, because the IN list was built from the
                // keys of accounts.
                putOrgAccount(result, orgAccMap, accTableId, row.getLong("fuseorgid"),
                        accounts.get(accId).getString("number"), accId);
            }
        }
        // 创建组织使用自己创建的科目，放在最后以覆盖分配来的同编码科目
        for (DynamicObject acct : accounts.values()) {
            // Example: account 7, number 1001, created by org 100 and assigned to orgs 100 and
            // 200, gives keys (table, 100, 1001) and (table, 200, 1001), both mapped to 7.
            putOrgAccount(result, orgAccMap, accTableId, acct.getLong("createorg"), acct.getString("number"),
                    acct.getLong("id"));
        }
        return result;
    }

    private static void putOrgAccount(Map<AccountKeyVO, Long> result, Map<Long, Set<Long>> orgAccMap, long accTableId,
            long useOrgId, String number, long accId) {
        result.put(new AccountKeyVO(accTableId, useOrgId, number), accId);
        // A set, so an org listed both as an assignee and as the creator of the same account holds
        // that id once.
        orgAccMap.computeIfAbsent(useOrgId, k -> new HashSet<>(8)).add(accId);
    }

    /**
     * 组织在组织树中的直接上级组织，没有上级时返回0
     */
    public static long getParentOrg(long useOrgId, BiTreeNode<Long, OrgVO> orgTree) {
        if (orgTree == null) {
            return 0L;
        }
        BiTreeNode<Long, OrgVO> node = BiTreeNode.toMap(orgTree).get(useOrgId);
        // An org that is not in the tree and the root, which has no parent, both give 0.
        if (node == null || node.getParent() == null) {
            return 0L;
        }
        return node.getParent().getId();
    }
}
