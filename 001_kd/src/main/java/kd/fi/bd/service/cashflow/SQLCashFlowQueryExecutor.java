/*
 * Queries cash-flow rows from gl_cashflow and returns one DataSet of grouped amounts. getCashFlow
 * builds booktype, org and period filters and expands any cash-flow item conditions to every item
 * below the chosen ones. It can also add flexible-property filters and fields before querying and
 * grouping, where amount, yearamount and count are summed with period-dependent expressions.
 * Unless special items are requested, sums are rolled up from child items to their parents, and
 * item master ids are then mapped back to item ids. When yearamount is selected, a profit
 * cash-flow figure derived from account balances is added for the profit item. LEAFCFITEMIDS,
 * CFITEMIDS and ALLCFITEMSET are filled by parseFilter (ALLCFITEMSET also by setALLCFITEMSET) and
 * read later by accountSum and getCashFlow within the same instance.
 */
package kd.fi.bd.service.cashflow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.service.PeriodService;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.consts.Period;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.exception.BDErrorCode;
import kd.fi.bd.exception.BDException;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;

/**
 *  描述：使用SQL select 方式进行查询
 */
public class SQLCashFlowQueryExecutor implements CashFlowQueryExecutor {

    private static final Log LOG = LogFactory.getLog(SQLCashFlowQueryExecutor.class);
    private static final String AMOUNT = "amount";
    private static final String YEAR_AMOUNT = "yearamount";
    /**
     * Columns read for every item query; pmasterid (the parent's master id) and isleaf drive the
     * hierarchy walks, and direction drives sign handling in the roll-up.
     */
    private static final String CFITEM_SELECTOR = "id,number, masterid, parent.masterid pmasterid, isleaf, direction";
    /**
     * Master ids of every item visited while walking down from the matched items, leaf or not;
     * parseFilter turns this set into the cfitem IN condition on cash-flow rows.
     */
    private Set<Long> LEAFCFITEMIDS = new HashSet<Long>();
    /**
     * Ids of the items that matched the caller's cfitem conditions; getCashFlow joins on these to
     * turn master ids back into item ids.
     */
    private Set<Long> CFITEMIDS = new HashSet<Long>();
    /**
     * Distinct rows of every item in the expanded subtree that the first org may use; accountSum
     * joins against it to find each item's parent and direction.
     */
    private DataSet ALLCFITEMSET;
    /**
     * Column added during the roll-up: "true" on rows read straight from gl_cashflow, "false" on
     * summed parent rows.
     */
    private static final String TAG_LEAF = "_tag_leaf";

    @Override
    public DataSet getCashFlow(CashFlowQueryParam param) {
        // Base conditions (book type, orgs, period up to the end period) plus the caller's
        // filters, with cfitem conditions already expanded by parseFilter.
        List<QFilter> filters = this.buildFilter(param.getOrgIds(), param.getBookTypeId(),
                param.getEndPeriodId(), param.getFilters());
        String selector = param.getSelector();
        MainEntityType cfEntityType = null;
        // 现金流量附加属性查询开关，如果不为空，获取动态属性参数
        if (null != param.getFlexFilters() && !param.getFlexFilters().isEmpty() ) {
            // A non-empty set of flexible filters switches the query to a dynamically built entity
            // type with a forced inner join; its conditions and select fields are appended to the
            // plain ones.
            FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_cashflow", param.getFlexFilters(), OrmJoinType.FORCE_INNER, true);
            cfEntityType = flexDynamicOrmVO.getMainEntityType();
            // 已过滤：把动态属性的条件查询复制到filters中去
            filters.addAll(flexDynamicOrmVO.getFilters());
            // 已过滤：把动态属性的字段SELECT复制到selector中去
            selector = param.getSelector() +","+ String.join(",",flexDynamicOrmVO.getSelectFields());
        }
        // Equal begin and end periods are allowed; only begin after end is rejected.
        this.checkPeriod(param.getBeginPeriodId(), param.getEndPeriodId());
        // The algo key names this method so the resulting DataSet operations can be traced to it.
        return this.getCashFlow("kd.fi.bd.service.cashflow.SQLCashFlowQueryExecutor.getCashFlow",
                selector, filters.toArray(new QFilter[]{}),
                param.getBeginPeriodId(), param.getEndPeriodId(),cfEntityType,param.isSpecialCfItem());
    }

    /**
     * 开始期间不能超过结束期间
     */
    private void checkPeriod(long beginPeriod, long endPeriod){
        // Periods are compared as raw ids, so the check relies on period ids increasing with time.
        if(beginPeriod > endPeriod){
            throw new BDException(BDErrorCode.BIZ_ERR);
        }
    }

    protected List<QFilter> buildFilter(long[] orgIds, long bookTypeId, long endPeriodId, QFilter[] filters){
        List<QFilter> qF = this.buildFilter(orgIds, bookTypeId, endPeriodId);
        if(filters != null) {
            // Only the first org is used to decide which cash-flow items are visible, so orgIds
            // must hold at least one entry whenever filters are given.
            List<QFilter> parseFilters = this.parseFilter(filters, orgIds[0],  endPeriodId);
            qF.addAll(parseFilters);
        }
        return qF;
    }

    /**
     * 处理现金流量项目条件，将所选项目展开到其全部下级项目
     * @param filters 查询条件
     * @param orgId 财务组织
     * @param endPeriodId 结束期间
     * @return list
     */
    private List<QFilter> parseFilter(QFilter[] filters, long orgId, long endPeriodId){
        List<QFilter> list = new ArrayList<QFilter>();
        List<QFilter> cashFlowList = new ArrayList<QFilter>();
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            // A property "cfitem" is matched against item id; "cfitem.number" becomes "number"
            // because substring(7) drops the "cfitem." prefix, e.g. "cfitem.number = 1001" becomes
            // "number = 1001" on gl_cashflowitem.
            if (filter.getProperty().startsWith("cfitem")) {
                String cfitemProperty = filter.getProperty();
                String refField = "";
                if ("cfitem".equals(cfitemProperty)) {
                    refField = "id";
                } else {
                    // 去掉 "cfitem." 前缀
                    refField = cfitemProperty.substring(7);
                }
                cashFlowList.add(new QFilter(refField, filter.getCP(), filter.getValue()));
            } else {
                // Conditions on other properties pass through unchanged.
                list.add(filter);
            }
        }
        if (!cashFlowList.isEmpty()) {
            // 获取符合现金流量项目条件的id
            DataSet cfitemIDSet = this.getCashFlowItem(CFITEM_SELECTOR, cashFlowList.toArray(new QFilter[]{}), endPeriodId);
            for (Row row : cfitemIDSet) {
                CFITEMIDS.add(row.getLong("id"));
            }
            // Re-reads the matched items by id so the walk starts from full rows with isleaf and
            // masterid.
            DataSet cfitemSet = this.getCashFlowItem(CFITEM_SELECTOR, new QFilter[]{new QFilter("id", QCP.in, CFITEMIDS)}, endPeriodId);
            // The copy seeds the union of all levels while the original is consumed row by row
            // inside the walk.
            DataSet allLeafSet = getAllLeafCfitem(cfitemSet.copy(), cfitemSet, endPeriodId);
            if (null != allLeafSet) {
                // Restricts the expanded items to those the org may use as base data.
                QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
                Set<Long> idSet = new HashSet<>(64);
                for (Row row : allLeafSet) {
                    idSet.add(row.getLong("id"));
                }
                // Re-queries the whole subtree with the org restriction so ALLCFITEMSET holds only
                // usable items.
                DataSet allCFSet = this.getCashFlowItem(CFITEM_SELECTOR, new QFilter[]{baseFilter, new QFilter("id", QCP.in, idSet)}, endPeriodId);
                List<String> allLeafList = getFieldsByDs(allCFSet);
                // Grouping on every column collapses duplicate item rows before the set is reused
                // by each roll-up join.
                ALLCFITEMSET = allCFSet.groupBy(allLeafList.toArray(new String[]{})).finish();
                if (!LEAFCFITEMIDS.isEmpty()) {
                    // Cash-flow rows are filtered by master id, since gl_cashflow refers to items
                    // through cfitem = masterid.
                    QFilter filter = new QFilter("cfitem", QCP.in, LEAFCFITEMIDS);
                    list.add(filter);
                }
            }
        }
        return list;
    }

    /**
     * Splits the grouped rows' columns by type: BigDecimal columns are summed and all others are
     * grouped. Names are lowercased, and cfitem is left out of the carried columns because
     * accountSum replaces it with the parent's master id.
     */
    private DataSet sumCfitemData(DataSet cashFlowData, Map<String, String> groupSelectMap){
        Field[] fields= cashFlowData.getRowMeta().getFields();
        Set<String> sumFieldSet = new HashSet<>();
        Set<String> groupFieldSet = new HashSet<>();
        List<String> selectSet = new ArrayList<>(fields.length);
        Set<String> leftSelectSet = new HashSet<>();
        for (Field field:fields) {
            String name = field.getName().toLowerCase();
            selectSet.add(name);
            if (!"cfitem".equalsIgnoreCase(name)) {
                leftSelectSet.add(name);
            }
            if (field.getDataType() instanceof BigDecimalType){
                sumFieldSet.add(name);
            }else {
                groupFieldSet.add(name );
            }
        }
        String[] groupfields = groupFieldSet.toArray(new String[]{});
        String[] sumfields=sumFieldSet.toArray(new String[]{});
        String[] selector= selectSet.toArray(new String[]{});
        return accountSum(cashFlowData, groupfields, sumfields, selector, leftSelectSet, groupSelectMap);
    }

    /**
     * Rolls amounts up one level per loop pass until no row has a non-zero parent. Each pass joins
     * the current rows to ALLCFITEMSET on cfitem = masterid and replaces cfitem with the parent
     * master id, dropping rows whose parent is 0. A second join fetches the parent's direction.
     * The pass then sums by the group fields and appends the result to sumDataSet.
     */
    private DataSet accountSum(DataSet cashFlowData,String[] groupfields,String[] sumfields,String[] selector,
                               Set<String> leftSelector,Map<String, String> groupSelectMap){
        DataSet pacctDataSet = cashFlowData;
        DataSet sumDataSet = null;
        String cfitemAlias = groupSelectMap.get("cfitem");
        List<String> leftDc1 = new ArrayList<>();
        leftDc1.addAll(leftSelector);
        // The child's direction is renamed direction1 so the second join can bring in the parent's
        // direction under the name direction; the cfitem column, now the parent master id, is
        // carried along.
        leftDc1.removeIf(x -> x.equals("direction"));
        leftDc1.add("direction direction1");
        leftDc1.add(cfitemAlias);
        while (true){
            DataSet ds = pacctDataSet.copy()
                    .join(ALLCFITEMSET.copy(), JoinType.INNER)
                    .on(cfitemAlias, "masterid")
                    .select(leftSelector.toArray(new String[]{}), new String[]{"pmasterid " + cfitemAlias}).finish().filter(cfitemAlias + "!=0");
            // No row has a parent left, so the climb is finished.
            if (!ds.hasNext()) {
                if(sumDataSet!=null) {
                    // Parent rows built on different passes or branches may repeat the same key;
                    // this plain regroup merges them, since signs were already applied per level.
                    GroupbyDataSet group = sumDataSet.groupBy(groupfields);
                    // 手工计算累计值
                    for (String sumField : sumfields) {
                        group.sum(sumField);
                    }
                    sumDataSet = group.finish().select(selector);
                    List<String> cols = DataSetHelper.getDataSetCols(cashFlowData);
                    // Reorders the summed columns to match cashFlowData so the union below lines
                    // up column by column.
                    sumDataSet = sumDataSet.select(cols.toArray(new String[]{}));

                    // 明细数据与汇总后的上级数据合并
                    return cashFlowData.addField("true", TAG_LEAF)
                            .union(sumDataSet.addField("false",TAG_LEAF));
                }else{
                    // No item had a parent, so only the detail rows are returned, all tagged as
                    // leaves.
                    return cashFlowData.addField("true",TAG_LEAF);
                }
            } else {
                ds= ds.join(ALLCFITEMSET.copy(), JoinType.INNER)
                        .on(cfitemAlias, "masterid")
                        .select(leftDc1.toArray(new String[]{}), new String[]{"direction"})
                        .finish().filter(cfitemAlias+"!=0");
                GroupbyDataSet group = ds.groupBy(groupfields);
                // 手工计算累计值
                for(String sumField : sumfields){
                    // A child of direction 'o' under a parent of direction 'b' is subtracted, e.g.
                    // 100 on such a child adds -100 to the parent; every other combination adds as
                    // is.
                    String sumStr = "case when (direction='b' and direction1='o') then " + sumField + "*(-1) else "+sumField+" end";
                    group.sum(sumStr, sumField);
                }
                // The summed parent rows become the input of the next pass, climbing one level per
                // loop.
                pacctDataSet = group.finish().select(selector);
                sumDataSet = sumDataSet==null?pacctDataSet: sumDataSet.union(pacctDataSet);
            }
        }
    }

    /**
     * Walks the item tree one level per call, recording each row's master id in LEAFCFITEMIDS.
     * Non-leaf rows add both their id and masterid as parent candidates, and their children valid
     * at the end period are queried and unioned into levelCfitemSet. It recurses on the children
     * until a level has none and returns the start rows plus all descendants.
     */
    private DataSet getAllLeafCfitem(DataSet levelCfitemSet, DataSet dataSet, long endPeriodId) {
        Set<Long> pSet = new HashSet<Long>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            long masterId = row.getLong("masterid");
            LEAFCFITEMIDS.add(masterId);
            if (!row.getBoolean("isleaf")) {
                pSet.add(row.getLong("id"));
                pSet.add(masterId);
            }
        }
        QFilter qFilter = new QFilter("parent", QCP.in, pSet);
        DataSet ds = this.getCashFlowItem(CFITEM_SELECTOR, new QFilter[]{qFilter}, endPeriodId);
        if (levelCfitemSet != null && ds.hasNext()) {
            // ds is copied because the original is consumed by the next recursive call.
            levelCfitemSet = levelCfitemSet.union(ds.copy());
        }

        if (ds.hasNext()) {
            return getAllLeafCfitem(levelCfitemSet, ds, endPeriodId);
        }
        return levelCfitemSet;
    }

    /**
     * Keeps only item versions whose validity covers the end date of periodId: startdate on or
     * before it and enddate strictly after it.
     */
    private DataSet getCashFlowItem(String sel, QFilter[] filters, long periodId) {
        Date periodEndDate = PeriodService.getEndDate(periodId);
        List<QFilter> filterList = new ArrayList<QFilter>(Arrays.asList(filters));
        filterList.add(new QFilter("startdate", QCP.less_equals, periodEndDate));
        filterList.add(new QFilter("enddate", QCP.large_than, periodEndDate));
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem", sel, filterList.toArray(new QFilter[]{}), null);
    }

    private List<QFilter> buildFilter(long[] orgIds, long bookTypeId, long endPeriodId) {
        List<QFilter> qF = new ArrayList<>();
        qF.add(new QFilter("booktype", QCP.equals, bookTypeId));
        qF.add(new QFilter("org", QCP.in, orgIds));
        QFilter fPeriod = new QFilter("period", QCP.less_equals, endPeriodId);
        qF.add(fPeriod);
        return qF;
    }


    protected DataSet getCashFlow(String algoKey, String selector, QFilter[] filters,
                                  long beginPeriodId, long endPeriodId, MainEntityType cashflowEntity,Boolean isSpecialCfItem) {
        // Parameters are logged only when debug tracing is on.
        if (DebugTrace.enable()) {
            LOG.info(String.format("现金流量接口参数：selector:%s,filters:%s,beginPeriodId:%s,endPeriodId:%s,MaintEntityType:%s", selector, filters, beginPeriodId, endPeriodId,cashflowEntity));
        }
        StringBuilder aliasField = new StringBuilder();
        // 金额字段单独记录，用于分组求和
        Map<String, String> sumSelectMap = new HashMap<>();
        Map<String, String> groupSelectMap = new HashMap<>();
        StringBuffer groupByField = new StringBuffer();
        // The item direction is always selected because the roll-up needs it; it is matched on the
        // text "cfitem.direction".
        if (!selector.contains("cfitem.direction")) {
            selector = selector + ",cfitem.direction direction";
        }
        // Each selected field is parsed into a name and an alias. amount, yearamount and count are
        // summed, and every other field becomes a grouping key. aliasField keeps all aliases in
        // order for the final projection.
        String[] strField = selector.split(",");
        Set<String> selectSet = new LinkedHashSet<>(strField.length);
        for (int i = 0; i < strField.length; i++) {
            String field = strField[i].trim();
            selectSet.add(field);
            PropertyField pField = new PropertyField(field);
            String name = pField.getName();
            String alias = pField.getAlias();
            aliasField.append(alias).append(",");
            if (AMOUNT.equals(name) || YEAR_AMOUNT.equals(name) || "count".equals(name)) {
                sumSelectMap.put(name, alias);
            } else {
                groupByField.append(alias).append(",");
                groupSelectMap.put(name,alias);
            }
        }

        // period and endperiod feed the sum expressions below; endyear is always added.
        if (StringUtils.isNotBlank(selector)) {
            if (!selectSet.contains("period")) {
                selector = selector + ",period";
            }
            if (!selectSet.contains("endperiod")) {
                selector = selector + ",endperiod";
            }
            selector = selector + ",period.periodyear endyear";
        }

        DataSet cashFlowData = this.getCashflowData(algoKey, filters, cashflowEntity, selector);
        if (StringUtils.isNotBlank(groupByField)) {
            GroupbyDataSet group = cashFlowData.groupBy(groupByField.toString().split(","));
            Iterator<Map.Entry<String, String>> iter = sumSelectMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = iter.next();
                String name = (String) entry.getKey();
                String alias = (String) entry.getValue();
                if (AMOUNT.equals(name)) {
                    // Rows before the begin period count as 0, so with the period <= end filter
                    // amount covers begin through end.
                    String expr = "case when period >=" + beginPeriodId + " then " + alias + " else 0.0 end";
                    group.sum(expr, alias);
                } else if (YEAR_AMOUNT.equals(name)) {
                    // The year floor is endPeriodId rounded down by integer division to a multiple
                    // of Period.YEAR_PERIOD_L. A row counts only when its period is above that
                    // floor and at most the end period, and its endperiod is after the end period.
                    String expr = "case when endperiod >" + endPeriodId + " and period <=" + endPeriodId + " and (period >" + (endPeriodId/Period.YEAR_PERIOD_L)*Period.YEAR_PERIOD_L + ")" + " then " + alias + " else 0.0 end";
                    group.sum(expr, alias);
                } else if ("count".equals(name)) {
                    // count only takes rows whose period equals the begin period exactly.
                    String expr = "case when period =" + beginPeriodId + " then " + alias + " else 0 end";
                    group.sum(expr, alias);
                } else {
                    group.sum(alias);
                }
            }
            cashFlowData = group.finish();
        }
        // 非特殊流量项目时，按上下级汇总金额
        if(Objects.isNull(isSpecialCfItem) || !isSpecialCfItem) {
            cashFlowData = this.sumCfitemData(cashFlowData, groupSelectMap);
        }

        List<String> selList = this.getFieldsByDs(cashFlowData);
        if(groupSelectMap.get("cfitem")!=null){
            String cfitemAlias = groupSelectMap.get("cfitem");
            selList.remove(cfitemAlias);
            // Cash-flow rows carry item master ids; joining on masterid swaps them for item ids,
            // and the inner join drops rows whose item is not in CFITEMIDS.
            DataSet acctDataSet = this.getCashFlowItem(CFITEM_SELECTOR, new QFilter[]{new QFilter("id", QCP.in, CFITEMIDS)}, endPeriodId);
            cashFlowData = cashFlowData.join(acctDataSet, JoinType.INNER).on(cfitemAlias, "masterid")
                    .select(selList.toArray(new String[]{}),new String[]{"id "+cfitemAlias})
                    .finish();
        }
        // Projects back to the caller's aliases, dropping helper columns such as period,
        // endperiod, endyear and the leaf tag.
        cashFlowData = cashFlowData.select(aliasField.toString().split(","));

        // 本年累计数需加上本年利润现金流量
        long[] orgIds = new long[0];
        long bookTypeId = 0L;
        List<QFilter> qFilters = new ArrayList<QFilter>();
        // Recovers org ids, book type and comassist conditions from the filter array; the casts
        // expect the long[] and long values that buildFilter put there.
        for (QFilter filter : filters) {
            if ("org".equals(filter.getProperty())) {
                orgIds = (long[]) filter.getValue();
            } else if ("booktype".equals(filter.getProperty())) {
                bookTypeId = (long) filter.getValue();
            } else if (filter.getProperty().contains("comassist")) {
                qFilters.add(filter);
            }
        }
        String fields = StringUtils.join(DataSetHelper.getFields(cashFlowData).toArray(), ",");
        // Profit cash flow is added only when the result has a yearamount column, checked as a
        // substring of the joined field names.
        if (fields.contains("yearamount")) {
            for (long org : orgIds) {
                Tuple<Long, DataSet> profitCashflow = getProfitCashflow(org,bookTypeId,endPeriodId,qFilters,cashFlowData.getRowMeta(),filters);
                if (profitCashflow != null) {
                    Long profitItem = profitCashflow.item1;
                    DataSet profitCashflowData = profitCashflow.item2;
                    // Looks for an existing row of the profit item, per org when org is selected,
                    // to decide between appending a row and adding to one.
                    String filterStr = "cfitem = " + profitItem;
                    if (selector.contains("org")) {
                        filterStr = filterStr + " and org = " + org;
                    }
                    DataSet ds = cashFlowData.copy().filter(filterStr);
                    if (ds.isEmpty()) {
                        cashFlowData = cashFlowData.union(profitCashflowData);
                    } else {
                        JoinDataSet joinDs = cashFlowData.join(profitCashflowData, JoinType.LEFT).on("cfitem", "cfitem");
                        if (selector.contains("org")) {
                            joinDs = joinDs.on("org", "org");
                        }
                        // A left join keeps every row; only the profit item's row gets a
                        // profityearamount, and the others get null.
                        cashFlowData = joinDs.select(fields.split(","), new String[]{"yearamount profityearamount"}).finish();
                        // Every occurrence of yearamount in the field list is replaced by an
                        // expression that adds the profit amount where one was joined.
                        cashFlowData = cashFlowData.select(fields.replace("yearamount", "(case when profityearamount is null then yearamount else yearamount" + " + " + "profityearamount end) yearamount"));
                    }
                }
            }
        }
        return cashFlowData;
    }

    private List<String> getFieldsByDs(DataSet dataSet) {
        List<String> fieldNames = new ArrayList<String>();
        if (dataSet != null) {
            Field[] fields = dataSet.getRowMeta().getFields();
            for (Field field : fields) {
                fieldNames.add(field.getAlias());
            }
        }
        return fieldNames;
    }

    private DataSet getCashflowData(String algoKey, QFilter[] filters, MainEntityType cashflowEntity, String querySelector) {
        DataSet cashflow;
        if (cashflowEntity != null) {
                ORM orm = ORM.create();
                orm.setDataEntityType("gl_cashflow", cashflowEntity);
                cashflow = orm.queryDataSet(algoKey, "gl_cashflow", querySelector, filters);

        } else {
            cashflow = QueryServiceHelper.queryDataSet(algoKey, "gl_cashflow", querySelector, filters, null);
        }
        return cashflow;
    }

    /**
     * 现金流量初始化期间与查询期间在同一年时，计算本年利润现金流量，并返回dataset
     */
    protected Tuple<Long,DataSet> getProfitCashflow(long org, long bookType, long period, List<QFilter> qFilters, RowMeta rowMeta, QFilter[] filters) {
            QFilter orgQf = new QFilter("org", QCP.equals, org);
            QFilter bookTypeQf = new QFilter("bookstype", QCP.equals, bookType);
            // The account book of this org and book type gives the cash-flow initial period; a
            // book is expected to exist.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("gl_accountbook", "cashinitperiod", new QFilter[]{orgQf,bookTypeQf});
            Long cashIitPeriod = dynamicObject.getLong("cashinitperiod");
            // Both periods fall in the same year when integer division by Period.YEAR_PERIOD_L
            // gives the same quotient.
            boolean isCurrYear = cashIitPeriod/Period.YEAR_PERIOD_L == period/Period.YEAR_PERIOD_L;
            if (isCurrYear) {
                Long profitItem = 0L;
                //取本年利润流量项目
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", org);
                // The profit item is the one flagged isprefit among items the org may use; its
                // master id is kept, matching how cash-flow rows refer to items.
                DynamicObject prefitDyn = QueryServiceHelper.queryOne("gl_cashflowitem", "masterid", new QFilter[]{new QFilter("isprefit", QCP.equals,true),orgFilter});
                if (prefitDyn != null) {
                    profitItem = prefitDyn.getLong("masterid");
                }
                if (profitItem != 0) {
                    for (QFilter qFilter : filters) {
                        if ("cfitem".equals(qFilter.getProperty())) {
                            String value = qFilter.getValue().toString();
                            // With a cfitem condition present, the profit row is skipped unless
                            // the condition value's text contains the profit item's id.
                            if (!value.contains(profitItem.toString())) {
                                return null;
                            }
                        }
                    }
                    //查询所有损益科目所有辅助核算的数据
                    StringBuilder selector = new StringBuilder("org,account,beginlocal,endlocal,yeardebitlocal,yearcreditlocal");
                    QueryParam param = new QueryParam();
                    QFilter accountFilter = new QFilter("accounttype.accounttype", QCP.equals, "4");
                    param.setAccountFilter(accountFilter);
                    param.setOnlyLeafAcctBal(Boolean.TRUE);
                    param.setSubstractPL(Boolean.TRUE);
                    param.getCustomFilter().addAll(qFilters);
                    // Balances are read for the initial period alone (begin and end both set to
                    // it), leaf accounts only, with the customer's comassist conditions applied.
                    DataSet balanceDs = BalanceQueryExecutor.getInstance().getBalance(selector.toString(),new Long[]{org}, bookType, getAccounttableIdByOrg(org, bookType), cashIitPeriod, cashIitPeriod, param);
                    // Grouping by org leaves one summed row for the single org queried.
                    balanceDs = balanceDs.groupBy(new String[]{"org"}).sum("beginlocal").sum("endlocal").sum("yeardebitlocal").sum("yearcreditlocal").finish();
                    //计算年初利润现金流量
                    BigDecimal profitAmount = BigDecimal.ZERO;
                    while (balanceDs.hasNext()) {
                        Row row = balanceDs.next();
                        LOG.info("getProfitCashflow balanceDs row : " + row.toString());
                        BigDecimal yearAmount = row.getBigDecimal("yearcreditlocal").subtract(row.getBigDecimal("yeardebitlocal"));
                        BigDecimal amount = row.getBigDecimal("endlocal").subtract(row.getBigDecimal("beginlocal"));
                        // Example: year credit 500, year debit 200, end 1000 and begin 900 give
                        // (500-200)+(1000-900)=400.
                        profitAmount = profitAmount.add(yearAmount.add(amount));
                    }
                    LOG.info("getProfitCashflow profitAmount: " + profitAmount);
                    List<Object[]> objs = new ArrayList(1);
                    Field[] fields = rowMeta.getFields();
                    // Builds one row shaped like the result rows: org, cfitem set to the profit
                    // item, yearamount to the profit amount, amount 0, and every other column left
                    // null.
                    Object[] objects = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        Field field = fields[i];
                        if ("org".equals(field.getAlias())) {
                            objects[i] = org;
                        } else if ("cfitem".equals(field.getAlias())) {
                            objects[i] = profitItem;
                        } else if ("yearamount".equals(field.getAlias())) {
                            objects[i] = profitAmount;
                        } else if ("amount".equals(field.getAlias())) {
                            objects[i] = BigDecimal.ZERO;
                        }
                    }
                    objs.add(objects);
                    DataSet profitBalance = Algo.create(this.getClass().getName()).createDataSet(objs.iterator(), rowMeta);
                    return new Tuple<>(profitItem,profitBalance);
                }
            }
        return null;
    }

    public static Long getAccounttableIdByOrg(long orgId, Long bookTypeId) {
        QFilter orgQf = new QFilter("org", QCP.equals, orgId);
        QFilter bookTypeQf = new QFilter("bookstype", QCP.equals, bookTypeId);
        // Reads the account table of the account book for this org and book type; a book is
        // expected to exist.
        DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook", "accounttable", new QFilter[]{orgQf,bookTypeQf});
        return dyn.getLong("accounttable");
    }

    /**
     * Lets a caller supply the item set that accountSum joins against instead of relying on
     * parseFilter to build it.
     */
    public void setALLCFITEMSET(DataSet ALLCFITEMSET) {
        this.ALLCFITEMSET = ALLCFITEMSET;
    }
}
