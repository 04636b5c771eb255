/*
 * Builds an account-balance DataSet for a set of orgs, a book type and a period range, carrying
 * extra local-currency amount columns alongside the base foreign, local and quantity ones.
 * getBalance first calls init, which sets the selectors, period bounds, account tree model and
 * end-period year. It then queries the balance table, collapses rows per business key with
 * period-window CASE sums, merges unprocessed balance-log rows, and optionally subtracts
 * profit-and-loss voucher amounts. After that it maps account master ids to ids, rolls balances up
 * the account tree, drops zero rows and joins referenced entity fields. Instance fields carry
 * state from each step to the next, so this order of calls matters.
 */
package kd.fi.bd.service.balance.mulcur;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountBookInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.service.balance.BalanceEntityAdapter;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询科目余额
 *
 * @see kd.bos.algo.DataSet
 */
public class BalanceMulCurQueryExecutorImp implements BalanceQueryExecutor {

    private static final Log LOG = LogFactory.getLog(BalanceMulCurQueryExecutorImp.class);


    /**
     * Base voucher-side amount columns, each prefixed "v". getAmountVoucher merges these with the
     * multi-currency voucher and opening names to get the columns summed when profit-and-loss
     * vouchers are grouped.
     */
    private static String[] VAMOUNT_FIELDS = {"vdebitfor", "vdebitlocal", "vcreditfor", "vcreditlocal", "vdebitqty", "vcreditqty", "vcount", "vbeginfor", "vbeginlocal", "vbeginqty"};


    /**
     * Base column groups for opening, closing, year-to-date and period amounts. getBEGIN_PROP,
     * getEND_PROP, getYEAR_PROP and getDCP_PROP add the multi-currency names to each before use.
     * Several callers test membership with String.contains on the joined text, so any substring of
     * a listed name also matches.
     */
    private static final String BEGIN_PROP = "beginfor,beginlocal,beginqty";
    private static final String END_PROP = "endfor,endlocal,endqty";
    private static final String YEAR_PROP = "yeardebitfor,yeardebitlocal,yeardebitqty,yearcreditfor,yearcreditlocal,yearcreditqty";
    private static final String DCP_PROP = "debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty";
    /**
     * 损益类凭证金额字段
     */
    private static final String[] VE_AMOUNT_FILEDS = {"vdebitqty", "vcreditqty", "vdebitfor", "vcreditfor", "vdebitlocal", "vcreditlocal"};

    /**
     * Bill statuses accepted by the billstatus "in" filter in queryPLVoucher.
     */
    private static final String[] FBILL_STATUS = {"B", "C"};

    /**
     * SQL fragments for the CASE expressions built below. ELSE0_0END gives a decimal zero and is
     * used by groupSum; ELSE0END gives an integer zero.
     */
    private static final String THEN = " then ";

    private static final String ELSE0END = " else 0 end";
    private static final String ELSE0_0END = " else 0.0 end";

    private Long[] orgList;
    private long bookTypeId;
    private long beginPeriod;
    private long endPeriod;

    /**
     * Caller's selector with ".id" removed by init. After the parent-account rollup it is
     * rewritten so account fields point at joined columns, and it is the last projection applied
     * to the result.
     */
    private String oriSelector;
    /**
     * Column list sent to the balance query, built by setQuerySelector. getGroupList and
     * mulCurZeroBalNoDisplay test it with substring checks to decide which keys and filters apply.
     */
    private String querySelector;
    /**
     * Account columns fetched from bd_accountview after the rollup, as a comma-and-space list.
     * setQuerySelector always ends it with "id".
     */
    private String acctSelector;
    /**
     * Set when the selector names period, directly or through a period sub-field. Rows then stay
     * per period with running year totals instead of being collapsed over the range.
     */
    private boolean showPeriod;
    /**
     * periodyear of endPeriod, read in init. It stays 0 when endPeriod is 0, and the year-to-date
     * CASE expressions compare periodyear against it.
     */
    private int endPeriodYear = 0;

    private QueryParam param;

    /**
     * Either supplied by the four-argument getBalance overload or built in init. It provides the
     * tree data set, the displayed and filtered account ids, and parent links for the rollup.
     */
    private IAccountTreeModel accountModel = null;

    private boolean isAccountModelInitialized = false;

    /**
     * Column added by accountSum: "true" on the original balance rows and "false" on the summed
     * parent rows. A selected account.isleaf is redirected to this column.
     */
    private static final String TAG_LEAF = "_tag_leaf";

    /**
     * Maps "account", "currency", "period" or "measureunit" to the dotted selector fields under
     * it, such as "currency.name". addEntityRefField queries each entity once and joins these
     * columns onto the result.
     */
    private Map<String, Set<String>> entityRefMap = new HashMap<>(8);

    //余额流水必须查询的字段
    private static final String BALANCELOG_SEl = "org,booktype,period," +
            "account,assgrp,currency,measureunit," +
            "creditqty,debitqty,debitlocal,debitfor," +
            "creditlocal,creditfor,count";

    /**
     * Common assist fields for the account table, set by initComField. Their keys are added to the
     * log and voucher selects and to the grouping keys whenever querySelector mentions them.
     */
    private List<CommonAssist> commonAssist = new ArrayList<>(2);

    /**
     * Filled by getBalanceData from balance-entity fields whose key starts with "assgrp_". The
     * property objects are grafted onto cloned entity types, and the names are stored as
     * "<name>.assval" for selects and grouping.
     */
    List<DynamicProperty> flexsProperty = new ArrayList<>(8);
    List<String> assgrp_Flexs = new ArrayList<>(8);


    /**
     * Keeps the caller's tree model and sets the flag so init reuses it, unless it is null,
     * instead of building a new one.
     */
    @Override
    public DataSet getBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId,
                              long endPeriodId, QueryParam param, IAccountTreeModel accountTreeModel) {
        this.accountModel = accountTreeModel;
        this.isAccountModelInitialized = true;
        return getBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
    }

    @Override
    public DataSet getBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId,
                              long endPeriodId, QueryParam param) {
        // A null param is replaced with a default QueryParam so the later param.isXxx and getXxx
        // calls always have an object to read.
        if (param == null) {
            param = new QueryParam();
        }
        PerformanceWatch watch = new PerformanceWatch(BalanceMulCurQueryExecutorImp.class, "BalanceQueryExecutorImp getBalance ", true);
        watch.start("getBalance init");
        // Must run first: the filters, queries and CASE expressions below all read orgList, the
        // period bounds, querySelector, accountModel and endPeriodYear that init sets.
        init(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
        initComField(accountTableId);
        watch.stop();
        watch.start("getBalance getBalanceData");
        // Filters for gl_balance (period window and endperiod). The second call at the log step
        // uses the log variant, which keeps only rows with calculated "0" in the year-to-end
        // range.
        QFilter[] filters = getFilters(accountTableId, param, false);
        DataSet balance = getBalanceData(filters);
        watch.stop();
        watch.start("getBalance getBalanceLogData");
        QFilter[] filtersLog = getFilters(accountTableId, param, true);
        // The balance rows are collapsed first, so dealBalLog can shape the log rows to the same
        // columns and union them before regrouping.
        DataSet result = getGroupBalance(balance);
        result = dealBalLog(filtersLog, bookTypeId, result);
        watch.stop();
        watch.start("getBalance substractPLVoucher");
        // Profit-and-loss vouchers are subtracted only on request. The subtraction joins on
        // master-id keys, so it has to come before the account masterid-to-id join below.
        if (param.isSubstractPL()) {
            result = substractPLVoucher(result, bookTypeId);
        }
        watch.stop();
        watch.start("getBalance queryAcctParentAndLeaf");
        Field[] fields = result.getRowMeta().getFields();
        Set<String> leftSelectSet = new HashSet<>(10);
        boolean existAccountSelect = false;
        // Collects every result column except account for the join below, and also leaves out
        // assgrp when assist groups are not summed. account is then replaced by the tree's id
        // column.
        for (Field field : fields) {
            String name = field.getName().toLowerCase();
            // 不汇总辅助核算时不取assgrp字段
            if (param.isSumAssgrp() || !"assgrp".equals(name)) {
                if ("account".equalsIgnoreCase(name)) {
                    existAccountSelect = true;
                } else {
                    leftSelectSet.add(name);
                }
            }
        }

        // 科目masterid转换为科目id
        if (existAccountSelect) {
            // The balance account holds a master id. The INNER join on org and masterid swaps it
            // for the tree node id, drops rows whose account is not in the tree, and the filter
            // removes id 0.
            result = result.join(accountModel.getTreeDataSet(), JoinType.INNER).on("org", "org").on("account", "masterid")
                    .select(leftSelectSet.toArray(new String[0]), new String[]{"id account"}).finish().filter("account !=0");
        }
        // 上级科目汇总
        if (!param.isOnlyLeafAcctBal()) {

            // Adds a summed row for each parent account and tags leaf and parent rows through
            // TAG_LEAF. Only-leaf queries skip this whole block.
            result = levelSumAccountBalance(result);

            String acctSel = acctSelector;
            List<String> resultCols = BDUtil.getDataSetCols(result);
            // 移除科目树带出的parent字段
            resultCols.removeIf(col -> col.equalsIgnoreCase("parent"));
            String[] accountCols;
            if (acctSel.trim().length() == 0) {
                accountCols = null;
            }
            else {
                // 区分科目字段与它的别名
                accountCols = acctSel.replaceFirst(", id", "").split(",");
                for (int i = 0; i < accountCols.length; i++) {
                    String[] sel = accountCols[i].trim().split(" ");
                    if (sel.length > 1) {
                        accountCols[i] = sel[1].trim();
                    }
                }
            }

            // Only accounts the model marks for display are fetched. The INNER join therefore also
            // removes rows for accounts that are not displayed.
            DataSet acctDataSet = getAccountSet(acctSelector, new QFilter("id", "in", accountModel.getDisplayAccountIds()));
            result = result.join(acctDataSet, JoinType.INNER).on("account", "id").select(resultCols.toArray(new String[0]), accountCols).finish();

            // "account.isleaf alias" becomes "_tag_leaf alias", so the leaf flag comes from the
            // rollup tag. Every other "account.x" becomes "x", because those columns were joined
            // in directly above.
            oriSelector = oriSelector.replace("account.isleaf ", TAG_LEAF + " ").replace("account.", "");
        }

        // Zero-balance and zero-amount filtering runs after the rollup, so parent rows are judged
        // on their own summed totals.
        if (param.isAddAmountFilter()) {
           result = addAmountFilter(result);
        }

        watch.stop();
        watch.start("getBalance addEntityRefField");

        // Referenced entity columns must be joined before the last select, because oriSelector may
        // name dotted columns such as "currency.name".
        result = addEntityRefField(result);

        result = result.select(oriSelector);
        watch.stop();

        LOG.info(watch.show());
        if (DebugTrace.enable()) {
            LOG.info(String.format("getBalance printDataSet: %s", DataSetHelper.printDataSet(result)));
        }
        return result;
    }

    /**
     * For each reference key it queries the entity with "id <key>" plus "<subfield> <dotted
     * field>" columns, for example "name currency.name", and joins on the key. The account branch
     * runs only for only-leaf queries; otherwise account fields come from acctSelector.
     */
    private DataSet addEntityRefField(DataSet result) {
        for (Map.Entry<String, Set<String>> entry : entityRefMap.entrySet()) {
            String rfield = entry.getKey();
            Set<String> fileldList = entry.getValue();
            DataSet dataSet = null;
            List<QFilter> reFilters = new ArrayList<>(8);
            if (rfield.startsWith("account") && param.isOnlyLeafAcctBal()) {
                StringBuilder sb = new StringBuilder("id account");
                for (String reField : fileldList) {
                    // substring(8) strips "account." and keeps the dotted name as the alias, so
                    // "account.number" becomes "number account.number". The period, currency and
                    // measureunit branches use 7, 9 and 12, the lengths of their prefixes.
                    String field = reField.substring(8) + " " + reField;
                    sb = sb.append(",").append(field);
                }
                if (param.getAccountFilter() != null) {
                    // The account lookup is restricted like the balance query: by master id when
                    // the model has filter ids, otherwise by the id and masterid set resolved from
                    // the account filter.
                    if (!accountModel.getFilterAccountIds().isEmpty()) {
                        reFilters.add(new QFilter("masterid", "in", accountModel.getFilterAccountIds()));
                    } else {
                        reFilters.add(getBalanceAcctFilter(param.getAccountFilter(), "id"));
                    }
                }
                dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", sb.toString(), reFilters.toArray(new QFilter[reFilters.size()]), null);
            } else if (rfield.startsWith("period")) {
                StringBuilder sb = new StringBuilder("id period");
                for (String reField : fileldList) {
                    String field = reField.substring(7) + " " + reField;
                    sb = sb.append(",").append(field);
                }
                // Same period window as the balance and log queries: from endPeriod rounded down
                // to a multiple of PeriodUtil.TYPE_PERIOD_L up to endPeriod.
                reFilters.add(new QFilter("id", ">=", endPeriod / PeriodUtil.TYPE_PERIOD_L * PeriodUtil.TYPE_PERIOD_L));
                reFilters.add(new QFilter("id", "<=", endPeriod));
                dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period", sb.toString(), reFilters.toArray(new QFilter[reFilters.size()]), null);
            } else if (rfield.startsWith("currency")) {
                StringBuilder sb = new StringBuilder("id currency");
                for (String reField : fileldList) {
                    String field = reField.substring(9) + " " + reField;
                    sb = sb.append(",").append(field);
                }
                Long[] currencyIds = param.getCurrencyIds();
                if (currencyIds != null && currencyIds.length > 0) {
                    reFilters.add(new QFilter("id", "in", currencyIds));
                }
                dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_currency", sb.toString(), reFilters.toArray(new QFilter[reFilters.size()]), null);
            } else if (rfield.startsWith("measureunit")) {
                StringBuilder sb = new StringBuilder("id measureunit");
                for (String reField : fileldList) {
                    String field = reField.substring(12) + " " + reField;
                    sb = sb.append(",").append(field);
                }
                Long[] unitIds = param.getMeasureUnitIds();
                if (unitIds != null && unitIds.length > 0) {
                    reFilters.add(new QFilter("id", "in", unitIds));
                }
                dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_measureunits", sb.toString(), reFilters.toArray(new QFilter[reFilters.size()]), null);
            }
            if (dataSet != null) {
                List<String> leftList = getDSFileds(result);
                List<String> rightList = getDSFileds(dataSet);
                // Right-hand columns already on the left, including the join key, are dropped so
                // the joined set has no duplicate names.
                rightList.removeAll(leftList);
                // Measure units use a LEFT join so rows without a matching unit are kept. The
                // other references use join's default type.
                if (rfield.startsWith("measureunit")) {
                    result = result.join(dataSet, JoinType.LEFT).on(rfield, rfield)
                            .select(leftList.toArray(new String[leftList.size()]), rightList.toArray(new String[rightList.size()])).finish();
                    continue;
                }
                result = result.join(dataSet).on(rfield, rfield)
                        .select(leftList.toArray(new String[leftList.size()]), rightList.toArray(new String[rightList.size()])).finish();
            }
        }
        return result;
    }



    private void initComField(long accountaTableId) {
        this.commonAssist = CommonAssist.createComAssist(accountaTableId);
    }

    /**
     * 组装gl_balance_log的查询字段
     */
    private StringBuilder getBalLogSelectField() {
        // Log select: the fixed log columns, then each common assist key, then every
        // multi-currency period amount column of the balance log.
        StringBuilder sb = new StringBuilder(BALANCELOG_SEl);
        // 业务字段
        commonAssist.stream().forEach(x -> sb.append(",").append(x.key));
        // 多本位币发生额字段
        MulCurrencyUtil.getBalanceLogAllMulCurPeriodAmounts().stream().forEach(x -> sb.append(",").append(x));
        return sb;
    }

    /**
     * 查询gl_balance_log
     *
     * @param filtersLog
     * @return
     */
    private DataSet addBalLog(QFilter[] filtersLog) {
        // Adds the assist-group flex columns to the log select when getBalanceData found any.
        // getMainEntityType gives an entity type that knows those properties; when it returns
        // null, the plain query path is used.
        String selLog;
        if (!this.assgrp_Flexs.isEmpty()) {
            StringBuilder vSelBuilder = getBalLogSelectField();

            for (String flex : this.assgrp_Flexs) {
                vSelBuilder.append(",");
                vSelBuilder.append(flex);
            }
            selLog = vSelBuilder.toString();
        } else {
            selLog = getBalLogSelectField().toString();
        }

        MainEntityType initBalEntity = getMainEntityType("gl_balance_log");
        if (initBalEntity != null) {
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_balance_log", initBalEntity);
            return orm.queryDataSet(getClass().getName(), "gl_balance_log", selLog, filtersLog, null);
        }

        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_balance_log", selLog, filtersLog, null);
    }

    /**
     * 账簿流水处理
     *
     * @param filtersLog
     * @param bookTypeId
     * @param balanceSet
     * @return
     */
    private DataSet dealBalLog(QFilter[] filtersLog, long bookTypeId, DataSet balanceSet) {
        // Shapes unprocessed log rows like balance rows and folds them in. When the log is empty
        // the balance set comes back unchanged.
        DataSet balanceLog = addBalLog(filtersLog);
        // Tested on a copy so the check does not consume balanceLog, which is still used below.
        if (balanceLog.copy().hasNext()) {
            //查询平滑年度序号
            String allPeriodSel = "id period, periodyear";
            QFilter fstperiod = new QFilter("id", ">=", endPeriod / PeriodUtil.TYPE_PERIOD_L * PeriodUtil.TYPE_PERIOD_L);
            QFilter fedperiod = new QFilter("id", "<=", endPeriod);
            DataSet allPeriodSet = getPeriodSet(allPeriodSel, new QFilter[]{fstperiod, fedperiod});
            //流水表添加periodyear
            List<String> fields = getDSFileds(balanceLog);
            // A LEFT join gives each log row its periodyear, which the year-to-date CASE
            // expressions need. Rows whose period falls outside the queried period range get a
            // null periodyear.
            balanceLog = balanceLog.join(allPeriodSet, JoinType.LEFT).on("period", "period")
                    .select(fields.toArray(new String[fields.size()]), new String[]{"periodyear"}).finish();

            //计算年累计、期初和期末
            balanceLog = balanceLog
                    .addField("debitfor", "yeardebitfor")
                    .addField("creditfor", "yearcreditfor")
                    .addField("debitlocal", "yeardebitlocal")
                    .addField("creditlocal", "yearcreditlocal")
                    .addField("debitqty", "yeardebitqty")
                    .addField("creditqty", "yearcreditqty")
                    .addField("debitfor-creditfor", "endfor")
                    .addField("debitlocal-creditlocal", "endlocal")
                    .addField("debitqty-creditqty", "endqty")
                    .addField("debitfor-creditfor", "beginfor")
                    .addField("debitlocal-creditlocal", "beginlocal")
                    .addField("debitqty-creditqty", "beginqty");
            //多本位币的年累计、期初和期末
            balanceLog = mulCurAddFieldBalLog(balanceLog);

            // Each log row's movement has been copied into its year, closing and opening columns,
            // so one row can be summed into all of them. The CASE rewrites below zero out the
            // copies that fall outside the reporting window.
            List<String> logList = getDSFileds(balanceLog);
            List<String> selList = new ArrayList<>(8);

            List<String> periodList = Arrays.asList(getDCP_PROP().split(","));
            List<String> startPeriodList = Arrays.asList(getBEGIN_PROP().split(","));
            List<String> yearList = Arrays.asList(getYEAR_PROP().split(","));

            for (String field : logList) {
                if (yearList.contains(field)) {
                    String ycase = "";
                    if (showPeriod) {
                        // With showPeriod, year columns become a running total: when the previous
                        // row has the same periodyear, the previous value is added to this row's
                        // amount; otherwise the total starts over from this row.
                        ycase = "case when cast(PreRowValue(periodyear) as integer ) = periodyear"
                                + THEN + "cast(PreRowValue() as decimal)+" + field
                                + " else " + field + " end as " + field;
                    } else {
                        // Without showPeriod, year amounts count only rows in the end period's
                        // year. Example: endPeriodYear 7 gives "case when periodyear=7 then
                        // yeardebitlocal else 0 end as yeardebitlocal".
                        ycase = "case when periodyear=" + endPeriodYear + THEN + field + ELSE0END + " as " + field;
                    }
                    selList.add(ycase);
                } else if (periodList.contains(field) && !showPeriod) {
                    //发生额只取起始期间和结束期间之间
                    String pcase = "case when period>=" + beginPeriod + " and period<=" + endPeriod + THEN + field + ELSE0END + " as " + field;
                    selList.add(pcase);
                } else if (startPeriodList.contains(field) && !showPeriod) {
                    //期初只取起始期间之前
                    String pcase = "case when period<" + beginPeriod + THEN + field + ELSE0END + " as " + field;
                    selList.add(pcase);
                } else {
                    selList.add(field);
                }
            }
            balanceLog = balanceLog.select(selList.toArray(new String[selList.size()]));
            //select与balanceSet字段保持一致
            List<String> balList = getDSFileds(balanceSet);
            // The second select limits and orders the log columns to match balanceSet exactly,
            // which the union below needs.
            balanceLog = balanceLog.select(balList.toArray(new String[] {}));

            List<String> groupList = new ArrayList<>(8);
            List<String> sums = new ArrayList<>(8);
            List<String> periods = new ArrayList<>(2);
            // Decimal columns and count become sums, columns whose names start with "period" go to
            // periods, and everything else becomes a grouping key.
            getAmountFieldBySet(balanceSet, groupList, sums, periods);

            balanceSet = balanceSet.union(balanceLog).orderBy(groupList.toArray(new String[] {}));
            GroupbyDataSet gDataSet = balanceSet.groupBy(groupList.toArray(new String[] {}));
            for (String sumField : sums) {
                gDataSet = gDataSet.sum(sumField);
            }
            balanceSet = gDataSet.finish();
        }
        return balanceSet;
    }

    /**
     * 多本位币,重新计算每个本位币的年累计、期初、期末余额
     *
     * @param balLog
     * @return
     */
    private DataSet mulCurAddFieldBalLog(DataSet balLog) {
        // For each prefix from mulCurTypePre, the prefixed local movement is copied into its year,
        // closing and opening columns. Example with "grp": grpyeardebitlocal = grpdebitlocal and
        // grpendlocal = grpdebitlocal - grpcreditlocal.
        Set<String> preList = mulCurTypePre();
        for (String pre : preList) {
            balLog = balLog.addField(pre + "debitlocal", pre + "yeardebitlocal")
                           .addField(pre + "creditlocal", pre + "yearcreditlocal")
                           .addField(pre + "debitlocal- " + pre + "creditlocal", pre + "endlocal")
                           .addField(pre + "debitlocal-" + pre + "creditlocal", pre + "beginlocal");
        }
        return balLog;
    }

    /**
     * The voucher set has every column prefixed "PL", so balanceSubPLVoucher can join it to the
     * balance set without name clashes.
     */
    private DataSet substractPLVoucher(DataSet balance, long bookTypeId) {
        DataSet voucherSet = initPLVoucher(bookTypeId);
        balance = balanceSubPLVoucher(balance, voucherSet, bookTypeId);
        return balance;
    }

    /**
     * 查询损益类凭证，并处理返回结果
     *
     * @param bookTypeId
     * @return
     */
    private DataSet initPLVoucher(long bookTypeId) {
        // The id of the period PeriodUtil.getCurYearMinPeriod returns for beginPeriod is the lower
        // bound for vouchers and for book start periods. Rows before beginPeriod supply the
        // profit-and-loss opening.
        DynamicObject yearMinPeriod = PeriodUtil.getCurYearMinPeriod(beginPeriod);
        long yearMinPeriodId = yearMinPeriod.getLong("id");

        DataSet voucherSet = queryPLVoucher(bookTypeId, yearMinPeriodId);

        List<String> voucherList = getDSFileds(voucherSet);

        // getOrgInitBalance returns null when there are no orgs or no book type. Otherwise it
        // gives init-table amounts for books whose start period is in range, all at period 0, so
        // they count as opening.
        DataSet initBalance = getOrgInitBalance(bookTypeId, yearMinPeriodId);
        if (initBalance != null) {
            initBalance = initBalance.addBalanceField("vdebitfor-vcreditfor", "vbeginfor")
                    .addBalanceField("vdebitlocal-vcreditlocal", "vbeginlocal")
                    .addBalanceField("vdebitqty-vcreditqty", "vbeginqty");

            //增加多本位币的损益期初
            initBalance = addVE_AMOUNT_FILEDS(initBalance);
        }

        // The union needs the init rows to have the voucher schema, so they are projected to
        // voucherList first. An empty init set is skipped.
        if (initBalance != null && initBalance.hasNext()) {
            //统一字段schema
            initBalance = initBalance.select(voucherList.toArray(new String[] {}));
            voucherSet = voucherSet.union(initBalance);
        }

        //科目及核算项目id转换为masterid
        voucherSet = idToMasterId(voucherSet);

        List<String> groupList = this.getGroupList();
        if (!groupList.contains("period")) {
            groupList.add("period");
        }

        //分组汇总
        String[] amountFields = this.getAmountVoucher();
        // Merges entries and init rows per key and period, summing every voucher amount column, so
        // each key has one row per period before the year totals are worked out.
        GroupbyDataSet gVoucherSet = voucherSet.groupBy(groupList.toArray(new String[] {}));
        for (String amount : amountFields) {
            gVoucherSet = gVoucherSet.sum(amount);
        }
        voucherSet = gVoucherSet.finish();

        if (showPeriod) {
            //补全缺失期间行
            voucherSet = fillPeriodSet(yearMinPeriodId, voucherSet);
        }

        //order by period
        voucherSet = voucherSet.orderBy(groupList.toArray(new String[] {}));

        //初始化损益年累计=本期
        String[] vamountList = this.getAmountVoucher();
        // Each amount is first duplicated as "year"+name, for example "vdebitlocal
        // yearvdebitlocal". Period and periodyear are then dropped from the keys, so each key
        // collapses to one row with windowed sums.
        if (!showPeriod) {
            List<String> yearInitList = new ArrayList<>(vamountList.length);
            for (String field : vamountList) {
                yearInitList.add(field + " year" + field);
            }
            yearInitList.addAll(groupList);
            yearInitList.addAll(Arrays.asList(vamountList));
            voucherSet = voucherSet.select(yearInitList.toArray(new String[] {}));

            groupList.removeIf(x -> x.equals("period"));
            groupList.removeIf(x -> x.equals("periodyear"));
            //按照业务字段汇总金额
            GroupbyDataSet byVoucherSet = voucherSet.groupBy(groupList.toArray(new String[] {}));
            for (String gfield : vamountList) {
                if (gfield.contains("begin")) {
                    if (gfield.startsWith("vbegin")) {
                        //损益的起始期初=起始期间之前的借方-贷方
                        String suffix = gfield.replace("vbegin", "");
                        // Example with beginPeriod 5: vbeginlocal sums vdebitlocal-vcreditlocal
                        // over rows with period below 5. The init-table rows sit at period 0, so
                        // they always land in the opening when beginPeriod is positive.
                        byVoucherSet.sum("case when period< " + beginPeriod + THEN + "vdebit" + suffix + "-vcredit" + suffix + ELSE0END, gfield);
                    } else {
                        mulCurVoucherSumBegin(gfield, byVoucherSet);
                    }
                } else {
                    //本期
                    byVoucherSet.sum("case when period>=" + beginPeriod + THEN + gfield + ELSE0END, gfield);
                    //累计
                    byVoucherSet.sum("case when periodyear=" + endPeriodYear + THEN + "year" + gfield + ELSE0END, "year" + gfield);
                }
            }
            voucherSet = byVoucherSet.finish();

        } else {
            //按照业务字段累计金额
            StringBuilder caseWhenBuf = new StringBuilder(4);
            for (String groupFiled : groupList) {
                if ("period".equals(groupFiled)) {
                    continue;
                }
                if (caseWhenBuf.length() == 0) {
                    caseWhenBuf = caseWhenBuf.append("case when cast(PreRowValue(")
                            .append(groupFiled)
                            .append(") as long)==")
                            .append(groupFiled)
                            .append(" ");
                } else {
                    caseWhenBuf = caseWhenBuf.append("and cast(PreRowValue(")
                            .append(groupFiled)
                            .append(") as long)==")
                            .append(groupFiled)
                            .append(" ");
                }
            }
            List<String> list = new ArrayList<>(amountFields.length);
            list.addAll(groupList);
            list.addAll(Arrays.asList(vamountList));
            //计算损益金额的累计
            for (String amount : amountFields) {
                StringBuilder selBuf = new StringBuilder();
                selBuf.append(caseWhenBuf);
                // Example: one key with vdebitlocal 10, 5 and 7 in three ordered periods gives
                // yearvdebitlocal 10, 15 and 22. A change of key or periodyear resets the total to
                // that row's own amount.
                list.add(selBuf.append("then cast(PreRowValue(year").append(amount).append(") as decimal)+")
                        .append(amount).append(" else ").append(amount).append(" end as year").append(amount).toString());
            }
            voucherSet = voucherSet.select(list.toArray(new String[] {}));
        }

        List<String> selVoucher = this.getDSFileds(voucherSet);
        voucherSet = voucherSet.select(selVoucher.toArray(new String[] {}));

        selVoucher = this.getDSFileds(voucherSet);
        // Every column is aliased with a "PL" prefix, for example "vdebitlocal PLvdebitlocal" and
        // "yearvdebitlocal PLyearvdebitlocal". balanceSubPLVoucher relies on these names.
        List<String> plSels = new ArrayList<>(selVoucher.size());
        for (String sel : selVoucher) {
            plSels.add(sel + " PL" + sel);
        }
        return voucherSet.select(plSels.toArray(new String[] {}));
    }

    /**
     * 多本位币损益的起始期初，用对应本位币的借方减贷方
     *
     * @param vbegin
     * @param byVoucherSet
     */
    private void mulCurVoucherSumBegin(String vbegin, GroupbyDataSet byVoucherSet) {
        // Only the grp, sec and trd opening names get a sum here, each as its own debit minus
        // credit before beginPeriod. Any other name passed in adds no column.
        String subSel = "";
        String cacheWhen = "case when period< " + beginPeriod + THEN;
        if ("vgrpbeginlocal".equals(vbegin)) {
            subSel = cacheWhen + "vgrpdebitlocal-vgrpcreditlocal" + ELSE0END;
            byVoucherSet.sum(subSel, vbegin);
        } else if ("vsecbeginlocal".equals(vbegin)) {
            subSel = cacheWhen + "vsecdebitlocal-vseccreditlocal" + ELSE0END;
            byVoucherSet.sum(subSel, vbegin);
        } else if ("vtrdbeginlocal".equals(vbegin)) {
            subSel = cacheWhen + "vtrddebitlocal-vtrdcreditlocal" + ELSE0END;
            byVoucherSet.sum(subSel, vbegin);
        }
    }

    /**
     * 填充起始期至结束期间为空的期间行
     *
     * @param periodSet
     * @return
     */
    private DataSet fillPeriodSet(long startPeriodId, DataSet periodSet) {
        //查询平滑年度序号
        String allPeriodSel = "id period, periodyear";
        // Period rows from startPeriodId to endPeriod become a grid. Crossed with every key, and
        // left-joined to the data, the grid gives each key a row for every period, with null
        // amounts where nothing was posted.
        QFilter fstperiod = new QFilter("id", ">=", startPeriodId);
        QFilter fedperiod = new QFilter("id", "<=", endPeriod);
        DataSet allPeriodSet = getPeriodSet(allPeriodSel, new QFilter[]{fstperiod, fedperiod});

        //每个年度补一个id为0的期间
        DataSet initPeriodSet = allPeriodSet.copy();
        // Adds a period-0 row for each periodyear in range, giving the init-table rows, which all
        // have period 0, a matching slot in the grid.
        initPeriodSet = initPeriodSet.groupBy(new String[]{"periodyear"}).finish().addField("0L", "id").select(allPeriodSel);
        allPeriodSet = initPeriodSet.union(allPeriodSet);

        List<String> groupList = this.getGroupList();
        List<String> fieldList = new ArrayList<>(8);
        fieldList.addAll(groupList);
        fieldList.removeIf(x -> x.equals("period"));
        fieldList.removeIf(x -> x.equals("periodyear"));

        DataSet fillPeriodSet = periodSet.copy();
        // Grouping without sums gives the distinct key combinations, excluding period and
        // periodyear, that the CROSS join spreads across every period.
        fillPeriodSet = fillPeriodSet.groupBy(fieldList.toArray(new String[] {})).finish();

        allPeriodSet = allPeriodSet.join(fillPeriodSet, JoinType.CROSS).select(new String[]{"period", "periodyear"}, fieldList.toArray(new String[] {})).finish();

        // Joined on all group columns, including period and periodyear, so real amounts land on
        // their grid row and empty grid rows keep null amounts.
        JoinDataSet joinSet = allPeriodSet.join(periodSet, JoinType.LEFT);
        for (String field : groupList) {
            joinSet.on(field, field);
        }
        List<String> allList = getDSFileds(periodSet);
        allList.removeAll(groupList);
        allPeriodSet = joinSet
                .select(groupList.toArray(new String[] {}), allList.toArray(new String[] {})).finish();
        return allPeriodSet;
    }

    // 分组字段
    private List<String> getGroupList() {
        // Keys are chosen by substring tests on querySelector, whose items are joined with ", ".
        // Example: "endlocal, account, org" contains "account,", so account is a key even in
        // only-leaf mode. Flex columns replace assgrp when any "assgrp_" field is selected, and
        // periodyear is always added last.
        List<String> groupList = new ArrayList<>(8);
        groupList.add("org");
        groupList.add("booktype");
        if (!param.isOnlyLeafAcctBal() || querySelector.contains("account,")) {
            groupList.add("account");
        }
        if (querySelector.contains("currency")) {
            groupList.add("currency");
        }
        if (querySelector.contains("assgrp") && !querySelector.contains("assgrp_")) {
            groupList.add("assgrp");
        }
        if (querySelector.contains("assgrp_")) {
            groupList.addAll(this.assgrp_Flexs);
        }
        if (querySelector.contains("measureunit")) {
            groupList.add("measureunit");
        }
        if (showPeriod) {
            groupList.add("period");
        }
        List<String> comField = this.commonAssist.stream().filter(x -> querySelector.contains(x.key)).map(x -> x.key).collect(Collectors.toList());
        groupList.addAll(comField);
        groupList.add("periodyear");
        return groupList;
    }

    /**
     * Combines "v"-prefixed multi-currency voucher period amounts, "v"-prefixed balance opening
     * amounts and VAMOUNT_FIELDS in a HashSet. Duplicates merge and the order is unspecified.
     */
    private String[] getAmountVoucher() {
        Set<String> amountSet = new HashSet<>(9);
        Set<String> periodSet = MulCurrencyUtil.getVoucherAllMulCurPeriodAmounts();
        periodSet = periodSet.stream().map(x -> "v" + x).collect(Collectors.toSet());
        Set<String> beginSet = MulCurrencyUtil.getBalanceAllMulCurBeginAmounts();
        beginSet = beginSet.stream().map(x -> "v" + x).collect(Collectors.toSet());
        amountSet.addAll(periodSet);
        amountSet.addAll(beginSet);
        amountSet.addAll(Arrays.asList(VAMOUNT_FIELDS));
        return amountSet.toArray(new String[amountSet.size()]);
    }

    /**
     * Returns the base and multi-currency opening names joined by commas, in set iteration order.
     * The three methods after it do the same for period, year and closing columns.
     */
    private String getBEGIN_PROP() {
        Set<String> beginSet = MulCurrencyUtil.getBalanceAllMulCurBeginAmounts();
        beginSet.addAll(Arrays.asList(StringUtils.split(BEGIN_PROP, ",")));
        return String.join(",", beginSet);
    }

    private String getDCP_PROP() {
        Set<String> periodSet = MulCurrencyUtil.getBalanceAllMulCurPeriodAmounts();
        periodSet.addAll(Arrays.asList(StringUtils.split(DCP_PROP, ",")));
        return String.join(",", periodSet);
    }

    private String getYEAR_PROP() {
        Set<String> yearSet = MulCurrencyUtil.getBalanceAllMulCurYearAmounts();
        yearSet.addAll(Arrays.asList(StringUtils.split(YEAR_PROP, ",")));
        return String.join(",", yearSet);
    }

    private String getEND_PROP() {
        Set<String> endSet = MulCurrencyUtil.getBalanceAllMulCurEndlocalAmounts();
        endSet.addAll(Arrays.asList(StringUtils.split(END_PROP, ",")));
        return String.join(",", endSet);
    }

    /**
     * 从余额中减掉损益凭证金额
     *
     * @param balanceSet
     * @param voucherSet
     * @param bookTypeId
     * @return
     */
    private DataSet balanceSubPLVoucher(DataSet balanceSet, DataSet voucherSet, long bookTypeId) {
        // selBalance is a copy of the original balance columns used for membership tests.
        // resultBalance is edited into the final select, swapping each amount column for an
        // expression with the same alias.
        List<String> resultBalance = getDSFileds(balanceSet);
        List<String> selBalance = new ArrayList<>();
        selBalance.addAll(resultBalance);
        List<String> plvouBalance = getDSFileds(voucherSet);

        List<String> groupList = getGroupList();
        // Adds zero-amount rows for init-table keys whose opening local debit and credit are both
        // zero, so those keys also have a balance row for the LEFT join below to attach voucher
        // amounts to.
        balanceSet = dealZeroInitBalance(bookTypeId, balanceSet);

        //左连接损益凭证，凭证字段均以PL开头
        JoinDataSet jVoucherSet = balanceSet.copy().join(voucherSet, JoinType.LEFT);
        // periodyear is not a join key. Every other group column joins to its PL-prefixed twin.
        groupList.removeIf(x -> x.equals("periodyear"));
        for (String groupField : groupList) {
            jVoucherSet = jVoucherSet.on(groupField, "PL" + groupField);
        }
        balanceSet = jVoucherSet.select(selBalance.toArray(new String[] {}), plvouBalance.toArray(new String[0])).finish();
        List<String> selBalanceNonull = new ArrayList<>();
        for (String sel : getDSFileds(balanceSet)) {
            // After the LEFT join, PL amount columns are null where no voucher matched. They are
            // set to 0.0 so the subtraction expressions below stay numeric.
            if ((sel.endsWith("local") || sel.endsWith("for") || sel.endsWith("qty") || sel.endsWith("count")) && plvouBalance.contains(sel)) {
                selBalanceNonull.add("case when " + sel + "==null then 0.0 else " + sel + " end as " + sel);
            } else {
                selBalanceNonull.add(sel);
            }
        }
        balanceSet = balanceSet.select(selBalanceNonull.toArray(new String[] {}));

        //期初=begin-PLvbegin
        String[] beginFields = getBEGIN_PROP().split(",");
        for (String begin : beginFields) {
            if (selBalance.contains(begin)) {
                resultBalance.remove(begin);
                // Example: "beginlocal" becomes "beginlocal-PLvbeginlocal beginlocal". Period
                // columns below follow the same pattern, for example "debitlocal-PLvdebitlocal
                // debitlocal".
                resultBalance.add(begin + "-PLv" + begin + " " + begin);
            }
        }
        //借贷发生额
        String[] periodFields = getDCP_PROP().split(",");
        for (String period : periodFields) {
            if (selBalance.contains(period)) {
                resultBalance.remove(period);
                resultBalance.add(period + "-PLv" + period + " " + period);
            }
        }
        String[] endFields = getEND_PROP().split(",");
        for (String end : endFields) {
            if (selBalance.contains(end)) {
                if (end.endsWith("local")) {
                    //本位币按各本位币字段计算
                    resultBalance.remove(end);
                    mulCurEndSubPLVoucher(end, resultBalance);
                } else {
                    resultBalance.remove(end);
                    //期末=end-PLvbegin-(PLvdebit-PLvcredit)
                    String endF = end.substring(3);
                    resultBalance.add(end + "-PLvbegin"
                            + endF
                            + "-(PLvdebit" + endF
                            + "-PLvcredit" + endF
                            + ") " + end);
                }
            }
        }
        //年度累计
        String[] yearFields = getYEAR_PROP().split(",");
        for (String year : yearFields) {
            if (selBalance.contains(year)) {
                resultBalance.remove(year);
                // Local closing columns go through mulCurEndSubPLVoucher instead, so each currency
                // prefix is matched with its own PL opening and movement columns.
                mulCurYearSubPLVoucher(year, resultBalance);
            }
        }
        if (selBalance.contains("count")) {
            resultBalance.remove("count");
            // Voucher rows carry vcount 1 and init rows 0, so this removes the number of matched
            // profit-and-loss entries from the count.
            resultBalance.add("count-PLvcount count");
        }
        balanceSet = balanceSet.select(resultBalance.toArray(new String[] {}));
        return balanceSet;
    }

    /**
     * 损益本位币的期末=endlocal-PLvbeginlocal-(PLvdebitlocal-PLvcreditlocal)
     * 多本位币按各自本位币字段计算
     *
     * @param end 期末余额字段
     */
    private void mulCurEndSubPLVoucher(String end, List<String> resultBalance) {
        // The prefix picks the matching PL column family. Example: "grpendlocal" gives
        // "grpendlocal-PLvgrpbeginlocal-(PLvgrpdebitlocal -PLvgrpcreditlocal) grpendlocal"; names
        // without a prefix use the base local columns.
        if (end.startsWith("grp")) {
            resultBalance.add(end + "-PLvgrpbeginlocal-(PLvgrpdebitlocal -PLvgrpcreditlocal) " + end);
        } else if (end.startsWith("sec")) {
            resultBalance.add(end + "-PLvsecbeginlocal-(PLvsecdebitlocal -PLvseccreditlocal) " + end);
        } else if (end.startsWith("trd")) {
            resultBalance.add(end + "-PLvtrdbeginlocal-(PLvtrddebitlocal -PLvtrdcreditlocal) " + end);
        } else {
            resultBalance.add(end + "-PLvbeginlocal-(PLvdebitlocal -PLvcreditlocal) " + end);
        }
    }

    /**
     * Turns a year name into its PL twin by text replacement. Example: "grpyeardebitlocal" gives
     * "grpyeardebitlocal-PLyearvgrpdebitlocal grpyeardebitlocal", and "yeardebitlocal" gives
     * "yeardebitlocal-PLyearvdebitlocal yeardebitlocal".
     */
    private void mulCurYearSubPLVoucher(String year, List<String> resultBalance) {
        if (year.startsWith("grp")) {
            resultBalance.add(year + year.replace("grpyear", "-PLyearvgrp") + " " + year);
        } else if (year.startsWith("sec")) {
            resultBalance.add(year + year.replace("secyear", "-PLyearvsec") + " " + year);
        } else if (year.startsWith("trd")) {
            resultBalance.add(year + year.replace("trdyear", "-PLyearvtrd") + " " + year);
        } else {
            resultBalance.add(year + year.replace("year", "-PLyearv") + " " + year);
        }
    }

    /**
     * 分类类型字段数据集合
     *
     * @param groups
     * @param sums
     * @param periods
     */
    private void getAmountFieldBySet(DataSet ds, List<String> groups, List<String> sums, List<String> periods) {
        // Names are lowercased before classification. Any name starting with "period", such as
        // "periodyear" or "period.name", goes to periods rather than groups.
        Field[] fields = ds.getRowMeta().getFields();

        for (Field field : fields) {
            String name = field.getName().toLowerCase();
            if (field.getDataType() instanceof BigDecimalType || "count".equals(name)) {
                sums.add(name);
            } else {
                if (name.startsWith("period")) {
                    periods.add(name);
                } else {
                    groups.add(name);
                }
            }
        }
    }


    private DataSet dealZeroInitBalance(long bookTypeId, DataSet balance) {
        List<String> groups = new ArrayList<>(8);
        List<String> sums = new ArrayList<>(8);
        List<String> periods = new ArrayList<>(8);
        getAmountFieldBySet(balance, groups, sums, periods);
        List<String> balList = getDSFileds(balance);

        //补0逻辑
        List<QFilter> initFilters = getPLFilters(bookTypeId, param, "");
        initFilters.add(new QFilter("begindebitlocal", "=", BigDecimal.ZERO).and(new QFilter("begincreditlocal", "=", BigDecimal.ZERO)));

        // The list's toString looks like "[org, booktype]". Trimming the brackets gives the select
        // text "org, booktype".
        String balGroupsStr = groups.toString().substring(1, groups.toString().length() - 1);
        DataSet initBalanceSet = getInitBalance(balGroupsStr, initFilters.toArray(new QFilter[0]));

        for (String field : sums) {
            // Each amount column is added as 0, so these rows change no totals and only make their
            // keys present.
            initBalanceSet = initBalanceSet.addField("0", field);
        }

        if (!periods.isEmpty()) {
            List<Long> periodIds = PeriodUtil.getPeriodIds(this.beginPeriod, this.endPeriod);
            QFilter fid = new QFilter("id", "in", periodIds);
            List<String> queryPeriodList = new ArrayList<>();
            // "period" maps to the period id, and "period.x" maps to field x aliased back to
            // "period.x". Crossing with the period set then gives one zero row per key and period.
            for (String alias : periods) {
                if (alias.startsWith("period.")) {
                    String field = alias.replace("period.", "");
                    queryPeriodList.add(field + " " + alias);
                } else if (alias.equals("period")) {
                    queryPeriodList.add("id " + alias);
                }
            }
            String periodFieldsStr = queryPeriodList.toString().substring(1, queryPeriodList.toString().length() - 1);
            DataSet allPeriodSet = getPeriodSet(periodFieldsStr, new QFilter[]{fid});

            List<String> initBalList = getDSFileds(initBalanceSet);
            initBalanceSet = initBalanceSet.join(allPeriodSet, JoinType.CROSS).select(initBalList.toArray(new String[] {}), periods.toArray(new String[] {})).finish();
            initBalanceSet = initBalanceSet.select(balList.toArray(new String[] {}));
        }

        // The zero rows are merged into the balance and regrouped on keys plus period columns, so
        // keys already in the balance still produce a single row.
        balance = initBalanceSet.union(balance);
        groups.addAll(periods);
        GroupbyDataSet groupByBalSet = balance.groupBy(groups.toArray(new String[] {}));
        for (String field : sums) {
            groupByBalSet.sum(field);
        }
        DataSet ds = groupByBalSet.finish();
        return ds;
    }

    /**
     * @param bookTypeId
     * @param yearMinPeriodId
     * @return
     */
    private DataSet queryPLVoucher(long bookTypeId, long yearMinPeriodId) {
        // Filters for profit-and-loss vouchers: sourcetype "1", periods from the year's first
        // period to endPeriod, and the listed bill statuses. Entry fields use the "entries."
        // prefix.
        QFilter fsourceType = new QFilter("sourcetype", "=", "1");
        QFilter fbeginPeriod = new QFilter("period.id", ">=", yearMinPeriodId);
        QFilter fendPeriod = new QFilter("period.id", "<=", endPeriod);
        QFilter billFilter = new QFilter("billstatus", "in", FBILL_STATUS);

        List<QFilter> voucherFilters = getPLFilters(bookTypeId, param, "entries.");
        voucherFilters.add(fsourceType);
        voucherFilters.add(fbeginPeriod);
        voucherFilters.add(fendPeriod);
        voucherFilters.add(billFilter);

        StringBuilder vSelBuilder = new StringBuilder(getVoucherAllFields());
        String vSel;

        if (!this.assgrp_Flexs.isEmpty()) {
            for (String flex : this.assgrp_Flexs) {
                vSelBuilder.append(",entries.");
                vSelBuilder.append(flex);
                vSelBuilder.append(" ");
                vSelBuilder.append(flex);
            }

            // Flex filters written against balance properties are pointed at the voucher entry,
            // where getMainEntityType grafts the flex properties.
            this.voucherFlexsFilter(voucherFilters);

            this.commonAssist.stream().forEach(x -> vSelBuilder.append(",entries.").append(x.key).append(" ").append(x.key));
            vSel = vSelBuilder.toString();
        } else {
            this.commonAssist.stream().forEach(x -> vSelBuilder.append(",entries.").append(x.key).append(" ").append(x.key) );
            vSel = vSelBuilder.toString();
        }

        DataSet voucherSet = getVoucher(vSel, voucherFilters);

        //统计金额和数量
        String[] vamoutFields = this.getAmountVoucher();
        List<String> voucherList = this.getGroupList();
        if (!voucherList.contains("period")) {
            voucherList.add("period");
        }
        List<String> vamounList = Arrays.asList(vamoutFields);
        voucherList.addAll(vamounList);
        voucherList.add("quantity");

        // The qty and count columns are removed from the select because they are rebuilt: quantity
        // is split by which local side is non-zero, and vcount is set to 1 per entry.
        voucherList.remove("vdebitqty");
        voucherList.remove("vcreditqty");
        voucherList.remove("vcount");
        //按借贷方向拆分数量
        voucherList.add("case when vdebitlocal!=0 then quantity else 0 end as vdebitqty");
        voucherList.add("case when vcreditlocal!=0 then quantity else 0 end as vcreditqty");
        //凭证的期初字段初始化为0
        voucherSet = voucherSet.addField("0", "vbeginfor")
                .addField("0", "vbeginlocal")
                .addField("0", "vbeginqty")
                .addField("0", "vgrpbeginlocal")
                .addField("0", "vsecbeginlocal")
                .addField("0", "vtrdbeginlocal")
                .select(voucherList.toArray(new String[] {})).removeFields(new String[]{"quantity"});

        voucherSet = voucherSet.addField("1", "vcount");
        return voucherSet;
    }

    private String getVoucherAllFields() {
        // Voucher amounts are aliased to the balance-style names: debitori becomes vdebitfor and
        // creditori becomes vcreditfor. Every multi-currency period amount is added as "entries.x
        // vx".
        String voucherFields = "org,booktype,period"
                + ",period.periodyear periodyear"
                + ",entries.account account,entries.assgrp assgrp"
                + ",entries.currency currency,entries.measureunit measureunit"
                + ",entries.quantity quantity,entries.debitlocal vdebitlocal"
                + ",entries.debitori vdebitfor,entries.creditlocal vcreditlocal"
                + ",entries.creditori vcreditfor";
        Set<String> amountSet = MulCurrencyUtil.getVoucherAllMulCurPeriodAmounts();
        amountSet = amountSet.stream().map(x -> "entries." + x + " v" + x).collect(Collectors.toSet());
        voucherFields += "," + String.join(",", amountSet);
        return voucherFields;
    }

    /**
     * 返回多本位币字段的前缀
     *
     * @return
     */
    private Set<String> mulCurTypePre() {
        // Reduces the init-balance year amount names to their currency prefixes. Names without the
        // grp, sec or trd prefix map to "", and the Set keeps each prefix once.
        Set<String> amountSet = MulCurrencyUtil.getInitBalanceAllMulCurYearAmounts();
        Set<String> preList = amountSet.stream().map(
                x -> {
                    if (x.startsWith("grp")) {
                        return "grp";
                    } else if (x.startsWith("sec")) {
                        return "sec";
                    } else if (x.startsWith("trd")) {
                        return "trd";
                    } else {
                        return "";
                    }
                }

        ).collect(Collectors.toSet());
        return preList;
    }

    /**
     * 年累计减去损益年累计
     *
     * @return
     */
    private String getInitBalanceAmountSubFields() {
        // Each voucher-style column is the init year total minus its yearprofit counterpart.
        // Example: "yeardebitlocal-yearprofitdebitlocal vdebitlocal". Prefixed pairs are added
        // only for the prefixes mulCurTypePre reports.
        String amountFields = "yeardebitqty-yearprofitdebitqty vdebitqty"
                + ",yearcreditqty-yearprofitcreditqty vcreditqty"
                + ",yeardebitfor-yearprofitdebitfor vdebitfor"
                + ",yearcreditfor-yearprofitcreditfor vcreditfor"
                + ",yeardebitlocal-yearprofitdebitlocal vdebitlocal"
                + ",yearcreditlocal-yearprofitcreditlocal vcreditlocal";
        Set<String> preList = mulCurTypePre();
        StringBuilder sb = new StringBuilder(amountFields);
        for (String x : preList) {
            if ("grp".equals(x)) {
                sb.append(",grpyeardebitlocal-grpyearprofitdebitlocal vgrpdebitlocal");
                sb.append(",grpyearcreditlocal-grpyearprofitcreditlocal vgrpcreditlocal");
            } else if ("sec".equals(x)) {
                sb.append(",secyeardebitlocal-secyearprofitdebitlocal vsecdebitlocal");
                sb.append(",secyearcreditlocal-secyearprofitcreditlocal vseccreditlocal");
            } else if ("trd".equals(x)) {
                sb.append(",trdyeardebitlocal-trdyearprofitdebitlocal vtrddebitlocal");
                sb.append(",trdyearcreditlocal-trdyearprofitcreditlocal vtrdcreditlocal");
            }
        }
        return sb.toString();
    }

    private String getInitBalanceAmountFields() {
        // Raw init-table columns read before getInitBalanceAmountSubFields turns them into net
        // voucher-style columns. The multi-currency year and profit-year names are appended as
        // well.
        String initBalanceFields = "yeardebitqty,yearcreditqty"
                + ",yeardebitfor,yearcreditfor"
                + ",yeardebitlocal,yearcreditlocal,yearprofitdebitqty,yearprofitcreditqty"
                + ",yearprofitdebitfor,yearprofitcreditfor,yearprofitdebitlocal,yearprofitcreditlocal";

        Set<String> yeaSet = MulCurrencyUtil.getInitBalanceAllMulCurYearAmounts();
        Set<String> profitYeaSet = MulCurrencyUtil.getInitBalanceAllMulCurProfitYearAmounts();
        initBalanceFields = initBalanceFields + "," + String.join(",", yeaSet);
        initBalanceFields = initBalanceFields + "," + String.join(",", profitYeaSet);
        return initBalanceFields;
    }

    private void voucherFlexsFilter(List<QFilter> voucherFilters) {
        for (QFilter flexFilter : voucherFilters) {
            for (String flexVal : assgrp_Flexs) {
                //去掉最后一段属性名
                String flex = flexVal.substring(0, flexVal.lastIndexOf("."));

                String key = flexFilter.getProperty();
                if (key.startsWith(flex)) {
                    key = key.replace(flex, "entries." + flex);
                    flexFilter.__setProperty(key);
                    flexFilter.setJoinEntityPath(key);
                }
                if (flexFilter.getValue() != null) {
                    String val = flexFilter.getValue().toString();
                    if (val.startsWith(flex)) {
                        val = val.replace(flex, "entries." + flex);
                        flexFilter.__setValue(val);
                        flexFilter.setJoinEntityPath(key);
                    }
                }

                List<QFilter.QFilterNest> netQfilters = flexFilter.getNests(true);
                for (QFilter.QFilterNest netQFilter : netQfilters) {
                    QFilter subfilter = netQFilter.getFilter();
                    String nestKey = subfilter.getProperty();

                    if (nestKey.startsWith(flex)) {
                        nestKey = nestKey.replace(flex, "entries." + flex);
                        subfilter.__setProperty(nestKey);
                        subfilter.setJoinEntityPath(key);
                    }
                    if (subfilter.getValue() != null) {
                        String nestVal = subfilter.getValue().toString();
                        if (nestVal.startsWith(flex)) {
                            nestVal = nestVal.replace(flex, "entries." + flex);
                            subfilter.__setValue(nestVal);
                            subfilter.setJoinEntityPath(key);
                        }
                    }
                }
            }
        }
    }


    /**
     * 把科目和核算项目的id转换为masterid
     *
     * @param voucherSet
     * @return
     */
    private DataSet idToMasterId(DataSet voucherSet) {
        // The entries of indexToComAssistField are keyed by 1-based position in commonAssist. Only
        // assists whose value-source entity has a masterid and whose key is a voucher column are
        // converted.
        List<String> voucherList = this.getDSFileds(voucherSet);


        // 核算项目取masterid
        int size = this.commonAssist.size();
        Map<Integer, String> indexToComAssistField = new HashMap<>(2);
        // 核算项目id
        Map<Integer, Set<Long>> map = new HashMap<>(2);

        for (int i = 1; i <= size; i++) {
            if (hasMasteridProp(commonAssist.get(i - 1).valueSource)) {
                String comAssistField = commonAssist.get(i - 1).getKey();
                if (voucherList.contains(comAssistField)) {
                    indexToComAssistField.put(i, comAssistField);
                }
            }
        }

        if (voucherList.contains("account") || !indexToComAssistField.isEmpty()) {
            Set<Long> acctIds = new HashSet<>(100);
            // One pass over a copy gathers the account ids and assist ids, so each entity is
            // queried once with an "in" filter.
            for (Row row : voucherSet.copy()) {
                long acctId = row.getLong("account");
                acctIds.add(acctId);

                for (Map.Entry<Integer, String> comAssistEntry : indexToComAssistField.entrySet()) {

                    map.computeIfAbsent(comAssistEntry.getKey(), x -> new HashSet<>(8)).add(row.getLong(comAssistEntry.getValue()));
                }
            }

            if (voucherList.contains("account")) {
                DataSet acctSet = getAccountSet("id, masterid account", new QFilter("id", "in", acctIds));

                List<String> fieldList = getDSFileds(voucherSet);
                fieldList.remove("account");
                // The INNER join swaps each account id for its masterid. Rows whose account id has
                // no bd_accountview match are dropped.
                voucherSet = voucherSet.join(acctSet, JoinType.INNER).on("account", "id")
                        .select(fieldList.toArray(new String[0]), new String[]{"account"}).finish();
            }

            for (Map.Entry<Integer, String> comAssistEntry : indexToComAssistField.entrySet()) {
                int i = comAssistEntry.getKey();
                String comField = comAssistEntry.getValue();
                DataSet comds = QueryServiceHelper.queryDataSet("AbstractCalculator.reCalculate", this.commonAssist.get(i - 1).valueSource,
                        "id " + comField + ",masterid", new QFilter[]{new QFilter("id", "in", map.get(i))}, null);
                List<String> fields = getDSFileds(voucherSet);
                fields.removeIf(x -> x.equals(comField));
                // A LEFT join keeps every voucher row. An assist id with no match in its value
                // source ends up with a null masterid.
                voucherSet = voucherSet.join(comds, JoinType.LEFT).on(comField, comField)
                        .select(fields.toArray(new String[0]), new String[]{"masterid " + comField}).finish();

            }
        }
        return voucherSet;
    }

    private boolean hasMasteridProp(String entityId) {
        // This entity is treated as having a masterid without a metadata lookup. For others, the
        // property must exist and have an alias.
        if ("bos_assistantdata_detail".equals(entityId)) {
            return true;
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty masterid = type.getProperty("masterid");
        return Objects.nonNull(masterid) && Objects.nonNull(masterid.getAlias());
    }

    /**
     * @param list
     * @return 以逗号连接的字段串 a, b, c
     */
    private String sqltList(List<String> list) {
        // Turns a list's "[a, b, c]" form into "a, b, c" for use as select text.
        String sel = list.toString();
        sel = sel.substring(1, sel.length() - 1);
        return sel;
    }


    /**
     * @param bookTypeId
     * @param prefix     凭证字段的前缀(entries.)
     * @return
     */
    private List<QFilter> getPLFilters(long bookTypeId, QueryParam param, String prefix) {
        // The prefix is applied to currency, assgrp, measureunit and account. Custom filters get
        // it only when their property starts with "comassist"; the others are added as copies
        // without it.
        List<QFilter> list = new ArrayList<>(8);
        list.add(new QFilter("booktype", "=", bookTypeId));
        list.add(new QFilter("org", "in", orgList));

        if (param.getCurrencyIds() != null) {
            list.add(new QFilter(prefix + "currency", "in", param.getCurrencyIds()));
        }
        if (param.getAssGrpIds() != null) {
            list.add(new QFilter(prefix + "assgrp", "in", param.getAssGrpIds()));
        }
        if (param.getMeasureUnitIds() != null) {
            list.add(new QFilter(prefix + "measureunit", "in", param.getMeasureUnitIds()));
        }
        if (param.getAccountFilter() != null) {
            if (!this.accountModel.getFilterAccountIds().isEmpty()) {
                list.add(new QFilter(prefix + "account.masterid", "in", accountModel.getFilterAccountIds()));
            } else {
                list.add(getBalanceAcctFilter(param.getAccountFilter(), prefix + "account"));
            }
        }

        if (param.getCustomFilter() != null) {
            for (QFilter filter : param.getCustomFilter()) {
                if (filter.getProperty().startsWith("comassist")) {
                    list.add(new QFilter(prefix + filter.getProperty(), filter.getCP(), filter.getValue()));
                } else {
                    list.add(filter.copy());
                }
            }
        }
        return list;
    }

    /**
     * Returns field aliases, not names. The selects and joins in this class build their column
     * lists from these aliases.
     */
    public List<String> getDSFileds(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> result = new ArrayList<>(fields.length);
        for (Field field : fields) {
            String alias = field.getAlias();
            result.add(alias);
        }
        return result;
    }

    /**
     * 已结束初始化的账簿在查询范围内启用时，取初始化表中损益类科目的期初值
     *
     * @param bookTypeId
     * @param yearMinPeriodId
     * @return
     */
    private DataSet getOrgInitBalance(long bookTypeId, long yearMinPeriodId) {
        // Returns null when there are no orgs or no book type; the caller then adds no opening
        // rows.
        if (this.orgList.length == 0 || bookTypeId == 0) {
            return null;
        }
        // Only books that have ended initialization and whose start period lies between
        // yearMinPeriodId and endPeriod are kept. startMap then maps each such org to its start
        // period.
        List<AccountBookInfo> bookList = BDUtil.getBookFromAccSys(new HashSet(Arrays.asList(this.orgList)), bookTypeId);

        Map<Long, Long> startMap = new HashMap<>();
        Set<Long> startPeriodIds = new HashSet<>(10);
        for (AccountBookInfo bookInfo : bookList) {
            //账簿未结束初始化
            if (!bookInfo.isIsendinit()) {
                continue;
            }
            long startPeriodId = bookInfo.getStartPeriodId();
            //账簿启用期间要在查询年初和结束期间之间
            if (startPeriodId >= yearMinPeriodId && startPeriodId <= endPeriod) {
                long orgId = bookInfo.getOrgId();
                startMap.put(orgId, startPeriodId);
                startPeriodIds.add(startPeriodId);
            }
        }
        String selPeriod = "id period, periodyear";
        QFilter fperiodId = new QFilter("id", "in", startPeriodIds);
        DataSet startPeriodSet = getPeriodSet(selPeriod, fperiodId.toArray());
        //组织和启用期间
        DataSet orgPeriodSet = getOrgPeriodDS(startMap);
        // Each start period is paired with its org. The INNER join further down then keeps init
        // rows only for orgs in startMap.
        startPeriodSet = startPeriodSet.join(orgPeriodSet, JoinType.LEFT).on("period", "period")
                .select(new String[]{"period", "periodyear"}, new String[]{"org"}).finish();
        List<String> groupList = getGroupList();
        groupList.removeIf(x -> x.equals("period"));
        groupList.removeIf(x -> x.equals("periodyear"));
        String groupSel = sqltList(groupList);


        String initSel = groupSel + "," + getInitBalanceAmountFields();
        List<QFilter> initFilters = getPLFilters(bookTypeId, param, "");
        List<String> acctTypes = new ArrayList<>(8);
        // Only init-table accounts whose account type value is "4" are read.
        acctTypes.add("4");
        initFilters.add(new QFilter("account.accounttype.accounttype", "in", acctTypes));

        //查询初始化表中4类科目
        DataSet initBalanceSet = getInitBalance(initSel, initFilters.toArray(new QFilter[0]));
        initBalanceSet = initBalanceSet.select(groupSel + "," + getInitBalanceAmountSubFields());

        List<String> initAmountList = new ArrayList<>();
        initAmountList.addAll(groupList);
        initAmountList.addAll(Arrays.asList(getVE_AMOUNT_FILEDS()));
        //join后补全需要的字段
        initBalanceSet = initBalanceSet.join(startPeriodSet, JoinType.INNER).on("org", "org")
                .select(initAmountList.toArray(new String[] {}), new String[]{"0L period", "periodyear"}).finish();
        initBalanceSet = initBalanceSet.addField("0", "vcount");
        return initBalanceSet;
    }

    private String[] getVE_AMOUNT_FILEDS() {
        Set<String> voucherAmountSet = MulCurrencyUtil.getVoucherAllMulCurPeriodAmounts();
        voucherAmountSet = voucherAmountSet.stream().map(x -> "v" + x).collect(Collectors.toSet());
        voucherAmountSet.addAll(Arrays.asList(VE_AMOUNT_FILEDS));
        return voucherAmountSet.toArray(new String[voucherAmountSet.size()]);
    }

    private DataSet addVE_AMOUNT_FILEDS(DataSet dataSet) {
        List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();
        for (LocalCurrencyConfigVO vo : voList) {
            // For each enabled local-currency config, the voucher opening column is the config's
            // debit field minus its credit field, with every name prefixed "v".
            dataSet = dataSet.addBalanceField("v" + vo.getVoucherField(MCT.DEBIT).getMetaId() + "-v" +
                    vo.getVoucherField(MCT.CREDIT).getMetaId(), "v" + vo.getBalanceField(MCT.BEGIN).getMetaId());
        }
        return dataSet;
    }

    private DataSet getOrgPeriodDS(Map<Long, Long> map) {
        String[] fieldNames = {"org", "period"};
        DataType[] dataTypes = {DataType.LongType, DataType.LongType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);

        // Builds an in-memory two-column Long data set, one row per org with its book start
        // period.
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            builder.append(new Object[]{entry.getKey(), entry.getValue()});
        }
        return builder.build();
    }


    /**
     * 查询凭证
     *
     * @param vSel
     * @param voucherFilters
     * @return
     */
    private DataSet getVoucher(String vSel, List<QFilter> voucherFilters) {
        // When flex properties were collected, a voucher type with those properties on its entries
        // is used. Otherwise it falls back to VoucherQueryUtils.queryDataSet with no limit (-1).
        MainEntityType voucherEntity = getMainEntityType("gl_voucher");
        if (voucherEntity != null) {
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_voucher", voucherEntity);
            return VoucherQueryUtils.ormQueryDataSet(voucherEntity, vSel, voucherFilters.toArray(new QFilter[0]), null, -1);
        }

        return VoucherQueryUtils.queryDataSet(vSel, voucherFilters.toArray(new QFilter[0]), null, -1);
    }

    /**
     * 查询初始化数值
     *
     * @param sel
     * @param filters
     * @return
     */
    private DataSet getInitBalance(String sel, QFilter[] filters) {
        // Same choice as getVoucher: the flex-aware entity type through ORM when one is available,
        // otherwise the standard gl_initbalance query.
        MainEntityType initBalEntity = getMainEntityType("gl_initbalance");
        if (initBalEntity != null) {
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_initbalance", initBalEntity);
            return orm.queryDataSet(getClass().getName(), "gl_initbalance", sel, filters, null);
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_initbalance", sel, filters, null);
    }

    /**
     * 取加上辅助核算字段的实体
     *
     * @param entityId
     * @return
     */
    private MainEntityType getMainEntityType(String entityId) {
        MainEntityType entityType = null;
        // Returns null unless a balance entity type was given and flex properties were collected.
        // Callers take that as a cue to use the plain query path.
        if (param.getBalEntityType() != null && flexsProperty != null && !flexsProperty.isEmpty()) {
            try {
                // The properties are added to the clone returned by clone(). Voucher flexes go on
                // its "entries" sub-entity and all others on the main type.
                entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityId).clone();
                if ("gl_voucher".equals(entityId)) {
                    //凭证的辅助核算字段加在分录上
                    EntityType voucherEntry = (EntityType) entityType.getAllEntities().get("entries");
                    for (DynamicProperty flex : flexsProperty) {
                        voucherEntry.addProperty(flex);
                    }
                } else {
                    for (DynamicProperty flex : flexsProperty) {
                        entityType.addProperty(flex);
                    }
                }
            } catch (CloneNotSupportedException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return entityType;
    }

    private DataSet getBalanceData(QFilter[] filters) {
        DataSet balance;
        if (param.getBalEntityType() != null) {
            // The caller's balance entity type is queried through ORM. Its "assgrp_" fields are
            // then recorded, and later log, voucher and init queries read them.
            MainEntityType balEntity = param.getBalEntityType();

            ORM orm = ORM.create();
            orm.setDataEntityType("gl_balance", balEntity);

            if (DebugTrace.enable()) {
                LOG.info("balance_query filters :{}, order: {}, limit: {}", String.join(" | ",
                		Arrays.stream(filters).map(x -> StringUtils.truncate(x.toString(), 1000)).collect(Collectors.toList())),
                        param.getQueryOrder(), param.getQueryLimit());
            }
            balance = orm.queryDataSet(getClass().getName(), "gl_balance", this.querySelector, filters, param.getQueryOrder(), param.getQueryLimit());

            // 收集余额实体上的辅助核算字段
            Map<String, IDataEntityProperty> pMap = balEntity.getAllFields();
            for (Map.Entry<String, IDataEntityProperty> entry : pMap.entrySet()) {
                String key = entry.getKey();
                IDataEntityProperty prop = entry.getValue();

                if (key.startsWith("assgrp_")) {
                    this.flexsProperty.add((DynamicProperty) prop);
                    this.assgrp_Flexs.add(prop.getName() + ".assval");
                }
            }
        } else {
            if (DebugTrace.enable()) {
                LOG.info("balance_query2 filters :{}, order: {}, limit: {}", String.join(" | ",
                		Arrays.stream(filters).map(x -> StringUtils.truncate(x.toString(), 1000)).collect(Collectors.toList())),
                        param.getQueryOrder(), param.getQueryLimit());
            }
            // Without a given type, BalanceEntityAdapter picks the balance entity from oriSelector
            // and the filters, and no flex fields are collected.
            String balanceEntity = BalanceEntityAdapter.getBalanceEntity(this.oriSelector, filters);
            balance = QueryServiceHelper.queryDataSet(getClass().getName(), balanceEntity, this.querySelector, filters, param.getQueryOrder(), param.getQueryLimit());
        }
        return balance;
    }

    private void init(String selector, Long[] orgIds, long bookTypeId, long accountTableId,
                      long beginPeriodId, long endPeriodId, QueryParam param) {
        this.orgList = orgIds;
        this.bookTypeId = bookTypeId;
        // Removing ".id" lets "currency.id" be selected as "currency", and so on. setQuerySelector
        // derives querySelector, acctSelector, showPeriod and entityRefMap from the result.
        this.oriSelector = selector.replace(".id", "");
        this.beginPeriod = beginPeriodId;
        this.endPeriod = endPeriodId;
        this.param = param;
        this.setQuerySelector(oriSelector, param);

        // 未传入科目表模型时新建
        if (!isAccountModelInitialized || Objects.isNull(accountModel)) {
            accountModel = IAccountTreeModel.getInstance(orgIds, accountTableId, getAccountVersionPeriodId(), param);
        }

        //计算endPeriodYear
        if (this.endPeriod != 0L) {
            QFilter fid = new QFilter("id", "=", endPeriod);
            DataSet endPeriodSet = getPeriodSet("periodyear", new QFilter[]{fid});
            // Takes periodyear from the first row of the end period query.
            this.endPeriodYear = ((Row) endPeriodSet.iterator().next()).getInteger("periodyear");
        }
    }

    private void setQuerySelector(String selector, QueryParam param) {
        String[] fields = selector.split(",");
        List<String> oriSel = getOriSel(fields);
        Set<String> querySet = new LinkedHashSet<>(8);
        Set<String> acctSet = new LinkedHashSet<>(8);
        for (String sel : oriSel) {
            // Selecting an opening column also fetches its closing twin, for example "beginlocal"
            // with "endlocal", because groupSum uses the closing amount of rows that span
            // beginPeriod.
            if (getBEGIN_PROP().contains(sel)) {
                querySet.add(sel);
                querySet.add(sel.replace("begin", "end"));
            } else if (sel.startsWith("account.")) {
                // With the rollup, account sub-fields are fetched afterwards through acctSelector.
                // In only-leaf mode they are joined by addEntityRefField, and the balance query
                // fetches account itself.
                if (!param.isOnlyLeafAcctBal()) {
                    // 科目字段在汇总后从科目表关联取得
                    acctSet.add(sel.substring(8));
                } else {
                    Set<String> selSet = this.entityRefMap.get("account") == null ? new HashSet<>(8)
                            : this.entityRefMap.get("account");
                    selSet.add(sel.trim());
                    this.entityRefMap.put("account", selSet);
                    querySet.add("account");
                }
            } else if (sel.startsWith("currency.")) {
                Set<String> selSet = this.entityRefMap.get("currency") == null ? new HashSet<>(8)
                        : this.entityRefMap.get("currency");
                selSet.add(sel.trim());
                this.entityRefMap.put("currency", selSet);
                querySet.add("currency");
            } else if (sel.startsWith("period.")) {
                Set<String> selSet = this.entityRefMap.get("period") == null ? new HashSet<>(8)
                        : this.entityRefMap.get("period");
                selSet.add(sel.trim());
                this.entityRefMap.put("period", selSet);
                querySet.add("period");
            } else if (sel.startsWith("measureunit.")) {
                Set<String> selSet = this.entityRefMap.get("measureunit") == null ? new HashSet<>(8)
                        : this.entityRefMap.get("measureunit");
                selSet.add(sel.trim());
                this.entityRefMap.put("measureunit", selSet);
                querySet.add("measureunit");
            } else {
                querySet.add(sel);
            }
        }
        // 零余额、零发生额过滤需要的字段
        if (param.isZeroBalNoDisplay()) {
            querySet.add("endfor");
            querySet.add("endlocal");
            querySet.add("endqty");
        }
        if (param.isZeroAmtNoDisplay()) {
            querySet.add("count");
        }
        if (querySet.contains("period")) {
            this.showPeriod = true;
        }
        // Org, booktype, period and endperiod are always fetched, because groupSum's windows and
        // the joins depend on them. The LinkedHashSet keeps the first-seen order and drops
        // duplicates.
        querySet.add("org");
        querySet.add("booktype");
        querySet.add("period");
        querySet.add("endperiod");
        if (!param.isOnlyLeafAcctBal()) {
            querySet.add("account");
        }

        String joined = querySet.toString();
        this.querySelector = joined.substring(1, joined.length() - 1);

        acctSet.add("id");
        joined = acctSet.toString();
        this.acctSelector = joined.substring(1, joined.length() - 1);
    }

    private List<String> getOriSel(String[] fields) {
        List<String> oriSel = new ArrayList<>(8);
        for (String field : fields) {
            // Lowercases and trims each item and keeps only the text before the first space.
            // Example: "Account.Number num" becomes "account.number".
            field = field.trim().toLowerCase();
            //去掉别名
            int blank = field.indexOf(" ");
            if (blank == -1) {
                oriSel.add(field);
            } else {
                oriSel.add(field.substring(0, blank));
            }
        }
        return oriSel;
    }

    /*
     * 汇总父科目余额
     * 1. 每一行数据作为一个整体，所有金额列都汇总到父科目
     * 2. 不汇总辅助核算时，去掉assgrp字段
     * 3. 末级科目行与汇总行用_tag_leaf区分
     */
    private DataSet levelSumAccountBalance(DataSet balance) {
        boolean notSumAssgrp = false;
        Field[] fields = balance.getRowMeta().getFields();
        Set<String> sumFieldSet = new HashSet<>(8);
        Set<String> groupFieldSet = new HashSet<>(8);
        List<String> selectSet = new ArrayList<>(8);
        Set<String> leftSelectSet = new HashSet<>(8);
        for (Field field : fields) {
            String name = field.getName().toLowerCase();
            // When assist groups are not summed, assgrp is left out of every list, so parent rows
            // are grouped without it and get a zero assgrp back in accountSum.
            if (!param.isSumAssgrp() && "assgrp".equals(name)) {
                notSumAssgrp = true;
            } else {
                selectSet.add(name);
                if (!"account".equalsIgnoreCase(name)) {
                    leftSelectSet.add(name);
                }

                if (field.getDataType() instanceof BigDecimalType || "count".equalsIgnoreCase(name)) {
                    sumFieldSet.add(name);
                } else {
                    groupFieldSet.add(name);
                }
            }
        }
        String[] groupFields = groupFieldSet.toArray(new String[0]);
        String[] sumFields = sumFieldSet.toArray(new String[0]);
        String[] selector = selectSet.toArray(new String[0]);
        String[] leftSelector = leftSelectSet.toArray(new String[0]);
        return accountSum(balance, notSumAssgrp, groupFields, sumFields, selector, leftSelector);
    }

    /**
     * 为balance数据集进行科目汇总
     *
     * @param balance       科目余额表数据集
     * @param notSumAssgrp  是否不汇总辅助核算，此时汇总行的辅助核算设为0
     * @param groupFields   分组字段
     * @param sumFields     求和字段
     * @param selector      查询字段
     * @param leftSelector  除科目外的余额字段
     * @return
     */
    private DataSet accountSum(DataSet balance, boolean notSumAssgrp, String[] groupFields, String[] sumFields, String[] selector, String[] leftSelector)
    {
        // 按照科目层级分组获取父级分组余额数据
        // 1. 科目余额表关联到科目表，添加字段父级科目（parent）
        // 2. 汇总科目本级数据后将科目字段（account）替换为父级科目
        // 3. 重复1-2, 直至科目余额表所有科目都没有父级科目
        DataSet pacctDataSet = balance;
        DataSet sumDataSet = null;
        boolean existParent = false;
        // The rollup runs only if some tree row has a non-null third element, which the loop reads
        // as a parent link.
        for (Object[] acc : accountModel.getAccountTreeData()) {
            if (acc[2] != null) {
                existParent = true;
                break;
            }
        }

        while(existParent) {
            // Each pass replaces account with its parent, drops id 0, and groups and sums that
            // level. The loop ends once no row has a parent left to join to.
            DataSet ds = pacctDataSet.copy().join(accountModel.getTreeDataSet(), JoinType.INNER).on("org", "org").on("account", "id")
                    .select(leftSelector, new String[] {"parent account"}).finish().filter("account !=0");

            if (!ds.hasNext()) {
                break;
            }

            GroupbyDataSet group = ds.groupBy(groupFields);
            for (String sumField : sumFields) {
                group.sum(sumField);
            }
            pacctDataSet = group.finish().select(selector);

            // A parent can be reached at different passes. Example: leaf D under C gives a C row
            // in pass 1, and leaf A under B under C gives another C row in pass 2. The regroup
            // below merges them.
            sumDataSet = sumDataSet == null ? pacctDataSet : sumDataSet.union(pacctDataSet);
        }

        if (sumDataSet != null)
        {
            GroupbyDataSet group = sumDataSet.groupBy(groupFields);
            for (String sumField : sumFields)
            {
                group.sum(sumField);
            }
            sumDataSet = group.finish().select(selector);
            if (notSumAssgrp) {
                // 汇总行没有辅助核算字段，补0后与原始字段对齐
                sumDataSet = sumDataSet.addField("0L", "assgrp");
                List<String> cols = BDUtil.getDataSetCols(balance);
                sumDataSet = sumDataSet.select(cols.toArray(new String[0]));
            }
            return balance.addField("true",TAG_LEAF).union(sumDataSet.addField("false",
                    TAG_LEAF));
        }
        else
        {
            return balance.addField("true",TAG_LEAF);
        }
    }

    private DataSet getGroupBalance(DataSet ds) {
        List<String> groups = new ArrayList<>(8);
        List<String> sums = new ArrayList<>(8);
        Field[] fields = ds.getRowMeta().getFields();

        for (Field field : fields) {
            String name = field.getName().toLowerCase();
            if (field.getDataType() instanceof BigDecimalType || "count".equals(name)) {
                sums.add(name);
            } else if (!name.contains("period")) {
                groups.add(name);
            }
        }
        if (showPeriod) {
            // 按期间显示时按期间分组
            groups.add("period");
        }
        GroupbyDataSet groupSet = ds.groupBy(groups.toArray(new String[0]));
        if (showPeriod) {
            for (String field : sums) {
                groupSet.sum(field);
            }
        } else {
            this.groupSum(sums, groupSet);
        }
        DataSet finish = groupSet.finish();
        return finish;
    }

    private DataSet addAmountFilter(DataSet finish) {
        if (param.isZeroAmtNoDisplay()) {
            if (param.isZeroBalNoDisplay()) {
                StringBuilder noZeroFilter = new StringBuilder("count > 0 or endfor <> 0 or endlocal <> 0 or endqty <> 0");
                noZeroFilter = mulCurZeroBalNoDisplay(noZeroFilter);
                finish = finish.filter(noZeroFilter.toString());
            } else {
                finish = finish.filter("count > 0");
            }
        } else if (param.isZeroBalNoDisplay()) {
            StringBuilder noZeroFilter = new StringBuilder("endfor <> 0 or endlocal <> 0 or endqty <> 0");
            noZeroFilter = mulCurZeroBalNoDisplay(noZeroFilter);
            finish = finish.filter(noZeroFilter.toString());
        }
        return finish;
    }


    /**
     * addAmountFilter获取账簿余额金额字段的过滤条件（多币别处理）
     *
     * @param noZeroFilter
     * @return
     */
    private StringBuilder mulCurZeroBalNoDisplay(StringBuilder noZeroFilter) {
        MulCurrencyUtil.getBalanceAllMulCurEndlocalAmounts().stream().forEach(x -> {
            if (querySelector.contains(x)) {
                noZeroFilter.append(" or ").append(x).append(" <> 0");
            }
        });
        return noZeroFilter;
    }

    /**
     * Balance rows span period up to endperiod. Example with beginPeriod 5: a row at period 5 with
     * beginlocal 40 gives 40; a row at period 3 with endperiod 8 and endlocal 100 gives 100 as
     * opening; other rows give 0.
     */
    private void groupSum(List<String> sums, GroupbyDataSet groupSet) {
        for (String field : sums) {
            if (getBEGIN_PROP().contains(field)) {
                groupSet.sum("case when period =" + beginPeriod + THEN
                        + field + " when period < " + beginPeriod + " and endperiod > " + beginPeriod + THEN
                        + field.replace("begin", "end") + ELSE0_0END, field);

            } else if (getDCP_PROP().contains(field)) {
                // The balance query already caps period at endPeriod, so period movement needs
                // only the lower bound.
                groupSet.sum("case when period >=" + beginPeriod + THEN + field + ELSE0_0END, field);
            } else if (getYEAR_PROP().contains(field)) {
                if (endPeriod != 0L) {
                    // A row counts toward year totals when it covers endPeriod (period at or below
                    // it, endperiod above it) and its period is above endPeriod rounded down to a
                    // multiple of PeriodUtil.YEAR_PERIOD_L.
                    groupSet.sum("case when endperiod >"
                            + endPeriod
                            + " and period <=" + endPeriod
                            + " and (period >" + endPeriod / PeriodUtil.YEAR_PERIOD_L * PeriodUtil.YEAR_PERIOD_L
                            + ")"
                            + THEN
                            + field + ELSE0_0END, field);
                } else {
                    groupSet.sum(field);
                }
            } else if (getEND_PROP().contains(field)) {
                // The closing amount comes from the one row per key that covers endPeriod: period
                // at or below it and endperiod above it.
                groupSet.sum("case when period<=" + endPeriod + " and endperiod >" + endPeriod + THEN + field + ELSE0_0END, field);
            } else if ("count".equals(field)) {
                groupSet.sum("case when period >=" + beginPeriod
                        + " and period <= " + endPeriod + THEN + field + ELSE0END, field);
            }
        }
    }

    private QFilter[] getFilters(long accountTableId, QueryParam param, boolean isVoucherAcctBalLog) {
        List<QFilter> list = new ArrayList<>(8);

        list.add(new QFilter("booktype", "=", bookTypeId));
        list.add(new QFilter("org", "in", orgList));
        list.add(new QFilter("accounttable", "=", accountTableId));

        if (!isVoucherAcctBalLog) {
            // Only balance rows still open after beginPeriod are read, through the available
            // end-period ids above beginPeriod for these orgs.
            if (this.beginPeriod > 0L) {
                //大于起始期间的期末期间
                list.add(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", this.beginPeriod, orgList)));
            }
            if (this.showPeriod) {
                List<Long> periodIds = PeriodUtil.getPeriodIds(this.beginPeriod, this.endPeriod);
                list.add(new QFilter("period", "in", periodIds));
            } else {
                list.add(new QFilter("period", "<=", endPeriod));
                list.add(new QFilter("period", ">=", endPeriod / PeriodUtil.TYPE_PERIOD_L * PeriodUtil.TYPE_PERIOD_L));
            }
        } else {
            // Log rows use the same year-to-end window as the non-period balance query, limited to
            // rows not yet calculated into the balance.
            list.add(new QFilter("period", ">=", endPeriod / PeriodUtil.TYPE_PERIOD_L * PeriodUtil.TYPE_PERIOD_L));
            list.add(new QFilter("period", "<=", endPeriod));
            //只取未计算的流水
            list.add(new QFilter("calculated", "=", "0"));
        }


        if (param.getCurrencyIds() != null) {
            list.add(new QFilter("currency", "in", param.getCurrencyIds()));
        }
        if (param.getAssGrpIds() != null) {
            list.add(new QFilter("assgrp", "in", param.getAssGrpIds()));
        }

        if (param.getMeasureUnitIds() != null) {
            list.add(new QFilter("measureunit", "in", param.getMeasureUnitIds()));
        }

        if (param.getAccountFilter() != null) {
            if (!this.accountModel.getFilterAccountIds().isEmpty()) {
                // Balance rows store account master ids here, so the model's filtered master ids
                // are used as they are.
                list.add(new QFilter("account", "in", accountModel.getFilterAccountIds()));
            } else {
                list.add(getBalanceAcctFilter(param.getAccountFilter(), "account"));
            }
        }

        //额外条件
        if (Objects.nonNull(param.getCustomFilter()) && !param.getCustomFilter().isEmpty()) {
            list.addAll(param.getCustomFilter());
        }

        return list.toArray(new QFilter[0]);
    }

    /**
     * 通过科目表filter条件，获得科目设置的filter
     *
     * @param accountFilter 科目表qfilter
     * @return QFilter
     */
    private QFilter getBalanceAcctFilter(QFilter accountFilter, String prefix) {
        Set<Long> set = new HashSet<>(0);
        // Both id and masterid of each matching account go into the set, so the filter matches
        // whichever kind of account reference the target entity stores. The try block closes the
        // data set.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".acct", "bd_accountview", "id,masterid", new QFilter[]{accountFilter}, null)) {
            for (Row row : dataSet) {
                set.add(row.getLong("id"));
                set.add(row.getLong("masterid"));
            }
        }
        return new QFilter(prefix, "in", set);
    }

    private DataSet getAccountSet(String selector, QFilter filter) {
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".account", "bd_accountview", selector, filter.toArray(), null);
    }

    /**
     * 查询期间
     *
     * @param selector
     * @return
     */
    private DataSet getPeriodSet(String selector, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".period", "bd_period", selector, filters, null);
    }

    // 获取科目表版本期间，未指定时取结束期间
    private long getAccountVersionPeriodId() {
        // A zero version period means none was set, in which case the end period is used.
        return param.getAccountVersionPeriodId() == 0L ? endPeriod : param.getAccountVersionPeriodId();
    }

}
