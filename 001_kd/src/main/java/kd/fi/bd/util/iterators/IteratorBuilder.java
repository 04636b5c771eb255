package kd.fi.bd.util.iterators;

import java.util.Iterator;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.iterators.impl.BatchProcessIterator;
import kd.fi.bd.util.iterators.impl.BufferedIterator;

/**
 * factory methods for building wrapped iterators
 */
public class IteratorBuilder {
    
    /**
     * to create a buffered iterator
     *
     * @param sourceIterator source wrap raw iterator
     * @param bufferCreator  used to create buff
     * @param convertor      method convert element in source to expect
     * @param keepNullValue  allow adding null value
     * @param <T>            buff type
     * @param <E>            iterator element
     * @return BufferedIterator buff iterator wrap
     */
    public static <T, E> BufferedIterator<T, E> createBufferedIterator(final Iterator<E> sourceIterator, final Supplier<T[]> bufferCreator, final BiFunction<Integer, E, T> convertor, final boolean keepNullValue) {
        // This is a thin factory; all buffering rules belong to BufferedIterator.
        return new BufferedIterator<>(sourceIterator, bufferCreator, convertor, keepNullValue);
    }
    
    /**
     * to create a batch process iterator using defined batch process function
     *
     * @param batchSize             process batch size
     * @param sourceIterator        raw iterator
     * @param batchProcessContext   batch processing context
     * @param buffedFunc            function for buff value
     * @param batchProcessingFunc   function for do batch process
     * @param <T>                   batch context type
     * @param <E>                   raw value type from raw iterator
     * @return                      batch process iterator
     */
    public static <T, E> BatchProcessIterator<T, E> createBatchProcessIterator(final int batchSize, final Iterator<E> sourceIterator, final T batchProcessContext, final BiFunction<Integer, PairTuple<T, E>, Boolean> buffedFunc, final BiFunction<Integer, T, Boolean> batchProcessingFunc) {
        // Arguments are passed in order to BatchProcessIterator; batch size, flushing and error
        // handling are decided there.
        return new BatchProcessIterator<>(batchSize, sourceIterator, batchProcessContext, buffedFunc, batchProcessingFunc);
    }
    
}
