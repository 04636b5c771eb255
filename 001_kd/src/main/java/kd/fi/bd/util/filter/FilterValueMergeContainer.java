/*
 * Merges QFilter conditions that must all hold into a per-property, per-operator table, so that
 * redundant conditions collapse and contradictory ones are reported as Terminated. addFilter
 * normalizes each operator (for example "=" becomes "in" and "<>" becomes "not in") and merges the
 * value with what that property already holds. pack then runs cross-operator merges on every
 * property: it joins a name with its ".id" form, then handles null checks, wildcard like values,
 * range bounds, ranges against in lists, and one-value in lists. getFilterBuilder rebuilds
 * QFilters from whatever the table holds, so calling it after pack yields the merged set. All
 * steps share the mergeFilters map.
 */
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bd.model.common.PairTuple;

/**
 * Holds one mergeFilters table; the static helpers take the table or one property's operator map,
 * so they can be used on maps outside an instance.
 */
@SuppressWarnings("rawtypes")
public class FilterValueMergeContainer {

    /**
     * Property name, then lowercase operator, then values; LinkedHashMap keeps the order in which
     * properties were first added, which getFilterBuilder follows, while operator maps are
     * HashMaps with no fixed order. The value set is null for "is null" and "is not null", which
     * carry no values.
     */
    private Map<String, Map<String, Set<Object>>> mergeFilters;

    /**
     * Set only through setValidFilterGroup; no merge step reads or changes it.
     */
    private boolean isValidFilterGroup;

    /**
     * initialSize is only the capacity hint for the property map.
     */
    public FilterValueMergeContainer(int initialSize) {
        mergeFilters = new LinkedHashMap<>(initialSize);
    }

    @Override
    public String toString() {
        return "FilterValueMergeContainer{"
                + "mergeFilters=" + mergeFilters
                + ", isValidFilterGroup=" + isValidFilterGroup
                + '}';
    }

    /**
     * Walks every property and operator and emits QFilters; "is null" and "is not null" are
     * handled first because their value set is null and must not be iterated.
     */
    public QFilterBuilder getFilterBuilder() {
        QFilterBuilder filterBuilder = new QFilterBuilder();
        for (Map.Entry<String, Map<String, Set<Object>>> en : mergeFilters.entrySet()) {
            for (Map.Entry<String, Set<Object>> subEn : en.getValue().entrySet()) {
                switch (subEn.getKey()) {
                    case "is null": {
                        filterBuilder.add(QFilter.isNull(en.getKey()));
                        break;
                    }
                    case "is not null": {
                        filterBuilder.add(QFilter.isNotNull(en.getKey()));
                        break;
                    }
                    default: {
                        // Values are flattened through QFilterBuilder.parseContainerValues into an
                        // ordered set, which also drops duplicates.
                        Set<Object> valueBufList = new LinkedHashSet<>(4);
                        QFilterBuilder.parseContainerValues(subEn.getValue(), (t) -> valueBufList.add(t));
                        // in and not in keep all values in one QFilter, so in {1,2} yields a
                        // single filter rather than two.
                        if ("in".equals(subEn.getKey()) || "not in".equals(subEn.getKey())) {
                            // 原始IN条件 直接保持
                            filterBuilder.add(new QFilter(en.getKey(), subEn.getKey(), valueBufList));
                        } else {
                            //其它条件 将多个条件 等效转换为多个filter 表达式，功能上等效
                            for (Object v : valueBufList)
                            {
                                // For other operators each value becomes its own QFilter; after
                                // convertSingleInToEqual, "=" {7} yields QFilter(prop, "=", 7).
                                filterBuilder.add(new QFilter(en.getKey(), subEn.getKey(), v));
                            }
                        }
                        break;
                    }
                }
            }
        }
        return filterBuilder;
    }

    /**
     * Null gives Failed; an "or" nest throws, because merging treats every condition as required
     * at the same time; any other nest is merged as its inner filter.
     */
    public FilterMergedStatusCode addFilter(QFilter.QFilterNest srcNestFilter) {
        if (srcNestFilter == null)
        {
            return FilterMergedStatusCode.Failed;
        }
        if ("or".equalsIgnoreCase(srcNestFilter.getOp()))
        {
            throw new IllegalArgumentException("Not Support Or NestFilter: " + srcNestFilter);
        }
        return this.addFilter(srcNestFilter.getFilter());
    }

    /**
     * Merges one filter into the given table and reports Success, Terminated when it contradicts
     * what the table already holds, or Failed for null input.
     */
    public static FilterMergedStatusCode addFilter(QFilter srcFilter, Map<String, Map<String, Set<Object>>> mergeFilters) {
        if (srcFilter == null) {
            return FilterMergedStatusCode.Failed;
        }
        FilterMergedStatusCode resultCode = FilterMergedStatusCode.Success;
        // The property's operator map is created on first use, so it exists even if a later step
        // returns Terminated.
        Map<String, Set<Object>> qcpMap = mergeFilters.computeIfAbsent(srcFilter.getProperty(), (t) -> new HashMap<>(4));
        // Locale.ENGLISH keeps the lowercasing independent of the default locale, so keys match
        // the literal case labels.
        String filterQcp = srcFilter.getCP().toLowerCase(Locale.ENGLISH);
        switch (filterQcp) {
            case ">":
            case "<":
            case ">=":
            case "<=": {
                resultCode = addSingleRangeValue(qcpMap, srcFilter);
                return resultCode;
            }
            // Falls through on purpose: "=" 5 is stored as "in" {5} so it intersects with other in
            // lists of the same property.
            case "=": {
                filterQcp = "in";
            }
            case "in": {
                return addEqualAndInValue("in", qcpMap, srcFilter);
            }
            // "<>" falls through "!=" into "not in", so "<>" 3 and "!=" 4 collect as not in {3,4}.
            case "<>": {
                filterQcp = "!=";
            }
            case "!=": {
                filterQcp = "not in";
            }
            case "not in": {
                return addEqualAndInValue("not in", qcpMap, srcFilter);
            }
            // match is stored as like, and ilike keeps its own key; see the four-argument
            // addLikeAndMatchValue.
            case "like":
            case "match":
            case "ilike": {
                return addLikeAndMatchValue(filterQcp, true, qcpMap, srcFilter);
            }
            case "not like":
            case "not ilike": {
                return addLikeAndMatchValue(filterQcp, false, qcpMap, srcFilter);
            }
            // Only a value wrapped in % on both sides goes through the like merge; anything else
            // breaks out and is stored raw below.
            case "exists":
            case "not exists":
            case "ftlike": // EX: like "%aaa%"
            {
                if (WildcardPositionEnum.Pre_Suffix == WildcardMatcher.getWildcardPos(String.valueOf(srcFilter.getValue()), '%'))
                {
                    return addLikeAndMatchValue(filterQcp, true, qcpMap, srcFilter);
                }
                break;
            }
            // "is null" together with "is not null" on one property can never match, so the filter
            // set is reported Terminated.
            case "is null": {
                if (qcpMap.containsKey("is not null")) {
                    // IsNull And IsNotNull
                    return FilterMergedStatusCode.Terminated;
                }

                // Stored with a null set; readers check the key with containsKey, not the value.
                qcpMap.put(filterQcp, null);
                return FilterMergedStatusCode.Success;
            }
            case "is not null": {
                if (qcpMap.containsKey("is null")) {
                    return FilterMergedStatusCode.Terminated;
                }
                qcpMap.put(filterQcp, null);
                return FilterMergedStatusCode.Success;
            }
        }
        // Operators without their own case, and ftlike, exists or not exists values not wrapped in
        // %, are stored raw and collect every value given.
        qcpMap.computeIfAbsent(filterQcp, (t) -> new LinkedHashSet<>()).add(srcFilter.getValue());
        return resultCode;
    }

    /**
     * Merges into this instance's table.
     */
    public FilterMergedStatusCode addFilter(QFilter srcFilter) {
        return addFilter(srcFilter, mergeFilters);
    }

    /**
     * Keeps one value set per key: in values are intersected and not in values are unioned.
     * Example: in {1,2,3} then "=" 2 leaves in {2}; a further in {5} empties it and returns
     * Terminated.
     */
    protected static FilterMergedStatusCode addEqualAndInValue(String qcp, Map<String, Set<Object>> qcpMap, QFilter srcFilter) {
        qcp = qcp.toLowerCase(Locale.ENGLISH);
        // The set is created before the empty check, so an empty not in must remove it again when
        // no earlier values were merged.
        Set<Object> mergeFilterValues = qcpMap.computeIfAbsent(qcp, (t) -> new LinkedHashSet<>(4));

        Object filterValueBuf = srcFilter.getValue();
        Collection newFilterValues = QFilterBuilder.getContainerValues(filterValueBuf);
        // An empty in list is turned into an is null marker, which conflicts with an existing
        // is not null; an empty not in list excludes nothing and adds no condition.
        if (newFilterValues.isEmpty()) {
            // An empty not in list excludes nothing; earlier not in values, if any, are kept.
            if ("not in".equals(qcp)) {
                if (mergeFilterValues.isEmpty()) {
                    qcpMap.remove(qcp);
                }
                return FilterMergedStatusCode.Success;
            }
            return addNullAndNotNullValue(true, qcpMap);
        }

        // The first list is taken as is, since there is nothing to intersect yet.
        if (mergeFilterValues.isEmpty()) {
            // 初次赋值 直接接收
            mergeFilterValues.addAll(newFilterValues);
        } else {
            switch (qcp) {
                // In取小集合
                case "in": {
                    // Only values present in every in list can match.
                    mergeFilterValues.retainAll(newFilterValues);
                    break;
                }
                // NotIn取并集
                case "not in": {
                    // Each not in list excludes its own values, so they add up; the union can only
                    // be empty if both sides are.
                    mergeFilterValues.addAll(newFilterValues);
                    break;
                }
            }
            // An empty in intersection means no row can match.
            if (mergeFilterValues.isEmpty()) {
                return FilterMergedStatusCode.Terminated;
            }
        }

        return FilterMergedStatusCode.Success;
    }

    /**
     * Keeps one value per range operator, choosing the stricter bound. Example: "> 5" then "> 3"
     * keeps 5, while "< 5" then "< 3" keeps 3.
     */
    protected static FilterMergedStatusCode addSingleRangeValue(Map<String, Set<Object>> qcpMap, QFilter srcFilter) {
        String filterQcp = srcFilter.getCP().toLowerCase(Locale.ENGLISH);
        Set<Object> mergeFilterValues = qcpMap.computeIfAbsent(filterQcp, (t) -> new LinkedHashSet<>(4));
        Object newFilterValue = srcFilter.getValue();
        // Only Number and Date values are compared; any other type throws
        // IllegalArgumentException.
        if (!(newFilterValue instanceof Number) && !(newFilterValue instanceof Date)) {
            throw new IllegalArgumentException(String.format("Invalid Range Value: %s on Filter=%s", newFilterValue, srcFilter));
        }

        if (mergeFilterValues.isEmpty()) {
            // 初次赋值 直接接收
            mergeFilterValues.add(newFilterValue);
        } else {
            // Values under one operator are compared with raw compareTo, so they must be mutually
            // comparable; Integer against Long, for example, throws ClassCastException.
            Comparable oldValue = (Comparable) mergeFilterValues.iterator().next();
            // Switches on the raw operator text; range operators are symbols, so lowercasing does
            // not change them.
            switch (srcFilter.getCP()) {
                // > and >=
                case ">":
                case ">=": {
                    // oldValue is big: old
                    if (oldValue.compareTo(newFilterValue) >= 0) {
                        newFilterValue = null; // continue use old value
                    }
                    break;
                }
                case "<":
                case "<=": {
                    // For upper bounds the smaller value is stricter, so an old value at or below
                    // the new one is kept.
                    if (oldValue.compareTo(newFilterValue) <= 0) {
                        newFilterValue = null; // continue use old value
                    }
                    break;
                }
                default: {
                    throw new IllegalArgumentException(String.format("Invalid Range Filter=%s", srcFilter));
                }
            }
            // A null newFilterValue means the old bound was kept; otherwise the set is reset so it
            // holds exactly one bound.
            if (newFilterValue != null) {
                // use new value, for only need a unique Value, clear old value no useful
                mergeFilterValues.clear();
                mergeFilterValues.add(newFilterValue);
            }
        }

        return FilterMergedStatusCode.Success;
    }

    /**
     * isNull true stores "is null", false stores "is not null"; if the opposite marker is already
     * present, returns Terminated.
     */
    protected static FilterMergedStatusCode addNullAndNotNullValue(boolean isNull, Map<String, Set<Object>> qcpMap) {
        // IsNull And IsNotNull
        if (qcpMap.containsKey(isNull ? "is not null" : "is null")) {
            return FilterMergedStatusCode.Terminated;
        }
        qcpMap.put(isNull ? "is null" : "is not null", null);
        return FilterMergedStatusCode.Success;
    }

    /**
     * Same merge as the four-argument overload below, but without an operator name: every
     * like-mode value is stored under like and every other value under not like.
     */
    @Deprecated
    protected static FilterMergedStatusCode addLikeAndMatchValue(boolean likeMode, Map<String, Set<Object>> qcpMap, QFilter srcFilter) {
        String newFilterValue = String.valueOf(srcFilter.getValue());
        if (StringUtils.isEmpty(newFilterValue))
        {
            // like '' becomes is null and not like '' becomes is not null; a null value becomes
            // the text "null" through String.valueOf and does not take this branch.
            return addNullAndNotNullValue(likeMode, qcpMap);
        }

        // Wildcard position is decided by WildcardMatcher: values without wildcards become in or
        // not in, and a fully global pattern becomes a null check.
        switch (WildcardMatcher.getWildcardPos(newFilterValue)) {
            case None: {
                // 保留like或not_like的值 为准确值 10_w -> `IN COVERT` like 10w || not_like 10w
                return addEqualAndInValue(likeMode ? "in" : "not in", qcpMap, srcFilter);
            }
            case Global: {
                // like 符号全匹配 空白或 空串 % %($) -> `IsNull COVERT` like %, ignorable
                return addNullAndNotNullValue(!likeMode, qcpMap);
            }
            default: {
                break;
            }
        }

        String qcpStr, checkKey;
        if (likeMode) {
            qcpStr = "like";
            checkKey = "not like";
        } else {
            qcpStr = "not like";
            checkKey = "like";
        }
        // QCP保留唯一值，但不絕對唯一不重複 (check)
        if (qcpMap.getOrDefault(checkKey, Collections.EMPTY_SET).contains(newFilterValue)) {
            return FilterMergedStatusCode.Terminated;
        }
        qcpMap.computeIfAbsent(qcpStr.toLowerCase(Locale.ENGLISH), (v) -> new LinkedHashSet<>(1)).add(newFilterValue);
        return FilterMergedStatusCode.Success;
    }

    /**
     * Merges like, ilike, match, ftlike, exists and their negated forms, first reducing trivial
     * patterns to in, not in or null checks, then storing the value under its operator after
     * checking the opposite operator for the same exact text.
     */
    protected static FilterMergedStatusCode addLikeAndMatchValue(String filterCP, boolean likeMode, Map<String, Set<Object>> qcpMap, QFilter srcFilter) {
        String newFilterValue = String.valueOf(srcFilter.getValue());
        if (StringUtils.isEmpty(newFilterValue))
        {
            // Empty pattern: like '' becomes is null and not like '' becomes is not null.
            return addNullAndNotNullValue(likeMode, qcpMap);
        }

        // The original filter value, not the text form, is passed on when converting to in or not
        // in.
        switch (WildcardMatcher.getWildcardPos(newFilterValue)) {
            case None: {
                // 保留like或not_like的值 为准确值 10_w -> `IN COVERT` like 10w || not_like 10w
                return addEqualAndInValue(likeMode ? "in" : "not in", qcpMap, srcFilter);
            }
            case Global: {
                // like 符号全匹配 空白或 空串 % %($) -> `IsNull COVERT` like %, ignorable
                return addNullAndNotNullValue(!likeMode, qcpMap);
            }
            default: {
                break;
            }
        }

        // qcpStr is the key the value is stored under, and checkKey is the opposite operator whose
        // identical value would contradict it.
        String qcpStr, checkKey;
        if (likeMode) {
            // 区分大小写 like,ilike共存
            if ("ilike".equalsIgnoreCase(filterCP)) {
                qcpStr = "ilike";
                checkKey = "not ilike";
            } else if ("like".equalsIgnoreCase(filterCP) || "match".equalsIgnoreCase(filterCP)) {
                qcpStr = "like";
                checkKey = "not like";
            } else {
                // ftlike, exists and not exists keep their own operator
                qcpStr = filterCP;
                // Example: "not exists" checks against "exists", and "ftlike" checks against "not
                // ftlike".
                checkKey = filterCP.startsWith("not ") ? filterCP.substring(4) : "not " + filterCP;
            }
        } else {
            // not like 与 like 互斥，not ilike 与 ilike 互斥
            if ("not ilike".equalsIgnoreCase(filterCP)) {
                qcpStr = "not ilike";
                checkKey = "ilike";
            } else {
                qcpStr = "not like";
                checkKey = "like";
            }
        }
        // QCP保留唯一值，但不絕對唯一不重複 (check)
        if (qcpMap.getOrDefault(checkKey, Collections.EMPTY_SET).contains(newFilterValue)) {
            // Example: like "ab%" after not like "ab%" matches nothing; only identical text is
            // detected, not overlapping patterns.
            return FilterMergedStatusCode.Terminated;
        }
        // Values under one key accumulate, so two like patterns are both kept until
        // mergeSingleWildcardKeyValue reduces them.
        qcpMap.computeIfAbsent(qcpStr.toLowerCase(Locale.ENGLISH), (v) -> new LinkedHashSet<>(1)).add(newFilterValue);
        return FilterMergedStatusCode.Success;
    }

    /**
     * The operators mergeSingleWildcardKeyValue visits, in that order.
     */
    static final String[] CheckSingleWildCardKeyQcp = new String[]{"like", "not like"};

    /**
     * Runs every cross-operator merge and returns Terminated when the table is empty or any step
     * finds a contradiction. It must run after all addFilter calls, because each step reads the
     * merged sets.
     */
    public FilterMergedStatusCode pack() {
        boolean invalidFilter = false;
        if (mergeFilters == null || mergeFilters.isEmpty()) {
            return FilterMergedStatusCode.Terminated;
        }

        // do-while(false) lets the alias step leave the whole block with break.
        do {
            // Alias merging runs first so that "name" and "name.id" conditions are checked as one
            // property.
            if (FilterMergedStatusCode.Terminated == mergeAliasName(mergeFilters))
            {
                invalidFilter = true;
                break;// break do while
            }
            for (Map.Entry<String, Map<String, Set<Object>>> filterProp : mergeFilters.entrySet()) {
                Map<String, Set<Object>> filterValueBufMap;
                // Properties without operators are skipped.
                if (filterProp == null
                        || (filterValueBufMap = filterProp.getValue()) == null
                        || filterValueBufMap.size() < 1   // None Filter
                        )
                {
                    continue;
                }

                // check Null filter
                if ((invalidFilter = mergeNullWithOtherValue(filterProp.getValue()) == FilterMergedStatusCode.Terminated)
                        // check like/not_like filter
                        || (invalidFilter = mergeSingleWildcardKeyValue(filterProp.getValue()) == FilterMergedStatusCode.Terminated)
                        // check > ,>= <, <= filter
                        || (invalidFilter = mergeRangeValue(filterProp.getValue()) == FilterMergedStatusCode.Terminated)
                        || (invalidFilter = mergeRangeWithInValue(filterProp.getValue()) == FilterMergedStatusCode.Terminated)
                        || (invalidFilter = convertSingleInToEqual(filterProp.getValue()) == FilterMergedStatusCode.Terminated)
                        || (invalidFilter = convertSingleInToEqual(filterProp.getValue()) == FilterMergedStatusCode.Terminated)
                        )
                {
                    // The || chain stops at the first Terminated, leaving invalidFilter true;
                    // later steps and later properties are not run, and the table may then be
                    // partly merged.
                    break; // break Loop
                }
            }
        } while (false);

        if (invalidFilter) {
            return FilterMergedStatusCode.Terminated;
        }

        return FilterMergedStatusCode.Success;
    }

    /**
     * Moves each property whose lowercased name plus ".id" names another property under that ".id"
     * property, re-adding every condition through addFilter so the usual merge rules apply.
     * Example: org in {1,2} and org.id in {2,3} leave only org.id in {2}.
     */
    @SuppressWarnings("unchecked")
    public static FilterMergedStatusCode mergeAliasName(Map<String, Map<String, Set<Object>>> mergeFilters) {
        if (mergeFilters == null || mergeFilters.isEmpty()) {
            return FilterMergedStatusCode.Success;
        }

        String key;
        Map<String, String> lookupNames = new HashMap<>(mergeFilters.size());

        // The lookup is by lowercase name, so "Org" pairs with "org.ID" and maps back to the name
        // as stored.
        mergeFilters.keySet().forEach((n) -> lookupNames.put(n.toLowerCase(Locale.ENGLISH), n));

        Map<String, List<String>> mergeNames = new HashMap<>(mergeFilters.size());
        for (String name : mergeFilters.keySet()) {
            String nameBuf = name.toLowerCase(Locale.ENGLISH);
            // Every ".id" property is registered, even without aliases; those with an empty list
            // are skipped below.
            if (nameBuf.endsWith(".id"))
            {
                mergeNames.computeIfAbsent(name, (v) -> new LinkedList<>());
            }
            else if ((key = lookupNames.get(nameBuf + ".id")) != null)
            {
                // Appends the plain name to the list of the matching ".id" property, keyed by that
                // property's stored name.
                mergeNames.computeIfAbsent(key, (v) -> new LinkedList<>()).add(name);
            }
        }
        boolean isValidFilter = true;
        // mergeFilters is changed inside this loop, but the loop walks the separate mergeNames
        // map.
        for (Map.Entry<String, List<String>> en : mergeNames.entrySet()) {
            if (en.getValue().isEmpty())
            {
                //only base name
                continue;
            }

            for (String mergeFieldName : en.getValue()) {
                Map<String, Set<Object>> filterValues;
                // The alias entry is removed before its conditions are re-added under the ".id"
                // name.
                if ((filterValues = mergeFilters.remove(mergeFieldName)) == null)
                {
                    continue;
                }
                for (Map.Entry<String, Set<Object>> subEn : filterValues.entrySet()) {
                    switch (subEn.getKey()) {
                        case "=":
                        case "!=":
                        case "<>":
                        case "in":
                        case "not in": {
                            // The whole value set is passed as the QFilter value, and addFilter
                            // reads it back as a container of values.
                            isValidFilter = FilterMergedStatusCode.Success == addFilter(new QFilter(en.getKey(), subEn.getKey(), subEn.getValue()), mergeFilters);
                            break;
                        }
                        case "is null": {
                            // conver is Null filter
                            isValidFilter = FilterMergedStatusCode.Success == addFilter(QFilter.isNull(en.getKey()), mergeFilters);
                            break;
                        }
                        case "is not null": {
                            isValidFilter = FilterMergedStatusCode.Success == addFilter(QFilter.isNotNull(en.getKey()), mergeFilters);
                            break;
                        }
                        case ">":
                        case ">=":
                        case "<":
                        case "<=":// convert to QFilter value set first
                        {
                            // A range set is normally kept at one value by addSingleRangeValue, so
                            // only its first value is re-added.
                            if (subEn.getValue().isEmpty()) {
                                isValidFilter = FilterMergedStatusCode.Success == addFilter(new QFilter(en.getKey(), subEn.getKey(), null), mergeFilters);
                            } else{
                                isValidFilter = FilterMergedStatusCode.Success == addFilter(new QFilter(en.getKey(), subEn.getKey(), subEn.getValue().iterator().next()), mergeFilters);
                            }
                            break;
                        }
                        case "like":
                        case "ilike":
                        case "not like":
                        case "not ilike":
                        case "match":
                        case "ftlike":
                        case "exists":
                        case "not exists":{
                            // An empty wildcard set is re-added as is null on the ".id" property.
                            if (subEn.getValue().isEmpty())
                            {
                                isValidFilter = FilterMergedStatusCode.Success == addFilter(QFilter.isNull(en.getKey()), mergeFilters);
                            }
                            else
                            {
                                // Each value is merged on its own, and the loop stops at the first
                                // that does not return Success.
                                for (Object fValue : subEn.getValue()) // single check
                                {
                                    if (!(isValidFilter = FilterMergedStatusCode.Success == addFilter(new QFilter(en.getKey(), subEn.getKey(), fValue), mergeFilters)))
                                    {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        // Operator keys of the alias not listed above are not re-added under the
                        // ".id" name.
                        default: {
                            break;
                        }
                    }

                    if (!isValidFilter) {
                        break;
                    }
                }

                if (!isValidFilter) {
                    break;
                }
            }

            if (!isValidFilter) {
                break;
            }
        }

        // Any non-Success from addFilter, including Failed, is reported as Terminated.
        return isValidFilter ? FilterMergedStatusCode.Success : FilterMergedStatusCode.Terminated;
    }


    /**
     * Checks one property's operators: "is null" together with any other operator gives
     * Terminated, while "is not null" is dropped when other operators exist.
     */
    public static FilterMergedStatusCode mergeNullWithOtherValue(Map<String, Set<Object>> qcpMap) {
        if (qcpMap == null || qcpMap.isEmpty()) {
            return FilterMergedStatusCode.Success;
        }

        if (qcpMap.size() > 1) {
            // is null and other values
            if (qcpMap.containsKey("is null")) {
                return FilterMergedStatusCode.Terminated;
            }
            // Other conditions on the property already need a value, so is not null adds nothing;
            // when it is the only operator it stays.
            qcpMap.remove("is not null"); // implied by other values
        }


        return FilterMergedStatusCode.Success;
    }

    /**
     * For like values, replaces all patterns of one wildcard group with the single longest one
     * when every other pattern's text agrees with it. Example: for two values of the forward group
     * whose trimmed text is "ab" and "abc", only the original of "abc" is kept; "ab" with "ac"
     * returns Terminated.
     */
    @SuppressWarnings("unchecked")
    public static FilterMergedStatusCode mergeSingleWildcardKeyValue(Map<String, Set<Object>> qcpMap) {
        // % once more
        for (String qcp : CheckSingleWildCardKeyQcp) {
            // The two buffers are created per operator, so like and not like entries stay apart.
            List<String>[] checkStrList = new ArrayList[]{new ArrayList<>(8), new ArrayList<>(8)};
            // Maps (group, trimmed text) back to the original pattern so the chosen text can be
            // stored with its wildcards; of two originals trimming to the same text, the later one
            // is kept.
            Map<PairTuple<Integer, String>, String> compareToOriginalap = new HashMap<>(8);
            Set<Object> filterValues;
            if ((filterValues = qcpMap.get(qcp)) == null || filterValues.isEmpty())
            {
                continue;
            }
            Set<Object> newFilterValues = new LinkedHashSet<>(filterValues.size());
            for (Object f_val : filterValues) {
                String originalValStr;
                int groupKey;
                // not like values are kept unchanged; the whole set is still rebuilt and stored
                // back.
                if ("not like".equals(qcp)) {
                    // every not like value holds on its own, so none are intersected
                    newFilterValues.add(f_val);
                    continue;
                }
                // Suffix values go to group 0, compared from the first character; Prefix values go
                // to group 1, compared from the last.
                switch (WildcardMatcher.getWildcardPos(originalValStr = String.valueOf(f_val))) {
                    case Suffix: {
                        groupKey = 0;
                        break;
                    }
                    case Prefix: {
                        groupKey = 1;
                        break;
                    }
                    default: {
                        newFilterValues.add(f_val);
                        continue;
                    }
                }
                // Wildcards are trimmed through WildcardMatcher so only the literal text is
                // compared.
                String filterValStr = WildcardMatcher.trimWildcardKeys(WildcardPositionEnum.Pre_Suffix, originalValStr);
                checkStrList[groupKey].add(filterValStr);
                compareToOriginalap.put(new PairTuple<>(groupKey, filterValStr), originalValStr);
            }

            for (int i = 0; i < checkStrList.length; i++) {
                if (!checkStrList[i].isEmpty()) {
                    String filterValStr;
                    // mustMatchMaxString true means any disagreement between two patterns of the
                    // group yields null, treated as a contradiction.
                    if ((filterValStr = getMaxIntersectValue(checkStrList[i], i == 0, true)) == null) {
                        return FilterMergedStatusCode.Terminated;
                    }
                    // Values that are neither Suffix nor Prefix were added unchanged earlier, so
                    // the chosen pattern follows them in the set.
                    newFilterValues.add(compareToOriginalap.get(new PairTuple<>(i, filterValStr)));
                }
            }

            // The rebuilt set replaces the old one.
            qcpMap.put(qcp, newFilterValues);
        }


        return FilterMergedStatusCode.Success;
    }

    /**
     * Index order matters: 0 and 1 are lower bounds, 2 and 3 are upper bounds, matching the bit
     * masks in mergeRangeValue.
     */
    private static final String[] Range_QCPs = new String[]{">", ">=", "<", "<="};

    /**
     * Reduces the lower bounds to a single > or >= and the upper bounds to a single < or <=, then
     * compares lower against upper. Example: > 3, >= 5, < 10 leaves >= {5} and < {10}; > 10 with <
     * 5 returns Terminated.
     */
    public static FilterMergedStatusCode mergeRangeValue(Map<String, Set<Object>> qcpMap) {
        // Check: > >= < <=
        List<String> rangeQcps = new ArrayList<>(Arrays.asList(Range_QCPs));
        // Keeps only the range operators this property uses.
        rangeQcps.retainAll(qcpMap.keySet());

        if (rangeQcps.isEmpty()) {
            return FilterMergedStatusCode.Success;
        }

        Comparable[] check_cross_range;

        Comparable[] rangeValues = new Comparable[Range_QCPs.length];
        // Bit i is set when Range_QCPs[i] has a value, so 0b0011 means both > and >= are present.
        byte checkStatus = 0;

        for (int i = 0; i < Range_QCPs.length; i++) {
            Set<Object> valBufList;
            if ((valBufList = qcpMap.get(Range_QCPs[i])) != null && !valBufList.isEmpty()) {
                rangeValues[i] = (Comparable) valBufList.iterator().next();
                valBufList.clear();// refilled below with the merged value
                checkStatus |= 1 << i;
            }
        }

        check_cross_range = new Comparable[2];
        // check > >=
        if ((checkStatus & 0b0011) == 0b0011) {
            // Of > a and >= b, a below b keeps >= b; an equal or greater a keeps > a, since > 5 is
            // stricter than >= 5.
            switch (rangeValues[0].compareTo(rangeValues[1])) {
                // 0_> and 1_>=
                case -1: {
                    rangeValues[0] = null; // only
                    break;
                }
                case 0: // > and >=
                case 1: // rangeValue0 > rangeValues
                {
                    rangeValues[1] = null; // only
                    break;
                }
            }
        }

        // lower bound: > if present, otherwise >=
        check_cross_range[0] = rangeValues[0] != null ? rangeValues[0] : rangeValues[1];

        // check < <=
        if ((checkStatus & 0b1100) == 0b1100) {
            // Of < a and <= b, a at or below b keeps < a; otherwise <= b is kept.
            switch (rangeValues[2].compareTo(rangeValues[3])) {
                // 0_< and 1_<=
                case -1:
                case 0: // < and <=
                {
                    rangeValues[3] = null; // only
                    break;
                }
                case 1: {
                    rangeValues[2] = null; // only
                    break;
                }
            }
        }

        // upper bound: < if present, otherwise <=
        check_cross_range[1] = rangeValues[2] != null ? rangeValues[2] : rangeValues[3];

        // check Result status,> and <
        if (check_cross_range[0] != null && check_cross_range[1] != null) {
            // A lower bound above the upper bound matches nothing; equal bounds return Terminated
            // only when both surviving bounds are strict, as in > 5 with < 5.
            switch (check_cross_range[0].compareTo(check_cross_range[1])) {
                case 0:
                {
                    // equal bounds are only valid for >= and <=
                    if (rangeValues[1] == null && rangeValues[3] == null) {
                        return FilterMergedStatusCode.Terminated;
                    }
                    break;
                }
                case 1: {
                    // check_cross_range[0] > check_cross_range[1]
                    return FilterMergedStatusCode.Terminated;
                }
            }
        }

        // The sets were cleared above, so surviving bounds are written back and dropped operators
        // removed; on Terminated the cleared sets are left empty.
        for (int i = 0; i < Range_QCPs.length; i++) {
            if (rangeValues[i] != null) {
                qcpMap.get(Range_QCPs[i]).add(rangeValues[i]);
            }
            else {
                qcpMap.remove(Range_QCPs[i]);
            }
        }

        return FilterMergedStatusCode.Success;
    }

    /**
     * The in-style operators that mergeRangeWithInValue compares with range bounds.
     */
    private static final String[] In_Group_QCPs = new String[]{"in", "not in"};

    /**
     * Filters each in and not in list through every range bound of the property using the
     * five-argument overload. Results are collected in newResultMap and written only after all
     * pairs succeed, so a Terminated leaves qcpMap unchanged.
     */
    public static FilterMergedStatusCode mergeRangeWithInValue(Map<String, Set<Object>> qcpMap) {
        // Check: > >= < <=
        List<String> rangeQcps = new ArrayList<>(Arrays.asList(Range_QCPs));
        rangeQcps.retainAll(qcpMap.keySet());

        if (rangeQcps.isEmpty()) {
            return FilterMergedStatusCode.Success;
        }
        Map<String, Set<Object>> newResultMap = new HashMap<>(qcpMap.size());

        for (String in_qcp : In_Group_QCPs) {
            Set<Object> inFilterValues;
            if ((inFilterValues = qcpMap.get(in_qcp)) == null || inFilterValues.isEmpty())
            {
                continue;
            }

            for (String range_qcp : rangeQcps) {
                // The range value is the first, and after mergeRangeValue the only, element of
                // that operator's set.
                FilterMergedStatusCode statusCode = mergeRangeWithInValue(range_qcp, (Comparable) qcpMap.get(range_qcp).iterator().next(), in_qcp, inFilterValues, (newQcp, newVals) -> {
                    newResultMap.put(newQcp, newVals);
                    return FilterMergedStatusCode.Success;
                });

                if (FilterMergedStatusCode.Terminated == statusCode) {
                    return statusCode;
                }
            }
        }

        if (!newResultMap.isEmpty()) {
            qcpMap.putAll(newResultMap);
        }
        return FilterMergedStatusCode.Success;
    }

    /**
     * Pairs of a list operator and the single-value operator it is renamed to.
     */
    private static final String[][] SingleInToEqual_Check_QCPS = new String[][]{
            new String[]{"in", "="}, new String[]{"not in", "!="}
    };

    /**
     * Renames in and not in sets holding at most one value to "=" and "!=", moving the same set
     * object, so getFilterBuilder emits plain comparisons such as prop = 7.
     */
    public static FilterMergedStatusCode convertSingleInToEqual(Map<String, Set<Object>> qcpMap) {
        if (qcpMap == null || qcpMap.isEmpty()) {
            return FilterMergedStatusCode.Success;
        }

        for (String[] qcp : SingleInToEqual_Check_QCPS) {
            Set<Object> value;
            if ((value = qcpMap.get(qcp[0])) != null && value.size() <= 1) {
                // in -> =
                // not in -> !=
                qcpMap.put(qcp[1], qcpMap.remove(qcp[0]));
            }
        }
        return FilterMergedStatusCode.Success;
    }

    /**
     * Applies one range bound to one in or not in list and passes each resulting operator and
     * value set to outputFunc, returning the last outputFunc result or Terminated. Example: >= 5
     * with in {3,7,9} outputs in {7,9}; with not in {3,7} it outputs not in {7} and then >= {5}.
     */
    public static FilterMergedStatusCode mergeRangeWithInValue(String rangeFilterQcp, Comparable rangeFilterValue, String inFilterQcp, Set<Object> inFilterValue, BiFunction<String, Set<Object>, FilterMergedStatusCode> outputFunc) {
        // Merge > >= < <= to In

        // single range value or empty in value
        // eq: <, 2 -> <, 2
        // eq: <, [] -> <, 2
        // eq: in, 2 -> in, 2

        if (rangeFilterValue == null) {
            // Without a range value the in list passes through unchanged.
            return outputFunc.apply(inFilterQcp, inFilterValue);
        }

        if (inFilterValue == null) {
            // Without an in list only the range bound is output, as a one-element set.
            return outputFunc.apply(rangeFilterQcp, new HashSet<>(Collections.singleton(rangeFilterValue)));
        }

        LinkedList<Comparable> mergeValueBufList = new LinkedList<>();

        boolean useEqualRange = false;

        Comparable compNewValue;
        for (Object newVal : inFilterValue) {
            // Only Number and Date values can be compared with a bound; any other value type
            // returns Terminated.
            if (!(newVal instanceof Number) && !(newVal instanceof Date)) {
                return FilterMergedStatusCode.Terminated;
            }

            compNewValue = (Comparable) newVal;
            // Keeps the list values that satisfy the range operator.
            switch (rangeFilterQcp) {
                case ">": {
                    if (compNewValue.compareTo(rangeFilterValue) > 0)
                    {
                        mergeValueBufList.add((Comparable) newVal);
                    }
                    break;
                }
                case ">=": {
                    if (compNewValue.compareTo(rangeFilterValue) >= 0)
                    {
                        mergeValueBufList.add((Comparable) newVal);
                    }
                    break;
                }
                case "<": {
                    if (compNewValue.compareTo(rangeFilterValue) < 0)
                    {
                        mergeValueBufList.add((Comparable) newVal);
                    }
                    break;
                }
                case "<=": {
                    if (compNewValue.compareTo(rangeFilterValue) <= 0)
                    {
                        mergeValueBufList.add((Comparable) newVal);
                    }
                    break;
                }
                default: {
                    // > >= < <=
                    throw new IllegalArgumentException(String.format("Invalid Range Filter QCP=%s", rangeFilterQcp));
                }
            }
        }

        switch (inFilterQcp) {
            case "in": {
                // empty
                if (mergeValueBufList.isEmpty()) {
                    // No in value lies inside the range, so nothing can match.
                    return FilterMergedStatusCode.Terminated;
                }
                // Values are sorted ascending, so they must be mutually comparable.
                Collections.sort(mergeValueBufList);
                return outputFunc.apply(inFilterQcp, new LinkedHashSet<>(mergeValueBufList));
            }
            case "not in": {
                if (!mergeValueBufList.isEmpty()) {
                    // not in values that fall inside the range
                    Collections.sort(mergeValueBufList);
                    // not in values outside the range are already excluded by the bound, so only
                    // those inside it are output.
                    outputFunc.apply("not in", new LinkedHashSet<>(mergeValueBufList));
                }
                // range value
                return outputFunc.apply(rangeFilterQcp, new HashSet<>(Collections.singleton(rangeFilterValue)));
            }
            default: {
                throw new IllegalArgumentException(String.format("Invalid In Filter QCP=%s", inFilterQcp));
            }
        }
    }

    /**
     * Finds the longest text that the arrays agree on position by position, from the start when
     * forwardDirection is true and from the end otherwise. Arrays shorter than a position do not
     * take part at that position, so forward "ab" and "abc" give "abc". With mustMatchMaxString a
     * disagreement returns null; without it the agreed part before the disagreement is returned.
     */
    public static String getMaxIntersectValue(char[][] srcStrArray, boolean forwardDirection, boolean mustMatchMaxString) {
        if (srcStrArray == null || srcStrArray.length <= 0) {
            return null;
        }

        // Null arrays are ignored; if every array is null or empty, maxLength stays at or below 0
        // and null is returned.
        int maxLength = -1;
        for (char[] s : srcStrArray) {
            if (s != null && s.length > maxLength) {
                maxLength = s.length;
            }
        }

        if (maxLength <= 0) {
            return null;
        }

        char[] resultVal = new char[maxLength];

        int itemCnt = srcStrArray.length;

        int checkPos = 0;
        Character currentPosValue;
        String resultString = null;

        // At least one array reaches every position below maxLength, so getIntersectValue returns
        // null only on a disagreement.
        while (checkPos < maxLength) {
            if ((currentPosValue = getIntersectValue(srcStrArray, itemCnt, checkPos, forwardDirection)) != null) {
                resultVal[checkPos] = currentPosValue;
                ++checkPos;
            } else {
                if (mustMatchMaxString) {
                    return null;
                }
                resultString = new String(resultVal, 0, checkPos);
                break;
            }
        }

        if (resultString == null) {
            resultString = new String(resultVal);
        }

        // Backward matching collects characters from the end, so the result is reversed; "xab" and
        // "ab" collect b, a, x and return "xab".
        if (!forwardDirection) {
            resultString = new StringBuilder(resultString).reverse().toString();
        }

        return resultString;
    }

    /**
     * Returns the character that every array long enough for checkPos has at that position, or
     * null when two of them differ.
     */
    private static Character getIntersectValue(char[][] srcStrArray, int checkItemCnt, int checkPos, boolean forwardDirection) {
        char[] checkItemBuf;
        Character currentPosValue = null;
        int checkIndex = checkPos;

        for (int item_index = 0; item_index < checkItemCnt; item_index++) {
            if ((checkItemBuf = srcStrArray[item_index]) != null && checkItemBuf.length > checkPos) {
                // items shorter than checkPos are skipped
                if (!forwardDirection) {
                    // Backward mode reads checkPos counted from each array's own end.
                    checkIndex = checkItemBuf.length - 1 - checkPos;
                }
                if (currentPosValue == null) {
                    currentPosValue = checkItemBuf[checkIndex];
                    continue;
                }
                // The Character is unboxed here, so characters are compared by value.
                if (currentPosValue != checkItemBuf[checkIndex]) {
                    return null;
                }
            }
        }

        return currentPosValue;
    }

    /**
     * Drops null and whitespace-only strings, then matches the rest as character arrays; the kept
     * strings are not trimmed.
     */
    public static String getMaxIntersectValue(Collection<String> srcStrArray, boolean forwardDirection, boolean mustMatchMaxString) {
        if (srcStrArray == null || srcStrArray.isEmpty()) {
            return null;
        }

        List<char[]> buf = new LinkedList<>();
        for (String k : srcStrArray) {
            if (k != null && !"".equals(k.trim())) {
                buf.add(k.toCharArray());
            }
        }
        if (buf.isEmpty()) {
            return null;
        }
        return getMaxIntersectValue(buf.toArray(new char[buf.size()][0]), forwardDirection, mustMatchMaxString);
    }

    /**
     * Counts properties, not conditions.
     */
    public boolean isEmpty() {
        return mergeFilters.isEmpty();
    }

    public int size() {
        return mergeFilters.size();
    }

    public void clear() {
        mergeFilters.clear();
    }

    /**
     * Reports the flag last set through setValidFilterGroup; it is false until then.
     */
    public boolean isValidFilterGroup() {
        return isValidFilterGroup;
    }

    public void setValidFilterGroup(boolean validFilterGroup) {
        isValidFilterGroup = validFilterGroup;
    }
}
