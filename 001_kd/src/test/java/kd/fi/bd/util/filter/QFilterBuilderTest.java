/*
 * Tests QFilterBuilder's edits on lists of filters. modifyFilters hands each filter whose property
 * a matcher accepts to a function that returns a replacement, or null to drop it. removeQFilter
 * drops named properties, and mergeDuplicateFilters folds filters on the same property by
 * intersecting their values. The regex matcher keeps its last match, which the function reads
 * while it runs.
 */
package kd.fi.bd.util.filter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import kd.bos.orm.query.QFilter;

public class QFilterBuilderTest {

    @Test
    public void modifyFiltersRewritesOrDropsOnlyTheNamedProperties() {
        // The trailing null entry does not appear in any result.
        List<QFilter> src = Arrays.asList(new QFilter("org.id", "=", 1L), new QFilter("Period", "in", Arrays.asList(2L, 3L)),
                new QFilter("description", "like", "%x%"), null);

        // With ignore-case on, ORG.ID matches org.id and period matches Period. The function
        // renames org.id to org and returns null for Period, which drops it. description isn't
        // named and passes through unchanged.
        List<QFilter> renamed = QFilterBuilder.modifyFilters(src, true,
                f -> f.getProperty().startsWith("org") ? new QFilter("org", f.getCP(), f.getValue()) : null,
                "ORG.ID", "period").getFilters();
        assertEquals(2, renamed.size());
        assertEquals("org", renamed.get(0).getProperty());
        assertEquals(1L, renamed.get(0).getValue());
        assertEquals("description", renamed.get(1).getProperty());

        // exact names by default: "Period" is not "period"
        assertEquals(2, QFilterBuilder.removeQFilter(src, "org.id", "period").getFilters().size());

        // The named groups split a property under entries into the entry path and the rest. org
        // doesn't match, so the function sees only one filter.
        QFilterBuilder.RegexFilterNameMatcher matcher =
                new QFilterBuilder.RegexFilterNameMatcher("(?<main>entries\\.[a-z]+)\\.(?<sub>.*)");
        List<String> seen = new ArrayList<>();
        QFilterBuilder.modifyFilters(Arrays.asList(new QFilter("entries.account.number", "=", "1001"), new QFilter("org", "=", 1L)),
                false, f -> {
                    // getMatchCacheResult is read inside the function, where it still holds the
                    // match made for f.
                    seen.add(matcher.getMatchCacheResult().group("main") + "|" + matcher.getMatchCacheResult().group("sub"));
                    return f;
                }, matcher);
        assertEquals(Arrays.asList("entries.account|number"), seen);
    }

    @Test
    public void mergeDuplicateFiltersIntersectsTheValuesOfOneProperty() {
        // For org, {1,2,3} ∩ {2} ∩ {2,3} = {2}, kept as an in filter at org's first position,
        // whether the values came as a list, a single value or an array. The repeated period >= 5
        // collapses into one, and account stays as it was.
        List<QFilter> merged = QFilterBuilder.mergeDuplicateFilters(new ArrayList<>(Arrays.asList(
                new QFilter("org", "in", Arrays.asList(1L, 2L, 3L)),
                new QFilter("period", ">=", 5L),
                new QFilter("org", "=", 2L),
                new QFilter("period", ">=", 5L),
                new QFilter("org", "in", new Long[]{2L, 3L}),
                new QFilter("account", "=", 9L))));

        assertEquals(3, merged.size());
        assertEquals("org", merged.get(0).getProperty());
        assertEquals("in", merged.get(0).getCP());
        // getContainerValues reads the merged in value as a collection.
        assertEquals(new HashSet<>(Arrays.asList(2L)), new HashSet<>(QFilterBuilder.getContainerValues(merged.get(0).getValue())));
        assertEquals(">=", merged.get(1).getCP());
        assertEquals("account", merged.get(2).getProperty());
        assertEquals(9L, merged.get(2).getValue());

        // a filter with nests is not folded into the others
        QFilter nested = new QFilter("org", "=", 1L).or(new QFilter("org", "=", 4L));
        // The nested or filter is kept apart, so the plain org = 1 isn't merged into it and both
        // remain.
        assertEquals(2, QFilterBuilder.mergeDuplicateFilters(Arrays.asList(nested, new QFilter("org", "=", 1L))).size());
    }
}
