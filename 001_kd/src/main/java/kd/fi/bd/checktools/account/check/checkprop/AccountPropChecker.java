/*
 * Checks that account control properties agree across the account hierarchy and the organization
 * hierarchy of one account table. It writes a success or failed row to t_bd_accountcheckrs for
 * each compared pair. execute lists the table's enabled first-level numbers. For each one,
 * checkOneAccNumber mirrors the org tree into OrgAccountDoubleNode nodes and gives every org its
 * own account tree, built level by level. Then _checkNumber walks the orgs for each number in that
 * branch. checkedPairs is shared by every number this instance checks, so each pair of account ids
 * is validated once. Results are buffered in checkLogs and written in batches.
 */
package kd.fi.bd.checktools.account.check.checkprop;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;

public class AccountPropChecker extends AbstractCheckSubscribeService {


    private static final Log LOG = LogFactory.getLog(AccountPropChecker.class);

    private static DBRoute ROUNTE_FI = DBRoute.of("fi");

    /**
     * Holds the (lower, upper) account id pairs already validated. A pair reached from both sides,
     * such as an account's parent check and that parent's child check, gives one result row. The
     * set is never cleared, so it spans every table this instance checks.
     */
    private Set<CheckedAccPair> checkedPairs = new HashSet(8);


    /**
     * Key for one directed comparison. Both ids take part in equals and hashCode, so (a, b) and
     * (b, a) are different keys. The constructor takes the lower account first.
     */
    private static class CheckedAccPair {
        private long upAccId;
        private long downAccId;

        public CheckedAccPair(long downAccId, long upAccId) {
            this.upAccId = upAccId;
            this.downAccId = downAccId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CheckedAccPair that = (CheckedAccPair) o;
            return upAccId == that.upAccId && downAccId == that.downAccId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(upAccId, downAccId);
        }
    }

    /**
     * The full org tree loaded once per checker. Each first-level number gets a fresh
     * OrgAccountDoubleNode copy of it.
     */
    private final BiTreeNode<Long, OrgVO> orgFullTree;

    /**
     * Maps each org id in orgFullTree to its node, filled in the constructor. It is used to look
     * up org names for log rows.
     */
    private final Map<Long, BiTreeNode<Long, OrgVO>> orgFastIndex;

    /**
     * Buffered result rows whose seven values follow the column order of the insert in
     * persistCheckLog.
     */
    private List<Object[]> checkLogs = new ArrayList(8);

    public AccountPropChecker(ControlCheckCtx ctx) {
        super(ctx);
        this.orgFullTree = BDUtil.buildSubTreeByOrgId(10, Optional.empty());
        this.orgFastIndex = new HashMap<>(8);
        orgFullTree.collect(x -> this.orgFastIndex.put(x.getId(), x));
    }

    @Override
    protected boolean process() {
        // Always reports success. Check failures appear as log rows, not as a false result.
        this.execute(ctx.getAccountTableId());
        return true;
    }

    /**
     * Every first-level number is checked in turn, and a number whose tree build fails is skipped.
     * The finally block writes out any buffered rows even when a check throws.
     */
    public void execute(long accTableId) {
        LOG.info("=================  start to checkout account table id: {}", accTableId);
        SqlBuilder firstLevelAccSql = new SqlBuilder();
        // Only approved ('C') and enabled ('1') first-level accounts start a branch. distinct
        // collapses rows that share a number.
        firstLevelAccSql.append("SELECT distinct(c.fnumber) FROM T_BD_ACCOUNT c WHERE ");
        firstLevelAccSql.append(" c.faccounttableid = ?", accTableId);
        firstLevelAccSql.append(" AND c.fstatus = ?", 'C');
        firstLevelAccSql.append(" AND c.fenable = ?", '1');
        // query the first level accounts
        firstLevelAccSql.append(" AND c.flevel = '1'");

        List<String> firstLevelAccNums = DB.query(ROUNTE_FI, firstLevelAccSql, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet resultSet) throws Exception {
                List<String> firstLevelAccNums = new ArrayList<>(8);
                while (resultSet.next()) {
                    firstLevelAccNums.add(resultSet.getString("fnumber"));
                }
                return firstLevelAccNums;
            }
        });

        try {
            for (int i = 0; i < firstLevelAccNums.size(); i++) {
                String accNum = firstLevelAccNums.get(i);
                LOG.info("{}/{} check_account_number: {}", i + 1, firstLevelAccNums.size(), accNum);
                this.checkOneAccNumber(accTableId, accNum);
            }
        } finally {
            this.persistCheckLog();
            LOG.info("=================  end to check account table id: {}", accTableId);
        }
    }

    private void checkOneAccNumber(long accTableId, String accNumber) {
        // The copy's root gets the real root org id, so the root org can hold account data and be
        // compared like any other org.
        OrgAccountDoubleNode orgAccRootNode = new OrgAccountDoubleNode(orgFullTree.getId(), null);

        Map<Long, OrgAccountDoubleNode> orgAccNodeIndex = new HashMap<>(8);
        orgAccNodeIndex.put(orgFullTree.getId(), orgAccRootNode);
        // Pre-order visits a parent before its children, so the parent's copy is always in
        // orgAccNodeIndex when a child looks it up. The root is skipped because it was added
        // above.
        orgFullTree.preTravel(x -> {
            long orgId = x.getId();
            if (orgId == orgFullTree.getId()) {
                return;
            }
            OrgAccountDoubleNode orgAccDoubleNode = new OrgAccountDoubleNode(orgId, null);
            if (null != x.getParent()) {
                OrgAccountDoubleNode parentNode = orgAccNodeIndex.get(x.getParent().getId());
                orgAccDoubleNode.setParent(parentNode);
            }
            orgAccNodeIndex.put(orgId, orgAccDoubleNode);
        });


        // query all sub-tree acc ID.
        SqlBuilder allAccIDSQL = new SqlBuilder();
        allAccIDSQL.append("SELECT c.fid id from T_BD_ACCOUNT AS c WHERE ");
        allAccIDSQL.append(" c.faccounttableid = ?", accTableId);
        allAccIDSQL.append(" AND c.fstatus = ?", 'C');
        allAccIDSQL.append(" AND c.fenable = ?", '1');
        // The pattern matches the first-level account's own long number as well as every long
        // number that begins with it.
        allAccIDSQL.append(" AND c.flongnumber like ?", accNumber + "%");
        Set<Object> allAccIds = DB.query(ROUNTE_FI, allAccIDSQL, new ResultSetHandler<Set<Object>>() {
            @Override
            public Set<Object> handle(ResultSet resultSet) throws Exception {
                Set<Object> accIds = new HashSet<>(8);
                while (resultSet.next()) {
                    accIds.add(resultSet.getLong("id"));
                }
                return accIds;
            }
        });
        DynamicObject[] allAccDys = BusinessDataServiceHelper.load(allAccIds.toArray(new Object[0]),
                EntityMetadataCache.getDataEntityType("bd_accountview"));
        Map<Object, DynamicObject> accIndex = Arrays.stream(allAccDys).collect(Collectors.toMap(x -> x.getLong("id"), x -> x));

        SqlBuilder allAccSQL = new SqlBuilder();
        allAccSQL.append("SELECT c.fid id, u.fuseorgid, c.fnumber, c.flongnumber, c.flevel FROM T_BD_ACCOUNT_U AS u INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid WHERE ");
        allAccSQL.append(" c.faccounttableid = ?", accTableId);
        allAccSQL.append(" AND c.fstatus = ?", 'C');
        allAccSQL.append(" AND c.fenable = ?", '1');
        allAccSQL.append(" AND c.flongnumber like ?", accNumber + "%"); // 此处包含自己
        allAccSQL.append(" order by c.flevel asc ");

        boolean isBuildTreeSuccess = DB.query(ROUNTE_FI, allAccSQL, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet resultSet) throws Exception {

                while (resultSet.next()) {
                    try {
                        long accId = resultSet.getLong("id");
                        long useOrgId = resultSet.getLong("fuseorgid");
                        String number = resultSet.getString("fnumber");
                        String longNum = resultSet.getString("flongnumber");
                        int level = resultSet.getInt("flevel");

                        OrgAccountDoubleNode orgNode = orgAccNodeIndex.get(useOrgId);
                        if (null == orgNode) {
                            // The row's use org is missing from the org tree, so it is logged with
                            // empty name and number and skipped.
                            pushFailedLog(useOrgId, "", "", ResManager.loadKDString("该组织不在核算组织视图内，需要清理。", "AccountPropChecker_0", "fi-bd-formplugin"));
                            continue;
                        }
                        // The org was found in orgAccNodeIndex, which is built from orgFullTree,
                        // so orgFastIndex also holds it.
                        String orgName = orgFastIndex.get(useOrgId).getData().getName();

                        AccountNodeWrap accNodeWrap = orgNode.getData();
                        DynamicObject currentAccDy = accIndex.get(accId);
                        // the roots of the tree.
                        if (level == 1) {
                            if (null == accNodeWrap) {
                                accNodeWrap = new AccountNodeWrap(new BiTreeNode<>(number, currentAccDy));
                                accNodeWrap.refresh();
                                orgNode.setData(accNodeWrap);
                            } else {
                                if (lessAccountByStartDate(accNodeWrap.getRoot().getData(), currentAccDy)) {
                                    accNodeWrap.getRoot().setData(currentAccDy);
                                }
                            }
                        } else {
                            // A deeper account in an org that has no level-1 account for this
                            // branch cannot be placed, so it is logged and skipped.
                            if (null == accNodeWrap) {
                                AccountPropChecker.this.pushFailedLog(useOrgId, orgName, number,
                                        ResManager.loadKDString("该科目的父级科目不存在，或已存在问题。", "AccountPropChecker_1", "fi-bd-formplugin"));
                                continue;
                            }
                            // The parent number is the second-to-last segment of the long number,
                            // so "A_B_C" gives "B". A long number with a single segment throws
                            // here, which ends the whole build through the catch below.
                            String[] numSplits = longNum.split("_");
                            String parentNum = numSplits[numSplits.length - 2];
                            BiTreeNode<String, DynamicObject> accParentNode = accNodeWrap.getByNumber(parentNum);
                            if (null == accParentNode) {
                                AccountPropChecker.this.pushFailedLog(useOrgId, orgName, number,
                                        ResManager.loadKDString("该科目的父级科目不存在。", "AccountPropChecker_2", "fi-bd-formplugin"));
                                continue;
                            }

                            // An account already placed under this number keeps whichever row has
                            // the later start date.
                            BiTreeNode<String, DynamicObject> accNode = accNodeWrap.getByNumber(number);
                            // add the node to tree.
                            if (null == accNode) {
                                accNode = new BiTreeNode<>(number, currentAccDy);
                                accNode.setParent(accParentNode);
                            } else {
                                if (lessAccountByStartDate(accNode.getData(), currentAccDy)) {
                                    accNode.setData(currentAccDy);
                                }
                            }
                        }
                        // Rebuilds the whole number index after every row, so a node added in this
                        // row can be found as a parent by later rows.
                        accNodeWrap.refresh();
                    } catch (Exception e) {
                        LOG.error("build_org_account_tree failed:" + e.getMessage(), e);
                        // Any row failure stops the whole tree build for this number, and
                        // isBuildTreeSuccess becomes false so the caller goes on with the next number.
                        return false;
                    }
                }

                return true;
            }
        });
        // A failed build skips every check for this first-level branch. Results already logged for
        // it stay in the buffer.
        if (!isBuildTreeSuccess) {
            LOG.info("failed to build org_account_double tree. ");
            return;
        }

        // Unlike the tree queries, this one has no status or enable filter, so it can list numbers
        // that are absent from every org tree. _checkNumber then finds nothing to compare for
        // those numbers.
        SqlBuilder sameAccNumsSQL = new SqlBuilder();
        sameAccNumsSQL.append("SELECT distinct(fnumber) FROM T_BD_ACCOUNT WHERE ");
        sameAccNumsSQL.append(" faccounttableid = ?", accTableId);
        sameAccNumsSQL.append(" AND fnumber like ?", accNumber + "%");

        List<String> allLevelAccNums = DB.query(ROUNTE_FI, sameAccNumsSQL, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet resultSet) throws Exception {
                Set<String> accNums = new HashSet<>(8);
                while (resultSet.next()) {
                    accNums.add(resultSet.getString("fnumber"));
                }
                return new ArrayList<>(accNums);
            }
        });
        // Each number is checked on its own. An error escaping _checkNumber is logged as one
        // failed row for org id 0 and does not stop the remaining numbers.
        for (String one: allLevelAccNums) {
            LOG.info(" --- start to check acc number:" + one);
            try{
                _checkNumber(one, orgAccRootNode);
            }catch (Exception e){
                LOG.error("failed check account number: " + one + " on " + e.getMessage(), e);
                pushFailedLog(0L,ResManager.loadKDString("全部组织", "AccountPropChecker_3", "fi-bd-formplugin"), one, ResManager.loadKDString("程序异常", "AccountPropChecker_4", "fi-bd-formplugin"));
            }
        }
    }

    /**
     * Visits every org in pre-order, and for an org that holds accountNumber it makes up to four
     * comparisons. These are with the account's parent, its child accounts, the same number in the
     * parent org, and the same number in each child org. Each validateAccountControlRelation call
     * gets the lower-side properties first and checks every property type. A pair already in
     * checkedPairs is not compared again.
     */
    private void _checkNumber(String accNumber, OrgAccountDoubleNode orgAccRootNode){
        orgAccRootNode.preTravel(orgNode -> {
            try{
                // An org with no account tree for this branch has nothing to compare.
                if(null == orgNode.getData()){
                    return;
                }
                // current.
                BiTreeNode<String, DynamicObject> accNode = orgNode.getData().getByNumber(accNumber);
                if (null == accNode) {
                    return;
                }
                long orgId = orgNode.getId();

                String orgName = orgFastIndex.get(orgId).getData().getName();

                DynamicObject currentAccountDy = accNode.getData();
                long currentAccId = currentAccountDy.getLong("id");
                Map<String, Object> currentProp = AccountVersionControlChecker.getAccountProp(currentAccountDy);

                // check parent.
                if (null != accNode.getParent()) {
                    DynamicObject parentAccDy = accNode.getParent().getData();
                    CheckedAccPair newPair = new CheckedAccPair(currentAccId, parentAccDy.getLong("id"));
                    if (checkedPairs.add(newPair)) {
                        String msgPrefix = String.format(ResManager.loadKDString("与其上级科目 %s 校验:", "AccountPropChecker_5", "fi-bd-formplugin", new Object[0]), parentAccDy.getString("number"));
                        Map<String, Object> parentProp = AccountVersionControlChecker.getAccountProp(parentAccDy);
                        Optional<String> errMsg = AccountVersionControlChecker.validateAccountControlRelation(currentProp, parentProp, AccountVersionControlChecker.AccPropType.allTypes());
                        if (errMsg.isPresent()) {
                            pushFailedLog(orgId, orgName, accNumber, msgPrefix + errMsg.get());
                        } else {
                            pushSuccessLog(orgId, orgName, accNumber, msgPrefix);
                        }
                    }
                }

                // check child.
                for (BiTreeNode<String, DynamicObject> childOne : accNode.getChild()) {
                    CheckedAccPair newPair = new CheckedAccPair(childOne.getData().getLong("id"), currentAccId);
                    if (checkedPairs.add(newPair)) {
                        String msgPrefix = String.format(ResManager.loadKDString("与其下级科目 %s 校验: ", "AccountPropChecker_6", "fi-bd-formplugin", new Object[0]),
                                childOne.getData().getString("number"));
                        Map<String, Object> childProp = AccountVersionControlChecker.getAccountProp(childOne.getData());
                        Optional<String> errMsg = AccountVersionControlChecker.validateAccountControlRelation(childProp,
                                currentProp, AccountVersionControlChecker.AccPropType.allTypes());
                        if (errMsg.isPresent()) {
                            pushFailedLog(orgId, orgName, accNumber, msgPrefix + errMsg.get());
                        } else {
                            pushSuccessLog(orgId, orgName, accNumber, msgPrefix);
                        }
                    }
                }

                // check parent org.
                if (null != orgNode.getParent()) {
                    // The parents were set in checkOneAccNumber and are always
                    // OrgAccountDoubleNode copies, so this cast holds.
                    BiTreeNode<Long, AccountNodeWrap> parentOrgAccNode = (OrgAccountDoubleNode) orgNode.getParent();
                    if (null != parentOrgAccNode.getData() && null != parentOrgAccNode.getData().getByNumber(accNumber)) {
                        DynamicObject parentOrgAccountDy = parentOrgAccNode.getData().getByNumber(accNumber).getData();
                        if (null != parentOrgAccountDy) {
                            CheckedAccPair newPair = new CheckedAccPair(currentAccId, parentOrgAccountDy.getLong("id"));
                            if (checkedPairs.add(newPair)) {
                                long parentOrgId = parentOrgAccNode.getId();
                                String parentOrgName = orgFastIndex.get(parentOrgId).getData().getName();
                                String msgPrefix = String.format(ResManager.loadKDString("与其上级组织：%1$s 科目 %2$s 校验: ", "AccountPropChecker_7", "fi-bd-formplugin", new Object[0]), parentOrgName, accNumber);
                                Map<String, Object> parentOrgAccProp = AccountVersionControlChecker.getAccountProp(parentOrgAccountDy);
                                Optional<String> errMsg = AccountVersionControlChecker.validateAccountControlRelation(currentProp,
                                        parentOrgAccProp, AccountVersionControlChecker.AccPropType.allTypes());
                                if (errMsg.isPresent()) {
                                    pushFailedLog(orgId, orgName, accNumber, msgPrefix + errMsg.get());
                                } else {
                                    pushSuccessLog(orgId, orgName, accNumber, msgPrefix);
                                }
                            }
                        }
                    }
                }

                // check child org.
                if (null != orgNode.getChild()) {
                    // getChild is iterated as raw objects and cast. Every child set up in
                    // checkOneAccNumber is an OrgAccountDoubleNode.
                    for (Object child : orgNode.getChild()) {
                        OrgAccountDoubleNode childOrgNode = (OrgAccountDoubleNode) child;
                        if (null == childOrgNode.getData() ||
                                null == childOrgNode.getData().getByNumber(accNumber)){
                            continue;
                        }
                        DynamicObject childOrgAccountDy = childOrgNode.getData().getByNumber(accNumber).getData();
                        if (null != childOrgAccountDy) {
                            CheckedAccPair newPair = new CheckedAccPair(childOrgAccountDy.getLong("id"), currentAccId);
                            if (checkedPairs.add(newPair)) {
                                long childOrgId = childOrgNode.getId();
                                String childOrgName = orgFastIndex.get(childOrgId).getData().getName();
                                String msgPrefix = String.format(ResManager.loadKDString("与其下级组织：%1$s 科目 %2$s 校验: ", "AccountPropChecker_8", "fi-bd-formplugin", new Object[0]), childOrgName, accNumber);
                                Map<String, Object> childOrgAccProp = AccountVersionControlChecker.getAccountProp(childOrgAccountDy);
                                Optional<String> errMsg = AccountVersionControlChecker.validateAccountControlRelation(childOrgAccProp,
                                        currentProp, AccountVersionControlChecker.AccPropType.allTypes());
                                if (errMsg.isPresent()) {
                                    pushFailedLog(orgId, orgName, accNumber, msgPrefix + errMsg.get());
                                } else {
                                    pushSuccessLog(orgId, orgName, accNumber, msgPrefix);
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                LOG.error("check prop failed on org: " + orgNode.getId() + " account: " + accNumber + " on cause: " + e.getMessage(), e);
                pushFailedLog(orgNode.getId(), orgFastIndex.get(orgNode.getId()).getData().getName(),accNumber,
                        ResManager.loadKDString("程序异常", "AccountPropChecker_9", "fi-bd-formplugin"));
            }
        });
    }

    private BaseDataVO.BaseOrgVO convert(BiTreeNode<Long, OrgVO> orgNode) {
        return new BaseDataVO.BaseOrgVO(orgNode.getId(), "", orgNode.getData().getName());
    }

    /**
     * Compares start dates in milliseconds with strict less-than, so equal dates keep the account
     * already in the tree. A missing start date throws.
     */
    private boolean lessAccountByStartDate(DynamicObject first, DynamicObject second) {
        return first.getDate("startdate").getTime() < second.getDate("startdate").getTime();
    }

    /**
     * A null org id is recorded as 0, the same id used for the all-org error rows.
     */
    private void pushSuccessLog(Long orgid, String orgName, String accNumber, String desc) {
        this.push(null == orgid ? 0L : orgid.longValue(), orgName, accNumber, desc, true);
    }

    private void pushFailedLog(Long orgid, String orgName, String accNumber, String desc) {
        this.push(null == orgid ? 0L : orgid.longValue(), orgName, accNumber, desc, false);
    }

    /**
     * Buffers a check result row and flushes the buffer once it holds more than 100 rows.
     */
    private void push(long orgId, String orgName, String accNumber, String desc, boolean isSuc) {
        // Each row gets a new global id, and its status is stored as the text "success" or
        // "failed".
        this.checkLogs.add(new Object[]{DBServiceHelper.genGlobalLongId(), orgId, orgName, accNumber,
                isSuc ? "success" : "failed", desc, ResManager.loadKDString("科目属性","AccountPropChecker_10","fi-bd-formplugin")});
        // The buffer is written at 101 rows. The rest is written by the finally block in execute.
        if (this.checkLogs.size() > 100) {
            this.persistCheckLog();
        }
    }

    /**
     * Does nothing when the buffer is empty. The buffer is cleared only after the batch insert
     * returns, so a failing insert leaves the rows in place.
     */
    private void persistCheckLog() {
        if(!this.checkLogs.isEmpty()){
            DB.executeBatch(DBRoute.of("fi"),
                    "insert into t_bd_accountcheckrs( fid,forgid,forgname,faccountnumber,fresult,fdesc,ftype) values (?,?,?,?,?,?,?)", this.checkLogs);
            this.checkLogs.clear();
        }
    }
}
