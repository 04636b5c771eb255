/*
 * Tests the batching iterators. BaseBufferedIterator cuts a source into arrays of a fixed or
 * context-given size, and BufferedIterator also converts each value with its sequence number.
 * BatchProcessIterator feeds values into a shared context and hands that context to a batch
 * function, stopping when the function returns false. drain turns each batch into a list so whole
 * runs compare at once.
 */
package kd.fi.bd.util.iterators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.fi.bd.util.iterators.impl.ArrayBufferContextWrapper;
import kd.fi.bd.util.iterators.impl.BaseBufferedIterator;
import kd.fi.bd.util.iterators.impl.BatchProcessIterator;
import kd.fi.bd.util.iterators.impl.BufferedIterator;

public class IteratorsTest {

    /**
     * Returns 1 to n, or an empty list for n below 1.
     */
    private static List<Long> longs(int n) {
        List<Long> list = new ArrayList<>();
        for (long i = 1; i <= n; i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * Reads until hasNext is false; a null batch stays null so the assertions can see it.
     */
    private static <T> List<List<T>> drain(java.util.Iterator<T[]> it) {
        List<List<T>> batches = new ArrayList<>();
        while (it.hasNext()) {
            T[] batch = it.next();
            batches.add(batch == null ? null : new ArrayList<>(Arrays.asList(batch)));
        }
        return batches;
    }

    @Test
    public void baseBufferedIteratorCutsBatchesAndSkipsNulls() {
        // Worked case with batch size 3: the two nulls are skipped, so nine inputs give [1, 2, 3],
        // [4, 5, 6] and [7].
        List<Long> src = new ArrayList<>(Arrays.asList(1L, null, 2L, 3L, 4L, null, 5L, 6L, 7L));
        BaseBufferedIterator<Long> it = new BaseBufferedIterator<>(src.iterator(), 3);
        Long[] first = it.next();
        assertArrayEquals(new Long[]{1L, 2L, 3L}, first);
        assertEquals(Arrays.asList(Arrays.asList(4L, 5L, 6L), Collections.singletonList(7L)), drain(it));
        // An empty source gives no batch at all, not an empty one.
        assertFalse(new BaseBufferedIterator<>(Collections.<Long>emptyList().iterator(), 3).hasNext());

        // an external context decides the batch size
        assertEquals(Arrays.asList(longs(4), Arrays.asList(5L)),
                drain(new BaseBufferedIterator<>(longs(5).iterator(), new ArrayBufferContextWrapper<Long, Long>(new Long[4]))));
    }

    @Test
    public void baseBufferedIteratorTakesValuesOfSiblingClasses() {
        // Integers, a Long and a BigDecimal go into the same batches unchanged.
        List<Number> src = Arrays.asList(1, 2L, new BigDecimal("3"), 4);
        assertEquals(Arrays.asList(Arrays.asList(1, 2L, new BigDecimal("3")), Collections.singletonList(4)),
                drain(new BaseBufferedIterator<>(src.iterator(), 3)));
    }

    @Test
    public void bufferedIteratorConvertsAndDropsNullsUnlessKept() {
        // The converter gets a running sequence and the value, and returns null for multiples of
        // 3. With false those nulls are dropped, but the sequence still counts them, hence 3:4
        // after 1:2. Batches follow the two-slot array.
        BufferedIterator<String, Long> it = IteratorBuilder.createBufferedIterator(longs(7).iterator(), () -> new String[2],
                (seq, v) -> v % 3 == 0 ? null : seq + ":" + v, false);
        assertEquals(Arrays.asList(Arrays.asList("0:1", "1:2"), Arrays.asList("3:4", "4:5"), Arrays.asList("6:7")), drain(it));

        // With true, the null for 2 stays in its batch: [1, null], then [3].
        BufferedIterator<String, Long> keep = IteratorBuilder.createBufferedIterator(longs(3).iterator(), () -> new String[2],
                (seq, v) -> v == 2L ? null : String.valueOf(v), true);
        assertEquals(Arrays.asList(Arrays.asList("1", null), Arrays.asList("3")), drain(keep));
    }

    @Test
    public void batchProcessIteratorFlushesEachFullBatchAndTheTail() {
        List<Long> buffer = new ArrayList<>();
        List<String> flushed = new ArrayList<>();
        // buffer is the context shared by all batches. The element function adds each value to it,
        // and the batch function records it, then clears it; without the clear, each batch would
        // also hold the earlier values.
        BatchProcessIterator<List<Long>, Long> it = IteratorBuilder.createBatchProcessIterator(3, longs(7).iterator(), buffer,
                (seq, pair) -> pair.getKey().add(pair.getValue()),
                (batchSeq, ctx) -> {
                    flushed.add(batchSeq + "=" + ctx);
                    ctx.clear();
                    return true;
                });
        while (it.hasNext()) {
            it.processNextBatch();
        }
        // Batches are numbered from 0; once the source is spent, processNextBatch returns false.
        assertEquals(Arrays.asList("0=[1, 2, 3]", "1=[4, 5, 6]", "2=[7]"), flushed);
        assertFalse(it.processNextBatch());

        // a false from the batch function stops reading
        flushed.clear();
        // With batch size 2, batch 0 returns true and batch 1 returns false, so 5, 6 and 7 are
        // never flushed.
        it = new BatchProcessIterator<>(2, longs(7).iterator(), buffer, (seq, pair) -> pair.getKey().add(pair.getValue()),
                (batchSeq, ctx) -> {
                    flushed.add(String.valueOf(ctx));
                    ctx.clear();
                    return batchSeq < 1;
                });
        while (it.hasNext()) {
            it.processNextBatch();
        }
        assertEquals(Arrays.asList("[1, 2]", "[3, 4]"), flushed);
    }
}
