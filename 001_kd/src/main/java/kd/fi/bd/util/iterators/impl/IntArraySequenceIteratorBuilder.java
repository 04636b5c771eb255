/*
 * Gathers value arrays in the order they are added and passes them all to one new
 * IntArraySequenceIterator, so a null or empty array added here makes that iterator empty.
 */
package kd.fi.bd.util.iterators.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the value arrays, in order, for an IntArraySequenceIterator.
 */
public class IntArraySequenceIteratorBuilder {

    private final List<Object[]> valueArrays = new ArrayList<>(4);

    public IntArraySequenceIteratorBuilder addArrayValue(Object[] values) {
        valueArrays.add(values);
        return this;
    }

    public IntArraySequenceIterator build() {
        return new IntArraySequenceIterator(valueArrays.toArray(new Object[0][]));
    }
}
