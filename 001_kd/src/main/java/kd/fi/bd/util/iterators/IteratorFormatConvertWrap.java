/*
 * Iterator adapter that converts each source element with a function that receives its sequence
 * number. With keepNullValue set, conversion happens in next and null results are returned.
 * Otherwise hasNext reads ahead, converts, and caches the first non-null result in currentBuffer,
 * skipping nulls. reset swaps in a new source and clears the counters so an instance can be
 * reused.
 */
package kd.fi.bd.util.iterators;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.BiFunction;

public class IteratorFormatConvertWrap<IN, OUT> implements Iterator<OUT> {
    
    /**
     * 原始数据来源
     */
    protected Iterator<IN> sourceIterator;
    protected BiFunction<Long, IN, OUT> formatConvertFunc;
    
    /**
     * 是否允许拷贝空值
     * 对于空值是否拷贝，则为双向，即如果允许拷贝的话，就不会忽略空值。
     */
    protected boolean keepNullValue;
    protected long currentPos;
    protected long iteratorCnt;
    protected boolean _hasValue;
    /**
     * True while currentBuffer holds a converted value that next has not yet returned.
     */
    protected boolean needMoveNext;
    protected OUT currentBuffer;
    
    /**
     *
     * @param sourceIterator Iterator ,数据源
     * @param formatConvertFunc Function ,转换函数
     * @param keepNullValue Boolean 拷贝空值
     *                      对于空值是否拷贝，则为双向，即如果允许拷贝的话，就不会忽略空值。
     */
    public IteratorFormatConvertWrap(final Iterator<IN> sourceIterator, final BiFunction<Long, IN, OUT> formatConvertFunc, final boolean keepNullValue) {
        this.formatConvertFunc = formatConvertFunc;
        if (null == formatConvertFunc) {
            throw new IllegalArgumentException("Convert Function cannot be null!");
        }
        this.keepNullValue = keepNullValue;
        reset(sourceIterator);
    }
    
    /**
     *
     * @param sourceIterator Iterator ,数据源
     * @param formatConvertFunc Function ,转换函数
     */
    public IteratorFormatConvertWrap(final Iterator<IN> sourceIterator, final BiFunction<Long, IN, OUT> formatConvertFunc) {
        this(sourceIterator, formatConvertFunc, false);
    }
    
    @Override
    public boolean hasNext() {
        // 如果允许空值进行拷贝，则直接查看数据源是否存在值
        if (keepNullValue) {
            // In keep-null mode nothing is prefetched; the source alone decides.
            return _hasValue && sourceIterator.hasNext();
        }
        // 不允许拷贝空值，查看原数据是否存在，并准备好buff值
        while (!needMoveNext && _hasValue) {
            if (sourceIterator.hasNext()) {
                // iteratorCnt counts every source element, dropped ones included, so the converter
                // sees the source index.
                currentBuffer = formatConvertFunc.apply(iteratorCnt++, sourceIterator.next());
                needMoveNext = (null != currentBuffer);
            } else {
                break;
            }
            
        }
        return needMoveNext;
    }
    
    @Override
    public OUT next() {
        if (hasNext()) {
            if (keepNullValue) {
                return formatConvertFunc.apply(currentPos++, sourceIterator.next());
            }
            // Clearing the flag makes the next hasNext fetch a fresh value instead of returning
            // the cached one again.
            needMoveNext = false;
            return currentBuffer;
        } else {
            throw new IndexOutOfBoundsException("EOF");
        }
    }
    
    /**
     * 重置指针并放置新的迭代器
     * @param sourceIterator Iterator<IN> 原始数据集迭代器
     */
    public void reset(final Iterator<IN> sourceIterator) {
        this.sourceIterator = sourceIterator;
        // A null source makes the wrapper empty in both modes.
        this._hasValue = (null != sourceIterator);
        this.currentPos = 0;
        this.iteratorCnt = 0;
        this.needMoveNext = false;
    }
    
    public static void main(String[] args) {
        final Integer[] testArray = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Odd values convert to null and are skipped, so this prints 0, 2, 4, 6 and 8.
        final IteratorFormatConvertWrap<Integer, Integer> it = new IteratorFormatConvertWrap<>(Arrays.asList(testArray).iterator(), (seq, v) -> v % 2 == 0 ? v : null, false);
        while (it.hasNext()) {
            System.out.println(it.next());
        }
    }
}
