/*
 * Walks an array, or a window of it given a start and a count. The reset methods let one instance
 * move to another array, or restart at a new position, without allocating a new iterator.
 */
package kd.fi.bd.util.iterators.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator<E> implements Iterator<E> {

    private E[] sourceArray;

    private int pos;

    private int size;

    public ArrayIterator(E[] array) {
        this.reset(array);
    }

    public ArrayIterator(E[] array, int startPos, int endPos) {
        this.reset(array, startPos, endPos);
    }

    @Override
    public E next() {
        if (this.pos < this.size) {
            return this.sourceArray[this.pos++];
        }
        throw new NoSuchElementException("No more elements: " + this.pos + " / " + this.size);
    }

    @Override
    public boolean hasNext() {
        return this.pos < this.size;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public void reset(E[] array) {
        this.sourceArray = array;
        // A null array gets size -1, so hasNext is false at once.
        this.size = array != null ? array.length : -1;
        this.pos = 0;
    }

    public void reset(E[] array, int startPos, int endPos) {
        this.pos = startPos;
        if(startPos < 0) {
            throw new IllegalArgumentException("Position must greater or equal to 0!");
        }
        if(endPos < 0) {
            // A negative end position means "to the end"; the count is taken from
            // startPos, e.g. length 10, start 3 gives 7.
            endPos = array.length - startPos;
        } else {
            // endPos is a count from startPos, capped at what remains. With length 10 and start 3,
            // endPos 4 gives size 7 and endPos 20 gives size 10.
            endPos = Math.min(array.length - startPos, endPos);
        }
        this.sourceArray = array;
        this.size = startPos + endPos;
    }

    public void reset(int startPos) {
       // Only the position moves; the array and size are kept.
       this.pos = startPos;
       if(startPos < 0) {
           throw new IllegalArgumentException("Position must greater or equal to 0!");
       }
    }
}
