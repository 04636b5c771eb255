/*
 * Repairs account data for one account table, group by group, where each group is a first-level
 * account number with the orgs that need repair. doRepair takes a distributed lock per table and
 * first number, so maintenance and repair on the same branch run one at a time, and it calls
 * repair for each group. repair chooses property repair or assist repair for each org. Before
 * assist repair, when several orgs are involved, isNeedRepair skips an org whose root numbers are
 * all covered by a superior org in the same batch. Helpers build an account subtree under a number
 * and batch-load assist items by account id.
 */
package kd.fi.bd.business.service.accountrepair;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.accounthealth.accountrepair.repair.AccountRepairContext;
import kd.fi.bd.accounthealth.impl.AccountRepairServiceImpl;
import kd.fi.bd.accounthealth.vo.AccountRepairResVO;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.enums.AccountPropCategory;
import kd.fi.bd.interfaces.service.IAccountAssistRepairService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.QFBuilder;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;

/**
 * 科目修复
 */
public class AccountRepairCommonService {
    private static final Log LOGGER = LogFactory.getLog(AccountRepairCommonService.class);

    public static List<AccountRepairResVO> doRepair(AccountRepairContext ctx) {
        List<AccountRepairResVO> workOuterToExcelInfoList = new ArrayList<>(8);
        // Keys are first-level account numbers; values are the org ids needing repair under that
        // number.
        Map<String, Set<Long>> firstNnumberToOrgs = ctx.getFirstNnumberToOrgs();

        for (Map.Entry<String, Set<Long>> firstNumberToOrg : firstNnumberToOrgs.entrySet()) {
            String firstNumber = firstNumberToOrg.getKey();

            // 同一科目表下的科目维护和修复串行化
            String lockKey = ctx.getAccountTableId() + firstNumber;
            try (DLock lock = DLock.create(lockKey)) {
                // tryLock does not wait. If another holder has the lock, the whole call throws,
                // and results from groups already repaired are not returned.
                if (!lock.tryLock()) {
                    throw new KDBizException(ResManager.loadKDString("该“科目表”正在保存相同编码的科目，请稍后再试。", "AccountRepairServiceImpl_2", "fi-bd-common",
                            new Object[] {}));
                }
                // 串行修复
                List<AccountRepairResVO> repairResult = repair(ctx, firstNumberToOrg);
                if (!CollectionUtils.isEmpty(repairResult)) {
                    workOuterToExcelInfoList.addAll(repairResult);
                }
            }
        }

        return workOuterToExcelInfoList;
    }

    protected static List<AccountRepairResVO> repair(AccountRepairContext ctx, Map.Entry<String, Set<Long>> firstNumberToOrg) {
        Set<Long> needRepairOrgIds = firstNumberToOrg.getValue();

        Map<Long, List<Long>> allSuperiorOrgMap = new HashMap<>(8);
        // With only one org, no other org in the batch can be its superior. The map then stays
        // empty, and the isNeedRepair check below is skipped.
        if (needRepairOrgIds.size() > 1) {
            // 待修复组织超过一个才需要获取所有上级组织
            allSuperiorOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs("10", new ArrayList<>(needRepairOrgIds));
        }

        List<AccountRepairResVO> repairResult = new ArrayList<>(8);

        String firstNumber = firstNumberToOrg.getKey();

        for (Long needRepairOrgId : needRepairOrgIds) {
            Set<String> rootNumbers = ctx.getOrgFirstNumberToRootNumbers().get(needRepairOrgId, firstNumber);
            if (CollectionUtils.isEmpty(rootNumbers)) {
                // 该组织无数据修复
                continue;
            }

            // Property repair runs for every org that has root numbers, before any superior-org
            // pruning. Only the assist path is subject to isNeedRepair.
            if (ctx.getRepairType().equals(AccountPropCategory.PROP.getType())) {
                AccountRepairServiceImpl accountRepairService = new AccountRepairServiceImpl();
                repairResult.addAll(accountRepairService.accountRepairForProp(ctx, needRepairOrgId, rootNumbers));
                continue;
            }

            if (!CollectionUtils.isEmpty(allSuperiorOrgMap) && !isNeedRepair(ctx, needRepairOrgIds, allSuperiorOrgMap, firstNumber, needRepairOrgId)) {
                continue;
            }

            // Only the assist type reaches a repair here; any other type adds nothing for the org.
            if (ctx.getRepairType().equals(AccountPropCategory.ASST.getType())) {
                IAccountAssistRepairService accountAssistRepairService = (IAccountAssistRepairService)
                        BDGLServiceFactory.getService(IAccountAssistRepairService.class.getSimpleName());
                repairResult.addAll(accountAssistRepairService.repairAssist(ctx, needRepairOrgId, rootNumbers));
            }
        }

        return repairResult;
    }

    /**
     * Returns false only when some superior org that is also being repaired has root numbers that
     * prefix-cover every root number of this org. For example, if this org has {"100101",
     * "100201"} and a superior has {"1001"}, "100201" is still uncovered and the method returns
     * true. If the superior has {"1001", "1002"}, nothing is left and it returns false.
     */
    protected static boolean isNeedRepair(AccountRepairContext ctx,  Set<Long> needRepairOrgIds,
                                          Map<Long, List<Long>> allSuperiorOrgMap, String firstNumber, Long needRepairOrgId) {
        // 取需要修复组织的所有上级组织
        List<Long> allSuperiorOrgs = allSuperiorOrgMap.get(needRepairOrgId);

        // 只取需要被修复的上级组织
        allSuperiorOrgs.retainAll(needRepairOrgIds);

        // 科目为该组织独有/该分支无上级组织可以修复, 则该组织下该分支所有科目都需要修复
        if (!CollectionUtils.isEmpty(allSuperiorOrgs)) {
            for (Long superOrg : allSuperiorOrgs) {
                Set<String> superOrgRootNumbers = ctx.getOrgFirstNumberToRootNumbers().get(superOrg, firstNumber);
                Set<String> currOrgRootNumbers = ctx.getOrgFirstNumberToRootNumbers().get(needRepairOrgId, firstNumber);
                if (!CollectionUtils.isEmpty(superOrgRootNumbers)) {
                    // 上级组织存在，才需要判断
                    Set<String> noNeedRepairAccs = new HashSet<>(8);
                    for (String currOrgRootNumber : currOrgRootNumbers) {
                        for (String superOrgRootNumber : superOrgRootNumbers) {
                            // Coverage is a plain string prefix test on root numbers.
                            if (currOrgRootNumber.startsWith(superOrgRootNumber)) {
                                noNeedRepairAccs.add(currOrgRootNumber);
                            }
                        }
                    }
                    currOrgRootNumbers.removeAll(noNeedRepairAccs);
                    if (CollectionUtils.isEmpty(currOrgRootNumbers)) {
                        // 该组织科目都和上级组织是共享科目，该分支无需修复
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the node for accountNumber with every descendant reachable through already-placed
     * parents, or null if no row has that number. Rows come from accounts whose longnumber starts
     * with longnumber and whose enddate equals AccountVersionUtil.getEndDate(). They are sorted by
     * level ascending, so a parent is normally indexed before its children.
     */
    public static BiTreeNode<String, AccountVO> buildSubTreeByAccountNumber(long accountTableId, String accountNumber, String longnumber, List<Long> useOrgIdList) {
        Map<String, BiTreeNode<String, AccountVO>> accountNumIndexMap = new HashMap<>(8);
        BiTreeNode<String, AccountVO> rootNode = null;

        long tick = System.currentTimeMillis();
        QFBuilder globalBuilder = new QFBuilder(), orgBuilder = new QFBuilder();
        QFilter accountTableIdFilter = new QFilter("accounttable", "=", accountTableId);
        QFilter endDateFilter = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        QFilter longnumberFilter = new QFilter("longnumber", "like", longnumber + "%");
        globalBuilder.add(accountTableIdFilter).
                add(endDateFilter).
                add(longnumberFilter);
        orgBuilder.add(accountTableIdFilter).
                add(endDateFilter).
                add(longnumberFilter);
        // With no use orgs, both builders carry identical filters, so the union repeats each
        // account; the number check in the loop drops those repeats. With use orgs, one query
        // keeps accounts with ctrlstrategy "5" and the other keeps accounts assigned to the listed
        // orgs.
        if (useOrgIdList != null && !useOrgIdList.isEmpty()) {
            globalBuilder.add(new QFilter("ctrlstrategy", "=", "5"));
            orgBuilder.add(QFilter.sqlExpress("id", "in",
                    " ( select fdataid from t_bd_account_u where fuseorgid in (" + StringUtils.join(useOrgIdList.toArray(), ",") + " ))"));
        }

        DataSet globalAccountDataSet = QueryServiceHelper.queryDataSet(BDUtil.class.getName(), "bd_accountview", "id, number, name, parent.number parentnumber, longnumber,level",
                globalBuilder.toArray(), null);

        DataSet orgAccountDataSet = QueryServiceHelper.queryDataSet(BDUtil.class.getName(), "bd_accountview", "id, number, name, parent.number parentnumber,longnumber,level",
                orgBuilder.toArray(), null);

        DataSet accountDataSet = globalAccountDataSet.union(orgAccountDataSet)
                .select("id, number, name, parentnumber, longnumber, level")
                .orderBy(new String[]{"level asc"});

        for (Row row : accountDataSet) {
            String number = row.getString("number");
            Integer level = row.getInteger("level");
            String name = row.getString("name");

            // The first row seen for a number wins, and later rows with that number are ignored.
            if (Objects.nonNull(accountNumIndexMap.get(number))) {
                continue;
            }

            // Until the root is found, rows are skipped without being indexed, so accounts ordered
            // before the root never join the tree.
            if (Objects.isNull(rootNode)) {
                if (accountNumber.equals(number)) {
                    rootNode = new BiTreeNode<>(number, new AccountVO(number, name, accountTableId, level));
                    accountNumIndexMap.put(number, rootNode);
                }
                continue;
            }

            String parentNumber = row.getString("parentnumber");
            // A row whose parent number has not been indexed is dropped. For root "1002", row
            // "100201" with parent "1002" is attached, and then "10020101" with parent "100201" is
            // attached beneath it.
            if (Objects.nonNull(parentNumber) && accountNumIndexMap.containsKey(parentNumber)) {
                BiTreeNode<String, AccountVO> parentNode = accountNumIndexMap.get(parentNumber);
                Preconditions.checkState(Objects.nonNull(parentNode));
                BiTreeNode<String, AccountVO> accountNode = new BiTreeNode<>(number, new AccountVO(number, name, accountTableId, level));
                accountNumIndexMap.put(number, accountNode);
                accountNode.setParent(parentNode);
            }
        }

        accountDataSet.close();
        globalAccountDataSet.close();
        orgAccountDataSet.close();

        LOGGER.info("kd.fi.bd.util.BDUtil.buildSubTreeByAccountNumber cost " + (System.currentTimeMillis() - tick));
        return rootNode;
    }

    /**
     * Groups rows of t_bd_Accountasstactitem by account id, one AssistEntryVO per row. For
     * example, rows (7, item 11) and (7, item 12) give 7 -> two entries. Ids with no rows are
     * absent from the map. An empty id list throws a message saying the org has no usage right on
     * the accounts.
     */
    public static Map<Long, Set<AssistEntryVO>> batchGetAssist(List<Long> accountIds) {
        if (accountIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("组织没有科目的使用权限。", "AccountRepairCommonService_1", "fi-bd-common",
                    new Object[] {}));
        }
        String selectFields = "fid id,fasstactitemid asstactitem ,fisrequire isrequire,fisdetail isdetail,fenaccheck enaccheck";
        SqlBuilder sqlBuilder = new SqlBuilder();

        sqlBuilder.append("select ").append(selectFields)
                .append(" from t_bd_Accountasstactitem where ");
        // appendIn binds the ids as an IN list over fid, so the whole batch is read in one query.
        sqlBuilder.appendIn(" fid ", accountIds.toArray());

        Map<Long, Set<AssistEntryVO>> idToAssistMap = new HashMap<>(8);
        try (DataSet data = DB.queryDataSet("batchGetAssist#assist", DBRoute.of("fi"), sqlBuilder)) {
            while (data.hasNext()) {
                Row row = data.next();
                long id = row.getLong("id");
                Long asstactItemId = row.getLong("asstactitem");
                Boolean isRequire = row.getBoolean("isrequire");
                Boolean isDetail = row.getBoolean("isdetail");
                Boolean accheck = row.getBoolean("enaccheck");
                idToAssistMap.computeIfAbsent(id, k -> new HashSet<>(8)).add(new AssistEntryVO(asstactItemId, isRequire, isDetail, accheck));
            }
        }
        return idToAssistMap;
    }
}
