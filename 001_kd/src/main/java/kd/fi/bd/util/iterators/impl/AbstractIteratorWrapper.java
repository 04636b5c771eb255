/*
 * Base for iterators that read from a source object and yield another type; hasNext only reports
 * whether a source is set, and removal is always refused.
 */
package kd.fi.bd.util.iterators.impl;

import java.util.Iterator;

public abstract class AbstractIteratorWrapper<SOURCE, OUT> implements Iterator<OUT> {

    protected SOURCE valSource;

    protected boolean _hasValue;

    public AbstractIteratorWrapper(SOURCE valSource) {
        reset(valSource);
    }

    @Override
    public boolean hasNext() {
        return this._hasValue;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public void reset(SOURCE valSource) {
        this.valSource = valSource;
        // A null source means the iterator has no values at all.
        this._hasValue = valSource != null;
    }
}
