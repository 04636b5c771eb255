/*
 * A Collection view of the concurrent set. Every read or write of the underlying LinkedHashSet
 * runs under the exclusive lock, while size and isEmpty read only the atomic count. Count is
 * changed only inside the lock, and by exactly the number of elements added or removed, which
 * keeps it equal to the set's size. Adding behaves like a set, so null and duplicates are refused,
 * and a successful add wakes threads waiting on the base class's monitors.
 */
package kd.fi.bd.util.collections.queue;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ConcurrentSetCollection<E> extends AbstractConcurrentSet<E> implements Collection<E> {

    ConcurrentSetCollection(int capacity) {
        super(capacity);
    }

    @Override
    public int size() {
        return count.get();
    }

    @Override
    public void clear() {
        doWriteLockOperation(true, () -> {
            set.clear();
            count.set(0);
            return true;
        });
    }

    @Override
    public boolean isEmpty() {
        return count.get() == 0;
    }

    public boolean offer(E e) {
        if (e == null) {
            return false;
        }
        AtomicInteger count = this.count;
        // Unlocked fast path for a full set. Capacity is checked again under the lock because
        // another producer may fill the set in between.
        if (count.get() == capacity) {
            return false;
        }
        // The lock is taken without interruption, so the operation always runs and its Integer
        // result is never null when unboxed here. The value is the count before the add, or -1 if
        // nothing was added.
        int addCnt = doWriteLockOperation(false, () -> {
            if (!set.contains(e) && count.get() < capacity && set.add(e)) {
                return count.getAndIncrement();
            }
            return -1;
        });
        if (addCnt >= 0) {
            if (addCnt + 1 < capacity) {
                signalNotFull();
            }
            if (addCnt == 0) {
                signalNotEmpty();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean add(E e) {
        return offer(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        if (c != null && !c.isEmpty()) {
            if (c == this) {
                throw new IllegalArgumentException();
            }
            boolean modified = false;
            for (E e : c) {
                if (add(e)) {
                    modified = true;
                }
            }
            return modified;
        }
        return false;
    }

    @Override
    public boolean remove(Object o) {
        if (o == null) {
            return false;
        }
        return doWriteLockOperation(true, () -> {
            if (set.remove(o)) {
                count.decrementAndGet();
                return true;
            }
            return false;
        });
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        if (c == null) {
            return false;
        }
        return doWriteLockOperation(() -> {
            // Intersecting c with the set first means buf holds exactly the elements that will be
            // removed, so count drops by the right amount. For example, c = {a, b, x} against {a,
            // b, c} gives buf {a, b}, and count falls by 2.
            LinkedHashSet<?> buf = new LinkedHashSet<>(c);
            buf.retainAll(set);
            if (!buf.isEmpty() && set.removeAll(buf)) {
                count.getAndAdd(-buf.size());
                return true;
            }
            return false;
        });
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return doWriteLockOperation(() -> {
            // buf becomes the elements of the set that are not in c, which are the ones to drop.
            // Its size is subtracted from count.
            LinkedHashSet<E> buf = new LinkedHashSet<>(set);
            buf.removeAll(c);
            if (!buf.isEmpty() && set.removeAll(buf)) {
                count.getAndAdd(-buf.size());
                return true;
            }
            return false;
        });
    }

    @Override
    public boolean contains(Object o) {
        if (o == null) {
            return false;
        }
        // Even lookups take the lock, since LinkedHashSet itself does not tolerate concurrent
        // modification.
        return doWriteLockOperation(() -> set.contains(o));
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return doWriteLockOperation(() -> set.containsAll(c));
    }

    @Override
    public Iterator<E> iterator() {
        // Iterates over a copy, so later changes to the set are not seen, and the iterator's
        // remove throws UnsupportedOperationException.
        return new CopyOnWriteArrayList<>(set).iterator();
    }

    @Override
    public Object[] toArray() {
        return doWriteLockOperation(set::toArray);
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return doWriteLockOperation(() -> set.toArray(a));
    }
}
