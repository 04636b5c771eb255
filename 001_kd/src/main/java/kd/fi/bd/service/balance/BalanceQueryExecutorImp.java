/*
 * Builds a balance DataSet for given organisations, a book type, an account table and a period
 * range. getBalance reads stored balance rows and collapses them per key with period-aware sums.
 * It merges in balance-log rows whose calculated flag is "0", and can subtract the voucher and
 * initial amounts built by initPLVoucher. It then maps account master ids to account ids, rolls
 * balances up the account tree and joins reference columns. init and setQuerySelector fill the
 * selectors, period bounds, showPeriod and entityRefMap, and getBalanceData fills assgrp_Flexs and
 * flexsProperty, which getGroupList, addBalLog, queryPLVoucher and getMainEntityType read later,
 * so the order of steps in getBalance must be kept. When MulCurrencyUtil.isMulCurQueryBalance
 * accepts the selector, the whole query goes to BalanceMulCurQueryExecutorImp instead.
 */
package kd.fi.bd.service.balance;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.service.balance.mulcur.BalanceMulCurQueryExecutorImp;
import kd.fi.bd.service.balance.mulcur.MulCurrencyUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class BalanceQueryExecutorImp implements BalanceQueryExecutor {
    private static final Log LOG = LogFactory.getLog(BalanceQueryExecutorImp.class);
    /**
     * Voucher-side amount columns summed in initPLVoucher. vbegin* is 0 for voucher rows and debit
     * minus credit for initial balance rows. vcount is 1 per voucher entry and 0 per initial row.
     * getAmountVoucher returns this array itself, not a copy, so no caller may write into it.
     */
    private static String[] amountFields = {"vdebitfor", "vdebitlocal", "vcreditfor", "vcreditlocal","vdebitqty","vcreditqty","vcount","vbeginfor","vbeginlocal","vbeginqty"};

    /**
     * These comma lists serve two purposes: split(",") turns them into column lists, and
     * contains() is used as a substring test on the whole string. Under the substring test, any
     * name found inside the string counts as a member.
     */
    private static final String BEGIN_PROP = "beginfor,beginlocal,beginqty";
    private static final String END_PROP = "endfor,endlocal,endqty";
    private static final String YEAR_PROP = "yeardebitfor,yeardebitlocal,yeardebitqty,yearcreditfor,yearcreditlocal,yearcreditqty";
    private static final String DCP_PROP = "debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty";
    /**
     * Fragments glued into case expressions; ELSE0END yields an integer 0, ELSE0_0END a decimal
     * 0.0.
     */
    private static final String THEN = " then ";
    private static final String ELSE0END = " else 0 end";
    private static final String ELSE0_0END = " else 0.0 end";

    /**
     * Organisation ids of the call. They are the org filter of every query, and getOrgInitBalance
     * returns null when the array is empty.
     */
    private Long[] orgList;
    private long accountTableId;
    /**
     * Period ids bounding the query. beginPeriod 0 skips the endperiod filter in getFilters, and
     * endPeriod 0 makes init skip the year lookup and groupSum sum year amounts unconditionally.
     */
    private long beginPeriod;
    private long endPeriod;
    /**
     * Caller's selector with every ".id" removed. getBalance strips its "account." prefixes after
     * the roll-up join, and it is the last select applied to the result, so it fixes the output
     * columns and their order.
     */
    private String oriSelector;
    /**
     * Bare lowercase selector names without aliases, used where an exact name must match, as for
     * assgrp in getGroupList.
     */
    private Set<String> oriSels;
    /**
     * Comma-separated columns read from the balance entity, built by setQuerySelector.
     * getGroupList tests it with substring checks such as contains("currency").
     */
    private String querySelector;
    /**
     * Columns read from bd_accountview for the roll-up join in getBalance; setQuerySelector always
     * ends it with id.
     */
    private String acctSelector;
    /**
     * True when the caller selected period or a period.* field. Results then keep one row per
     * period, and the year columns become running totals instead of range sums.
     */
    private boolean showPeriod;
    /**
     * Fiscal year of endPeriod, read in init. The case expressions use it to keep year amounts of
     * that year only.
     */
    private int endPeriodYear = 0;
    private QueryParam param;
    /**
     * Account tree supplied by the eight-argument getBalance. init builds one from the orgs,
     * account table and version period when it is missing.
     */
    private IAccountTreeModel accountModel = null;
    private boolean isAccountModelInitialized = false;
    /**
     * Column added in accountSum: true on stored balance rows, false on rows summed up to parent
     * accounts. getBalance redirects an aliased account.isleaf in oriSelector to this column.
     */
    private static final String TAG_LEAF = "_tag_leaf";
    /**
     * Maps a reference key (account, currency, period, measureunit or org) to the dotted fields
     * requested on it, e.g. period -> {period.number}. addEntityRefField runs one lookup and join
     * per key.
     */
    private Map<String, Set<String>> entityRefMap = new HashMap<>(8);
    /**
     * Base columns read from gl_balance_log. getBalLogSelectField appends the common assist keys,
     * and addBalLog the flex columns.
     */
    private static final String BALANCELOG_SEl = "org,booktype,period,account,assgrp,currency,measureunit,creditqty,debitqty,debitlocal,debitfor,creditlocal,creditfor,count";
    /**
     * Common assist definitions of the account table, replaced by initComField. Their key names
     * are columns in the log, voucher and initial balance reads, and keys in getGroupList when
     * querySelector mentions them.
     */
    private List<CommonAssist> commonAssist = new ArrayList<>(2);
    /**
     * Both lists are filled by getBalanceData from the balance entity's assgrp_ fields.
     * flexsProperty holds the properties added to cloned entity types in getMainEntityType, and
     * assgrp_Flexs holds their "name.assval" column paths. Both stay empty when param carries no
     * balance entity type.
     */
    List<DynamicProperty> flexsProperty = new ArrayList<>(8);
    List<String> assgrp_Flexs = new ArrayList<>(8);

    @Override
    public DataSet getBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId, long endPeriodId, QueryParam param, IAccountTreeModel accountTreeModel) {
        // The flag stops init from replacing the supplied model; init still builds one if the
        // supplied model is null.
        this.accountModel = accountTreeModel;
        this.isAccountModelInitialized = true;
        return getBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
    }

    @SdkDeprecated
    @Override
    public DataSet getBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId, long endPeriodId, QueryParam param) {
        // A null param is replaced by defaults, so later param getters need no null checks.
        if(param == null){
            param = new QueryParam();
        }
        if (MulCurrencyUtil.isMulCurQueryBalance(selector)) {
            // The account model passed on is the one set by the eight-argument overload, if any,
            // because init has not run at this point.
            return new BalanceMulCurQueryExecutorImp().getBalance(selector, orgIds, bookTypeId, accountTableId,
                    beginPeriodId, endPeriodId, param, this.accountModel);
        }

        PerformanceWatch watch = new PerformanceWatch(BalanceQueryExecutorImp.class, "BalanceQueryExecutorImp getBalance ", true);

        watch.start("getBalance init");
        // init must run first: it fills the period bounds, selectors, showPeriod, endPeriodYear
        // and the account model that every later step reads.
        init(selector, orgIds, accountTableId, beginPeriodId, endPeriodId, param);
        initComField(accountTableId);
        watch.stop();

        watch.start("getBalance getBalanceData");
        // One builder serves both reads. false gives the balance-row filters; true gives the
        // balance-log filters, with the log's period window and the calculated "0" condition.
        QFilter[] filters = getFilters(bookTypeId, accountTableId, param, false);
        // Besides reading balances, getBalanceData records the assgrp_ flex fields that dealBalLog
        // and the voucher queries below depend on, so it must come before them.
        DataSet balance = getBalanceData(filters);
        watch.stop();
        watch.start("getBalance getBalanceLogData");
        QFilter[] filtersLog = getFilters(bookTypeId, accountTableId, param, true);
        // Stored rows are collapsed to one per key, or per key and period, before dealBalLog. The
        // log rows are cut to this grouped column layout so the two can be unioned.
        DataSet result = getGroupBalance(balance);
        result = dealBalLog(filtersLog, bookTypeId, result);
        watch.stop();
        watch.start("getBalance substractPLVoucher");
        // The voucher subtraction runs while account still holds master ids, which is why
        // idToMasterId converts the voucher side before the join.
        if (param.isSubstractPL()) {
            result = substractPLVoucher(result, bookTypeId);
        }
        watch.stop();

        // 科目主数据id转换为科目id
        watch.start("getBalance queryAcctParentAndLeaf");
        Field[] fields = result.getRowMeta().getFields();
        // Collects every column except account for the id conversion below. When assgrp is not
        // summed it is left out here, so it disappears from the result whenever account is
        // selected.
        Set<String> leftSelectSet = new HashSet<>(10);
        boolean existAccountSelect = false;
        for (Field field : fields) {
            String name = field.getName().toLowerCase();
            // 不汇总辅助核算组合时跳过该字段
            if (!param.isSumAssgrp() && "assgrp".equals(name)) {
                continue;
            }
            if ("account".equalsIgnoreCase(name)) {
                existAccountSelect = true;
            } else {
                leftSelectSet.add(name);
            }
        }
        if(existAccountSelect){
            // Balance rows carry account master ids. Joining the tree on org and masterid turns
            // them into account ids, and the filter removes rows whose id came back as 0.
            result = result.join(accountModel.getTreeDataSet(), JoinType.INNER)
                    .on("org", "org")
                    .on("account", "masterid")
                    .select(leftSelectSet.toArray(new String[0]), new String[]{"id account"}).finish()
                    .filter("account !=0");
        }
        // When only-leaf mode is off, balances are summed up the account tree and account
        // attributes are joined here. When it is on, account fields come from addEntityRefField
        // instead.
        if (!param.isOnlyLeafAcctBal()) {
            result = levelSumAccountBalance(result);

            String acctSel = acctSelector;
            List<String> resultCols = BDUtil.getDataSetCols(result);
            // Any parent column is kept out of the left-side list of the account attribute join.
            resultCols.removeIf(str -> str.equalsIgnoreCase("parent"));
            String[] accountCols;
            if (acctSel.trim().length() == 0) {
                accountCols = null;
            } else {
                // setQuerySelector always ends acctSelector with ", id". That part is removed so
                // the join adds only the requested attributes, and an entry with an alias keeps
                // only the alias. Example: "number, id" becomes ["number"].
                accountCols = acctSel.replaceFirst(", id", "").split(",");
                for (int i = 0; i < accountCols.length; i++) {
                    String[] sel = accountCols[i].trim().split(" ");
                    if (sel.length > 1)
                        accountCols[i] = sel[1].trim();
                }
            }

            // The inner join keeps only accounts the tree model lists for display and attaches
            // their attributes.
            DataSet acctDataSet = getAccountSet(acctSelector, new QFilter("id", "in", accountModel.getDisplayAccountIds()));
            result = result.join(acctDataSet, JoinType.INNER).on("account", "id").select(resultCols.toArray(new String[0]), accountCols).finish();
            // Account attributes are now plain columns, so the caller's "account.xxx" names are
            // rewritten to "xxx". An aliased "account.isleaf " is pointed at the leaf tag added by
            // accountSum.
            oriSelector = oriSelector.replace("account.isleaf ", "_tag_leaf ").replace("account.", "");
        }

        // Zero filtering runs after the roll-up, so parent rows are judged on their own summed
        // amounts.
        if (param.isAddAmountFilter()) {
            result = addAmountFilter(result);
        }
        watch.stop();

        watch.start("getBalance addEntityRefField");
        // Reference columns are joined last, and then the caller's selector fixes the final
        // columns and order.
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
     * For each key in entityRefMap, queries the referenced entity for id plus the requested
     * sub-fields, each aliased to its dotted name, and joins the result on the key column.
     * Example: key currency with currency.name selects "id currency,name currency.name". Account
     * lookups run only in only-leaf mode; otherwise getBalance has already joined the account
     * attributes.
     */
    private DataSet addEntityRefField(DataSet result) {
        for (Map.Entry<String, Set<String>> entry : entityRefMap.entrySet()) {
            String rfield = entry.getKey();
            Set<String> fileldList = entry.getValue();
            DataSet dataSet = null;
            List<QFilter> reFilters = new ArrayList<>();
            if (rfield.startsWith("account") && param.isOnlyLeafAcctBal()) {
                StringBuilder sb = new StringBuilder("id account");
                for (String reField : fileldList) {
                    // substring(8) removes "account."; the other branches cut their own prefix
                    // length: "period." 7, "currency." 9, "measureunit." 12, "org." 4.
                    String field = reField.substring(8) + " " + reField;
                    sb = sb.append(",").append(field);
                }
                // The account lookup is narrowed to the filtered accounts. It uses master ids when
                // the tree model resolved them, and otherwise the id set from
                // getBalanceAcctFilter.
                if (param.getAccountFilter() != null) {
                    if (!accountModel.getFilterAccountIds().isEmpty()) {
                        reFilters.add(new QFilter("masterid", "in", accountModel.getFilterAccountIds()));
                    } else {
                        reFilters.add(getBalanceAcctFilter(param.getAccountFilter(), "id"));
                    }
                }
                dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview",
                        sb.toString(), reFilters.toArray(new QFilter[reFilters.size()]), null);
            } else if (rfield.startsWith("period")) {
                StringBuilder sb = new StringBuilder("id period");
                for (String reField : fileldList) {
                    String field = reField.substring(7) + " " + reField;
                    sb = sb.append(",").append(field);
                }
                // Period lookups cover endPeriod rounded down to a multiple of
                // PeriodUtil.TYPE_PERIOD_L, up to endPeriod, which is the same window as the
                // balance-log read.
                reFilters.add(new QFilter("id", ">=",
                        (endPeriod / PeriodUtil.TYPE_PERIOD_L) * PeriodUtil.TYPE_PERIOD_L));
                reFilters.add(new QFilter("id", "<=", endPeriod));
                dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period",
                        sb.toString(), reFilters.toArray(new QFilter[reFilters.size()]), null);
            } else if (rfield.startsWith("currency")) {
                StringBuilder sb = new StringBuilder("id currency");
                for (String reField : fileldList) {
                    String field = reField.substring(9) + " " + reField;
                    sb = sb.append(",").append(field);
                }
                Long[] currencyIds = param.getCurrencyIds();
                // Currency, measure unit and org lookups are narrowed only when the query was
                // limited to given ids; a null or empty array applies no filter.
                if (currencyIds != null && currencyIds.length > 0) {
                    reFilters.add(new QFilter("id","in", currencyIds));
                }
                dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_currency",
                        sb.toString(), reFilters.toArray(new QFilter[reFilters.size()]), null);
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
                dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_measureunits",
                        sb.toString(), reFilters.toArray(new QFilter[reFilters.size()]), null);
            } else if (rfield.startsWith("org")) {
                StringBuilder sb = new StringBuilder("id org");
                for (String reField : fileldList) {
                    String field = reField.substring(4) + " " + reField;
                    sb = sb.append(",").append(field);
                }
                if (orgList != null && orgList.length > 0) {
                    reFilters.add(new QFilter("id", "in", orgList));
                }
                dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bos_org",
                        sb.toString(), reFilters.toArray(new QFilter[reFilters.size()]), null);
            }
            // Right-side columns already on the left, including the key itself, are dropped so the
            // join creates no duplicate names.
            if (dataSet != null) {
                List<String> leftList = getDSFileds(result);
                List<String> rightList = getDSFileds(dataSet);
                rightList.removeAll(leftList);
                // Measure units use a LEFT join, so rows without a unit survive. The other keys
                // call join without a type argument.
                if (rfield.startsWith("measureunit")) {
                    result = result.join(dataSet, JoinType.LEFT).on(rfield, rfield).select(leftList.toArray(new String[leftList.size()]), rightList.toArray(new String[rightList.size()]))
                            .finish();
                } else {
                    result = result.join(dataSet).on(rfield, rfield).select(leftList.toArray(new String[leftList.size()]), rightList.toArray(new String[rightList.size()]))
                            .finish();
                }
            }
        }
        return result;
    }

    /**
     * Loads the common assist definitions of the account table; it must run before any step that
     * appends or groups by their keys.
     */
    private void initComField(long accountaTableId) {
        commonAssist = CommonAssist.createComAssist(accountaTableId);
    }

    /**
     * Returns the builder rather than a string so addBalLog can append flex columns.
     */
    private StringBuilder getBalLogSelectField() {
        StringBuilder sb = new StringBuilder(BALANCELOG_SEl);
        commonAssist.stream().forEach(x -> sb.append(",").append(x.key));
        return sb;
    }

    /**
     * Reads gl_balance_log with the base columns, the common assist keys and, when getBalanceData
     * found any, the assgrp_ flex columns. When getMainEntityType returns a type carrying those
     * flex properties, the read goes through an ORM bound to that type; otherwise the plain query
     * service is used.
     */
    private DataSet addBalLog(QFilter[] filtersLog) {
        String selLog;
        if (!assgrp_Flexs.isEmpty()) {
            StringBuilder vSelBuilder = getBalLogSelectField();
            for (String flex : assgrp_Flexs) {
                vSelBuilder.append(",");
                vSelBuilder.append(flex);
            }
            selLog = vSelBuilder.toString();
        } else {
            selLog = getBalLogSelectField().toString();
        }
        MainEntityType initBalEntity = getMainEntityType("gl_balance_log");
        if (null != initBalEntity) {
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_balance_log", initBalEntity);
            return orm.queryDataSet(this.getClass().getName(), "gl_balance_log", selLog, filtersLog, null);
        } else {
            return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_balance_log", selLog, filtersLog, null);
        }
    }


    /**
     * Merges balance-log rows into the grouped balance. Each log row gets its fiscal year and
     * derived year, begin and end amounts, is cut to balanceSet's columns, and is unioned and
     * regrouped so log amounts add onto rows with the same keys. A log row with no matching
     * balance row becomes a row of its own. An empty log returns balanceSet unchanged.
     */
    private DataSet dealBalLog(QFilter[] filtersLog, long bookTypeId, DataSet balanceSet) {
        DataSet balanceLog = addBalLog(filtersLog);
        String allPeriodSel;
        QFilter fstperiod;
        QFilter fedperiod;
        DataSet allPeriodSet;
        List<String> fields;
        if(balanceLog.hasNext()) {
            //为余额日志补充会计年度
            allPeriodSel = "id period, periodyear";
            // The period window matches the log filter's window, so each log row finds its
            // periodyear in the left join.
            fstperiod = new QFilter("id", ">=",
                    (endPeriod / PeriodUtil.TYPE_PERIOD_L) * PeriodUtil.TYPE_PERIOD_L);
            fedperiod = new QFilter("id", "<=", endPeriod);
            allPeriodSet = getPeriodSet(allPeriodSel, new QFilter[]{fstperiod, fedperiod});

            fields = getDSFileds(balanceLog);
            balanceLog = balanceLog.join(allPeriodSet, JoinType.LEFT).on("period", "period")
                    .select(fields.toArray(new String[fields.size()]), new String[]{"periodyear"}).finish();


            // 余额日志增加本年、期末、期初相关字段
            balanceLog = balanceLog.addField("debitfor", "yeardebitfor")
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

            List<String> logList = getDSFileds(balanceLog);
            List<String> selList = new ArrayList<>();
            List<String> periodList = Arrays.asList(DCP_PROP.split(","));
            List<String> startPeriodList = Arrays.asList(BEGIN_PROP.split(","));
            List<String> yearList = Arrays.asList(YEAR_PROP.split(","));
            // Rewrites the derived columns. Without showPeriod, a log row counts toward
            // debit/credit only inside [beginPeriod, endPeriod], toward begin only before
            // beginPeriod, and toward year only in endPeriodYear; end keeps the full debit minus
            // credit. Example: a row before beginPeriod with debitlocal 100 and creditlocal 30
            // gives beginlocal 70, debitlocal 0, creditlocal 0 and endlocal 70. The same row
            // inside the range gives beginlocal 0, debitlocal 100, creditlocal 30 and endlocal 70.
            for (String field : logList) {
                if (yearList.contains(field)) {
                    String ycase = "";
                    if (showPeriod) {
                        // With showPeriod, a year column adds the previous row's value while
                        // periodyear stays the same, and otherwise restarts at the row's own
                        // amount.
                        ycase = "case when cast(PreRowValue(periodyear) as integer ) = periodyear then cast(PreRowValue() as decimal)+" + field + " else " + field + " end as " + field;
                    } else {
                        ycase = "case when periodyear=" + endPeriodYear + THEN + field + ELSE0END + " as " + field;
                    }
                    selList.add(ycase);
                } else if (periodList.contains(field) && !showPeriod) {
                    String pcase = "case when period>=" + beginPeriod + " and period<=" + endPeriod + THEN + field + ELSE0END + " as " + field;
                    selList.add(pcase);
                } else if (startPeriodList.contains(field) && !showPeriod) {
                    String pcase = "case when period<" + beginPeriod + THEN + field + ELSE0END + " as " + field;
                    selList.add(pcase);
                } else {
                    selList.add(field);
                }
            }

            balanceLog = balanceLog.select(selList.toArray(new String[selList.size()]));

            List<String> balList = getDSFileds(balanceSet);
            // Keeping only balanceSet's columns, in its order, makes the two sets unionable.
            // Derived columns the balance did not select are dropped here.
            balanceLog = balanceLog.select(balList.toArray(new String[0]));

            // Grouping keys come from getGroupList without periodyear. The sums are the decimal
            // and count columns of the balance, collected by getAmountFieldBySet.
            List<String> groupList = getGroupList();
            groupList.remove("periodyear");
            List<String> sums = new ArrayList<>();
            getAmountFieldBySet(balanceSet, new ArrayList<>(), sums, new ArrayList<>());


            // After the union, grouping by the keys adds each log row's amounts to the balance row
            // with the same keys.
            balanceSet = balanceSet.union(balanceLog).orderBy(groupList.toArray(new String[groupList.size()]));
            GroupbyDataSet gDataSet = balanceSet.groupBy(groupList.toArray(new String[groupList.size()]));
            for (String sumField : sums) {
                gDataSet = gDataSet.sum(sumField);

            }
            balanceSet = gDataSet.finish();
        }

        return balanceSet;
    }

    /**
     * Builds the amounts to subtract and takes them off the matching balance rows.
     */
    private DataSet substractPLVoucher(DataSet balance, long bookTypeId) {
        DataSet voucherSet = initPLVoucher(bookTypeId);
        balance = balanceSubPLVoucher(balance, voucherSet, bookTypeId);
        return balance;
    }

    /**
     * Builds the amounts to subtract. They are vouchers from yearMinPeriodId through endPeriod
     * plus the initial amounts of books started in that window, converted to master ids and summed
     * per key and period. Without showPeriod they collapse to one row per key with begin, period
     * and year amounts; with showPeriod each period row gets running year totals. Finally every
     * column is renamed with a "PL" prefix for balanceSubPLVoucher.
     */
    private DataSet initPLVoucher(long bookTypeId) {
        DynamicObject yearMinPeriod = PeriodUtil.getCurYearMinPeriod(beginPeriod);
        long yearMinPeriodId = yearMinPeriod.getLong("id");
        DataSet voucherSet = queryPLVoucher(bookTypeId, yearMinPeriodId);

        List<String> voucherList = getDSFileds(voucherSet);
        // 补充本年内启用账簿的科目期初数据
        DataSet initBalance = getOrgInitBalance(bookTypeId, yearMinPeriodId);
        if (initBalance != null) {
            // Initial rows get vbegin = debit minus credit. Their period is 0, so the period
            // conditions below treat them as before any positive beginPeriod.
            initBalance = initBalance.addBalanceField("vdebitfor-vcreditfor", "vbeginfor")
                    .addBalanceField("vdebitlocal-vcreditlocal", "vbeginlocal")
                    .addBalanceField("vdebitqty-vcreditqty", "vbeginqty");
        }
        // Initial rows are cut to the voucher columns, in voucher order, so the union lines up. A
        // null or empty set leaves the vouchers as they are.
        if (initBalance != null && initBalance.hasNext()) {
            initBalance = initBalance.select(voucherList.toArray(new String[0]));
            voucherSet = voucherSet.union(initBalance);
        }
        // Vouchers hold account and assist ids, while balance rows still hold master ids at this
        // point, so the voucher side is converted before the join.
        voucherSet = idToMasterId(voucherSet);
        // period is forced into the keys so amounts stay per period until the cases below separate
        // them by period.
        List<String> groupList = getGroupList();
        if (!groupList.contains("period")) {
            groupList.add("period");
        }
        String[] amountFields = getAmountVoucher();
        GroupbyDataSet gVoucherSet = voucherSet.groupBy(groupList.toArray(new String[0]));
        for (String amount : amountFields) {
            gVoucherSet = gVoucherSet.sum(amount);
        }
        voucherSet = gVoucherSet.finish();
        if (showPeriod) {
            voucherSet = fillPeriodSet(yearMinPeriodId, voucherSet);
        }
        // Sorting by all keys makes rows of one key consecutive, which the running-total
        // expressions in the showPeriod branch depend on.
        voucherSet = voucherSet.orderBy(groupList.toArray(new String[0]));

        String[] vamountList = getAmountVoucher();
        // Each amount is first copied to a year-prefixed column, then grouped without period and
        // periodyear. vbegin* sums debit minus credit of rows before beginPeriod, other amounts
        // sum rows from beginPeriod on, and year* sums rows of endPeriodYear. Example: one key,
        // all in endPeriodYear, an earlier-period row with vdebitlocal 40 and a beginPeriod row
        // with 10 (credits 0) give vbeginlocal 40, vdebitlocal 10, yearvdebitlocal 50.
        if (!showPeriod) {
            List<String> yearInitList = new ArrayList<>(vamountList.length);
            for (String field : vamountList) {
                yearInitList.add(field + " year" + field);
            }
            yearInitList.addAll(groupList);
            yearInitList.addAll(Arrays.asList(vamountList));
            voucherSet = voucherSet.select(yearInitList.toArray(new String[0]));
            groupList.removeIf(x -> x.equals("period"));
            // 剔除本年本期字段
            groupList.removeIf(x -> x.equals("periodyear"));
            GroupbyDataSet byVoucherSet = voucherSet.groupBy(groupList.toArray(new String[0]));
            for (String gfield : vamountList) {
                if (gfield.startsWith("vbegin")) {
                    String suffix = gfield.replace("vbegin", "");
                    byVoucherSet.sum("case when period< " + beginPeriod + THEN + "vdebit" + suffix + "-vcredit" + suffix + ELSE0END, gfield);
                } else {
                    byVoucherSet.sum("case when period>=" + beginPeriod + THEN + gfield + ELSE0END, gfield);
                    byVoucherSet.sum("case when periodyear=" + endPeriodYear + " then year" + gfield + ELSE0END, "year" + gfield);
                }
            }
            voucherSet = byVoucherSet.finish();
        } else {
            // Builds a condition that every non-period key of the previous row, compared as long,
            // equals this row's. Each year<amount> adds the previous row's year value while the
            // condition holds and restarts otherwise. Example: three periods of one key with
            // vdebitlocal 10, 20 and 5 give yearvdebitlocal 10, 30 and 35.
            StringBuilder caseWhenBuf = new StringBuilder(4);
            for (String groupFiled : groupList) {
                if ("period".equals(groupFiled)) {
                    continue;
                }
                if (caseWhenBuf.length() == 0) {
                    caseWhenBuf = caseWhenBuf.append("case when cast(PreRowValue(").append(groupFiled).append(") as long)==").append(groupFiled).append(" ");
                } else {
                    caseWhenBuf = caseWhenBuf.append("and cast(PreRowValue(").append(groupFiled).append(") as long)==").append(groupFiled).append(" ");
                }
            }
            List<String> list = new ArrayList<>(amountFields.length);
            list.addAll(groupList);
            list.addAll(Arrays.asList(vamountList));
            for (String amount : amountFields) {
                StringBuilder selBuf = new StringBuilder();
                selBuf.append(caseWhenBuf);
                list.add(selBuf.append("then cast(PreRowValue(year").append(amount).append(") as decimal)+").append(amount).append(" else ").append(amount).append(" end as year").append(amount).toString());
            }
            voucherSet = voucherSet.select(list.toArray(new String[0]));

        }
        List<String> selVoucher = getDSFileds(voucherSet);
        voucherSet = voucherSet.select(selVoucher.toArray(new String[0]));
        selVoucher = getDSFileds(voucherSet);
        // The PL prefix keeps voucher columns apart from same-named balance columns after the
        // join; e.g. account becomes PLaccount and yearvdebitlocal becomes PLyearvdebitlocal.
        List<String> plSels = new ArrayList<>(selVoucher.size());
        for (String sel : selVoucher) {
            plSels.add(sel + " PL" + sel);
        }
        return voucherSet.select(plSels.toArray(new String[0]));
    }


    /**
     * Gives every key combination in periodSet a row for each period from startPeriodId to
     * endPeriod, plus one period-0 row per fiscal year. The period list is cross joined with the
     * distinct keys, and the actual rows are left joined back on all keys, so filled rows carry no
     * amounts of their own. The period-0 rows line up with the initial rows that getOrgInitBalance
     * gives period 0.
     */
    private DataSet fillPeriodSet(long startPeriodId, DataSet periodSet) {
        // 按开始期间至期末期间补齐各分组的期间数据
        String allPeriodSel = "id period, periodyear";
        QFilter fstperiod = new QFilter("id", ">=", startPeriodId);
        QFilter fedperiod = new QFilter("id", "<=", endPeriod);

        DataSet allPeriodSet = getPeriodSet(allPeriodSel, new QFilter[]{fstperiod, fedperiod});
        DataSet initPeriodSet = allPeriodSet.copy();
        // Grouping a copy by periodyear gives one row per year, which gets id 0 and becomes that
        // year's period-0 row.
        initPeriodSet = initPeriodSet.groupBy(new String[]{"periodyear"}).finish().addField("0L", "id").select(allPeriodSel);

        allPeriodSet = initPeriodSet.union(allPeriodSet);

        List<String> groupList = getGroupList();
        List<String> fieldList = new ArrayList<>();
        fieldList.addAll(groupList);
        fieldList.removeIf(x -> x.equals("period"));
        fieldList.removeIf(x -> x.equals("periodyear"));


        DataSet fillPeriodSet = periodSet.copy();
        // groupBy without sums gives the distinct combinations of the non-period keys.
        fillPeriodSet = fillPeriodSet.groupBy(fieldList.toArray(new String[0])).finish();

        allPeriodSet = allPeriodSet.join(fillPeriodSet, JoinType.CROSS).select(new String[]{"period", "periodyear"},
                fieldList.toArray(new String[0])).finish();

        JoinDataSet joinSet = allPeriodSet.join(periodSet, JoinType.LEFT);
        for (String field : groupList) {
            joinSet.on(field, field);
        }
        List<String> allList = getDSFileds(periodSet);
        allList.removeAll(groupList);
        allPeriodSet = joinSet
                .select(groupList.toArray(new String[0]), allList.toArray(new String[0])).finish();
        return allPeriodSet;
    }

    /**
     * Returns a new key list built from the query shape, so callers may remove entries freely. org
     * and booktype always come first and periodyear always last. account, currency, flex columns,
     * measureunit and common assist keys join when querySelector contains them as substrings,
     * assgrp when the selector names it exactly, and period when showPeriod is set.
     */
    private List<String> getGroupList() {
        List<String> groupList = new ArrayList<>();
        groupList.add("org");
        groupList.add("booktype");
        // In only-leaf mode, account is a key only when querySelector contains "account," i.e.
        // account followed by another column.
        if (!param.isOnlyLeafAcctBal() || querySelector.contains("account,")) {
            groupList.add("account");
        }
        if (querySelector.contains("currency")) {
            groupList.add("currency");
        }
        if (oriSels.contains("assgrp")) {
            groupList.add("assgrp");
        }
        if (querySelector.contains("assgrp_")) {
            groupList.addAll(assgrp_Flexs);
        }
        if (querySelector.contains("measureunit")) {
            groupList.add("measureunit");
        }
        if (showPeriod) {
            groupList.add("period");
        }
        List<String> comField = commonAssist
                .stream()
                .filter(x -> querySelector.contains(x.key)).map(x -> x.key)
                .collect(Collectors.toList());
        groupList.addAll(comField);
        groupList.add("periodyear");
        return groupList;
    }

    /**
     * Returns the static amountFields array itself, which callers only read or wrap.
     */
    private String[] getAmountVoucher() {
        return amountFields;
    }

    /**
     * Subtracts the PL-prefixed voucher amounts from the balance. dealZeroInitBalance first adds
     * zero rows for qualifying initial balance keys. The vouchers are then left joined on each key
     * except periodyear to its PL twin, empty PL amounts become 0.0, and each selected amount
     * column is replaced by a difference. Replaced columns move to the end of the list;
     * getBalance's final select restores the caller's order.
     */
    private DataSet balanceSubPLVoucher(DataSet balanceSet, DataSet voucherSet, long bookTypeId) {
        List<String> resultBalance = getDSFileds(balanceSet);
        List<String> selBalance = new ArrayList<>();

        selBalance.addAll(resultBalance);

        List<String> plvouBalance = getDSFileds(voucherSet);


        List<String> groupList = getGroupList();
        // 处理余额表中无凭证数据情况、补充有凭证而余额表无数据情况记录
        balanceSet = dealZeroInitBalance(bookTypeId, balanceSet);
        JoinDataSet jVoucherSet = balanceSet.copy().join(voucherSet, JoinType.LEFT);
        groupList.removeIf(x -> x.equals("periodyear"));
        for (String groupField : groupList) {
            // Each balance key is paired with its PL twin, e.g. account with PLaccount.
            jVoucherSet = jVoucherSet.on(groupField, "PL" + groupField);
        }
        balanceSet = jVoucherSet.select(selBalance.toArray(new String[0]), plvouBalance.toArray(new String[0])).finish();

        List<String> selBalanceNonull = new ArrayList<>();
        for (String sel : getDSFileds(balanceSet)) {
            // Unmatched left-join rows leave PL amounts empty. PL columns whose names end in
            // local, for, qty or count are therefore set to 0.0 before they take part in the
            // subtraction.
            if ((sel.endsWith("local") || sel.endsWith("for") || sel.endsWith("qty") || sel.endsWith("count")) && plvouBalance.contains(sel)) {
                selBalanceNonull.add("case when " + sel + "==null then 0.0 else " + sel + " end as " + sel);
            } else {
                selBalanceNonull.add(sel);
            }
        }
        balanceSet = balanceSet.select(selBalanceNonull.toArray(new String[0]));

        //盈亏结转表字段替换
        String[] beginFields = BEGIN_PROP.split(",");
        // substring(5) takes the suffix after "begin", so beginlocal becomes
        // "beginlocal-PLvbeginlocal beginlocal".
        for (String begin : beginFields) {
            if (selBalance.contains(begin)) {
                resultBalance.remove(begin);
                String beginF = begin.substring(5);
                resultBalance.add("begin" + beginF + "-PLvbegin" + beginF + " begin" + beginF);
            }
        }

        String[] periodFields = DCP_PROP.split(",");
        // Period movements subtract their voucher twin, e.g. "debitlocal-PLvdebitlocal
        // debitlocal".
        for (String period : periodFields) {
            if (selBalance.contains(period)) {
                resultBalance.remove(period);
                resultBalance.add(period + "-PLv" + period + " " + period);
            }
        }

        // End subtracts both the voucher opening and the voucher net movement. Example: endlocal
        // 500, PLvbeginlocal 50, PLvdebitlocal 30 and PLvcreditlocal 10 give 500-50-(30-10) = 430.
        String[] endFields = END_PROP.split(",");
        for (String end : endFields) {
            if (selBalance.contains(end)) {
                resultBalance.remove(end);
                String endF = end.substring(3);
                resultBalance.add(end + "-PLvbegin" + endF + "-(PLvdebit" + endF + "-PLvcredit" + endF + ") " + end);
            }
        }

        // year.replace builds the subtracted name: yeardebitlocal becomes
        // "yeardebitlocal-PLyearvdebitlocal yeardebitlocal".
        String[] yearFields = YEAR_PROP.split(",");
        for (String year : yearFields) {
            if (selBalance.contains(year)) {
                resultBalance.remove(year);
                resultBalance.add(year + year.replace("year", "-PLyearv") + " " + year);
            }
        }
        // count subtracts PLvcount, which is the number of voucher entries summed for the key.
        if (selBalance.contains("count")) {
            resultBalance.remove("count");
            resultBalance.add("count-PLvcount count");
        }
        balanceSet = balanceSet.select(resultBalance.toArray(new String[0]));
        return balanceSet;
    }

    /**
     * 解析dataset的结构信息
     *
     * @param ds         要解析的数据集结构对象
     * @param groups     输出，参与聚合分组统计的字段
     * @param sums       输出，参与汇总统计的字段
     * @param periods    输出，字段名以period开头的列表，主要是期间控制部分
     */
    private void getAmountFieldBySet(DataSet ds, List<String> groups, List<String> sums, List<String> periods) {
        Field[] fields = ds.getRowMeta().getFields();
        for (Field field : fields) {
            String name = field.getName().toLowerCase();
            // count is summed even though it is not decimal. Names starting with "period", such as
            // period and periodyear, go to periods rather than groups.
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

    /**
     * Adds a zero-amount row for each gl_initbalance record whose local opening debit and credit
     * are both zero, keyed by the balance's group columns. When the balance has period columns,
     * each zero row is repeated for every period from beginPeriod to endPeriod. After the union
     * and regroup, existing rows keep their sums, and keys found only in the initial balance gain
     * a row that the voucher join can attach to.
     */
    private DataSet dealZeroInitBalance(long bookTypeId, DataSet balance) {
        List<String> groups = new ArrayList<>();
        List<String> sums = new ArrayList<>();
        List<String> periods = new ArrayList<>();
        getAmountFieldBySet(balance, groups, sums, periods);

        List<String> balList = getDSFileds(balance);

        List<QFilter> initFilters = getPLFilters(bookTypeId, param, "");
        initFilters.add(new QFilter("begindebitlocal", "=", BigDecimal.ZERO)
                .and(new QFilter("begincreditlocal", "=", BigDecimal.ZERO)));

        // List.toString gives e.g. "[org, booktype, account]"; stripping the brackets leaves a
        // usable select list.
        String balGroupsStr = groups.toString().substring(1, groups.toString().length() - 1);
        DataSet initBalanceSet = getInitBalance(balGroupsStr, initFilters.toArray(new QFilter[0]));

        for (String field : sums) {
            initBalanceSet = initBalanceSet.addField("0", field);
        }
        if (!periods.isEmpty()) {
            List<Long> periodIds = PeriodUtil.getPeriodIds(beginPeriod, endPeriod);
            QFilter fid = new QFilter("id", "in", periodIds);
            List<String> queryPeriodList = new ArrayList<>();
            // A period.xxx alias is read from bd_period as "xxx period.xxx", and period as "id
            // period".
            for (String alias : periods) {
                if (alias.startsWith("period.")) {
                    String field = alias.replace("period.", "");
                    queryPeriodList.add(field + " " + alias);
                } else if (alias.equals("period")) {
                    queryPeriodList.add("id " + alias);
                }
            }
            String periodFieldsStr = queryPeriodList.toString().substring(1,
                    queryPeriodList.toString().length() - 1);
            DataSet allPeriodSet = getPeriodSet(periodFieldsStr, new QFilter[]{fid});
            List<String> initBalList = getDSFileds(initBalanceSet);
            // The cross join repeats each zero row once per period; the select restores the
            // balance's column order for the union.
            initBalanceSet = initBalanceSet.join(allPeriodSet, JoinType.CROSS).select(initBalList.toArray(new String[0]), periods.toArray(new String[0])).finish();
            initBalanceSet = initBalanceSet.select(balList.toArray(new String[0]));
        }
        balance = initBalanceSet.union(balance);

        // Grouping on all non-amount columns, periods included, merges zero rows into existing
        // rows without changing their sums.
        groups.addAll(periods);
        GroupbyDataSet groupByBalSet = balance.groupBy(groups.toArray(new String[0]));
        for (String field : sums) {
            groupByBalSet.sum(field);
        }
        DataSet ds = groupByBalSet.finish();

        return ds;
    }

    //排除无效状态
    private static final String[] fBillStatus = new String[]{"B", "C"};

    /**
     * Reads voucher entries for the book, orgs and entry-level filters (prefixed "entries.") from
     * yearMinPeriodId through endPeriod, limited to sourcetype "1" and the statuses in
     * fBillStatus. Entry amounts are aliased to the v* names and grouped like the balance by
     * getGroupList, with period added.
     */
    private DataSet queryPLVoucher(long bookTypeId, long yearMinPeriodId) {
        QFilter fsourceType = new QFilter("sourcetype", "=", "1");
        QFilter fbeginPeriod = new QFilter("period.id", ">=", yearMinPeriodId);
        QFilter fendPeriod = new QFilter("period.id", "<=", endPeriod);
        QFilter billFilter = new QFilter("billstatus", "in", fBillStatus);
        List<QFilter> voucherFilters = getPLFilters(bookTypeId, param, "entries.");
        voucherFilters.add(fsourceType);
        voucherFilters.add(fbeginPeriod);
        voucherFilters.add(fendPeriod);
        voucherFilters.add(billFilter);

        String vSel;
        if (!assgrp_Flexs.isEmpty()) {
            StringBuilder vSelBuilder = new StringBuilder("org,booktype,period,period.periodyear periodyear,entries.assgrp assgrp,entries.account account,entries.currency currency,entries.measureunit measureunit,entries.quantity quantity," +
                    "entries.debitlocal vdebitlocal,entries.debitori vdebitfor,entries.creditlocal vcreditlocal,entries.creditori vcreditfor");
            for (String flex : assgrp_Flexs) {
                vSelBuilder.append(",entries.").append(flex).append(" ").append(flex);
            }
            // Filters built on plain assgrp_ paths are rewritten to voucher entry paths before the
            // query runs.
            voucherFlexsFilter(voucherFilters);
            commonAssist.stream().forEach(x -> vSelBuilder.append(",entries.").append(x.key).append(" ").append(x.key));
            vSel = vSelBuilder.toString();
        } else {
            StringBuilder vSelBuilder = new StringBuilder("org,booktype,period,period.periodyear periodyear," +
                    "entries.account account," +
                    "entries.assgrp assgrp," +
                    "entries.currency currency," +
                    "entries.measureunit measureunit,entries.quantity quantity," +
                    "entries.debitlocal vdebitlocal,entries.debitori vdebitfor,entries.creditlocal vcreditlocal,entries.creditori vcreditfor");
            commonAssist.stream().forEach(x -> vSelBuilder.append(",entries.").append(x.key).append(" ").append(x.key));
            vSel = vSelBuilder.toString();
        }

        DataSet voucherSet = getVoucher(vSel, voucherFilters);
        String[] vamoutFields = getAmountVoucher();
        List<String> voucherList = getGroupList();
        if (!voucherList.contains("period")) {
            voucherList.add("period");
        }
        List<String> vamounList = Arrays.asList(vamoutFields);
        voucherList.addAll(vamounList);
        voucherList.add("quantity");
        //数量按分录借贷方向归入借方或贷方数量
        voucherList.remove("vdebitqty");
        voucherList.remove("vcreditqty");
        voucherList.remove("vcount");
        voucherList.add("case when vdebitlocal!=0 then quantity else 0 end as vdebitqty");
        voucherList.add("case when vcreditlocal!=0 then quantity else 0 end as vcreditqty");

        // The vbegin* columns named in amountFields must exist for the select, so they are added
        // as 0; quantity is dropped once split by direction.
        voucherSet = voucherSet.addField("0", "vbeginfor")
                .addField("0", "vbeginlocal")
                .addField("0", "vbeginqty")
                .select(voucherList.toArray(new String[0])).removeFields(new String[]{"quantity"});

        // Each entry row counts 1, so summing vcount per key gives its number of entries.
        voucherSet = voucherSet.addField("1", "vcount");
        return voucherSet;
    }

    /**
     * Rewrites in place every filter, filter value and nested filter that refers to a flex column
     * so that it targets the voucher entries, setting the join entity path as well. Example: for
     * the flex "assgrp_x.assval", the property "assgrp_x.assval" becomes
     * "entries.assgrp_x.assval".
     */
    private void voucherFlexsFilter(List<QFilter> voucherFilters) {
        for (QFilter flexFilter : voucherFilters) {
            for (String flexVal : assgrp_Flexs) {
                // The part before the last dot, e.g. "assgrp_x" from "assgrp_x.assval", is the
                // prefix matched and rewritten.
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
     * Replaces account ids, and the ids of common assist columns whose source entity has a master
     * id, with master ids. Ids are collected in one pass, looked up in bulk, and joined back.
     * Account uses an inner join, so rows whose account id is missing from bd_accountview are
     * dropped; assist columns use a left join.
     */
    private DataSet idToMasterId(DataSet voucherSet) {
        List<String> voucherList = getDSFileds(voucherSet);
        int size = commonAssist.size();
        Map<Integer, String> indexToComAssistField = new HashMap<>(2);

        Map<Integer, Set<Long>> map = new HashMap<>(2);
        // Keys are 1-based positions in commonAssist. Only assist columns present in the set and
        // backed by a master id are recorded.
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
            for (Row row : voucherSet.copy()) {
                long acctId = row.getLong("account");
                acctIds.add(acctId);
                //辅助资料
                for (Map.Entry<Integer, String> comAssistEntry : indexToComAssistField.entrySet()) {
                    //put entry key 作map key 下标，comfiled value 作过滤条件
                    map.computeIfAbsent(comAssistEntry.getKey(), x -> new HashSet<>()).add(row.getLong(comAssistEntry.getValue()));
                }
            }

            if (voucherList.contains("account")) {
                // The lookup reads masterid under the name account, so the select below swaps the
                // id column for the master id.
                DataSet acctSet = getAccountSet("id, masterid account", new QFilter("id", "in", acctIds));
                List<String> fieldList = getDSFileds(voucherSet);
                fieldList.remove("account");
                voucherSet = voucherSet.join(acctSet, JoinType.INNER)
                        .on("account", "id")
                        .select(fieldList.toArray(new String[0]), new String[]{"account"}).finish();
            }

            //处理辅助资料分录字段的转换
            for (Map.Entry<Integer, String> comAssistEntry : indexToComAssistField.entrySet()) {
                int i = comAssistEntry.getKey();
                String comField = comAssistEntry.getValue();
                // Each assist column's ids are looked up in its own source entity, and its value
                // is replaced by the entity's masterid.
                DataSet comds = QueryServiceHelper.queryDataSet("AbstractCalculator.reCalculate",
                        commonAssist.get(i - 1).valueSource,
                        "id " + comField + ",masterid",
                        new QFilter[]{new QFilter("id", "in", map.get(i))}, null);
                List<String> fields = getDSFileds(voucherSet);
                fields.removeIf(x -> x.equals(comField));
                voucherSet = voucherSet.join(comds, JoinType.LEFT)
                        .on(comField, comField)
                        .select(fields.toArray(new String[0]), new String[]{"masterid " + comField}).finish();
            }
        }
        return voucherSet;
    }

    /**
     * bos_assistantdata_detail counts as having a master id without a lookup. Any other entity
     * needs a masterid property with a non-null alias in its metadata.
     */
    private boolean hasMasteridProp(String entityId) {
        if ("bos_assistantdata_detail".equals(entityId)) {
            return true;
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty masterid = type.getProperty("masterid");
        return Objects.nonNull(masterid) && Objects.nonNull(masterid.getAlias());

    }

    private String sqltList(List<String> list) {
        //去掉List.toString结果两端的"[]"
        String sel = list.toString();
        return sel.substring(1, sel.length() - 1);
    }

    /**
     * Builds filters for voucher and initial balance reads. prefix is put before entry-level
     * paths: "entries." for vouchers and empty for gl_initbalance. Unlike getFilters it sets no
     * period or accounttable condition; custom filters are copied, and comassist ones get the
     * prefix.
     */
    private List<QFilter> getPLFilters(long bookTypeId, QueryParam param, String prefix) {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("booktype", "=", bookTypeId));
        list.add(new QFilter("org", "in", orgList));
        if (param.getCurrencyIds() != null)
            list.add(new QFilter(prefix + "currency", "in", param.getCurrencyIds()));
        if (param.getAssGrpIds() != null)
            list.add(new QFilter(prefix + "assgrp", "in", param.getAssGrpIds()));
        if (param.getMeasureUnitIds() != null)
            list.add(new QFilter(prefix + "measureunit", "in", param.getMeasureUnitIds()));
        if (param.getAccountFilter() != null) {
            // When the tree model resolved the account filter to master ids and a bill parameter
            // switch (default true) is on, they are expanded to history account ids. Fewer than
            // 2000 ids filter on account.id; otherwise the filter falls back to account.masterid
            // with the master ids.
            if(!accountModel.getFilterAccountIds().isEmpty()){
                boolean isOpen = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.bd.balance.accountid.enable", true);
                if(isOpen){
                    List<QFilter> accountFilters = new ArrayList<>(10);
                    accountFilters.add(new QFilter("masterid", "in", accountModel.getFilterAccountIds()));
                    Set<Long> accountIds = queryAccountIds(accountFilters, false);
                    if( accountIds.size() < 2000 ){
                        list.add(new QFilter( prefix + "account.id", "in", accountIds));
                    } else {
                        if(DebugTrace.enable()) {
                            LOG.info(String.format("BalanceQueryExecutorImp_getPLFilters:科目数:%s", accountIds.size()));
                        }
                        list.add(new QFilter(prefix + "account.masterid","in",accountModel.getFilterAccountIds()));
                    }
                }else {
                    if(DebugTrace.enable()) {
                        LOG.info("BalanceQueryExecutorImp_getPLFilters:queryaccountid(false)");
                    }
                    list.add(new QFilter(prefix + "account.masterid","in",accountModel.getFilterAccountIds()));
                }
            }else {
                // With no resolved ids, getBalanceAcctFilter turns the raw account filter into an
                // id set.
                list.add(getBalanceAcctFilter(param.getAccountFilter(), prefix + "account"));
            }
        }
        if (param.getCustomFilter() != null) {
            for (QFilter filter : param.getCustomFilter()) {
                // Custom filters on comassist fields get the prefix so they address the voucher
                // entry; all others are copied unchanged.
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
     * Queries history accounts of the orgs and account table that match qFilters. The date window
     * runs from the begin date of beginPeriod's year-minimum period to the end date of endPeriod.
     * It returns their ids and, when isIncludeMasterids is set, master ids in the same set. The
     * DataSet is closed even if iteration throws.
     */
    private Set<Long> queryAccountIds(List<QFilter> qFilters, boolean isIncludeMasterids) {
        if (DebugTrace.enable()) {
            LOG.info("BalanceQueryExecutorImp_getPLFilters:queryaccountid(true)");
        }

        Set<Long> ids = new HashSet<>(0);
        List<QFilter> accountFilters = new ArrayList<>(10);
        if (qFilters != null && qFilters.size() > 0) {
            accountFilters.addAll(qFilters);
        }
        // 按本年年初至期末期间查询历史科目
        DynamicObject yearMinPeriod = PeriodUtil.getCurYearMinPeriod(beginPeriod);
        // The local endPeriod declared next shadows the field, so the filter reads the field as
        // this.endPeriod.
        QFilter fid = new QFilter("id", "=", this.endPeriod);
        DynamicObject endPeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate",
                new QFilter[]{fid});
        List<Long> orgIds = Arrays.stream(orgList).collect(Collectors.toList());
        IAccountQueryService accountService = BDGLServiceFactory.getService(IAccountQueryService.class);
        String selectFields = "id";
        if (isIncludeMasterids) {
            selectFields = "id,masterid";
        }
        DataSet dataSet = accountService.queryHistoryAccount(selectFields, orgIds, accountTableId,
                yearMinPeriod.getDate("begindate"), endPeriod.getDate("enddate"), accountFilters);
        try {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
                if (isIncludeMasterids) {
                    ids.add(row.getLong("masterid"));
                }
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return ids;
    }

    /**
     * Returns the column aliases in column order as a new list, so callers may add to or remove
     * from it.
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
     * Amount columns of initial balance rows, named as produced by getOrgInitBalance's select,
     * appended after the group keys.
     */
    private static final String[] vamoutFileds = {"vdebitqty", "vcreditqty", "vdebitfor", "vcreditfor", "vdebitlocal", "vcreditlocal"};

    /**
     * Returns null with no orgs or book type 0. Otherwise, for each book flagged isIsendinit whose
     * start period lies between yearMinPeriodId and endPeriod, it reads gl_initbalance year
     * amounts for accounttype "4". The yearprofit amounts are subtracted to give v* amounts. Each
     * row is tagged with its org's start-period year and period 0. Example: yeardebitlocal 1000
     * and yearprofitdebitlocal 200 give vdebitlocal 800.
     */
    private DataSet getOrgInitBalance(long bookTypeId, long yearMinPeriodId) {
        //取启用期间在本年年初至期末期间之间的账簿对应的科目期初
        if (orgList.length == 0 || bookTypeId == 0L) {
            return null;
        }

        List<AccountBookInfo> bookList = BDUtil.getBookFromAccSys(new HashSet(Arrays.asList(orgList)), bookTypeId);
        Map<Long, Long> startMap = new HashMap<>();
        Set<Long> startPeriodIds = new HashSet<>(10);
        for (AccountBookInfo bookInfo : bookList) {
            if (!bookInfo.isIsendinit()) {
                continue;
            }
            long startPeriodId = bookInfo.getStartPeriodId();
            if (startPeriodId >= yearMinPeriodId && startPeriodId <= endPeriod) {
                long orgId = bookInfo.getOrgId();
                startMap.put(orgId, startPeriodId);
                startPeriodIds.add(startPeriodId);
            }
        }
        String selPeriod = "id period, periodyear";
        QFilter fperiodId = new QFilter("id", "in", startPeriodIds);
        DataSet startPeriodSet = getPeriodSet(selPeriod, fperiodId.toArray());
        DataSet orgPeriodSet = getOrgPeriodDS(startMap);
        // Start periods are mapped back to their orgs through the map; a start period shared by
        // several orgs gives one row per org.
        startPeriodSet = startPeriodSet.join(orgPeriodSet, JoinType.LEFT).on("period", "period").select(new String[]{"period", "periodyear"}, new String[]{"org"}).finish();

        List<String> groupList = getGroupList();
        // 科目期初与凭证分组不需要会计期间
        groupList.removeIf(x -> x.equals("period"));
        groupList.removeIf(x -> x.equals("periodyear"));
        String groupSel = sqltList(groupList);
        String initSel = groupSel + ",yeardebitqty,yearcreditqty,yeardebitfor,yearcreditfor,yeardebitlocal,yearcreditlocal,yearprofitdebitqty,yearprofitcreditqty,yearprofitdebitfor,yearprofitcreditfor,yearprofitdebitlocal,yearprofitcreditlocal";
        List<QFilter> initFilters = getPLFilters(bookTypeId, param, "");
        List<String> acctTypes = new ArrayList<>();
        acctTypes.add("4");
        initFilters.add(new QFilter("account.accounttype.accounttype", "in", acctTypes));
        DataSet initBalanceSet = getInitBalance(initSel, initFilters.toArray(new QFilter[0]));

        initBalanceSet = initBalanceSet.select(groupSel + "," +
                "yeardebitqty-yearprofitdebitqty vdebitqty," +
                "yearcreditqty-yearprofitcreditqty vcreditqty," +
                "yeardebitfor-yearprofitdebitfor vdebitfor," +
                "yearcreditfor-yearprofitcreditfor vcreditfor," +
                "yeardebitlocal-yearprofitdebitlocal vdebitlocal," +
                "yearcreditlocal-yearprofitcreditlocal vcreditlocal");
        List<String> initAmountList = new ArrayList<>();
        initAmountList.addAll(groupList);
        initAmountList.addAll(Arrays.asList(vamoutFileds));
        // The inner join keeps only orgs with a qualifying book. Period 0 makes these rows count
        // as before beginPeriod in initPLVoucher and matches the period-0 rows from fillPeriodSet.
        initBalanceSet = initBalanceSet.join(startPeriodSet, JoinType.INNER)
                .on("org", "org")
                .select(initAmountList.toArray(new String[0]), new String[]{"0L period", "periodyear"}).finish();

        // vcount 0 keeps initial rows out of the entry count.
        initBalanceSet = initBalanceSet.addField("0", "vcount");
        return initBalanceSet;
    }

    /**
     * Builds an in-memory (org, period) DataSet of long columns, one row per map entry.
     */
    private DataSet getOrgPeriodDS(Map<Long, Long> map) {
        String[] fieldNames = new String[]{"org", "period"};
        DataType[] dataTypes = new DataType[]{DataType.LongType, DataType.LongType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);

        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            builder.append(new Object[]{entry.getKey(), entry.getValue()});
        }
        return builder.build();
    }

    /**
     * With an entity type carrying flex properties from getMainEntityType, the query goes through
     * VoucherQueryUtils with that type; otherwise through its plain query.
     */
    private DataSet getVoucher(String vSel, List<QFilter> voucherFilters) {
        MainEntityType voucherEntity = getMainEntityType("gl_voucher");
        if (null != voucherEntity) {
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_voucher", voucherEntity);
            DataSet d = VoucherQueryUtils.ormQueryDataSet(voucherEntity, vSel, voucherFilters.toArray(new QFilter[0]), null, -1);
            return d;
        } else return VoucherQueryUtils.queryDataSet(vSel, voucherFilters.toArray(new QFilter[0]), null, -1);
    }

    /**
     * Same choice as getVoucher, for gl_initbalance through ORM or the query service.
     */
    private DataSet getInitBalance(String sel, QFilter[] filters) {
        MainEntityType initBalEntity = getMainEntityType("gl_initbalance");
        if (null != initBalEntity) {
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_initbalance", initBalEntity);
            return orm.queryDataSet(this.getClass().getName(), "gl_initbalance", sel, filters, null);
        } else {
            return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_initbalance", sel, filters, null);
        }
    }

    /**
     * Returns null unless param has a balance entity type and getBalanceData found flex
     * properties. In that case the cached type for entityId is cloned and the flex properties are
     * added: to the entries entity for gl_voucher, to the main entity otherwise. A clone failure
     * is rethrown as KDBizException.
     */
    private MainEntityType getMainEntityType(String entityId) {
        MainEntityType entityType = null;
        if (null != param.getBalEntityType()) {
            if (flexsProperty != null && !flexsProperty.isEmpty()) {
                try {
                    entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityId).clone();
                    if ("gl_voucher".equals(entityId)) {
                        EntityType voucherEntry = ((EntityType) entityType.getAllEntities().get("entries"));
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
        }
        return entityType;
    }

    /**
     * Reads the balance rows with querySelector, the filters, and param's order and limit. With a
     * balance entity type in param, the read goes through an ORM bound to it, and that type's
     * assgrp_ fields are recorded as flex properties and as "name.assval" columns. Otherwise
     * BalanceEntityAdapter chooses the entity name from the selector and filters, and no flex
     * fields are recorded.
     */
    private DataSet getBalanceData(QFilter[] filters) {
        DataSet balance;
        if (null != param.getBalEntityType()) {
            MainEntityType balEntity = param.getBalEntityType();
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_balance", balEntity);
            if (DebugTrace.enable()) {
                LOG.info("balance_query filters :{}, order: {}, limit: {}",
                        String.join(" | ", Arrays.stream(filters).map(x -> StringUtils.truncate(x.toString(), 1000)).collect(Collectors.toList())),
                        param.getQueryOrder(), param.getQueryLimit());
            }
            balance = orm.queryDataSet(getClass().getName(), "gl_balance", querySelector, filters, param.getQueryOrder(), param.getQueryLimit());
            Map<String, IDataEntityProperty> pMap = balEntity.getAllFields();
            for (Map.Entry<String, IDataEntityProperty> entry : pMap.entrySet()) {
                String key = entry.getKey();
                IDataEntityProperty prop = entry.getValue();
                if (key.startsWith("assgrp_")) {
                    flexsProperty.add((DynamicProperty) prop);
                    assgrp_Flexs.add(prop.getName() + ".assval");
                }
            }
        } else {
            if (DebugTrace.enable()) {
                LOG.info("balance_query2 filters :{}, order: {}, limit: {}",
                        String.join(" | ", Arrays.stream(filters).map(x -> StringUtils.truncate(x.toString(), 1000)).collect(Collectors.toList())),
                        param.getQueryOrder(), param.getQueryLimit());
            }

            String balanceEntity = BalanceEntityAdapter.getBalanceEntity(oriSelector, filters);
            balance = QueryServiceHelper.queryDataSet(getClass().getName(), balanceEntity, querySelector, filters, param.getQueryOrder(), param.getQueryLimit());
        }
        return balance;
    }

    /**
     * Stores the call's inputs, derives the selectors, builds the account tree model when none was
     * supplied, and reads endPeriod's fiscal year.
     */
    private void init(String selector, Long[] orgIds, long accountTableId, long beginPeriodId, long endPeriodId, QueryParam param) {
        orgList = orgIds;
        this.accountTableId = accountTableId;
        // Removing ".id" turns a reference into its column name, e.g. "account.id acct" becomes
        // "account acct".
        oriSelector = selector.replace(".id", "");
        beginPeriod = beginPeriodId;
        endPeriod = endPeriodId;
        this.param = param;
        setQuerySelector(oriSelector, param);
        if (!isAccountModelInitialized || Objects.isNull(accountModel)) {
            // The version period is param's account version period, or endPeriod when that is 0;
            // endPeriod and param are set above so this fallback sees them.
            accountModel = IAccountTreeModel.getInstance(orgIds, accountTableId, getAccountVersionPeriodId(), param);
        }

        // With no end period the fiscal year of the end period is never looked up, so
        // endPeriodYear stays 0 and the "periodyear=" cases that use it match no year.
        if (0 == endPeriod) {
            return;
        }
        QFilter fid = new QFilter("id", "=", endPeriod);
        DataSet endPeriodSet = getPeriodSet("periodyear", new QFilter[]{fid});
        try {
            endPeriodYear = endPeriodSet.iterator().next().getInteger("periodyear");
        } finally {
            if (endPeriodSet != null) {
                endPeriodSet.close();
            }
        }
    }

    /**
     * Sorts the caller's fields into three targets: balance columns for querySelector, account
     * attributes for acctSelector, and dotted reference fields for entityRefMap. Example, with
     * only-leaf and both zero-display options off: "org, account.number, beginlocal" gives
     * querySelector "org, beginlocal, endlocal, booktype, period, endperiod, account" and
     * acctSelector "number, id".
     */
    private void setQuerySelector(String selector, QueryParam param) {
        String[] fields = selector.split(",");
        List<String> oriSel = getOriSel(fields);
        oriSels = new HashSet<>(oriSel);
        Set<String> querySet = new LinkedHashSet<>(8);
        Set<String> acctSet = new LinkedHashSet<>(8);

        for (String sel : oriSel) {
            // A begin field also brings its end field, because groupSum uses the end value of
            // records that start before beginPeriod and end after it.
            if (BEGIN_PROP.contains(sel)) {
                querySet.add(sel);
                querySet.add(sel.replace("begin", "end"));
            } else if (sel.startsWith("account.")) {
                // Only-leaf mode skips the roll-up join in getBalance, so account attributes are
                // fetched through entityRefMap instead, keyed by the account column.
                if (!param.isOnlyLeafAcctBal()) {
                    acctSet.add(sel.substring(8));
                } else {
                    Set<String> selSet = entityRefMap.get("account") == null ? new HashSet<>() : entityRefMap.get("account");
                    selSet.add(sel.trim());
                    entityRefMap.put("account", selSet);
                    querySet.add("account");
                }
            } else if (sel.startsWith("currency.")) {
                Set<String> selSet = entityRefMap.get("currency") == null ? new HashSet<>() : entityRefMap.get("currency");
                selSet.add(sel.trim());
                entityRefMap.put("currency", selSet);
                querySet.add("currency");
            } else if (sel.startsWith("period.")) {
                Set<String> selSet = entityRefMap.get("period") == null ? new HashSet<>() : entityRefMap.get("period");
                selSet.add(sel.trim());
                entityRefMap.put("period", selSet);
                querySet.add("period");
            } else if (sel.startsWith("measureunit.")) {
                Set<String> selSet = entityRefMap.get("measureunit") == null ? new HashSet<>() : entityRefMap.get("measureunit");
                selSet.add(sel.trim());
                entityRefMap.put("measureunit", selSet);
                querySet.add("measureunit");
            } else if (sel.startsWith("org.")) {
                Set<String> selSet = entityRefMap.get("org") == null ? new HashSet<>() : entityRefMap.get("org");
                selSet.add(sel.trim());
                entityRefMap.put("org", selSet);
                querySet.add("org");
            } else {
                querySet.add(sel);
            }
        }
        // addAmountFilter tests end amounts and count for the zero-display options, so those
        // columns are read even when not selected.
        if (param.isZeroBalNoDisplay()) {
            querySet.add("endfor");
            querySet.add("endlocal");
            querySet.add("endqty");
        }
        if (param.isZeroAmtNoDisplay()) {
            querySet.add("count");
        }
        // This check runs before period is added below, so showPeriod reflects only what the
        // caller selected.
        if (querySet.contains("period")) {
            showPeriod = true;
        }
        // org, booktype, period and endperiod are always read because they key the grouping and
        // drive the period cases in groupSum.
        querySet.add("org");
        querySet.add("booktype");
        querySet.add("period");
        querySet.add("endperiod");
        if (!param.isOnlyLeafAcctBal()) {
            querySet.add("account");
        }
        String str = querySet.toString();
        // LinkedHashSet keeps first-seen order without duplicates; its toString brackets are
        // stripped to give a comma list.
        querySelector = str.substring(1, str.length() - 1);
        // id always ends the account list; getBalance removes it from the right-side columns and
        // joins on it.
        acctSet.add("id");
        str = acctSet.toString();
        acctSelector = str.substring(1, str.length() - 1);
    }

    // 去掉别名
    private List<String> getOriSel(String[] fields) {
        // Also trims and lowercases, e.g. " Account.Number num" gives "account.number".
        List<String> oriSel = new ArrayList<>();
        for (String field : fields) {
            field = field.trim().toLowerCase();
            int blank = field.indexOf(" ");
            if (blank == -1) {
                oriSel.add(field);
            } else {
                oriSel.add(field.substring(0, blank));
            }
        }
        return oriSel;
    }

    /**
     * Splits the columns into sum columns (decimals and count) and group columns, leaving out
     * assgrp when it is not summed, and passes them to accountSum. leftSelector holds every kept
     * column except account, which accountSum replaces with the parent id.
     */
    private DataSet levelSumAccountBalance(DataSet balance) {
        boolean notSumAssgrp = false;
        Field[] fields = balance.getRowMeta().getFields();
        Set<String> sumFieldSet = new HashSet<>();
        Set<String> groupFieldSet = new HashSet<>();
        List<String> selectSet = new ArrayList<>();
        Set<String> leftSelectSet = new HashSet<>();
        for (Field field : fields) {
            String name = field.getName().toLowerCase();
            // 不汇总辅助核算组合时跳过该字段
            if (!param.isSumAssgrp() && "assgrp".equals(name)) {
                notSumAssgrp = true;
                continue;
            }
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
        String[] groupFields = groupFieldSet.toArray(new String[0]);
        String[] sumFields = sumFieldSet.toArray(new String[0]);
        String[] selector = selectSet.toArray(new String[0]);
        String[] leftSelector = leftSelectSet.toArray(new String[0]);
        return accountSum(balance, notSumAssgrp, groupFields, sumFields, selector, leftSelector);
    }

    /**
     * Rolls balances up one level per pass: a pass joins the previous level to the tree on org and
     * account id, puts the parent in account, drops parent 0 and sums per key. The loop ends when
     * a pass is empty. All levels are then unioned and summed again, so a parent reached from
     * children of different depths gets one row. Example: A 100 and B 50 under P, with P under Q,
     * give P 150, then Q 150.
     */
    private DataSet accountSum(DataSet balance, boolean notSumAssgrp, String[] groupFields, String[] sumFields, String[] selector, String[] leftSelector) {
        // 再把父节点汇总出来，计算出上级科目余额
        DataSet pacctDataSet = balance;
        DataSet sumDataSet = null;

        boolean existParent = false;
        // The loop runs only if some tree row has a non-null third element.
        for (Object[] acc : accountModel.getAccountTreeData()) {
            if (null != acc[2]) {
                existParent = true;
                break;
            }
        }
        while (existParent) {
            DataSet ds = pacctDataSet.copy().join(accountModel.getTreeDataSet(), JoinType.INNER)
                    .on("org", "org")
                    .on("account", "id")
                    .select(leftSelector, new String[]{"parent account"}).finish()
                    .filter("account !=0");//过滤父节点为0的记录
            // A pass is empty when no account of the current level has a tree row with a non-zero
            // parent.
            if (!ds.hasNext()) {
                break;
            }
            GroupbyDataSet group = ds.groupBy(groupFields);
            for (String sumField : sumFields) {
                group.sum(sumField);
            }
            // The summed level is the input of the next pass and is appended to sumDataSet.
            pacctDataSet = group.finish().select(selector);
            sumDataSet = sumDataSet == null ? pacctDataSet : sumDataSet.union(pacctDataSet);
        }
        // No parent level was built, so every row is tagged as a leaf.
        if (sumDataSet == null) {
            return balance.addField("true", TAG_LEAF);
        }

        GroupbyDataSet group = sumDataSet.groupBy(groupFields);
        for (String sumField : sumFields) {
            group.sum(sumField);
        }
        sumDataSet = group.finish().select(selector);
        // When assgrp was left out of the sums, parent rows get assgrp 0 and the balance's column
        // order so they union with the stored rows.
        if (notSumAssgrp) {
            sumDataSet = sumDataSet.addField("0L", "assgrp");
            List<String> cols = BDUtil.getDataSetCols(balance);
            sumDataSet = sumDataSet.select(cols.toArray(new String[0]));
        }
        return balance.addField("true", TAG_LEAF).union(sumDataSet.addField("false", TAG_LEAF));

    }

    /**
     * Collapses stored rows to one per key. Group columns are all non-amount columns except those
     * whose name contains "period" (period, endperiod, periodyear), with period added back under
     * showPeriod. With showPeriod amounts are plain per-period sums; otherwise groupSum decides
     * from each row's period and endperiod which amounts count.
     */
    private DataSet getGroupBalance(DataSet ds) {
        List<String> groups = new ArrayList<>();
        List<String> sums = new ArrayList<>();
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
            groups.add("period");
        }
        GroupbyDataSet groupSet = ds.groupBy(groups.toArray(new String[0]));
        if (showPeriod) {
            for (String field : sums) {
                groupSet.sum(field);
            }
        } else {
            groupSum(sums, groupSet);
        }
        DataSet finish = groupSet.finish();
        return finish;
    }

    /**
     * Drops rows according to the zero-display options. A zero amount means count is not above 0,
     * and a zero balance means endfor, endlocal and endqty are all 0. With both options set, a row
     * stays if either test passes.
     */
    private DataSet addAmountFilter(DataSet finish) {
        if (param.isZeroAmtNoDisplay()) {
            if (param.isZeroBalNoDisplay()) {
                finish = finish.filter("count > 0 or endfor <> 0 or endlocal <> 0 or endqty <> 0");
            } else {
                finish = finish.filter("count > 0");
            }
        } else {
            if (param.isZeroBalNoDisplay()) {
                finish = finish.filter("endfor <> 0 or endlocal <> 0 or endqty <> 0");
            }
        }
        return finish;
    }

    /**
     * Sums each amount with a case that treats a record as valid from its period up to, but not
     * including, its endperiod. A decimal column in none of the property lists, and not count, is
     * not summed, so it does not appear in the grouped result.
     */
    private void groupSum(List<String> sums, GroupbyDataSet groupSet) {
        for (String field : sums) {
            // Example with beginPeriod 3: a record at period 3 adds its beginlocal; one at period
            // 1 with endperiod 5 adds its endlocal; one at period 1 with endperiod 3 adds nothing.
            if (BEGIN_PROP.contains(field)) {
                // 期初取起始期间的期初，或跨越起始期间的记录的期末
                groupSet.sum("case when period =" + beginPeriod + THEN + field +
                        " when period < " + beginPeriod + " and endperiod > " + beginPeriod + THEN + field.replace("begin", "end") +
                        ELSE0_0END, field);


            } else if (DCP_PROP.contains(field)) {
                // Movements count from beginPeriod on; the upper bound comes from the balance
                // filter's period <= endPeriod.
                groupSet.sum("case when period >=" + beginPeriod + THEN + field + ELSE0_0END, field);
            } else if (YEAR_PROP.contains(field)) {
                // With no end period, year amounts are summed as stored. Otherwise only records
                // valid at endPeriod whose period lies above endPeriod rounded down to a multiple
                // of PeriodUtil.YEAR_PERIOD_L count.
                if (endPeriod == 0L) {
                    groupSet.sum(field);
                } else {
                    groupSet.sum("case when endperiod >" + endPeriod + " and period <=" + endPeriod +
                            " and (period >" + (endPeriod / PeriodUtil.YEAR_PERIOD_L) * PeriodUtil.YEAR_PERIOD_L + ")" + THEN + field + ELSE0_0END, field);
                }
            } else if (END_PROP.contains(field)) {
                // 期末取在截止期间有效的记录
                groupSet.sum("case when period<="+ endPeriod + " and endperiod >" + endPeriod +  THEN + field + ELSE0_0END, field);

            } else if ("count".equals(field)) {
                // count adds only records whose period lies in [beginPeriod, endPeriod].
                groupSet.sum("case when period >=" + beginPeriod + " and period <= " + endPeriod + THEN + field + ELSE0END, field);
            }
        }
    }

    /**
     * Builds balance filters (isVoucherAcctBalLog false) or balance-log filters. Both limit book
     * type, orgs and account table and apply param's currency, assgrp, measure unit, account and
     * custom filters; they differ only in the period conditions.
     */
    private QFilter[] getFilters(long bookTypeId, long accountTableId, QueryParam param, boolean isVoucherAcctBalLog) {

        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("booktype", "=", bookTypeId));
        list.add(new QFilter("org", "in", orgList));
        list.add(new QFilter("accounttable", "=", accountTableId));

        if (!isVoucherAcctBalLog) {
            // endperiod is limited to the ids PeriodUtil.getAvailableEndPeriodIds returns for ">"
            // beginPeriod and the orgs; this is skipped when beginPeriod is not positive.
            if (beginPeriod > 0L) {
                List<Long> periodIds = PeriodUtil.getAvailableEndPeriodIds(">", beginPeriod, orgList);
                list.add(new QFilter("endperiod", "in", periodIds));
            }
            if (showPeriod) {
                List<Long> periodIds = PeriodUtil.getPeriodIds(beginPeriod, endPeriod);
                list.add(new QFilter("period", "in", periodIds));
            } else {
                // Without showPeriod, records from endPeriod rounded down to a multiple of
                // PeriodUtil.TYPE_PERIOD_L up to endPeriod are read, and groupSum decides what
                // each one contributes.
                list.add(new QFilter("period", "<=", endPeriod));
                list.add(new QFilter("period", ">=", (endPeriod / PeriodUtil.TYPE_PERIOD_L) * PeriodUtil.TYPE_PERIOD_L));
            }
        } else {
            // The log uses the same rounded window regardless of showPeriod.
            list.add(new QFilter("period", ">=", (endPeriod / PeriodUtil.TYPE_PERIOD_L) * PeriodUtil.TYPE_PERIOD_L));
            list.add(new QFilter("period", "<=", endPeriod));
            list.add(new QFilter("calculated", "=", "0"));//过滤增量计算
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
            // Balance rows hold master ids, so the tree model's master ids filter them directly.
            // Otherwise getBalanceAcctFilter supplies a set holding both ids and master ids.
            if (!accountModel.getFilterAccountIds().isEmpty()) {
                list.add(new QFilter("account", "in", accountModel.getFilterAccountIds()));
            } else {
                list.add(getBalanceAcctFilter(param.getAccountFilter(), "account"));
            }
        }
        // Custom filters are added as the same objects, whereas getPLFilters adds copies.
        if (Objects.nonNull(param.getCustomFilter()) && !param.getCustomFilter().isEmpty()) {
            list.addAll(param.getCustomFilter());
        }

        return list.toArray(new QFilter[0]);
    }

    /**
     * Resolves an account filter to an "in" filter on prefix holding both ids and master ids of
     * the matching accounts, so it fits a column of either kind. With the bill parameter switch
     * on, the accounts come from queryAccountIds over the year window; with it off, from
     * bd_accountview directly, and the DataSet is closed afterwards.
     */
    private QFilter getBalanceAcctFilter(QFilter accountFilter, String prefix) {
        Set<Long> set = new HashSet<>(0);
        QFilter qFilter = null;
        boolean isOpen = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.bd.balance.accountid.enable", true);
        if (isOpen) {//是否开启优化
            List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(accountFilter);
            set = queryAccountIds(qFilters, true);
            qFilter = new QFilter(prefix, "in", set);
        } else {
            if (DebugTrace.enable()) {
                LOG.info("BalanceQueryExecutorImp_getBalanceAcctFilter:queryaccountid(false)");
            }
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".acct", "bd_accountview", "id,masterid", new QFilter[]{accountFilter}, null);
            try {
                for (Row row : dataSet) {
                    set.add(row.getLong("id"));
                    set.add(row.getLong("masterid"));
                }
                qFilter = new QFilter(prefix, "in", set);
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        return qFilter;
    }


    private DataSet getAccountSet(String selector, QFilter filter) {
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".account", "bd_accountview", selector, filter.toArray(), null);
    }

    private DataSet getPeriodSet(String selector, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".period", "bd_period", selector, filters, null);
    }

    /**
     * Falls back to endPeriod when param's account version period is 0.
     */
    private long getAccountVersionPeriodId() {
        return param.getAccountVersionPeriodId() == 0 ? endPeriod : param.getAccountVersionPeriodId();
    }
}
