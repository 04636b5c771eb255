package kd.fi.bd.util.filter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * Builds a list of QFilter conditions (joined with and) and offers helpers that inspect, rewrite
 * or merge existing filter lists.
 */
public class QFilterBuilder {

    /**
     * getFilters returns this live list, so changes made through it change the builder.
     */
    private final LinkedList<QFilter> filters;

    public QFilterBuilder() {
        this.filters = new LinkedList<>();
    }

    /**
     * Null entries are skipped.
     */
    public QFilterBuilder(Collection<QFilter> filters) {
        this();
        if (filters != null) {
            for (QFilter filter : filters) {
                add(filter);
            }
        }
    }

    public static QFilterBuilder create(QFilter... filters) {
        // A null array gives an empty builder.
        return new QFilterBuilder(filters == null ? null : Arrays.asList(filters));
    }

    public static QFilterBuilder create(Collection<QFilter> filters) {
        return new QFilterBuilder(filters);
    }

    public static QFilterBuilder create(String property, String cp, Object value) {
        return new QFilterBuilder().add(property, cp, value);
    }

    /**
     * A null filter is ignored.
     */
    public QFilterBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFilterBuilder add(String property, String cp, Object value) {
        // The filter is built before add, so this form always adds a filter.
        return add(new QFilter(property, cp, value));
    }

    public QFilterBuilder addEqual(String property, Object value) {
        return add(new QFilter(property, "=", value));
    }

    /**
     * A null collection adds nothing; an empty one adds an in-filter that matches no row.
     */
    public QFilterBuilder addIn(String property, Collection<?> values) {
        return addIn(property, values, false);
    }

    public QFilterBuilder addIn(String property, Object[] values) {
        return addIn(property, values == null ? null : Arrays.asList(values), false);
    }

    /**
     * @param distinct true to drop repeated values before the filter is built
     */
    public QFilterBuilder addIn(String property, Collection<?> values, boolean distinct) {
        if (values == null) {
            return this;
        }
        // LinkedHashSet drops repeats but keeps first-seen order. [3,1,3] becomes [3,1].
        Collection<?> inValues = distinct ? new LinkedHashSet<>(values) : values;
        return add(new QFilter(property, "in", inValues));
    }

    /**
     * Adds the given filters, skipping nulls.
     */
    public QFilterBuilder pack(QFilter... newFilters) {
        if (newFilters != null) {
            for (QFilter filter : newFilters) {
                add(filter);
            }
        }
        return this;
    }

    public QFilterBuilder clear() {
        filters.clear();
        return this;
    }

    public boolean isEmpty() {
        return filters.isEmpty();
    }

    public LinkedList<QFilter> getFilters() {
        // The live list, not a copy.
        return filters;
    }

    public QFilter[] toArray() {
        // A new array. Changing it does not change the builder.
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The builder's filters followed by the extra ones (nulls skipped); the builder is not changed.
     */
    public QFilter[] toArray(QFilter... extraFilters) {
        List<QFilter> result = new ArrayList<>(filters);
        if (extraFilters != null) {
            for (QFilter filter : extraFilters) {
                if (filter != null) {
                    result.add(filter);
                }
            }
        }
        return result.toArray(new QFilter[0]);
    }

    /**
     * Calls the consumer with each filter, or nested filter, on one of the given properties, and the
     * index of the top-level filter it belongs to.
     */
    public void collectFilterInfos(BiConsumer<QFilter, Integer> consumer, String... properties) {
        collectFilterInfos(filters, consumer, properties);
    }

    public static void collectFilterInfos(Collection<QFilter> srcFilters, BiConsumer<QFilter, Integer> consumer,
            String... properties) {
        // Any null argument makes this do nothing.
        if (srcFilters == null || consumer == null || properties == null) {
            return;
        }
        Set<String> names = new HashSet<>(Arrays.asList(properties));
        int index = 0;
        for (QFilter filter : srcFilters) {
            if (filter != null) {
                if (names.contains(filter.getProperty())) {
                    consumer.accept(filter, index);
                }
                // A nested filter is matched on its own property, even when the top-level property
                // does not match. Both report the top-level index.
                List<QFilter.QFilterNest> nests = filter.getNests(true);
                if (nests != null) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter nestFilter = nest == null ? null : nest.getFilter();
                        if (nestFilter != null && names.contains(nestFilter.getProperty())) {
                            consumer.accept(nestFilter, index);
                        }
                    }
                }
            }
            // The index also counts null entries, so it stays a position in srcFilters.
            index++;
        }
    }

    /**
     * Rewrites the filters on the given properties (exact names): each one is replaced by what the
     * function returns, or dropped when it returns null. Other filters are kept as they are.
     */
    public static QFilterBuilder modifyFilters(Collection<QFilter> srcFilters, Function<QFilter, QFilter> modifier,
            String... properties) {
        return modifyFilters(srcFilters, false, modifier, properties);
    }

    public static QFilterBuilder modifyFilters(Collection<QFilter> srcFilters, boolean ignoreCase,
            Function<QFilter, QFilter> modifier, String... properties) {
        return modifyFilters(srcFilters, ignoreCase, modifier, new NamesFilterNameMatcher(properties));
    }

    /**
     * Same as above, with the top-level filter property tested by the matcher.
     */
    public static QFilterBuilder modifyFilters(Collection<QFilter> srcFilters, boolean ignoreCase,
            Function<QFilter, QFilter> modifier, FilterNameMatcher matcher) {
        // Always a new builder. srcFilters is not changed.
        QFilterBuilder result = new QFilterBuilder();
        if (srcFilters == null) {
            return result;
        }
        for (QFilter filter : srcFilters) {
            if (filter == null) {
                continue;
            }
            // Only the top-level property is tested. Nested filters are left as they are.
            if (matcher.match(filter.getProperty(), ignoreCase)) {
                // A null result drops the filter, because add ignores null.
                result.add(modifier.apply(filter));
            } else {
                result.add(filter);
            }
        }
        return result;
    }

    /**
     * A new builder without the filters on the given properties.
     */
    public static QFilterBuilder removeQFilter(Collection<QFilter> srcFilters, String... properties) {
        return modifyFilters(srcFilters, false, f -> null, properties);
    }

    /**
     * Drops repeated filters (same text) and folds the plain "=" / "in" filters on one property into
     * a single "in" filter holding the values common to all of them.
     */
    public static List<QFilter> mergeDuplicateFilters(List<QFilter> srcFilters) {
        // Null or fewer than two filters are returned as the same list, not a copy.
        if (srcFilters == null || srcFilters.size() < 2) {
            return srcFilters;
        }
        Map<String, QFilter> distinctMap = new LinkedHashMap<>(srcFilters.size());
        for (QFilter filter : srcFilters) {
            if (filter != null) {
                // The text is the key, so filters with the same text count as one, and the first
                // is kept.
                distinctMap.putIfAbsent(filter.toString(), filter);
            }
        }
        Map<String, List<QFilter>> inFilterMap = new LinkedHashMap<>(8);
        for (QFilter filter : distinctMap.values()) {
            // Filters with nested conditions or other operators are never merged.
            if (isPlainInFilter(filter)) {
                inFilterMap.computeIfAbsent(filter.getProperty(), k -> new ArrayList<>(2)).add(filter);
            }
        }
        List<QFilter> result = new ArrayList<>(distinctMap.size());
        Set<String> mergedProps = new HashSet<>(8);
        for (QFilter filter : distinctMap.values()) {
            List<QFilter> sameProps = isPlainInFilter(filter) ? inFilterMap.get(filter.getProperty()) : null;
            // A property with a single plain filter keeps it unchanged.
            if (sameProps == null || sameProps.size() < 2) {
                result.add(filter);
            } else if (mergedProps.add(filter.getProperty())) {
                Set<Object> values = null;
                for (QFilter f : sameProps) {
                    Collection<Object> filterValues = getContainerValues(f.getValue());
                    if (values == null) {
                        values = new LinkedHashSet<>(filterValues);
                    } else {
                        // Only values common to all filters remain. in (1,2,3) and = 2 give in
                        // (2). With no common value the in list is empty.
                        values.retainAll(filterValues);
                    }
                }
                result.add(new QFilter(filter.getProperty(), "in", values));
            }
        }
        return result;
    }

    private static boolean isPlainInFilter(QFilter filter) {
        if (filter.getProperty() == null || filter.getCP() == null) {
            return false;
        }
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (nests != null && !nests.isEmpty()) {
            return false;
        }
        // Case and surrounding spaces in the operator are ignored, so " IN " counts.
        String cp = filter.getCP().trim().toLowerCase(Locale.ENGLISH);
        return "=".equals(cp) || "in".equals(cp);
    }

    public static String dumpQFilters(Collection<QFilter> srcFilters) {
        if (srcFilters == null) {
            return "null";
        }
        return srcFilters.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * A filter no row satisfies (ids are never 0).
     */
    public static QFilter getVoidFilter() {
        return new QFilter("id", "=", 0L);
    }

    /**
     * "(?,?,?)" with the given number of parameter holders.
     */
    public static String buildSQLParamHolder(int size) {
        return "(" + FIQFilterUtil.multiParamsSQL(size) + ")";
    }

    /**
     * " and field in (v1,v2)" with the values written into the text (strings quoted); empty when
     * there is no value.
     */
    public static String buildClause(String field, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        // Single quotes in strings are doubled, so a'b becomes 'a''b'. Other values use
        // String.valueOf.
        return values.stream().map(v -> v instanceof String ? "'" + ((String) v).replace("'", "''") + "'" : String.valueOf(v))
                .collect(Collectors.joining(",", " and " + field + " in (", ")"));
    }

    /**
     * Feeds each element of a collection, iterable or array value to the consumer; any other non-null
     * value is fed as it is.
     */
    public static void parseContainerValues(Object value, Consumer<Object> consumer) {
        if (value == null) {
            return;
        }
        // Iterable is tested first, so a collection is never passed as a single value. A String or
        // Map is passed whole.
        if (value instanceof Iterable) {
            for (Object v : (Iterable<?>) value) {
                consumer.accept(v);
            }
        } else if (value.getClass().isArray()) {
            // Reflection also handles primitive arrays. int[]{1,2} passes the boxed 1 and 2.
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                consumer.accept(Array.get(value, i));
            }
        } else {
            consumer.accept(value);
        }
    }

    public static Collection<Object> getContainerValues(Object value) {
        // A new list on each call. A null value gives an empty list.
        List<Object> result = new ArrayList<>(8);
        parseContainerValues(value, result::add);
        return result;
    }

    @Override
    public String toString() {
        return "QFilterBuilder" + dumpQFilters(filters);
    }

    /**
     * Decides whether a filter property is one to handle.
     */
    public interface FilterNameMatcher {
        boolean match(String name, boolean ignoreCase);
    }

    /**
     * Matches one of a fixed set of names.
     */
    public static class NamesFilterNameMatcher implements FilterNameMatcher {
        private final String[] names;

        public NamesFilterNameMatcher(String... names) {
            // A null array of names matches nothing.
            this.names = names == null ? new String[0] : names;
        }

        @Override
        public boolean match(String name, boolean ignoreCase) {
            if (name == null) {
                return false;
            }
            for (String n : names) {
                // A null entry among the names never matches, because name is not null here.
                if (ignoreCase ? name.equalsIgnoreCase(n) : name.equals(n)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Matches the whole name against a regular expression; the matcher of the last successful match
     * is kept so its groups can be read while the filter is handled.
     */
    public static class RegexFilterNameMatcher implements FilterNameMatcher {
        private final Pattern pattern;
        private final Pattern ignoreCasePattern;
        private Matcher matchCacheResult;

        public RegexFilterNameMatcher(String regex) {
            this.pattern = Pattern.compile(regex);
            // Both patterns are compiled once, so match does no compiling per call.
            this.ignoreCasePattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }

        @Override
        public boolean match(String name, boolean ignoreCase) {
            if (name == null) {
                return false;
            }
            Matcher matcher = (ignoreCase ? ignoreCasePattern : pattern).matcher(name);
            // matches requires the whole name to fit the pattern, not just a part.
            if (matcher.matches()) {
                // Only a successful match replaces the kept matcher. A failed match leaves the
                // previous one, so the state belongs to one caller at a time.
                matchCacheResult = matcher;
                return true;
            }
            return false;
        }

        public Matcher getMatchCacheResult() {
            return matchCacheResult;
        }
    }
}
