package kd.fi.bd.util.iterators.impl;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.orm.util.Assert;
import kd.fi.bd.util.iterators.IBufferContextWrapper;

/**
 * Buffered iterator which supports auto-identifying the value type
 * and customizing the buffered context via initBuffer() method.
 *
 */
public class BaseBufferedIterator<E> extends AbstractIteratorWrapper<Iterator<E>, E[]> {

    /**
     * Buffer Context Wrapper Object, responsible to transform
     * source iterator into batches and able to be customized for Buffering process.
     */
    protected IBufferContextWrapper<E, E> _bufferContext;

    /**
     * When set {@code needInitBuffer} be True, iterator will automatic
     * initialize an {@code ArrayBufferContextWrapper} on first time.
     */
    protected boolean needInitBuffer = true;

    /**
     * Default BatchSize, when {@code needInitBuffer} be True, initBuffer method
     * will use this as the result length of Default buffer.
     */
    protected int batchSize;

    /**
     * Optional parameter kept for initializing default Buffer. As same as constructor
     * of {@link ArrayBufferContextWrapper}(Value is true). If use BufferContext created
     * by external, this value will not work.
     */
    protected boolean skipNullValue;

    /**
     * Creates the default buffer lazily, on the first non-null value, with batchSize slots.
     */
    protected BaseBufferedIterator(Iterator<E> sourceIterator, int batchSize, boolean skipNullValue) {
        super(sourceIterator);
        this.batchSize = batchSize;
        this.skipNullValue = skipNullValue;
    }

    /**
     * Constructor, initialize Source Iterator and Default Batch Size.
     *
     * @param sourceIterator Source Iterator.
     * @param batchSize      Default batch size for route transform
     */
    public BaseBufferedIterator(Iterator<E> sourceIterator, int batchSize) {
        this(sourceIterator, batchSize, true);
    }

    /**
     * Constructor, initialize source iterator and initialized Buffer Context.
     *
     * @param sourceIterator Source Iterator
     * @param bufferContext external Buffer Context instance.
     */
    public BaseBufferedIterator(Iterator<E> sourceIterator, IBufferContextWrapper<E, E> bufferContext, boolean skipNullValue) {
        super(sourceIterator);
        this._bufferContext = bufferContext;
        if (bufferContext == null) {
            throw new IllegalArgumentException("Buffer Context cannot be null!");
        }
        // An external context that is not yet initialized still gets its array built from the
        // first value's class.
        this.needInitBuffer = !this._bufferContext.isBufferInitialized();
        this.batchSize = bufferContext.getBufferSize();
        this.skipNullValue = skipNullValue;
    }

    /**
     * Constructor, initialize source iterator and initialized Buffer Context.
     *
     * @param sourceIterator Source Iterator
     * @param bufferContext external Buffer Context instance.
     */
    public BaseBufferedIterator(Iterator<E> sourceIterator, IBufferContextWrapper<E, E> bufferContext) {
        this(sourceIterator, bufferContext, true);
    }

    @Override
    public boolean hasNext() {
        // The source is re-checked on every call, so hasNext turns false as soon as the source is
        // exhausted even after a partial batch.
        return this._hasValue && this.valSource.hasNext();
    }

    /**
     * Lazy-initialize function, auto-instantiation Buffer Context
     * base on Source Value Type.
     *
     * @param sourceVal Source values
     * @return Success
     */
    protected boolean initBuffer(Class sourceVal) {
        // Cleared first so the buffer is built only once per iterator; later values of another
        // class widen the array it starts from the first value's class.
        this.needInitBuffer = false;
        // Replaces any context passed to the constructor when that context was not yet
        // initialized.
        this._bufferContext = new ArrayBufferContextWrapper<>((E[])Array.newInstance(sourceVal, batchSize), skipNullValue);
        return true;
    }

    /**
     * Get next Batch Object.
     *
     * @return return batches from iterator until source data end.
     * @throws NoSuchElementException If No more elements available for batches.
     */
    @Override
    @SuppressWarnings("unchecked")
    public E[] next() {
        // Guarding here keeps an exhausted source from yielding an empty batch.
        if (!this.hasNext()) {
            throw new NoSuchElementException("No more elements!");
        }
        E valBuffer;
        // _bufferContext 是否reset，影响其addValue()方法的功能
        while (this.valSource.hasNext()) {
            // Nulls are always skipped here, whatever skipNullValue holds, because their class
            // cannot be used to size the buffer.
            if ((valBuffer = this.valSource.next()) == null) {
                continue;
            }
            if (this.needInitBuffer) {
                this.initBuffer(valBuffer.getClass());
            }
            // addValue returning true signals the buffer is full; stopping here leaves the
            // remaining source for the next call.
            if (this._bufferContext.addValue(valBuffer)) {
                break;
            }
        }
        // Emits whatever was collected, full or partial, and prepares the context for the
        // following batch.
        return this._bufferContext.resetToNextBatch();
    }

    /**
     * Demo: 10 items in batches of 3 give three full batches and one batch of 1; batches of 5 or
     * 10 divide evenly.
     */
    public static void main(String[] args) {
        List<String> source = new LinkedList<>();
        for (int i = 0; i < 10; i++) {
            source.add("Test-" + i);
        }
        System.out.println("Test 1: Direct buffer");
        BaseBufferedIterator<String> bufferedIterator = new BaseBufferedIterator<>(source.iterator(), 3);
        while(bufferedIterator.hasNext()) {
            String[] buffer = bufferedIterator.next();
            Assert.notNull(buffer);
            System.out.println(Arrays.deepToString(buffer));
        }
        System.out.println("\nTest 2: With Customized Buffer Context");
        ArrayBufferContextWrapper<String, String> wrapper = new ArrayBufferContextWrapper<>(4);
        bufferedIterator = new BaseBufferedIterator<>(source.iterator(), wrapper);
        while(bufferedIterator.hasNext()) {
            String[] buffer = bufferedIterator.next();
            Assert.notNull(buffer);
            System.out.println(Arrays.deepToString(buffer));
        }
        System.out.println("\nTest3: Source is Empty");
        bufferedIterator = new BaseBufferedIterator<>(Collections.EMPTY_LIST.iterator(), 3);
        Assert.isTrue(!bufferedIterator.hasNext());
        System.out.println("\nTest4: Source with equal size of batch");
        bufferedIterator = new BaseBufferedIterator<>(source.iterator(), 5);
        while(bufferedIterator.hasNext()) {
            String[] buffer = bufferedIterator.next();
            Assert.notNull(buffer);
            System.out.println(Arrays.deepToString(buffer));
        }
        System.out.println("\nTest5: Source with single batch");
        bufferedIterator = new BaseBufferedIterator<>(source.iterator(), 10);
        while(bufferedIterator.hasNext()) {
            String[] buffer = bufferedIterator.next();
            Assert.notNull(buffer);
            System.out.println(Arrays.deepToString(buffer));
        }
    }
}
