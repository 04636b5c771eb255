package kd.fi.bd.util.iterators.impl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Iterator with cache, with convertor function
 * provide user to transform each result of iterator and returns optimized result
 * from a specified size of cached buffer.
 * <p>
 * Null values produced by the convertor are dropped while flag of
 * keep-null-value be False.
 *
 * @param <E> Source Value Type
 * @param <T> Target Value Type
 */
public class BufferedIterator<T, E> implements Iterator<T[]> {

    /**
     * Taken from the created buffer's length, which is the cap on values per batch.
     */
    private int batchSize;

    private Iterator<E> sourceIterator;

    /**
     * Line Count.
     */
    private int _currentDataSeqNum;

    /**
     * Batch Count
     */
    private int _currentBatchSeqNum;

    private BiFunction<Integer, E, T> convertor;

    private T[] _outputBuffer;

    private boolean _hasValue;
    /**
     * Whether null values returned by the convertor are kept in the output.
     */
    private boolean keepNullValue;

    /**
     * @param sourceIterator Source Iterator
     * @param bufferCreator  Buffer Creator
     * @param convertor      Transform function
     * @param keepNullValue  If remain Transform null value
     */
    public BufferedIterator(Iterator<E> sourceIterator, Supplier<T[]> bufferCreator,
                            BiFunction<Integer, E, T> convertor, boolean keepNullValue) {
        this.sourceIterator = sourceIterator;
        this._hasValue = sourceIterator != null;
        this.convertor = convertor;
        // The supplier runs once; every full batch returns this same array, so callers must copy
        // it before the next call.
        this.batchSize = (this._outputBuffer = bufferCreator.get()).length;
        this.keepNullValue = keepNullValue;
        this._currentDataSeqNum = 0;
        this._currentBatchSeqNum = 0;
    }

    /**
     * @param sourceIterator Source Iterator
     * @param bufferCreator  Buffer Creator
     * @param convertor      Transform function
     */
    public BufferedIterator(Iterator<E> sourceIterator, Supplier<T[]> bufferCreator, BiFunction<Integer, E, T> convertor) {
        this(sourceIterator, bufferCreator, convertor, false);
    }

    @Override
    public boolean hasNext() {
        return this._hasValue && this.sourceIterator.hasNext();
    }

    /**
     * Transform a source value then save it to a buffer, and return the buffer
     * as next() stated.
     *
     * @return buffer of transformed values
     */
    @Override
    @SuppressWarnings("unchecked")
    public T[] next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException("No more elements!");
        }

        // Buffer & position
        int pos = 0;
        // Holds the converted value; nulls are dropped unless keepNullValue is set.
        T buf;

        // Read values from sub-iterator
        while (this.sourceIterator.hasNext()) {

            // The sequence number counts source items, including those whose converted value is
            // dropped.
            if ((buf = this.convertor.apply(this._currentDataSeqNum++, this.sourceIterator.next()))
                    == null && !this.keepNullValue) {
                continue;
            }

            this._outputBuffer[pos++] = buf;
            if (pos >= this.batchSize) {
                // A full batch returns the shared buffer itself, overwritten on the next call.
                return this._outputBuffer;
            }
        }

        // A partial tail is copied, e.g. 10 items in batches of 3 give a last array of length 1.
        // Returns null when every remaining value converted to a dropped null.
        return pos > 0 ? Arrays.copyOf(this._outputBuffer, pos) : null;
    }

    public void reset(Iterator<E> sourceIterator) {
        // Clears old values so a new source never returns values from the previous one.
        for (int i = 0; i < this._outputBuffer.length; i++) {
            this._outputBuffer[i] = null;
        }
        this.sourceIterator = sourceIterator;
        this._hasValue = sourceIterator != null;
        this._currentDataSeqNum = 0;
        this._currentBatchSeqNum = 0;
    }

    public static void main(String[] args) {
        List<String> source = new LinkedList<>();
        for (int i = 0; i < 10; i++) {
            source.add("Test-" + i);
        }
        BufferedIterator<String, String> bufferedIterator = new BufferedIterator<>(source.iterator(), () -> new String[3],
                (i, v) -> v, true);
        while (bufferedIterator.hasNext()) {
            System.out.println(Arrays.deepToString(bufferedIterator.next()));
        }
    }
}
