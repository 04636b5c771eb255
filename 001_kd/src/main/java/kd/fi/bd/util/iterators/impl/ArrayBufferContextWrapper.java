/*
 * Stores batch values by position in a typed array. The array is either passed in, which fixes the
 * batch size to its length, or built later from the first value's class. toArray and iterator read
 * back only the filled part.
 */
package kd.fi.bd.util.iterators.impl;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;

import kd.fi.bd.util.iterators.AbstractBufferContextWrapper;

public class ArrayBufferContextWrapper<SRC, OUT> extends AbstractBufferContextWrapper<OUT[], SRC, OUT> {

    public ArrayBufferContextWrapper(OUT[] batchBufferRef, boolean skipNullValue) {
        super(batchBufferRef, skipNullValue);
        this.bufferSize = batchBufferRef.length;
    }

    public ArrayBufferContextWrapper(OUT[] batchBufferRef) {
        this(batchBufferRef, true);
    }

    protected ArrayBufferContextWrapper(int bufferSize, boolean skipNullValue) {
        // With no array given, each value passes through the convert function unchanged, cast to
        // OUT.
        super(skipNullValue, (seq, val) ->  (OUT)val);
        this.bufferSize = bufferSize;
    }

    public ArrayBufferContextWrapper(int bufferSize) {
        this(bufferSize, true);
    }

    protected void lazyInitBatchBuffer(OUT sourceVal, int batchSize) {
        if(sourceVal == null) {
            throw new IllegalArgumentException("Source Value cannot be null!");
        }
        if(batchSize <= 0) {
            throw new IllegalArgumentException("Batch Size must greater than 0");
        }
        // The array component type comes from the first value; addValueIntoBuffer widens it for
        // later values of a sibling class.
        super.lazyInitBuffer((OUT[])Array.newInstance(sourceVal.getClass(), batchSize), batchSize);
    }

    @Override
    protected boolean addValueIntoBuffer(int pos, OUT newValue) {
        // A value the array type does not hold widens the array to the nearest superclass of both.
        Class<?> type = this.bufferContext.getClass().getComponentType();
        // Walks up superclasses until one accepts the value, and Object accepts any value, so the
        // loop ends. For example, a String[] given an Integer widens to Object[]. A null value is
        // stored with no widening.
        while (newValue != null && !type.isInstance(newValue)) {
            type = type.getSuperclass();
        }
        if (type != this.bufferContext.getClass().getComponentType()) {
            // The copy keeps the length and the entries, so values already written stay at their
            // positions.
            this.bufferContext = Arrays.copyOf(this.bufferContext, this.bufferContext.length,
                    (Class<? extends OUT[]>) Array.newInstance(type, 0).getClass());
        }
        this.bufferContext[pos] = newValue;
        return true;
    }

    @Override
    public int size() {
        // Reports the array length, not how many values were written.
        return this.bufferContext.length;
    }

    @Override
    public boolean isEmpty() {
        return this.bufferContext == null || this.bufferContext.length < 1;
    }

    @Override
    public void clear() {
        Arrays.fill(this.bufferContext, null);
    }

    @Override
    public OUT[] toArray() {
        // currentPos[1] acts as the filled count. A full buffer is returned as the same array; a
        // partial one is copied to that length, so 2 of 3 gives a length-2 array.
        if (this.currentPos[1] >= this.bufferContext.length) {
            return this.bufferContext;
        }
        return Arrays.copyOf(this.bufferContext, this.currentPos[1]);
    }

    @Override
    public Iterator<OUT> iterator() {
        // getCurrentSeqNum() is passed as the end, which ArrayIterator treats as a count capped at
        // the array length.
        return new ArrayIterator<>(this.bufferContext, 0, getCurrentSeqNum());
    }
}
