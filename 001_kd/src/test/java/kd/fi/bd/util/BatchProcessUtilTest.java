/*
 * Tests the BatchProcessUtil helpers, which cut a list into fixed-size batches in order.
 * batchProcess collects each batch's non-null result, and exist runs the check batch by batch
 * until one returns true.
 */
package kd.fi.bd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BatchProcessUtilTest {

    /**
     * Returns the list 1..n in order; it is empty for n of zero or less.
     */
    private static List<Integer> ints(int n) {
        List<Integer> list = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            list.add(i);
        }
        return list;
    }

    @Test
    public void batchProcessCutsTheCollectionAndDropsNullResults() {
        List<String> seen = new ArrayList<>();
        List<Integer> sums = BatchProcessUtil.batchProcess(3, ints(8), batch -> {
            seen.add(batch.toString());
            // Only full batches return a sum: 1+2+3=6 and 4+5+6=15. The last batch [7, 8] yields
            // null and is dropped.
            return batch.size() == 3 ? batch.stream().mapToInt(Integer::intValue).sum() : null;
        });
        assertEquals(Arrays.asList("[1, 2, 3]", "[4, 5, 6]", "[7, 8]"), seen);
        assertEquals(Arrays.asList(6, 15), sums);

        // no batch size: the configured default (1000) applies
        assertEquals(Arrays.asList(1000, 500), BatchProcessUtil.batchProcess(ints(1500), batch -> batch.size()));
    }

    @Test
    public void existStopsAtTheFirstMatchingBatch() {
        List<String> tested = new ArrayList<>();
        assertTrue(BatchProcessUtil.exist(2, ints(7), batch -> {
            tested.add(batch.toString());
            return batch.contains(4);
        }));
        // Once [3, 4] matches, the batches [5, 6] and [7] are never tested.
        assertEquals(Arrays.asList("[1, 2]", "[3, 4]"), tested);
        assertFalse(BatchProcessUtil.exist(2, ints(4), batch -> batch.contains(9)));
        // An empty list gives true even though the check would return false.
        assertTrue(BatchProcessUtil.exist(2, Collections.<Integer>emptyList(), batch -> false));
    }
}
