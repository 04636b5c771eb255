/*
 * Builds, for given orgs, an account chart and a period, flat account-tree rows of id, master id,
 * parent id, org id and level, exposed as a DataSet or as a map keyed by org and master id. The
 * constructor does all the loading and reads the period end date first. A filter on id, number or
 * masterid is resolved to matching numbers, then widened to the master ids of matches, their
 * descendants and optionally their ancestors. Rows come from per-org ORM queries or batched SQL
 * plus shared accounts, grouped by account number so each org's parent number becomes that org's
 * parent id.
 */
package kd.fi.bd.service.balance.account;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.TreeNodeRelationFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 科⽬树模型
 *
 */
public class AccountTreeModel implements IAccountTreeModel{
    private static final Log LOG = LogFactory.getLog(AccountTreeModel.class);
    /**
     * Column layout of every row in accountTreeData; getData builds each Object[] in exactly this
     * order, so changing one requires changing the other.
     */
    private RowMeta rowMeta = new RowMeta(new String[] {"id", "masterid", "parent", "org", "level"}, new DataType[] {DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.IntegerType});
    /**
     * Only filter properties in this list, matched case-sensitively, can be turned into SQL by
     * parseAccFilter; any other property sends getData to the per-org ORM query.
     */
    private String[] acctFields = new String[] {"id", "masterid", "number"};
    /**
     * Filled once by the constructor from getData; stays empty when param is null or the period is
     * not found.
     */
    private List<Object[]> accountTreeData = new ArrayList(64);
    /**
     * Master ids selected by an id, number or masterid filter and widened in getAllLeafAcct; empty
     * when no such filter exists.
     */
    private Set<Long> filterAccountIds = new HashSet(50);
    /**
     * For special accounts, only the ids matching the filter's numbers; otherwise every account id
     * in accountTreeData.
     */
    private Set<Object> displayAccountIds = new HashSet(10);
    /**
     * Every segment of the matched accounts' long numbers, i.e. each match and all its ancestors;
     * filled by queryAccountNumbersByFilter and read by getAllLeafAcct, so the former must run
     * first.
     */
    private Set<String> _parentNumberSet = new HashSet(32);
    // 期间
    public DynamicObject periodDyn;
    /**
     * Maximum number of org ids in one SQL IN list; larger org arrays are split and their results
     * unioned.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Returns the internal list itself, so callers share the same rows that getTreeDataSet and
     * toMap read.
     */
    @Override
    @SdkDeprecated
    public List<Object[]> getAccountTreeData() {
        return accountTreeData;
    }

    @Override
    @SdkDeprecated
    public Set<Long> getFilterAccountIds() {
        return this.filterAccountIds;
    }

    @Override
    @SdkDeprecated
    public Set<Object> getDisplayAccountIds() {
        return this.displayAccountIds;
    }

    /**
     * 科⽬树模型，查询数据并构建树结构
     *
     * @param orgIds 组织
     * @param accountTableId 科⽬表
     * @param periodId 期间
     * @param param 查询条件
     */
    @SdkDeprecated
    public AccountTreeModel(Long[] orgIds, long accountTableId, long periodId, QueryParam param) {
        // Each step below is timed and all timings are logged once after loading.
        PerformanceWatch watch = new PerformanceWatch(AccountTreeModel.class, "AccountTreeModel", true);
        // 期间，取期末日期
        this.periodDyn = QueryServiceHelper
                .queryOne("bd_period", "enddate", new QFilter("id", "=", periodId).toArray());
        // Without query parameters or an existing period nothing is loaded and every collection
        // stays empty; periodDyn also supplies the end date used by later queries.
        if (param != null && periodDyn != null) {
            // Only a filter on id, number or masterid, at top level or nested, triggers narrowing;
            // other filters load every account of the chart for the orgs.
            if (param.getAccountFilter() != null && existAccIdFilter(param.getAccountFilter())) {
                watch.start("getbalance AccountTreeModel queryAccountNumbersByFilter");
                Set<String> accountNumbers = this.queryAccountNumbersByFilter(orgIds, accountTableId, param);
                watch.stop();
                watch.start("getbalance AccountTreeModel getAllLeafAcct");
                // Must follow queryAccountNumbersByFilter, which fills the ancestor numbers this
                // step reads.
                this.filterAccountIds = this.getAllLeafAcct(accountNumbers, orgIds, accountTableId, param);
                watch.stop();
                watch.start("getbalance AccountTreeModel getData");
                // The widened master ids become a masterid IN filter; an empty set makes getData
                // use the per-org ORM query instead of SQL.
                this.accountTreeData =
                        this.getData(orgIds, accountTableId, new QFilter("masterid", "in", this.filterAccountIds));
            } else {
                watch.start("getbalance AccountTreeModel getData");
                this.accountTreeData = this.getData(orgIds, accountTableId, null);
            }
            // One stop covers the getData step of whichever branch ran.
            watch.stop();
            LOG.info(watch.show());
            // For special accounts the display set was already limited to the filter matches;
            // otherwise every loaded id is shown, including ancestors and descendants added by
            // widening.
            if (!param.isSpecialAccount()) {
                for (Object[] row : accountTreeData) {
                    displayAccountIds.add(row[0]);
                }
                if (DebugTrace.enable()) {
                    if(displayAccountIds.size() > 0) {
                        LOG.info("AccountTreeModel_displayAccountIds Is Not Empty: {}", JSONObject.toJSONString(displayAccountIds));
                    }else {
                        LOG.info("AccountTreeModel_displayAccountIds Is Empty");
                    }
                }
            }
            if (DebugTrace.enable()) {
                LOG.info(String.format("getbalance accountTreeData：%s, filterAccountIds:%s", accountTreeData,
                        filterAccountIds));
            }
        }
    }

    /**
     * 根据查询条件找到符合条件的科目
     * @param orgIds 组织
     * @param accountTableId 科目表
     * @param param 与查询过滤相关的参数
     */
    private Set<String> queryAccountNumbersByFilter(Long[] orgIds, long accountTableId, QueryParam param) {
        Set<String> accountNumbers = new HashSet(64);
        // When parent balances are wanted, long numbers are read too so every ancestor number of a
        // match can be collected.
        final boolean queryParentAcct = !param.isOnlyLeafAcctBal();
        QFilter acctTableFilter = new QFilter("accounttable", "=", accountTableId);
        String selFields = (queryParentAcct) ? "number, longnumber" : "number";

        DataSet acctSet = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "bd_accountview", selFields, new QFilter[] {acctTableFilter, param.getAccountFilter()},
                        null);
        acctSet = acctSet.distinct();
        for (Row row : acctSet) {
            accountNumbers.add(row.getString("number"));
            // Example: long number 1001_100101 adds both 1001 and 100101, the match and its
            // parent.
            if (queryParentAcct) _parentNumberSet.addAll(Arrays.asList(row.getString("longnumber").split("_")));
        }

        boolean isSpecialAccount = param.isSpecialAccount();
        // Special accounts limit display to the ids of the matched numbers across all given orgs.
        if (isSpecialAccount) {
            List<QFilter> baseFilter = new ArrayList(8);
            baseFilter.add(new QFilter("number", "in", accountNumbers));
            DataSet accountSet = AccountUtils
                    .queryAccountDataSet(new HashSet(Arrays.asList(orgIds)), accountTableId, "id,masterid,number",
                            baseFilter, null);
            for (Row row : accountSet) {
                displayAccountIds.add(row.getLong("id"));
            }
            if(DebugTrace.enable()) {
                if(displayAccountIds.size() > 0) {
                    LOG.info("AccountTreeModel_queryAccountNumbersByFilter_displayAccountIds Is Not Empty: {}", JSONObject.toJSONString(displayAccountIds));
                }else {
                    LOG.info("AccountTreeModel_queryAccountNumbersByFilter_displayAccountIds Is Empty");
                }
            }
        }

        return accountNumbers;
    }

    /**
     * 将账号信息设置到树形数据结构并返回结果
     * @return 带科目树结构的数据
     */
    @Override
    @SdkDeprecated
    public DataSet getTreeDataSet() {
        return Algo.create(this.getClass().getName()).createDataSet(this.accountTreeData.iterator(), this.rowMeta);
    }

    /**
     * 检查筛选是否包含科目id的筛选
     * @param accFilter 科目筛选
     *
     */
    private boolean existAccIdFilter(QFilter accFilter) {
        String property = accFilter.getProperty();
        // Checks the top-level property first, then each nested filter; a match on id, number or
        // masterid in any of them, ignoring case, is enough.
        if ((!property.equalsIgnoreCase("id")) && !property.equalsIgnoreCase("number") && !property.equalsIgnoreCase("masterid")) {
            List<QFilter.QFilterNest> nests = accFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter filter = nest.getFilter();
                String prop = filter.getProperty();
                if (prop.equalsIgnoreCase("id") || prop.equalsIgnoreCase("number") || prop.equalsIgnoreCase("masterid")) return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 解析科目过滤项
     * 注意，如果存在多项科目过滤项的筛选，且上一项的匹配结果为空时，本项过滤都直接返回空
     * @param accFilter 科目筛选项
     * @return 解析后的Sql查询条件
     */
    private String parseAccFilter(QFilter accFilter) {
        List<String> accList = Arrays.asList(this.acctFields);
        String property = accFilter.getProperty();
        // Returns SQL text only when the top filter and every nested filter use a listed property;
        // null tells getData to use the ORM query instead.
        if ((!accList.contains(property)) || isEmptyCollection(accFilter)) return null;
        // The property is renamed to its column on alias c, e.g. masterid becomes c.fmasterid,
        // because the text is appended to the SQL where clause as is.
        property = addF_Id(property);
        // This changes the filter in place; getData passes a copy so the caller's filter keeps its
        // own property names.
        accFilter.__setProperty(property);
        List<QFilter.QFilterNest> nests = accFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            String prop = filter.getProperty();
            if ((accList.contains(prop)) && !isEmptyCollection(accFilter)) {
                prop = addF_Id(prop);
                filter.__setProperty(prop);
            } else {
                return null;
            }
        }
        return accFilter.toString();
    }

    /**
     * 主要判断筛选条件的集合是否为空集，如果是，则整单筛选语句应该为空
     * @param accFilter 有查询条件的判断
     * @return 是否应该整单筛选返回空
     */
    private boolean isEmptyCollection(QFilter accFilter) {
        Object valObj;
        String prop = accFilter.getProperty();
        valObj = accFilter.getValue();
        // A number filter with a single String value counts as empty, so it is never turned into
        // SQL; for other properties only an empty collection value counts as empty.
        if ("number".equalsIgnoreCase(prop)) {
            return valObj instanceof String;
        } else if (valObj instanceof Collection) {
            Collection setId = (Collection) accFilter.getValue();
            if (setId == null || setId.isEmpty()) return true;
        }
        return false;
    }

    private String addF_Id(String property) {
        // Example: number becomes c.fnumber.
        property = "c.f" + property;
        return property;
    }

    /**
     * 找到传入的科⽬编码对应的最底层科目，即找到根科目对应的最底层科目，用于树结构构建
     * 找到这些最底层科目的masterid并根据上层masterid构建树
     * @param numbers 科目编码
     * @param orgIds 组织Ids
     * @param accountableId 科⽬表ID
     */
    private Set<Long> getAllLeafAcct(Set<String> numbers, Long[] orgIds, Long accountableId, QueryParam param) {
        // Collects master ids of every account whose long number has a matched number as a
        // segment, i.e. each match and all its descendants, plus, when parent balances are wanted,
        // every account whose number is in _parentNumberSet.
        Set<Long> masterSet = new HashSet(100);
        // An empty result later makes getData fall back to the ORM query.
        if (numbers == null || numbers.isEmpty()) return masterSet;

        final boolean queryParentAcct = !param.isOnlyLeafAcctBal();

        // All accounts of the chart used by the orgs and valid on the end date, without the org
        // column, since only number, long number and master id are read here.
        DataSet accountSet = this.sqlQueryAccount(orgIds, periodDyn.getDate("enddate"), accountableId, null, false);

        // sqlQueryAccount returns null for an empty org array.
        if (accountSet != null) {
            for (Row row : accountSet) {
                final String longnumber = row.getString("longnumber");
                final String[] split = longnumber.split("_");
                // Example: with numbers {1001}, long number 1001_100101 matches on its first
                // segment and its master id is added; break stops at the first match.
                for (final String s : split) {
                    if (numbers.contains(s)) {
                        masterSet.add(row.getLong("masterid"));
                        break;
                    }
                }
                if (queryParentAcct) {
                    String number = row.getString("number");
                    if (_parentNumberSet.contains(number))
                        masterSet.add(row.getLong("masterid"));
                }
            }
        }
        // Shared accounts are matched the same way, independent of org; repeated additions are
        // absorbed by the set.
        DataSet shareAccountSet = this.sqlQueryShareAccount(periodDyn.getDate("enddate"), accountableId, null);
        for (Row row : shareAccountSet) {
            final String longnumber = row.getString("longnumber");
            final String[] split = longnumber.split("_");
            for (final String s : split) {
                if (numbers.contains(s)) {
                    masterSet.add(row.getLong("masterid"));
                }
            }
            if (queryParentAcct) {
                String number = row.getString("number");
                if (_parentNumberSet.contains(number))
                    masterSet.add(row.getLong("masterid"));
            }
        }
        return masterSet;
    }

    /**
     * 找到各组织下的账号及其父账号，并构建树形数据结构
     * 找到数据的顺序是遍历每个账号，然后找到它上级的上级，然后据此构建树形数据结构
     * @param orgIds 组织
     * @param accountTableId 科⽬表ID
     * @param accountFilter 科⽬条件
     */
    private List<Object[]> getData(Long[] orgIds, long accountTableId, QFilter accountFilter) {
        List<Object[]> accountData = new ArrayList(64);
        String accFilterStr = null;
        if (accountFilter != null) {
            // A copy is parsed because parseAccFilter renames properties in place.
            accFilterStr = this.parseAccFilter(accountFilter.copy());
        }
        Map<String, AccountTreeNode> accountNodeMap;
        // The ORM query runs per org when a filter could not become SQL or when there is only one
        // org; otherwise one batched SQL query covers all orgs, and a null accFilterStr adds no
        // condition.
        if ((accountFilter != null && accFilterStr == null) || orgIds.length == 1) {
            accountNodeMap = this.queryAccount(orgIds, accountFilter, this.periodDyn, accountTableId);
        } else {
            accountNodeMap = this.queryAccount(orgIds, this.periodDyn, accountTableId, accFilterStr);
        }

        // First pass: turn each org's parent number into the parent's id in the same org; a parent
        // that was not loaded gets no entry, and one loaded only for other orgs gives null.
        for (Map.Entry<String, AccountTreeNode> entry : accountNodeMap.entrySet()) {
            AccountTreeNode node = entry.getValue();
            Map<Long, String> orgToPnumberMap = node.getOrgToPnumberMap();
            if (orgToPnumberMap != null) {
                for (Map.Entry<Long, String> entryPnumber : orgToPnumberMap.entrySet()) {
                    long orgId = entryPnumber.getKey();
                    final String pNumber = entryPnumber.getValue();
                    if (pNumber != null) {
                        AccountTreeNode pnode = accountNodeMap.get(pNumber);
                        if (pnode != null)
                            node.setOrgToPidMap(orgId, pnode.orgToObjsMap.get(orgId) == null ? null : ((Long) pnode.orgToObjsMap.get(orgId)[0]));
                    }
                }
            }
        }

        // Second pass: one row per account number and org in rowMeta order; roots and unresolved
        // parents get a null parent id.
        for (Map.Entry<String, AccountTreeNode> entry : accountNodeMap.entrySet()) {
            AccountTreeNode node = entry.getValue();
            for (Map.Entry<Long, Object[]> entryObj : node.getOrgToObjsMap().entrySet()) {
                long orgId = entryObj.getKey();
                Object[] objs = entryObj.getValue();
                accountData.add(new Object[] {objs[0], objs[1],
                        (node.getOrgToPidMap() == null) ? null : node.getOrgToPidMap().get(orgId),
                        Long.valueOf(orgId), node.getLevel()});
            }
        }

        return accountData;
    }

    /**
     * 查询账号及其父账号
     * @return 按科目编码组织的科目树节点
     */
    private Map<String, AccountTreeNode> queryAccount(Long[] orgIds, DynamicObject period, long accountTableId, String accFilterStr) {
        Map<String, AccountTreeNode> numberToNodeMap = new HashMap<>(64);
        // Rows carry their own use-org id, so each is attached to the org it belongs to.
        DataSet querAccountSet = sqlQueryAccount(orgIds, period.getDate("enddate"), accountTableId, accFilterStr, true);
        if (querAccountSet != null) {
            for (Row row : querAccountSet) {
                this.buildAccountTreeMap(row.getLong("orgid"), row, numberToNodeMap);
            }
        }
        DataSet shareAccountSet = sqlQueryShareAccount(period.getDate("enddate"), accountTableId, accFilterStr);
        // Shared rows carry no org, so each is attached to every requested org, giving one entry
        // per org under the same number.
        for (Row row : shareAccountSet) {
            for (Long orgId : orgIds) {
                this.buildAccountTreeMap(orgId, row, numberToNodeMap);
            }
        }
        return numberToNodeMap;
    }

    private DataSet sqlQueryAccount(Long[] orgIds, Date endDate, long accountTableId, String accFilterStr, boolean queryOrg) {
        // Example: 2500 org ids give three queries of 1000, 1000 and 500 ids joined by union.
        List<Long> orgList = new ArrayList(BATCH_SIZE);
        DataSet resultSet = null;
        for (long orgId : orgIds) {
            orgList.add(orgId);
            if (orgList.size() == BATCH_SIZE) {
                DataSet sqlSet = sqlQueryAccountInBatches(orgList.toArray(new Long[orgList.size()]), endDate, accountTableId, accFilterStr, queryOrg);
                resultSet = (resultSet == null) ? sqlSet : resultSet.union(sqlSet);
                orgList.clear();
            }
        }

        if (orgList.size() > 0) {
            DataSet sqlSet = sqlQueryAccountInBatches(orgList.toArray(new Long[orgList.size()]), endDate, accountTableId, accFilterStr, queryOrg);
            resultSet = (resultSet == null) ? sqlSet : resultSet.union(sqlSet);
        }

        return resultSet;
    }

    private DataSet sqlQueryAccountInBatches(Long[] orgIds, Date endDate, long accountTableId, String accFilterStr, boolean queryOrg) {

        // Selects accounts assigned to the orgs through the use-org table u and valid on endDate;
        // the orgid column exists only when queryOrg is set, so callers passing false must not
        // read it.
        SqlBuilder sqlBuilder = new SqlBuilder();
         sqlBuilder.append("select ", new Object[0]);
        if (queryOrg)
            sqlBuilder.append("u.fuseorgid orgid, ", new Object[0]);

         sqlBuilder.append("c.fid id, c.fmasterid masterid, c.fnumber number, c.flongnumber longnumber, c.fparentid parentid, c.flevel flevel " +
               " FROM T_BD_ACCOUNT_U AS u" +
               " INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid " +
               "WHERE", new Object[0]);

        sqlBuilder.append(" c.faccounttableid = ?", new Object[] {Long.valueOf(accountTableId)});
        sqlBuilder.append(" and c.fstartdate <= ?", new Object[] {endDate});
        sqlBuilder.append(" and c.fenddate >= ?", new Object[] {endDate});

        sqlBuilder.appendIn(" and u.fuseorgid ", orgIds);
        if (accFilterStr != null) {
            // accFilterStr is appended as text, already mapped to alias c by parseAccFilter.
            sqlBuilder.append(" and ", new Object[0]);
            sqlBuilder.append(accFilterStr, new Object[0]);
        }

        DataSet dataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of("gl"), sqlBuilder);
        return dataSet;
    }

    /**
     * 查询共享账号
     * 共享账号对每个组织都是有效的
     */
    private DataSet sqlQueryShareAccount(Date endDate, long accountTableId, String accFilterStr) {

        // Shared accounts are picked by the control strategy and status values shown, not through
        // the use-org table, with the same validity window; unlike sqlQueryAccount this never
        // returns null.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select c.fid id, c.fmasterid masterid, c.fnumber number, c.flongnumber longnumber, c.fparentid parentid, c.flevel flevel" +
                " FROM T_BD_ACCOUNT AS c " +
                "WHERE c.fctrlstrategy = '5' AND c.fstatus = 'C' AND", new Object[0]);

        sqlBuilder.append(" c.faccounttableid = ?", new Object[] {Long.valueOf(accountTableId)});
        sqlBuilder.append(" and c.fstartdate <= ?", new Object[] {endDate});
        sqlBuilder.append(" and c.fenddate >= ?", new Object[] {endDate});

        if (accFilterStr != null) {
            sqlBuilder.append(" and ", new Object[0]);
            sqlBuilder.append(accFilterStr, new Object[0]);
        }

        DataSet dataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of("gl"), sqlBuilder);
        return dataSet;
    }

    private Map<String, AccountTreeNode> queryAccount(Long[] orgIds, QFilter accountFilter, DynamicObject period, long accountTableId) {
        Map<String, AccountTreeNode> numberToNodeMap = new HashMap<>(64);
        // One ORM query per org with the caller's filter plus the validity window; the field
        // aliases match what buildAccountTreeNode reads.
        for (long orgId : orgIds) {
            List<QFilter> baseFilter = new ArrayList(10);
            baseFilter.add(accountFilter);

            baseFilter.add(new QFilter("startdate", "<=", period.getDate("enddate")));
            baseFilter.add(new QFilter("enddate", ">=", period.getDate("enddate")));
            DataSet dataSet = AccountUtils.queryAccountDataSet(orgId, accountTableId, "id,masterid,number,longnumber longnumber,level flevel", baseFilter, null);
            for (Row row : dataSet) {
                this.buildAccountTreeMap(orgId, row, numberToNodeMap);
            }
        }

        return numberToNodeMap;
    }

    private void buildAccountTreeMap(long orgId, Row row, Map<String, AccountTreeNode> numberToNodeMap) {
        AccountTreeNode treeNode;
        String number = row.getString("number");
        // Nodes are keyed by account number, so a number used by several orgs shares one node
        // holding per-org values.
        treeNode = numberToNodeMap.computeIfAbsent(number, x -> new AccountTreeNode());
        treeNode.buildAccountTreeNode(orgId, row);

        numberToNodeMap.put(row.getString("number"), treeNode);
    }

    /**
     * Holds, for one account number, each org's id, master id and parent number, and later each
     * org's resolved parent id; number and level keep the values of the last row applied.
     */
    static class AccountTreeNode {
        private String number;
        private Integer level;
        private Map<Long, String> orgToPnumberMap = new HashMap<>(16);
        private Map<Long, Object[]> orgToObjsMap = new HashMap<>(16);
        private Map<Long, Long> orgToPidMap = new HashMap<>(16);
        private AccountTreeNode() {
        }

        /**
         * Applying a row for an org already present overwrites that org's entries.
         */
        private void buildAccountTreeNode(long orgId, Row row) {
            this.number = row.getString("number");
            this.level = row.getInteger("flevel");
            // 长编码
            String longNumber = row.getString("longnumber");
            String[] numbers = longNumber.split("_");
            String parentNumber = null;
            // Example: long number 1001_100101_10010101 gives parent number 100101, the
            // second-to-last segment; a single segment is a root, so no parent entry is stored and
            // parentNumber is null.
            if (numbers.length > 1) {
                int parentLen = numbers.length;
                parentNumber = numbers[parentLen - 2];
                this.orgToPnumberMap.put(orgId, parentNumber);
            }
            Object[] objs = {row.getLong("id"), row.getLong("masterid"), parentNumber};
            this.orgToObjsMap.put(orgId, objs);
        }

        public Integer getLevel() {
            return level;
        }

        public String getNumber() {
            return number;
        }

        public Map<Long, String> getOrgToPnumberMap() {
            return orgToPnumberMap;
        }

        public Map<Long, Object[]> getOrgToObjsMap() {
            return orgToObjsMap;
        }

        public Map<Long, Long> getOrgToPidMap() {
            return orgToPidMap;
        }

        public void setOrgToPidMap(Long orgId, Long pid) {
            this.orgToPidMap.put(orgId, pid);
        }
    }

    /**
     * Pair of org id and account master id; equals and hashCode compare both fields, so it works
     * as a key in toMap's HashMap.
     */
    public static class OrgAccMidKey {
        private long orgId;
        private long accMasterId;

        public OrgAccMidKey(long orgId, long accMasterId) {
            this.orgId = orgId;
            this.accMasterId = accMasterId;
        }

        public long getOrgId() {
            return orgId;
        }

        public long getAccMasterId() {
            return accMasterId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            OrgAccMidKey that = (OrgAccMidKey) o;
            return orgId == that.orgId && accMasterId == that.accMasterId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(orgId, accMasterId);
        }
    }

    /**
     * Holds an account id and its parent account id, which may be null.
     */
    public static class AccountParentRelation {
        private long accountId;
        /**
         * 父科目ID
         */
        private Long parentAccId;

        public AccountParentRelation(long accountId, Long parentAccId) {
            this.accountId = accountId;
            this.parentAccId = parentAccId;
        }

        public long getAccountId() {
            return accountId;
        }

        public Long getParentAccId() {
            return parentAccId;
        }
    }

    @Override
    public Map<OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> toMap() {
        // No rows yields the immutable empty map.
        if(CollectionUtils.isEmpty(accountTreeData)) {
            return Collections.EMPTY_MAP;
        }
        Map<OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> result = new HashMap<>(accountTreeData.size());
        for(Object[] entry : accountTreeData) {
            long orgId = (Long)entry[3];
            long accMasterId = (Long)entry[1];
            OrgAccMidKey key = new OrgAccMidKey(orgId, accMasterId);
            // Each org and master id pair must appear once; a duplicate logs every row and throws
            // instead of overwriting.
            if(result.containsKey(key)) {
                String errMsg = "logic error, there is duplicate entry for org:" + orgId +
                        "account master id:" + accMasterId;
                LOG.error(errMsg + "detail data as below:" +
                        String.join("\n", accountTreeData.stream().map(x->StringUtils.join(x)).collect(Collectors.toList())));
                throw new KDBizException(errMsg);
            }
            // Pairs the account id in column 0 with the parent id in column 2, which may be null.
            result.put(key, TreeNodeRelationFactory.get().getTreeNodeRelation((Long)entry[0], (Long)entry[2]));
        }
        return result;
    }
}
