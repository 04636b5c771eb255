// Stand-in for another finance module: runs tasks on one cached thread pool per task type.
package kd.bos.ext.fi.thread;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class ThreadService {
    private static final Map<TaskType, ThreadPool> POOLS = new ConcurrentHashMap<>();

    private static ThreadPool pool(TaskType type) {
        return POOLS.computeIfAbsent(type, t -> new ThreadPool("fi-" + t.name(), Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "fi-" + t.name());
            thread.setDaemon(true);
            return thread;
        })));
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        return pool(type).submit(task);
    }

    /** The context is the one fixed request context here, so it is not handed over. */
    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext context) {
        return pool(type).submit(task);
    }

    public static void execute(Runnable task, TaskType type) {
        pool(type).execute(task);
    }
}
