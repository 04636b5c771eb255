/*
 * Service the executor drives for each task: build fast-fail or exception results, optionally
 * validate first, then execute.
 */
package kd.fi.bd.enhance.treetask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.orm.util.CollectionUtils;

/**
 * 指令服务
 */
public interface ITaskService<V extends ITaskResult, C extends ITaskContext> {

    V buildExceptionResult(C ct, Exception exception);

    V buildFastFailResult(C ct);

    Optional<V> validateBeforeExecution(C ct);

    V execute(C ct);

    /**
     * Keeps results in input order, which the executor relies on to pair results with nodes; null
     * or empty input gives an empty list.
     */
    default List<V> batchExecute(List<C> contexts){
        if(CollectionUtils.isEmpty(contexts)){
            return Collections.emptyList();
        }
        List<V> results = new ArrayList<>(8);
        for (C c : contexts) {
            results.add(execute(c));
        }
        return results;
    }
}
