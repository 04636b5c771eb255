package kd.fi.bd.util.iterators.impl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;

import kd.fi.bd.model.common.PairTuple;

/**
 * Iterator that with extends functions allow to process & transform data
 * in a fixed size of batches. It can be processed as a pack, or one by one.
 * User need to preset a transform function first, then call processNextBatch()
 * to execute transform in batch.
 *
 */
public class BatchProcessIterator<T, E> {

    /**
     * Number of source items handed to buffedFunc before batchProcessingFunc runs once.
     */
    private int batchSize;

    private Iterator<E> sourceIterator;

    private BiFunction<Integer, PairTuple<T, E>, Boolean> buffedFunc;

    private BiFunction<Integer, T, Boolean> batchProcessingFunc;

    /**
     * Context Object, use to accept batches from multi-seq operation.
     */
    private T _batchProcessContext;

    /**
     * Current source data sequence number.
     */
    private int _currentDataSeqNum;

    /**
     * Current batch processing sequence number.
     */
    private int _currentBatchSeqNum;

    /**
     * Reference holder of PairTuple, attach and transfer batch context,
     * source data, sequence number info across multi-sequence methods.
     */
    private PairTuple<T, E> _dataPairWrap;

    /**
     * Indicator of source data can be read,
     * Or process can be terminated by {@code BiFunction<Integer, T, Boolean> batchProcessingFunc}.
     */
    private boolean _hasValue;

    /**
     * Constructor, need a fixed-length batch context that related to
     * add stage & processing stage.
     *
     * @param batchSize           fixed size of batch, need greater than 0
     * @param sourceIterator      source data iterator.
     * @param batchProcessContext preset batch context, reuse it across all batches.
     * @param buffedFunc          Tuple Buffer function[Cache], need return boolean.
     * @param batchProcessingFunc Pass batch to next step for execute, need return boolean.
     */
    public BatchProcessIterator(int batchSize, Iterator<E> sourceIterator, T batchProcessContext,
                                BiFunction<Integer, PairTuple<T, E>, Boolean> buffedFunc,
                                BiFunction<Integer, T, Boolean> batchProcessingFunc) {
        this.batchSize = batchSize;
        // The field is assigned before the check, but the constructor throws, so no instance ever
        // holds a size below 1.
        if (batchSize < 1) {
            throw new IllegalArgumentException("Batch Size must greater than 0!");
        }
        this.sourceIterator = sourceIterator;
        // A null source makes the iterator empty from the start instead of failing later.
        this._hasValue = sourceIterator != null;
        this.buffedFunc = buffedFunc;
        this.batchProcessingFunc = batchProcessingFunc;
        this._batchProcessContext = batchProcessContext;
        // One tuple is reused for every item; only its value is replaced, so callbacks must not
        // keep a reference to it.
        this._dataPairWrap = new PairTuple<>(batchProcessContext, null);
        this._currentDataSeqNum = 0;
        this._currentBatchSeqNum = 0;
    }

    /**
     * Indicator of source data availability.
     *
     * @return If have more source data.
     */
    public boolean hasNext() {
        return this._hasValue && this.sourceIterator.hasNext();
    }

    /**
     * Process the source data batch by batch. Returns false only if no source data is available;
     * otherwise returns true, also when all source data have been processed.
     * If {@code BiFunction<Integer, T, Boolean> batchProcessingFunc}
     * or {@code BiFunction<Integer, PairTuple<T, E>, Boolean> buffedFunc} returns false,
     * processing stops.
     *
     * @return False if there was no source data to process.
     */
    public boolean processNextBatch() {
        // Returns false only when there is nothing to read; all other paths return true.
        if (!this.hasNext()) {
            return false;
        }

        // Segmented storage pointer, it will reset every time to zero while during each batch processing.
        int pos = 0;

        // Transform stage...
        while (this._hasValue && this.sourceIterator.hasNext()) {

            // call back function to add tuple value in.
            if (!this.buffedFunc.apply(this._currentDataSeqNum++, this._dataPairWrap.setValue(this.sourceIterator.next()))) {
                // A false from buffedFunc stops reading after this item, but the item still counts
                // toward the current batch and is flushed below.
                this._hasValue = false;
            }

            // Runs every item to the end of the source in one call, firing batchProcessingFunc
            // after each batchSize items.
            pos++;
            // For 10 items and batch size 3, this fires after items 3, 6 and 9, and the tail flush
            // handles item 10.
            if (pos >= this.batchSize) {
                pos = 0;
                // call back function batchProcessingFunc to execute the transform; if it returns false,
                // iteration stops.
                if (!this.batchProcessingFunc.apply(this._currentBatchSeqNum++, this._batchProcessContext)) {
                    // A false from batchProcessingFunc stops at once; no tail flush happens
                    // because pos was just reset to zero.
                    this._hasValue = false;
                    return true;
                }
            }
        }

        // left data, this was finally operation on current source data.
        if (pos > 0 ) {
            // The tail batch's result is ignored because processing has ended anyway.
            this.batchProcessingFunc.apply(this._currentBatchSeqNum++, this._batchProcessContext);
        }
        return true;
    }

    /**
     * Keeps the same context and callbacks; clearing the context before reuse is the caller's job.
     */
    public void reset(Iterator<E> sourceIterator) {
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
        List<String> batchContext = new LinkedList<>();
        BatchProcessIterator<List<String>, String> batchIterator = new BatchProcessIterator<>(3, source.iterator(), batchContext,
                (seq, pair) -> batchContext.add(pair.getValue()),
                (batchseq, context) -> {
                    System.out.println(context);
                    // The context is reused across batches, so the processing callback empties it
                    // itself.
                    context.clear();
                    return true;
                });
        while (batchIterator.hasNext()) {
            batchIterator.processNextBatch();
        }
    }
}
