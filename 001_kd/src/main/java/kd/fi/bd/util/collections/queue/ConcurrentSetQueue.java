/*
 * Non-blocking Queue operations over the concurrent set, with insertion order used as queue order.
 * poll and peek check the atomic count first so they can return null without locking when the
 * queue is empty, then check again under the write lock. element and remove also return null on an
 * empty queue.
 */
package kd.fi.bd.util.collections.queue;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class ConcurrentSetQueue<E> extends ConcurrentSetCollection<E> implements Queue<E> {

    ConcurrentSetQueue(int capacity) {
        super(capacity);
    }

    @Override
    public boolean offer(E e) {
        return super.offer(e);
    }

    @Override
    public E poll() {
        AtomicInteger count = this.count;
        if (count.get() == 0) {
            return null;
        }
        E result = null;
        int prevCnt = -1;
        ReentrantReadWriteLock.WriteLock writeLock = this.writeLock;
        writeLock.lock();
        try {
            if (count.get() > 0 && set.remove(result = set.iterator().next())) {
                prevCnt = count.getAndDecrement();
            }
        } finally {
            writeLock.unlock();
        }
        // Waiters are woken after the lock is released. Consumers are woken if elements remain
        // (prevCnt above 1), and producers when prevCnt is within capacity.
        if (prevCnt >= 0) {
            if (prevCnt > 1) {
                signalNotEmpty();
            }
            if (prevCnt <= capacity) {
                signalNotFull();
            }
        }
        return result;
    }

    @Override
    public E element() {
        E x = peek();
        return x != null ? x : null;
    }

    @Override
    public E peek() {
        return (count.get() <= 0) ? null : doWriteLockOperation(() -> count.get() > 0 ? set.iterator().next() : null);
    }

    @Override
    public E remove() {
        E x = poll();
        return x != null ? x : null;
    }
}
