// Stand-in for the host platform: creates thread pools and runs one-off tasks on daemon threads.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    /** Up to maxSize threads; idle threads end after 60 s; extra tasks wait in the queue. */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxSize, maxSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), daemonFactory(name));
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(name, executor);
    }

    public static void executeOnce(String name, Runnable task) {
        daemonFactory(name).newThread(task).start();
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
