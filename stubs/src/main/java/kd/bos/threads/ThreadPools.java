// Stand-in for the host platform: creates thread pools and runs one-off tasks on daemon threads; counts the tasks not yet done so a caller can wait for them.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    /** Tasks handed to any pool and not yet done; awaitAll waits until none is left. */
    private static final Object LOCK = new Object();
    private static int pending;

    /** Up to maxSize threads; idle threads end after 60 s; extra tasks wait in the queue. */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxSize, maxSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), daemonFactory(name));
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(name, executor);
    }

    public static void executeOnce(String name, Runnable task) {
        daemonFactory(name).newThread(track(task)).start();
    }

    /** Waits until every task handed to a pool, including tasks those tasks started, is done. */
    public static void awaitAll() {
        synchronized (LOCK) {
            while (pending > 0) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Counts the task as pending from now until it ends. */
    public static Runnable track(Runnable task) {
        begin();
        return () -> {
            try {
                task.run();
            } finally {
                end();
            }
        };
    }

    public static <T> Callable<T> track(Callable<T> task) {
        begin();
        return () -> {
            try {
                return task.call();
            } finally {
                end();
            }
        };
    }

    private static void begin() {
        synchronized (LOCK) {
            pending++;
        }
    }

    private static void end() {
        synchronized (LOCK) {
            pending--;
            LOCK.notifyAll();
        }
    }

    private static ThreadFactory daemonFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
