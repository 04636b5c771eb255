/*
 * Turns a source iterator into a sequence of output arrays, with a buffer context doing both the
 * conversion of each value and the batching. next feeds source values to the context one at a time
 * until its addValue reports true or the source runs out. It then returns whatever
 * resetToNextBatch gives back. hasNext is false once the source is null or exhausted.
 */
package kd.fi.bd.util.iterators.impl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.iterators.IBufferContextWrapper;

/**
 * IteratorWrapper with convertible buffer context, auto translate data into array of buffer from
 * Source data, and return it when buffer be fill-up.
 *
 */
public class ConvertibleBufferedIterator<SRC, OUTPUT> extends AbstractIteratorWrapper<Iterator<SRC>, OUTPUT[]> {

    /**
     * Supplied by the caller and kept for the iterator's whole life; every batch passes through
     * it.
     */
    protected IBufferContextWrapper<SRC, OUTPUT> _bufferContext;

    public ConvertibleBufferedIterator(Iterator<SRC> sourceIterator, IBufferContextWrapper<SRC, OUTPUT> buffer) {
        super(sourceIterator);
        this._bufferContext = buffer;
    }

    @Override
    public boolean hasNext() {
        return this._hasValue && this.valSource.hasNext();
    }

    @Override
    public OUTPUT[] next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException("No more elements!");
        }

        int pos = 0;

        // Read values from sub-iterator
        while (this.valSource.hasNext()) {
            // A true result ends this batch, and the values left in the source wait for the next
            // call.
            if (this._bufferContext.addValue(this.valSource.next())) {
                break;
            }
        }
        return this._bufferContext.resetToNextBatch();
    }

    public static void main(String[] args) {
        List<String> source = new LinkedList<>();
        for (int i = 0; i < 10; i++) {
            source.add("Test-" + i);
        }
        PairTuple<Integer, String>[] buffer = new PairTuple[3];
        ArrayBufferContextWrapper<String, PairTuple<Integer, String>> wrapper = new ArrayBufferContextWrapper<>(buffer, true);
        // Each value is paired with the idx the wrapper passes, and the pair is what lands in the
        // buffer.
        wrapper.setFormatConvertFunc((idx, val) -> new PairTuple<>(idx, val));
        ConvertibleBufferedIterator<String, PairTuple<Integer, String>> bufferedIterator =
                new ConvertibleBufferedIterator<>(source.iterator(), wrapper);
        while (bufferedIterator.hasNext()) {
            System.out.println(Arrays.deepToString(bufferedIterator.next()));
        }

    }
}
