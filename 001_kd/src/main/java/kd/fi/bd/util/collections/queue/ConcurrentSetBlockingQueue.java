/*
 * A blocking queue built on the insertion-ordered set. Elements leave in the order they were first
 * added, and an element equal to one already queued is not added again. Waits block on the
 * notEmptyFlag and notFullFlag monitors and re-check the atomic count after each wake-up. The
 * insertion or removal itself happens under the shared write lock. A negative timeout means
 * waiting without limit, and take and put are built on that.
 */
package kd.fi.bd.util.collections.queue;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConcurrentSetBlockingQueue<E> extends ConcurrentSetQueue<E> implements BlockingQueue<E> {

    public ConcurrentSetBlockingQueue(int capacity) {
        super(capacity);
    }

    public ConcurrentSetBlockingQueue() {
        // The no-argument form uses Integer.MAX_VALUE as the capacity, so offers wait only once
        // that many elements are held.
        this(Integer.MAX_VALUE);
    }

    @Override
    public int remainingCapacity() {
        return this.capacity - this.count.get();
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        E result = null;
        int prevCnt = -1;
        AtomicInteger count = this.count;
        ReentrantReadWriteLock.WriteLock writeLock = this.writeLock;
        boolean infiniteWait = timeout < 0;
        // Remaining wait budget in milliseconds, reduced by the elapsed time after each wait. For
        // example, a 1 s timeout whose first wait returns after 300 ms with nothing queued leaves
        // 700 ms.
        long waitTime = (timeout < 0) ? -1 : unit.toMillis(timeout);
        long lastStartTime = System.currentTimeMillis();
        while (true) {
            if (count.get() <= 0) {
                synchronized (notEmptyFlag) {
                    if (infiniteWait) {
                        // An unlimited wait sleeps at most 500 ms per round, so a notification
                        // sent before this thread reached wait delays it by no more than that
                        // before count is checked again.
                        notEmptyFlag.wait(500);
                        continue;
                    }
                    if (waitTime <= 0) {
                        break;
                    }
                    notEmptyFlag.wait(waitTime);
                    long newStartTime = System.currentTimeMillis();
                    waitTime -= newStartTime - lastStartTime;
                    lastStartTime = newStartTime;
                    continue;
                }
            } else {
                writeLock.lockInterruptibly();
                try {
                    // Count is checked again under the lock because another consumer may have
                    // emptied the set since the unlocked check. The head of the LinkedHashSet is
                    // the oldest element.
                    if (count.get() > 0 && set.remove(result = set.iterator().next())) {
                        prevCnt = count.getAndDecrement();
                    }
                } finally {
                    writeLock.unlock();
                }
            }
            if (result != null) {
                if (prevCnt >= 0) {
                    // If more than one element was held before the removal, some remain, so other
                    // waiting consumers are woken. If the set was full (prevCnt equal to
                    // capacity), it now has room, so producers are woken.
                    if (prevCnt > 1) {
                        signalNotEmpty();
                    }
                    if (prevCnt == capacity) {
                        signalNotFull();
                    }
                }
                break;
            } else if (!infiniteWait) {
                long newStartTime = System.currentTimeMillis();
                waitTime -= newStartTime - lastStartTime;
                lastStartTime = newStartTime;
                if (waitTime <= 0) {
                    return null;
                }
            }
        }
        return result;
    }

    @Override
    public E take() throws InterruptedException {
        // A negative timeout selects the unlimited wait in poll.
        return poll(-1, TimeUnit.MILLISECONDS);
    }

    @Override
    public void put(E newElement) throws InterruptedException {
        // offer with a negative timeout returns only after the element has been added, or throws
        // on interrupt.
        while (!offer(newElement, -1, TimeUnit.MILLISECONDS)) {
            LockSupport.parkNanos(1000L * 1000L);
        }
    }

    @Override
    public boolean offer(E newElement, long timeout, TimeUnit unit) throws InterruptedException {
        // Null is refused because poll uses null to mean that nothing was taken.
        if (newElement == null) {
            return false;
        }

        int prevCnt = -1;
        AtomicInteger count = this.count;
        ReentrantReadWriteLock.WriteLock writeLock = this.writeLock;
        boolean infiniteWait = timeout < 0;
        long waitTime = (timeout < 0) ? -1 : unit.toMillis(timeout);
        long lastStartTime = System.currentTimeMillis();
        while (true) {
            if (count.get() >= capacity) {
                synchronized (notFullFlag) {
                    if (infiniteWait) {
                        notFullFlag.wait(500);
                        continue;
                    }
                    if (waitTime <= 0) {
                        break;
                    }
                    notFullFlag.wait(waitTime);
                    long newStartTime = System.currentTimeMillis();
                    waitTime -= newStartTime - lastStartTime;
                    lastStartTime = newStartTime;
                    continue;
                }
            }
            writeLock.lockInterruptibly();
            try {
                // A duplicate is not added. With an unlimited wait the loop keeps retrying until
                // the equal element has left the set; with a timed wait it retries until the
                // budget runs out.
                if (!set.contains(newElement) && count.get() < capacity && set.add(newElement)) {
                    prevCnt = count.getAndIncrement();
                }
            } finally {
                writeLock.unlock();
            }
            if (prevCnt >= 0) {
                // Example with capacity 3: adding to a set of one gives prevCnt 1, and 2 < 3, so
                // producers are woken. Adding to an empty set gives prevCnt 0, so consumers are
                // woken instead.
                if (prevCnt > 0 && prevCnt + 1 < capacity) {
                    signalNotFull();
                }
                if (prevCnt == 0) {
                    signalNotEmpty();
                }
                return true;
            }
            if (!infiniteWait) {
                long newStartTime = System.currentTimeMillis();
                waitTime -= newStartTime - lastStartTime;
                lastStartTime = newStartTime;
                if (waitTime <= 0) {
                    break;
                }
            } else {
                synchronized (notFullFlag) {
                    notFullFlag.wait(500);
                }
            }
        }
        return false;
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        if (c == null) {
            throw new NullPointerException();
        } else if (c == this) {
            throw new IllegalArgumentException();
        } else if (maxElements <= 0) {
            return 0;
        }
        int cnt = 0;
        E buf;
        while (cnt < maxElements && (buf = poll()) != null) {
            c.add(buf);
            ++cnt;
        }
        return cnt;
    }
}
