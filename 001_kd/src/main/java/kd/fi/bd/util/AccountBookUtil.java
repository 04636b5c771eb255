/*
 * Decides whether general-ledger account books already hold business data, and reads the
 * multi-currency field names configured for the account book entity. isHaveBiz first loads each
 * book's org and book type. It returns true as soon as a book has ended initialization or
 * cash-flow initialization. Next it looks for temp vouchers that belong to the given books. Last,
 * it runs OR-merged org-and-book-type filters against the balance, initial balance, cash-flow init
 * and reciprocal init tables, and stops at the first hit. The currency methods all read the local
 * currency configuration of gl_accountbook; isChangedMulLocalCurrencyFields compares those fields
 * between the edited book and its stored copy.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.service.common.BillParamService;

/**
 * 账簿相关的util工具类
 */
public class AccountBookUtil {
    /**
     * 判断账簿是否有业务数据， 即判断临时凭证，实时余额等表是否有对应的业务数据
     *
     * 1. 账簿已结束初始化或已结束现金流量初始化，视为有业务数据
     * 2. 区分是否启用账户余额查询，若启用，只查询账户余额；若未启用，只查询实时余额
     * 3. 对余额初始化、现金流量初始化、往来初始化等表，只要有数据即视为有业务数据
     * 4. 判断临时凭证时，过滤条件和其他表不一致，单独判断
     *
     * @param bookIds  需要判断的账簿ids
     * @return         是否有业务数据， 只要一张表有数据就返回了true
     */
    public static boolean isHaveBiz(Collection<Long> bookIds) {

        // An empty collection returns false before any query is run.
        if (CollectionUtils.isEmpty(bookIds)) {
            return false;
        }

        // 1. 检查账簿是否已结束初始化
        Map<Long, Tuple<Long, Long>> bookInfoMap = new HashMap<>(8);
        DataSet dataSet = QueryServiceHelper.queryDataSet(
            AccountBookUtil.class.getName(),
            "gl_accountbook",
            String.join(",", "id", "org", "bookstype", "isendinit", "isendinitcashflow"),
            new QFilter[] { new QFilter("id", "in", bookIds) },
            null);

        // The finally block closes the DataSet on every exit, including the early return from
        // inside the loop.
        try {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                final Tuple<Long, Long> orgAndBookTypeTup = new Tuple<>(row.getLong("org"), row.getLong("bookstype"));
                bookInfoMap.put(row.getLong("id"), orgAndBookTypeTup);

                // Returning here leaves bookInfoMap partly filled, which does no harm because
                // nothing after this point runs.
                if (row.getBoolean("isendinit") || row.getBoolean("isendinitcashflow")) {
                    return true;
                }
            }
        } finally {
            if (Objects.nonNull(dataSet)) {
                dataSet.close();
            }
        }

        // 2. 检查临时凭证
        if (checkTempVoucher(bookInfoMap)) {
            return true;
        }

        // 3. 检查公共表
        final List<QFilter> filterList = buildAllOrgAndTypeFilter(bookInfoMap.values());

        // The four checks short-circuit, so a later table is queried only when the earlier ones
        // found nothing for this merged filter. Two books with the same org and book type produce
        // two identical filters, because duplicates are not removed.
        for(QFilter qFilter : filterList) {
            if (checkAcctBalance(qFilter) || checkBalanceInit(qFilter) || checkCashFlowInit(qFilter) || checkReciprocalInit(qFilter)) {
                return true;
            }
        }

        // Reached only when no book has ended either initialization and no table matched any
        // filter.
        return false;
    }

    /**
     * 按组织和账簿类型构建过滤条件，并按批量大小分批合并为多个过滤条件
     *
     * @param orgAndBookTypeTuples  组织与账簿类型
     * @return  分批合并后的过滤条件
     */
    private static List<QFilter> buildAllOrgAndTypeFilter(Collection<Tuple<Long, Long>> orgAndBookTypeTuples ) {

        // One filter per book: org = item1 AND booktype = item2. Note that the column here is
        // "booktype", while the account book query reads "bookstype".
        List<QFilter> filterList = new ArrayList<>(orgAndBookTypeTuples.size());
        for (Tuple<Long, Long> orgAndBookTypeTuple : orgAndBookTypeTuples) {
            filterList.add(new QFilter("org", "=", orgAndBookTypeTuple.item1)
                .and(new QFilter("booktype", "=", orgAndBookTypeTuple.item2)));
        }

        // Reads the batch size from a bill parameter, passing 200 as the default value.
        int batchSize = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.util.accountbookutil.checkbiz.size", 200);
        return BatchProcessUtil.batchProcess(batchSize, filterList, filters -> {
            // Folds one chunk into a single OR filter: for [A, B, C] it yields A or B or C. An
            // empty chunk would yield null.
            QFilter filter = null;
            for (QFilter qFilter : filters) {
                if (Objects.isNull(filter)) {
                    filter = qFilter;
                    continue;
                }
                filter = filter.or(qFilter);
            }
            return filter;
        });
    }


    /**
     * Temp vouchers are indexed by org, so distinct org ids are handed to BatchProcessUtil.exist
     * with 10000 as the batch size. The voucher ids found are then confirmed against gl_voucher
     * for the requested books only.
     */
    private static boolean checkTempVoucher(Map<Long, Tuple<Long, Long>> bookInfoMap) {
        final Set<Long> orgIdSet = bookInfoMap.values().stream().map(tuple -> tuple.item1).collect(Collectors.toSet());
        return BatchProcessUtil.exist(10000, orgIdSet, batchData -> {
            final List<Long> tempVoucherIdList = new ArrayList<>(8);

            // 临时凭证按组织查询，结果可能包含同组织下其他账簿的数据，
            // 因此再判断这些凭证是否属于当前账簿
            final DataSet dataSet = QueryServiceHelper.queryDataSet(
                "checkTempVoucher.queryTempVoucher",
                "gl_tempvoucher_index",
                "voucherid",
                new QFilter[]{new QFilter("org", "in", batchData)},
                null);

            try {
                while (dataSet.hasNext()) {
                    final Row row = dataSet.next();
                    tempVoucherIdList.add(row.getLong("voucherid"));
                }
            } finally {
                if (Objects.nonNull(dataSet)) {
                    dataSet.close();
                }
            }
            // The book filter makes vouchers of other books in the same org not count. If nothing
            // was indexed for these orgs, the id list is empty.
            return QueryServiceHelper.exists("gl_voucher",
                new QFilter[]{new QFilter("id", "in", tempVoucherIdList), new QFilter("book", "in", bookInfoMap.keySet())});
        });
    }


    private static boolean checkAcctBalance(QFilter filter) {
        // 启用账户余额查询时查询账户余额表，否则查询实时余额表
        if (BillParamService.getEnableAcctQuery()) {
            return QueryServiceHelper.exists("gl_acctbalance", new QFilter[]{filter});
        }
        return QueryServiceHelper.exists("gl_balance", new QFilter[]{filter});
    }

    private static boolean checkBalanceInit(QFilter filter) {
        // Rows flagged isdeleted are excluded, so a deleted balance init does not count as
        // business data.
        return QueryServiceHelper.exists("gl_initbalance", new QFilter[]{filter, new QFilter("isdeleted", "=", false)});
    }

    private static boolean checkCashFlowInit(QFilter filter) {
        // Rows flagged tabdelete are excluded in the same way as in the balance init check.
        return QueryServiceHelper.exists("gl_initcashflow", new QFilter[]{filter, new QFilter("tabdelete", "=", false)});
    }

    private static boolean checkReciprocalInit(QFilter filter) {
        // A hit in either reciprocal init table counts. The second table is queried only when the
        // first has no match.
        return QueryServiceHelper.exists("gl_initacccurrent", new QFilter[]{filter})
                || QueryServiceHelper.exists("gl_reci_init_state", new QFilter[]{filter});
    }

    /**
     * 判断报表币、辅助币、汇率表是否更改
     *
     * @param accountBook 当前编辑的账簿
     * @return true 存在更改！
     */
    public static boolean isChangedMulLocalCurrencyFields(DynamicObject accountBook) {
        // Each config entry names one currency field and its exchange-rate field. Both are
        // appended with a leading comma, so entries (c1, r1) give ",c1,r1", and only those
        // properties are loaded.
        List<LocalCurrencyConfigVO> configVOList = LocalCurrencyConfigService.getCurrencyConfigByEntityId("gl_accountbook");
        StringBuilder selectProperties = new StringBuilder();
        for (LocalCurrencyConfigVO configVO : configVOList) {
            selectProperties.append(",").append(configVO.getCurrencyField()).append(",").append(configVO.getExRateField());
        }
        // Loads the stored version of the book by its id through the cache. If nothing is stored,
        // oldAccountBook is null and the method reports no change.
        DynamicObject oldAccountBook = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(accountBook.getLong("id")),
                "gl_accountbook", selectProperties.toString());

        if (Objects.nonNull(oldAccountBook)) {
            for (LocalCurrencyConfigVO configVO : configVOList) {
                String currencyField = configVO.getCurrencyField();
                String exRateField = configVO.getExRateField();

                // References are compared by their "_id" values as primitive longs. A change to
                // the currency or to its rate table in any configured entry returns true.
                if (accountBook.getLong(currencyField + "_id") != oldAccountBook.getLong(currencyField + "_id")
                        || accountBook.getLong(exRateField + "_id") != oldAccountBook.getLong(exRateField + "_id")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取多币核算下的报表币及其汇率表库中字段
     *
     * @return 账簿表的实体字段的name,不带区域id
     */
    public static List<String> getCurAndExRateTableFields() {
        return getMulCurFields(true, true);
    }

    /**
     * 获取多币核算下的报表币库中字段
     *
     * @return 账簿表的实体字段的name,不带区域id
     */
    public static List<String> getCurFields() {
        return getMulCurFields(true, false);
    }

    /**
     * 获取多币核算下的汇率表库中字段
     *
     * @return 账簿表的实体字段的name,不带区域id
     */
    public static List<String> getExRateTableFields() {
        return getMulCurFields(false, true);
    }

    /**
     * 获取多币核算相关字段
     *
     * @param getCurrency  true 获取报表币或辅助币（若开启）
     * @param getExRateTable  true 获取汇率表(若开启)
     * @return  对应字段名称集合
     */
    private static List<String> getMulCurFields(boolean getCurrency, boolean getExRateTable) {
        // Fields are added per entry as currency first, then rate table, so
        // getCurAndExRateTableFields returns [cur1, rate1, cur2, rate2, ...].
        List<String> allMulCurFieldList = new ArrayList<>(8);
        List<LocalCurrencyConfigVO> configVOList = LocalCurrencyConfigService.getCurrencyConfigByEntityId("gl_accountbook");
        for (LocalCurrencyConfigVO configVO : configVOList) {
            if (getCurrency) {
                allMulCurFieldList.add(configVO.getCurrencyField());
            }
            if (getExRateTable) {
                allMulCurFieldList.add(configVO.getExRateField());
            }
        }
        return allMulCurFieldList;
    }
}
