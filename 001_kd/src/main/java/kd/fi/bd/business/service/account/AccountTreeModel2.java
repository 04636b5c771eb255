/*
 * Provides an account tree for a set of orgs, one account table and one period. The constructor
 * fixes how the account-use relation is fetched. If the account filter names id, number or
 * masterid, it resolves master ids first and limits the query to them; otherwise it queries
 * everything. The query is held as a supplier, so toMap, getTreeDataSet and getAccountTreeData
 * each run it again. The constructor also fills displayAccountIds, either from accounts matching
 * the filter by number (special-account mode) or from every row of the use relation. The getters
 * hand out copies of the id sets.
 */
package kd.fi.bd.business.service.account;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;

/**
 * 会计科目树形模型
 */
public class AccountTreeModel2 implements IAccountTreeModel {
    private static final Log LOG = LogFactory.getLog(AccountTreeModel2.class);
    /**
     * Each get() runs a new query and yields a DataSet that the caller must close.
     */
    private Supplier<DataSet> accountUseDSSupplier;
    /**
     * Stays as this empty set unless the constructor's account filter targets id, number or
     * masterid.
     */
    private Set<Long> filterAccountIds = new HashSet<>(50);
    private Set<Object> displayAccountIds = new HashSet<>(10);
    private IAccountQueryService accountService = BDGLServiceFactory.getService(IAccountQueryService.class);

    public AccountTreeModel2(Long[] orgIds, long accountTableId, long periodId, QueryParam param) {
        PerformanceWatch watch = new PerformanceWatch(AccountTreeModel2.class, "AccountTreeModel", true);
        if (param.getAccountFilter() != null && existAccIdFilter(param.getAccountFilter())) {
            watch.start("getbalance AccountTreeModel queryAccountNumbersByFilter");
            filterAccountIds = this.accountService.queryAccountMasterIds(new HashSet<>(Arrays.asList(orgIds)),
                    periodId, accountTableId, Arrays.asList(param.getAccountFilter().toArray()),
                    !param.isOnlyLeafAcctBal());
            watch.stop();

            watch.start("getbalance AccountTreeModel getData");
            // The lambda reads filterAccountIds when it is invoked, so it sees the master-id set
            // assigned just above rather than the initial empty set.
            this.accountUseDSSupplier = () ->
                    this.accountService.queryAccountUseRelation(Arrays.asList(orgIds), periodId, accountTableId,
                                    Collections.singletonList(new QFilter("masterid", "in", filterAccountIds)), true);
        } else {
            watch.start("getbalance AccountTreeModel getData");
            this.accountUseDSSupplier = () -> this.accountService.queryAccountUseRelation(Arrays.asList(orgIds),
                    periodId, accountTableId, null, true);
        }
        watch.stop();

        watch.start("getDisplayAccountIds");
        if (param.isSpecialAccount()) {
            // The orgIds check happens only on this special-account path; the plain path never
            // validates orgIds.
            if (CollectionUtils.isEmpty(Arrays.asList(orgIds))) {
                throw new IllegalArgumentException("param orgIds is empty");
            }

            Set<String> numbers = new HashSet<>(8);

            try {
                // 分录科目过滤 需要通过科目查询模型过滤所有科目数据
                ORM orm = ORM.create();
                // The cached entity type is cloned before being registered on this ORM instance,
                // so the registration does not hand the shared cached object to it.
                MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType("bd_accountview").clone();
                orm.setDataEntityType("bd_accountview", entityType);

                List<QFilter> accountNumberFilters = new ArrayList<>(2);

                if (param.getAccountFilter() != null) {
                    accountNumberFilters.add(param.getAccountFilter());
                }
                // The account-table filter is always added. When the caller supplied no account
                // filter, every number in the table is collected.
                accountNumberFilters.add(new QFilter("accounttable", "=", accountTableId));

                final String queryProps =  "number";
                try (DataSet ds = orm.queryDataSet(AccountQueryServiceImpl.class.getName(), "bd_accountview", queryProps, accountNumberFilters.toArray(new QFilter[accountNumberFilters.size()]), null, -1, WithDistinctable.get());) {
                    for (Row row : ds) {
                        numbers.add(row.getString("number"));
                    }
                }
            } catch (CloneNotSupportedException e) {
                throw new KDBizException(e.getMessage());
            }

            // The collected numbers are turned back into account ids for the requested orgs, so an
            // account counts only if its number matched the filter.
            List<QFilter> accountFilters = new ArrayList<>(8);
            accountFilters.add(new QFilter("number", "in", numbers));
            try (DataSet accountSet = accountService.queryAccount(Arrays.asList(orgIds), 0L,
                    accountTableId, accountFilters, "id")) {
                for (Row row : accountSet) {
                    displayAccountIds.add(row.getLong("id"));
                }
            }

            if (DebugTrace.enable()) {
                if (displayAccountIds.size() > 0) {
                    LOG.info("AccountTreeModel2_isSpecialAccount_displayAccountIds Is Not Empty: {}", JSONObject.toJSONString(displayAccountIds));
                } else {
                    LOG.info("AccountTreeModel2_isSpecialAccount_displayAccountIds Is Empty");
                }
            }

        } else {
            // 不需要看特殊科目 直接显示树形
            DataSet accUseDs = this.accountUseDSSupplier.get().copy();
            try (DataSet closing = accUseDs) {
                while (accUseDs.hasNext()) {
                    Row row = accUseDs.next();
                    displayAccountIds.add(row.getLong("id"));
                }
            }

            if (DebugTrace.enable()) {
                if (displayAccountIds.size() > 0) {
                    LOG.info("AccountTreeModel2_SpecialAccount_displayAccountIds Is Not Empty: {}", JSONObject.toJSONString(displayAccountIds));
                } else {
                    LOG.info("AccountTreeModel2_displayAccountIds Is Empty");
                }
            }
        }
        watch.stop();

        LOG.info(watch.show());
    }

    /**
     * Returns true when the top filter's property, or any nested filter's property, equals id,
     * number or masterid, ignoring case. For example, "NUMBER like 1001%" matches through the top
     * property alone, without looking at the nests.
     */
    private boolean existAccIdFilter(QFilter accFilter) {
        String property = accFilter.getProperty();
        if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("number") || property.equalsIgnoreCase("masterid")) {
            return true;
        }

        List<QFilter.QFilterNest> nests = accFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            String prop = nest.getFilter().getProperty();
            if (prop.equalsIgnoreCase("id") || prop.equalsIgnoreCase("number") || prop.equalsIgnoreCase("masterid")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Set<Long> getFilterAccountIds() {
        // The copy lets callers change the returned set without touching the model's own state;
        // the same holds for getDisplayAccountIds.
        return new HashSet<>(this.filterAccountIds);
    }

    @Override
    public Set<Object> getDisplayAccountIds() {
        return new HashSet<>(this.displayAccountIds);
    }

    /**
     * 组织+会计科目主数据id = 树形父子节点
     */
    @Override
    public Map<AccountTreeModel.OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> toMap() {
        // Keys each use row by (org, masterid) and maps it to its (id, parent) pair. An empty
        // query gives an empty map. A second row with the same key, for example two rows for org
        // 100 and masterid 5, is logged with the whole tree and raises KDBizException.
        try (DataSet accUseDs = this.accountUseDSSupplier.get()) {
            if (accUseDs.isEmpty()) {
                return Collections.emptyMap();
            }

            Map<AccountTreeModel.OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> result = new HashMap<>(128);
            while (accUseDs.hasNext()) {
                Row row = accUseDs.next();
                long orgId = row.getLong("org");
                long accMasterId = row.getLong("masterid");
                AccountTreeModel.OrgAccMidKey key = new AccountTreeModel.OrgAccMidKey(orgId, accMasterId);
                if (result.containsKey(key)) {
                    String errMsg = "logic error, there is duplicate entry for org:" + orgId + "account master id:" + accMasterId;
                    // Building the log detail calls getAccountTreeData, which runs the use query
                    // once more through the supplier.
                    LOG.error(errMsg + "detail data as below:"
                            + String.join("\n", getAccountTreeData().stream().map(x -> StringUtils.join(x)).collect(Collectors.toList()))
                    );
                    throw new KDBizException(errMsg);
                }
                result.put(key, new BiTreeNode.TreeNodeRelation<>(row.getLong("id"), row.getLong("parent")));
            }
            return result;
        }
    }

    // datasets copy
    @Override
    public DataSet getTreeDataSet() {
        // The caller receives a copy and is responsible for closing it.
        return this.accountUseDSSupplier.get().copy();
    }

    @Override
    public List<Object[]> getAccountTreeData() {
        List<Object[]> treeData;
        try (DataSet accUseDs = this.accountUseDSSupplier.get()) {
            treeData = new ArrayList<>(8);
            while (accUseDs.hasNext()) {
                Row row = accUseDs.next();
                // The array order is id, masterid, parent, org, level; the duplicate-entry log in
                // toMap prints rows in this layout.
                treeData.add(new Object[]{row.getLong("id"), row.getLong("masterid"), row.getLong("parent"),
                        row.getLong("org"), row.getInteger("level")});
            }
            return treeData;
        }
    }
}
