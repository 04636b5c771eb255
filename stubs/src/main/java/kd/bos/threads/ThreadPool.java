// Stand-in for the host platform: a named thread pool running its tasks on an ExecutorService (daemon threads).
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {

    private final String name;
    private final ExecutorService executor;

    public ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    public void execute(Runnable task) {
        executor.execute(ThreadPools.track(task));
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(ThreadPools.track(task));
    }

    public void close() {
        executor.shutdown();
    }
}
