package kd.fi.bd.util.iterators.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks every combination of one value from each array, like an odometer over the index
 * sequence: the last array changes fastest. Values {1,2} and {3} give (1,3) then (2,3). No array,
 * or an empty array, gives no combination.
 */
public class IntArraySequenceIterator implements Iterator<Object[]> {

    private final Object[][] valueArrays;

    private final int[] indexes;

    private boolean hasNext;

    public IntArraySequenceIterator(Object[][] valueArrays) {
        this.valueArrays = valueArrays;
        this.indexes = new int[valueArrays.length];
        // Zero arrays give no combination, and a null array counts the same as an empty one, so
        // both stop the walk before next() is first called.
        this.hasNext = valueArrays.length > 0;
        for (Object[] values : valueArrays) {
            if (values == null || values.length == 0) {
                this.hasNext = false;
                break;
            }
        }
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    /**
     * A new array on each call, so the caller may keep it.
     */
    @Override
    public Object[] next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        Object[] current = new Object[valueArrays.length];
        for (int i = 0; i < valueArrays.length; i++) {
            current[i] = valueArrays[i][indexes[i]];
        }
        // 进位到下一组合
        int pos = valueArrays.length - 1;
        while (pos >= 0) {
            // Carry from the right. With lengths {2,3}, indexes (0,2) step to (1,0). After (1,2)
            // every index rolls over to 0 and pos reaches -1.
            if (++indexes[pos] < valueArrays[pos].length) {
                break;
            }
            indexes[pos] = 0;
            pos--;
        }
        // A pos of -1 means the combination just built was the last one.
        hasNext = pos >= 0;
        return current;
    }
}
