/*
 * Supplies rows to the chart-of-accounts list and fills three text columns for each account.
 * getData first tries to find a single use-organization id in the list filters, either through
 * AccountQueryOptimizer or through a regex over join filters on T_BD_Account_U. When it finds one,
 * it loads that organization's usable account ids, queries and sorts them itself in batches, pages
 * in memory, and hands the base provider a plain id filter. The distinct-row total is kept in the
 * page cache so getMaxCount can report it, and the unoptimized path clears that total. Afterwards,
 * currency names, check item names and enabled check item names are joined into the currencyhelp,
 * checkitemhelp and acitemhelp columns.
 */
package kd.fi.bd.formplugin.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.cache.account.AccountCacheHelper;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * AccListDataProvider.java
 *
 * @Description:会计科目列表自定义数据提供者
 */

public class AccListDataProvider extends ListDataProvider {

    private static final Log LOGGER = LogFactory.getLog(AccListDataProvider.class);

    private IFormView view;

    /**
     * Text columns filled after the base query: index 0 takes currency names and index 1 takes
     * check item names. getData checks each one on the entity type by index before querying for
     * it.
     */
    private static final String[] STRUCTFIELDS = {"currencyhelp", "checkitemhelp"};

    /**
     * Page-cache key that holds the distinct-row total from the last org-optimized getData call;
     * getMaxCount reads it.
     */
    private static final String KEY_CACHE_ACCOUNT_LIST_COUNT = "account-list-max-count";

    /**
     * Finds "fuseorgid = <digits>" inside a filter property and captures the digits. The group can
     * be empty, so callers check it before parsing.
     */
    private static Pattern pattern = Pattern.compile("\\s*fuseorgid\\s*=\\s*(\\d*)\\s*");

    public AccListDataProvider(IFormView view) {
        this.view = view;
    }

    /**
     * Appends the three text fields when the caller's list lacks them, so the base query returns
     * them and getData can fill them. A field already present by name is not added a second time.
     */
    @Override
    public void setListFields(List<ListField> listFields) {
        super.setListFields(listFields);
        Set<String> fields = new HashSet<>(listFields.size());
        for (ListField listField : listFields) {
            fields.add(listField.getFieldName());
        }
        for (String sfield : STRUCTFIELDS) {
            if (!fields.contains(sfield)) {
                ListField listField = new ListField(sfield);
                listField.setFieldName(sfield);
                listFields.add(listField);
            }
        }
        if (!fields.contains("acitemhelp")) {
            ListField listField = new ListField("acitemhelp");
            listField.setFieldName("acitemhelp");
            listFields.add(listField);
        }
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        long startTime;
        QueryBuilder queryBuilder = this.getQueryBuilder();
        List<QFilter> qFilters = this.getQFilters();
        if (DebugTrace.enable()) {
            qFilters.forEach(x -> LOGGER.info("=====AccountTreeList_AccListDataProvier_qFilters:{}=====", x.toString()));
        }
        DynamicObjectCollection dyos;
        // Filters that still apply besides the organization's use range; every batch query reuses
        // them.
        List<QFilter> useRangeFilters = new ArrayList<>(10);
        // Zero means no use organization was found, so the base provider's normal query runs.
        long orgId = 0;

        // 通过pattern匹配正则表达式，对QFilter进行查询优化，返回的状态
        AccountQueryOptimizer accountQueryOptimizer = new AccountQueryOptimizer(qFilters);
        accountQueryOptimizer.check();

        // A match means the whole use-range filter was recognized: its organization id is taken
        // and every other filter is kept.
        if ( accountQueryOptimizer.isMatched() ) {
            String orgIdStr = accountQueryOptimizer.getOrgIdStr();
            if (DebugTrace.enable()) {
                LOGGER.info("=====AccountTreeList_AccListDataProvier_orgIdStr:{}=====", orgIdStr);
            }
            orgId = Long.parseLong(orgIdStr);
            useRangeFilters.addAll(accountQueryOptimizer.getOtherQFilters());
        } else {

            // 只处理在 where条件中，使用范围用 fuseorgid = xxx 的成对出现进行优化
            List<Long> orgIds = new ArrayList<>(10);
            // Fallback: the callback sees each filter whose name matches an inner join on
            // T_BD_Account_U, records its fuseorgid digits and returns null. The builder's
            // resulting filters become the remaining filters. When several organization ids are
            // found, only the first is used.
            QFilterBuilder qFilterBuilder = QFilterBuilder.modifyFilters(qFilters, true, qf -> {
                Matcher matcher = pattern.matcher(qf.getProperty());
                String orgIdStr = matcher.find() ? matcher.group(1) : null;
                if (StringUtils.isNotEmpty(orgIdStr)) {
                    orgIds.add(Long.valueOf(orgIdStr));
                }
                return null;
            }, new QFilterBuilder.RegexFilterNameMatcher("inner\\s*join\\s*T_BD_Account_U.*"));
            if (orgIds.size() > 0) {
                orgId = orgIds.get(0);
                useRangeFilters.addAll(qFilterBuilder.getFilters());
            }
        }

        if ( orgId != 0 ) {

            startTime = System.currentTimeMillis();
            Set<Long> useRangeDataIds = new HashSet<Long>(8);

            //根据参数决定是否从缓存中获取科目id，默认不使用
            boolean isEnableCache = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.bd.account.list.cache.enable", false);
            if(isEnableCache){
                useRangeDataIds = AccountCacheHelper.getAccountIdsByOrgId(orgId);
                writeOutLogTime("KEY_ACCOUNT_LIST_CACHE_ENABLE_TRUE", startTime);
            }else {
                // 通过科目查询服务获取该组织可使用的科目id
                IAccountQueryService accountQueryService = (IAccountQueryService) BDGLServiceFactory.getService(IAccountQueryService.class);
                useRangeDataIds = accountQueryService.queryUseAccountIdsByOrgId(orgId);
                writeOutLogTime("KEY_ACCOUNT_LIST_CACHE_ENABLE_FALSE", startTime);
            }

            // 获取 orderBy 中所有字段集合去重
            Set<String> selFields = new HashSet<>(5);
            selFields.add("id");
            String[] orderBys = queryBuilder.getOrderBys().split(",");
            for (String temp: orderBys) {
                selFields.add(temp.trim().split(" ")[0]);
            }
            String selField = selFields.stream().collect(Collectors.joining(","));

            startTime = System.currentTimeMillis();
            // Ids are queried 1000 at a time. Each batch carries the remaining filters plus an id
            // IN condition, and the batch results come back as one DataSet.
            DataSet dataSet = BatchProcessUtil.batchQueryDataSet(1000, useRangeDataIds, (batchAccIds) -> {
                List<QFilter> accountFilters = new ArrayList<>(useRangeFilters);
                accountFilters.add(new QFilter("id", "in", batchAccIds));
                ORM orm = ORM.create();
                return orm.queryDataSet("AccountTreeList#idFilterDataSetSplit", "bd_accountview", selField, accountFilters.toArray(new QFilter[accountFilters.size()]));
            });
            writeOutLogTime("BATCH_QUERY", startTime);

            //排序分页
            Set<Long> ids = new LinkedHashSet<>(8);
            List<Long> queryIds = new ArrayList<>(limit);
            int index = 0;
            // Sorts all batches together, skips repeated ids, and keeps only the page window while
            // still counting every distinct id. With start 20, limit 10 and 55 distinct ids, the
            // 21st to 30th ids are kept and index ends at 55.
            try (DataSet orderDataSet = dataSet.orderBy(orderBys)) {
                for(Row row : orderDataSet){
                    Long id = row.getLong("id");
                    if(!ids.add(id)){
                        continue;
                    }

                    if(index >= start && queryIds.size() < limit){
                        queryIds.add(id);
                    }
                    index++;
                }
            }

            QFilter idFilter = new QFilter("id", "in", queryIds);

            List<QFilter> filterList = new ArrayList<>(10);
            filterList.add(idFilter);

            // The page is already cut, so the base query gets only the id filter and starts at 0.
            // Passing start again would skip rows of this page.
            queryBuilder.setFilters(idFilter.toArray());
            this.setQFilters(filterList);
            dyos = super.getData(0, limit);
            // Both totals are the distinct count from the full sorted scan, not the size of the
            // page.
            this.getQueryResult().setBillDataCount(index);
            this.getQueryResult().setDataCount(index);

            // The count is cached for getMaxCount. A page that takes the unoptimized path clears
            // it.
            view.getPageCache().put(KEY_CACHE_ACCOUNT_LIST_COUNT, String.valueOf(index));

        } else {
            if (DebugTrace.enable()) {
                LOGGER.info("=====AccountTreeList_AccListDataProvier_orgIdStr:{}=====", "orgIdStr is null");
            }
            // Clears a count left by an earlier optimized call so that getMaxCount falls back to
            // the base total.
            view.getPageCache().remove(KEY_CACHE_ACCOUNT_LIST_COUNT);
            dyos = super.getData(start, limit);
        }

        Map<Long, DynamicObject> accountsMap = new HashMap<>();
        if (!dyos.isEmpty()) {
            // acitemhelp is added to the first row's type when it is absent, so that findProperty
            // below finds it and values can be set on the rows.
            DataEntityPropertyCollection properties = ((DynamicObject) dyos.get(0)).getDynamicObjectType().getProperties();
            boolean needAddacitemhelp = true;
            for (IDataEntityProperty property : properties) {
                if (property.getName().equals("acitemhelp")) {
                    needAddacitemhelp = false;
                }

            }
            if (needAddacitemhelp) {
                properties.add(new DynamicSimpleProperty("acitemhelp", String.class, null));
            }
        }
        MainEntityType dataEntityType = (MainEntityType) dyos.getDynamicCollectionItemPropertyType();

        for (DynamicObject dyo : dyos) {
            accountsMap.put(dyo.getLong("id"), dyo);
        }
        // With no rows there is nothing to fill. Otherwise idf limits the three extra queries to
        // the accounts on this page.
        if (accountsMap.isEmpty()) {
            return dyos;
        }
        QFilter idf = new QFilter("id", "in", accountsMap.keySet());


        if (dataEntityType.findProperty(STRUCTFIELDS[0]) != null) {
            Map<Long, List<String>> currencyMap = new HashMap<>();
            // Returns one row per currency entry of each account, ordered by entry sequence so the
            // names keep entry order.
            DataSet currencyRows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_accountview",
                    "id,acctcurrency,currencyentry.currency currencyid,currencyentry.currency.name currname",
                    new QFilter[]{idf},
                    "currencyentry.seq");
            try (DataSet currencyRowsInner = currencyRows) {
                while (currencyRowsInner.hasNext()) {
                    Row row = currencyRowsInner.next();
                    long id = row.getLong("id");
                    String acctcurrency = row.getString("acctcurrency");
                    List<String> currs = currencyMap.computeIfAbsent(id, key -> new ArrayList<>());
                    // A null acctcurrency leaves the account with an empty list, so its column is
                    // left unchanged.
                    if (acctcurrency == null) {
                        continue;
                    }
                    // descurrency lists each entry's currency name, and a blank name becomes a
                    // single space so its slot stays. allcurrency adds one localized
                    // all-currencies label, and only while the list is still empty, because an
                    // account can return several rows.
                    if ("descurrency".equals(acctcurrency)) {
                        String currname = row.getString("currname");
                        if (StringUtils.isEmpty(currname)) {
                            currs.add(" ");
                        } else {
                            currs.add(currname);
                        }
                    } else if ("allcurrency".equals(acctcurrency) && currs.isEmpty()) {
                        currs.add(ResManager.loadKDString("所有币种", "AccountTreeList_6", "fi-bd-formplugin", new Object[0]));
                    }
                }
            }
            for (Map.Entry<Long, DynamicObject> entry : accountsMap.entrySet()) {
                long id = entry.getKey();
                DynamicObject acct = entry.getValue();
                List<String> currs = currencyMap.get(id);
                if (currs == null) {
                    continue;
                }
                structureField(currs, acct, STRUCTFIELDS[0]);
            }

        }

        // Check item names are collected per account in entry order, and empty names are skipped.
        if (dataEntityType.findProperty(STRUCTFIELDS[1]) != null) {
            Map<Long, List<String>> asstactyMap = new HashMap<Long, List<String>>();
            DataSet asstRows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                    "id,checkitementry.asstactitem.name asstname",
                    new QFilter[]{idf},
                    "checkitementry.seq");
            try (DataSet asstRowsInner = asstRows) {
                while (asstRowsInner.hasNext()) {
                    Row row = asstRowsInner.next();
                    long id = row.getLong("id");
                    String asstname = row.getString("asstname");
                    List<String> assgrps = asstactyMap.computeIfAbsent(id, key -> new ArrayList<>());
                    if (asstname != null && !asstname.isEmpty()) {
                        assgrps.add(asstname);
                    }
                }
            }
            for (Map.Entry<Long, DynamicObject> entry : accountsMap.entrySet()) {
                long id = entry.getKey();
                DynamicObject acct = entry.getValue();
                List<String> assgrps = asstactyMap.get(id);
                if (assgrps == null) {
                    continue;
                }
                structureField(assgrps, acct, STRUCTFIELDS[1]);
            }
        }


        // Same as the check item column, but only for entries whose enaccheck is true.
        if (dataEntityType.findProperty("acitemhelp") != null) {
            Map<Long, List<String>> asstactyMap = new HashMap<Long, List<String>>();
            DataSet acitemRows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                    "id,checkitementry.asstactitem.name asstname",
                    new QFilter[]{idf, new QFilter("checkitementry.enaccheck", "=", true)},
                    "checkitementry.seq");
            try (DataSet acitemRowsInner = acitemRows) {
                while (acitemRowsInner.hasNext()) {
                    Row row = acitemRowsInner.next();
                    long id = row.getLong("id");
                    String asstname = row.getString("asstname");
                    List<String> assgrps = asstactyMap.computeIfAbsent(id, key -> new ArrayList<>());
                    if (asstname != null && !asstname.isEmpty()) {
                        assgrps.add(asstname);
                    }
                }
            }
            for (Map.Entry<Long, DynamicObject> entry : accountsMap.entrySet()) {
                long id = entry.getKey();
                DynamicObject acct = entry.getValue();
                List<String> assgrps = asstactyMap.get(id);
                if (assgrps == null) {
                    continue;
                }
                structureField(assgrps, acct, "acitemhelp");
            }
        }
        return dyos;
    }

    /**
     * Joins the names with a single backslash, so [A, B, C] gives A\B\C. An empty list leaves the
     * field as it was.
     */
    private void structureField(List<String> assgrps, DynamicObject acct, String fieldName) {
        if (!assgrps.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String item : assgrps) {
                if (sb.length() != 0) {
                    sb.append('\\');
                }
                sb.append(item);
            }
            acct.set(fieldName, sb.toString());
        }
    }

    /**
     * The stored value is only as current as the last getData call on this page.
     */
    @Override
    public int getMaxCount() {

        // 优先使用按组织优化查询时缓存的总数
        String count = this.view.getPageCache().get(KEY_CACHE_ACCOUNT_LIST_COUNT);
        if (StringUtils.isEmpty(count)) {
            return super.getMaxCount();
        }
        return Integer.parseInt(count);
    }

    /**
     * 输出各节点耗时日志
     *
     * @param logLocation log的结点
     * @param startTime 该节点开始计时点
     */
    private void writeOutLogTime(String logLocation, long startTime) {
        // Logs the milliseconds elapsed since startTime, and only when debug tracing is on.
        if (DebugTrace.enable()) {
            LOGGER.info("AccListDataProvider_{}, costTime: {}", logLocation, System.currentTimeMillis() - startTime);
        }
    }
}
