/*
 * Builds the filter for a custom period comparison. It finds the business-unit account books that
 * match the filter's org and book type rows, then shifts each book's current period by the chosen
 * compare type. The final filter is either on the period field or on a booked-date range. Books
 * are found by extractBooksFromFilterArgs, whose query is narrowed by buildOrgQFilter and
 * buildBookTypeQFilter; getQFilter then shifts their periods and passes them to one of the two
 * parseFinal methods. Inconsistent periods or dates across the selected books end in a
 * KDBizException carrying a PeriodParseErrorCode.
 */
package kd.fi.bd.plugin;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.entity.filter.FilterRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountBookInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.enums.AccountBooksType;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.FibdApp;
import kd.fi.bd.util.PermissonType;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * <p>自定义期间查询</p>
 * <p>1. 基于账簿的当前期间获取数据</p>
 * <p>2. 支持所选组织期间一致，不支持期间不一致</p>
 * <p>3. 支持所选组织开始/结束日期一致，不支持日期不一致</p>
 *
 */
public class CustomComparePlugin extends AbstractFilterContantParser {
    /**
     * Filter rows on org.* or booktype.* fields are the only ones translated into conditions on
     * the account book query.
     */
    private static final Predicate<String> isOrgFilterField = (field -> field.startsWith("org."));
    private static final Predicate<String> isBookTypeFilterField = (field -> field.startsWith("booktype."));

    private static final Log logger = LogFactory.getLog(CustomComparePlugin.class);

    @Override
    protected QFilter getQFilter(FilterContantParserArgs parserArgs) {
        // 查询当前组织、账簿类型对应的账簿
        List<AccountBookInfo> accountBookInfos = extractBooksFromFilterArgs(parserArgs);
        // With no matching book no period can be resolved, so the filter from
        // QFilterBuilder.getVoidFilter is returned in place of a period condition.
        if (accountBookInfos.isEmpty()) {
            logger.warn("---book not found, return false filter---");
            return QFilterBuilder.getVoidFilter();
        }

        // 根据期间比较类型解析实际的期间
        CustomCompare compare = CustomCompare.fromComareTypeId(parserArgs.getFilterRow().getCompareType().getId());
        // Overwrites each book's current period in place with the shifted one; a missing previous
        // or next period becomes -1.
        for (AccountBookInfo accountBookInfo : accountBookInfos) {
            accountBookInfo.setCurPeriodId(compare.getParseFunc().apply(accountBookInfo.getCurPeriodId()));
        }

        // 根据实体类型，查询类型有2种
        // 1. 带期间，使用期间字段查询；
        // 2. 不带期间的，基于日期查询
        if (parserArgs.getMainEntityType().getProperties().containsKey("period")) {
            // Entities with a period property are filtered on period ids; all others fall back to
            // a booked-date range.
            return parseFinalFilterByPeriod(accountBookInfos);
        }
        return parseFinalFilterByDate(accountBookInfos);
    }

    private QFilter parseFinalFilterByPeriod(List<AccountBookInfo> accountBookInfos) {
        // 检测期间一致性
        Collection<Set<Long>> groupByPeriodIds = accountBookInfos.stream()
                .collect(Collectors.groupingBy(
                        AccountBookInfo::getPeriodTypeId,
                        Collectors.mapping(AccountBookInfo::getCurPeriodId, Collectors.toSet())))
                .values();
        // Books are grouped by period type, and each group must share one period id; e.g. two
        // books of the same period type at periods 10 and 11 give the set {10, 11} and throw,
        // while books of different period types may differ.
        if (groupByPeriodIds.stream().anyMatch(periodIds -> periodIds.size() > 1)) {
            throw new KDBizException(PeriodParseErrorCode.periodNotUnique());
        }
        return new QFilter("period", "in", groupByPeriodIds.stream().flatMap(Collection::stream).collect(Collectors.toList()));
    }

    private QFilter parseFinalFilterByDate(List<AccountBookInfo> accountBookInfos) {
        // 检测期间设置的日期是否相同
        Collection<DynamicObject> periodDyns = BusinessDataServiceHelper.loadFromCache(
                accountBookInfos.stream().map(AccountBookInfo::getCurPeriodId).distinct().toArray(),
                EntityMetadataCache.getSubDataEntityType("bd_period", Arrays.asList("begindate", "enddate"))
        ).values();
        // When no period loads from the bd_period cache there is no date range to use, so the void
        // filter is returned.
        if (periodDyns.isEmpty()) {
            return QFilterBuilder.getVoidFilter();
        }
        DynamicObject samplePeriodDyn = periodDyns.stream().iterator().next();
        // Every period after the first must have the same begin and end dates as the first, with
        // two null dates counting as equal; the first period's dates then become the inclusive
        // bounds on bookeddate.
        if (periodDyns.stream().skip(1L).anyMatch(booDyn -> !isSameDatePeriod(booDyn, samplePeriodDyn))) {
            throw new KDBizException(PeriodParseErrorCode.dateNotUnique());
        }

        // 日期一致的，取其开始、结束日期
        return QFilter.of("bookeddate >= ? and bookeddate <= ?",
                samplePeriodDyn.getDate("begindate"), samplePeriodDyn.getDate("enddate"));
    }

    private List<AccountBookInfo> extractBooksFromFilterArgs(FilterContantParserArgs parserArgs) {
        // 按组织、账簿类型过滤，排除当前期间为空的账簿
        QFilterBuilder qFilterBuilder = new QFilterBuilder()
                .add(buildOrgQFilter(parserArgs))
                .add(buildBookTypeQFilter(parserArgs))
                .add("curperiod", "!=", 0L)
                .addEqual("isbizunit", Boolean.TRUE);
        // Only periodtype and curperiod are selected and copied into new AccountBookInfo objects;
        // no other book field is filled here.
        return QueryServiceHelper.query(
                        "CustomComparePlugin#queryAccountBook",
                        "gl_accountbook",
                        String.join(",", "periodtype", "curperiod"),
                        qFilterBuilder.toArray(), null)
                .stream()
                .map(dyn -> {
                    AccountBookInfo bookInfo = new AccountBookInfo();
                    bookInfo.setPeriodtype(dyn.getLong("periodtype"));
                    bookInfo.setCurPeriodId(dyn.getLong("curperiod"));
                    return bookInfo;
                })
                .collect(Collectors.toList());
    }

    /**
     * Org rows are ANDed together; with none, books are limited to the org ids that
     * BDUtil.getAcctOrgPkList returns for the main entity name with VIEW permission.
     */
    private QFilter buildOrgQFilter(FilterContantParserArgs filterContantParserArgs) {
        return filterContantParserArgs.getFilterRows()
                .stream()
                .filter(row -> isOrgFilterField.test(row.getFilterField().getFieldName()))
                .map(row -> convertToAccountBookFilter(row, "org"))
                .reduce((qf1, qf2) -> qf1.and(qf2))
                .orElseGet(() -> new QFilter(
                        "org",
                        "in",
                        BDUtil.getAcctOrgPkList(filterContantParserArgs.getMainEntityType().getName(), PermissonType.VIEW)
                ));
    }

    /**
     * Book type rows are mapped onto the book's bookstype field and ANDed; with none,
     * AccountBooksType.buildMainBookFilter is applied to bookstype.accounttype.
     */
    private QFilter buildBookTypeQFilter(FilterContantParserArgs filterContantParserArgs) {
        return filterContantParserArgs.getFilterRows()
                .stream()
                .filter(row -> isBookTypeFilterField.test(row.getFilterField().getFieldName()))
                .map(row -> convertToAccountBookFilter(row, "bookstype"))
                .reduce((qf1, qf2) -> qf1.and(qf2))
                .orElseGet(() -> AccountBooksType.buildMainBookFilter("bookstype.accounttype"));
    }

    private QFilter convertToAccountBookFilter(FilterRow filterRow, String targetField) {
        QFilter filter = filterRow.getFilterResult().getQFilter();
        // The prefix predicates guarantee a dot, so index 1 exists; a limit of 2 keeps later dots,
        // e.g. booktype.accounttype with target bookstype becomes bookstype.accounttype.
        String suffix = (filterRow.getFilterField().getFieldName().split("\\.", 2))[1];
        String finalFieldName = String.join(".", targetField, suffix);
        // When the row has no ready QFilter, an in condition is built over the row's raw values.
        if (filter == null) {
            Class<?> propertyType = filterRow.getFilterField().getFieldProp().getPropertyType();
            Object valueToFilter = filterRow.getValue();
            // long 类型字段的过滤值以字符串给出，需转换为 Long
            if (propertyType.getTypeName().equals("long")) {
                // Any value that is not a numeric string makes Long.parseLong throw
                // NumberFormatException.
                valueToFilter = filterRow.getValue().stream().map(Long::parseLong).collect(Collectors.toList());
            }
            return new QFilter(finalFieldName, "in", valueToFilter);
        }
        // Otherwise the row's own compare operator and value are kept, and only the field is
        // renamed onto the account book.
        return new QFilter(finalFieldName, filter.getCP(), filter.getValue());
    }

    private boolean isSameDatePeriod(DynamicObject periodA, DynamicObject periodB) {
        return Objects.equals(periodA.getDate("begindate"), periodB.getDate("begindate"))
                && Objects.equals(periodA.getDate("enddate"), periodB.getDate("enddate"));
    }

    @Override
    protected String getScriptFilter(FilterContantParserArgs filterContantParserArgs) {
        return null;
    }

    private static class PeriodParseErrorCode {
        private static ErrorCode periodNotUnique() {
            return create("periodNotUnique", ResManager.loadKDString("所选组织当前期间不一致，不支持按期间查询数据，请选择日期范围进行查询或者只查询当前期间一致的组织。", "PeriodParseErrorCode_1", FibdApp.instance.commonModule()));
        }

        private static ErrorCode dateNotUnique() {
            return create("dateNotUnique", ResManager.loadKDString("所选组织当前期间的开始/结束日期不一致，不支持按期间查询数据，请选择日期范围进行查询或者只查询当前期间一致的组织。", "PeriodParseErrorCode_2", FibdApp.instance.commonModule()));
        }

        /**
         * Codes get the fi.fibd. prefix and carry messages loaded through ResManager for FibdApp's
         * common module.
         */
        private static ErrorCode create(String errorCode, String message) {
            return new ErrorCode("fi.fibd." + errorCode, message);
        }
    }
}
