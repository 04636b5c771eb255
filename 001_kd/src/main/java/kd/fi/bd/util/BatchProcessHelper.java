/*
 * Runs a list-processing function either inline or split across a thread pool. Lists of more than
 * twenty items are cut into at most three consecutive sublists. Each sublist is submitted to
 * ThreadService with the caller's task type and request context. The per-batch result lists are
 * then joined in submission order, so output order follows input order. Smaller lists go straight
 * to the function on the calling thread, and any batch failure reaches the caller as a
 * KDBizException.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 批处理线程池封装
 */
public class BatchProcessHelper {

    private static final Log logger = LogFactory.getLog(BatchProcessHelper.class);
    private static final int THREAD_POOL_SIZE = 3;// 线程数
    /**
     * The check is strictly greater, so exactly 20 items still run inline and 21 is the first size
     * that is split.
     */
    private static final int BATCH_THRESHOLD = 20; // 开启线程池阈值(数据大于20条以上才开启线程池)

    private static final int THREAD_PER_TIMEOUTSEC = 10; // 单线程超时时间 10秒

    private static final String THREAD_POOL_NAME = "fi/bd/common/threadpool";

    /**
     * 数据超过阈值时拆分为多组并行处理，否则直接处理
     */
    public static <R, DT> List<R> batchHandle(TaskType taskType, List<DT> data,
            Function<List<DT>, List<R>> processFunction) {
        if (CollectionUtils.isEmpty(data)) {
            return Collections.emptyList();
        }
        List<R> itemResults = new ArrayList<>(data.size());
        if (data.size() > BATCH_THRESHOLD) {
            // Integer division, so the last batch absorbs the remainder: 25 items gives batchSize
            // 8 and batches [0,8), [8,16), [16,25).
            int batchSize = Math.max(1, data.size() / THREAD_POOL_SIZE);// 每组数据量
            List<Future<List<R>>> futures = new ArrayList<>(THREAD_POOL_SIZE);
            int consumListIndex = 0;
            int maxBatchSize = 0;
            for (int k = 0; k < THREAD_POOL_SIZE; k++) {
                // Only the last slot (k == 2) is forced to end at data.size(), which guarantees
                // every element lands in some batch.
                consumListIndex = k < (THREAD_POOL_SIZE - 1) && (k + 1) * batchSize < data.size() ? (k + 1) * batchSize
                        : data.size();
                // subList returns a view backed by data, so the caller must not structurally
                // modify the input list until all futures have completed.
                List<DT> batchData = data.subList(k * batchSize, consumListIndex);
                if (batchData.size() > maxBatchSize) {
                    maxBatchSize = batchData.size();
                }
                // RequestContext.get() is captured here on the calling thread and passed along, so
                // the worker runs the function under the caller's context.
                futures.add(ThreadService.submit(() -> {
                    try {
                        return processFunction.apply(batchData);
                    } catch (Exception e1) {
                        logger.error(THREAD_POOL_NAME + e1.getMessage(), e1);
                        throw new KDBizException(THREAD_POOL_NAME + " failed");
                    }
                }, taskType, RequestContext.get()));

                if (consumListIndex >= data.size()) {
                    break;
                }
            }
            if (DebugTrace.enable()) {
                logger.info("maxBatchSize:" + maxBatchSize);
            }

            // Futures are read in submission order, and the first failing batch aborts the whole
            // call, discarding results already collected.
            for (Future<List<R>> future : futures) {
                try {
                    List<R> batchItemResults = future.get();
                    itemResults.addAll(batchItemResults);
                } catch (Exception e) {
                    logger.error(THREAD_POOL_NAME + e.getMessage(), e);
                    throw new KDBizException(THREAD_POOL_NAME + "get future result failed");
                }
            }
            return itemResults;
        } else {
            // The function's own returned list is handed back as is, not copied into itemResults.
            itemResults = processFunction.apply(data);

        }

        return itemResults;
    }
}
