/*
 * A bounded set that several threads share and that keeps insertion order. A LinkedHashSet is
 * guarded by one exclusive lock. An atomic count lets callers check the size without taking that
 * lock. Two monitor objects are where waiting producers and consumers block. Subclasses change the
 * set and the count while holding the lock, then call signalNotEmpty or signalNotFull after the
 * lock is released to wake the waiters.
 */
package kd.fi.bd.util.collections.queue;

import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

public abstract class AbstractConcurrentSet<E> {

    /** 集合容量 */
    final int capacity;
    /** 当前集合元素个数 */
    final AtomicInteger count= new AtomicInteger(0);
    /** 充当重入锁 */
    final ReentrantReadWriteLock.WriteLock writeLock = new ReentrantReadWriteLock().writeLock();
    /** 非空标记 */
    final Object notEmptyFlag = new Object();
    /** 非满标记 */
    final Object notFullFlag = new Object();
    /** 基础集合(以插入顺序迭代) */
    final LinkedHashSet<E> set;

    protected AbstractConcurrentSet(int capacity) {
        this.capacity = capacity;
        this.set = new LinkedHashSet<>(16);
    }

    /**
     * 发送“非空”状态通知
     */
    protected void signalNotEmpty() {
        synchronized (notEmptyFlag) {
            notEmptyFlag.notifyAll();
        }
    }

    /**
     * 发送“非满”状态通知
     */
    protected void signalNotFull() {
        synchronized (notFullFlag) {
            notFullFlag.notifyAll();
        }
    }

    /**
     * Runs operation while holding the lock and releases the lock in finally, even if operation
     * throws. With interruptibly true, an interrupt while waiting for the lock skips the operation
     * and returns null.
     */
    protected <T> T doWriteLockOperation(boolean interruptibly, Supplier<T> operation) {
        ReentrantReadWriteLock.WriteLock writeLock = this.writeLock;
        T result;
        try {
            if (interruptibly) {
                writeLock.lockInterruptibly();
            } else {
                writeLock.lock();
            }
            try {
                result = operation.get();
            } catch (Exception ex) {
                throw ex;
            } finally {
                writeLock.unlock();
            }
        } catch (InterruptedException e) {
            return null;
        }

        return result;
    }

    protected <T> T doWriteLockOperation(Supplier<T> operation) {
        return doWriteLockOperation(true, operation);
    }
}
