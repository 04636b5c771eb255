/*
 * Cuts a collection into fixed-size chunks and applies a function to each chunk in turn on the
 * calling thread. The chunk size comes from the argument, or from the bill parameter (default
 * 1000) when it is zero or negative. batchProcess is the core loop and drops null per-chunk
 * results. batchQueryDataSet and batchQueryDynColl build on it by merging chunk results into one
 * DataSet via union or one DynamicObjectCollection via addAll. exist is a short-circuiting
 * predicate check over the same chunking.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;

public class BatchProcessUtil {


    /**
     * 分批处理集合 默认批大小，从参数获取
     *
     * @param batchCollection 集合
     * @param function        处理，如果返回null，处理后结果忽略
     * @param <T>             输入
     * @param <R>             输出
     * @return 输出集合
     */
    public static <T, R> List<R> batchProcess(Collection<T> batchCollection, Function<Collection<T>, R> function) {
        // A batch size of 0 makes the core overload fall back to the configured size.
        return batchProcess(0, batchCollection, function);
    }

    /**
     * 分批处理集合，最后union 返回一个数据集
     *
     * @param batchCollection 集合
     * @param function        处理，如果返回null，忽略
     * @param <T>             输入
     * @return 数据集
     */
    public static <T> DataSet batchQueryDataSet(final Collection<T> batchCollection, final Function<Collection<T>, DataSet> function) {
        // With 2500 ids and size 1000, the function runs three times (1000, 1000, 500) and the
        // three DataSets are unioned in that order.
        List<DataSet> dataSetList = batchProcess(batchCollection, function);
        dataSetList = dataSetList.stream().filter(Objects::nonNull).collect(Collectors.toList());
        DataSet result = null;
        if (dataSetList.isEmpty()) {
            // When no chunk produced a DataSet, including an empty input, the function is still
            // called once with an empty list so that a DataSet is always returned.
            return function.apply(Collections.emptyList());
        }
        for (DataSet dataSet : dataSetList) {
            // Each union wraps the previous result, so the returned DataSet is a left-nested chain
            // with one level per chunk.
            result = Objects.isNull(result) ? dataSet : result.union(dataSet);
        }
        return result;
    }

    /**
     * Same merge as the overload above, but with an explicit batch size; a value of 0 or less
     * still falls back to the configured size.
     */
    public static <T> DataSet batchQueryDataSet(int batchSize, final Collection<T> batchCollection, final Function<Collection<T>, DataSet> function) {
        List<DataSet> dataSetList = batchProcess(batchSize, batchCollection, function);
        dataSetList = dataSetList.stream().filter(Objects::nonNull).collect(Collectors.toList());
        DataSet result = null;
        if (dataSetList.isEmpty()) {
            return function.apply(Collections.emptyList());
        }
        for (DataSet dataSet : dataSetList) {
            result = Objects.isNull(result) ? dataSet : result.union(dataSet);
        }
        return result;
    }

    /**
     * 分批处理集合，最后拼接返回一个数据集
     *
     * @param batchCollection 集合
     * @param function        处理，如果返回null，忽略
     * @param <T>             输入
     * @return 数据集
     */
    public static <T> DynamicObjectCollection batchQueryDynColl(final Collection<T> batchCollection, final Function<Collection<T>, DynamicObjectCollection> function) {
        List<DynamicObjectCollection> dynCollList = batchProcess(batchCollection, function);
        dynCollList = dynCollList.stream().filter(Objects::nonNull).collect(Collectors.toList());
        // An empty input or all-null chunk results yield a fresh empty collection rather than
        // null.
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (!dynCollList.isEmpty()) {
            for (DynamicObjectCollection dynColl : dynCollList) {
                result.addAll(dynColl);
            }
        }
        return result;
    }

    /**
     * 分批处理集合,返回中间结果为null的数据自动忽略
     *
     * @param batchSize       批大小
     * @param batchCollection 集合
     * @param function        处理
     * @param <T>             输入
     * @param <R>             输出
     * @return 结果集合
     */
    public static <T, R> List<R> batchProcess(int batchSize, Collection<T> batchCollection, Function<Collection<T>, R> function) {
        Objects.requireNonNull(batchCollection);
        Objects.requireNonNull(function);
        // Any non-positive size is replaced by the parameter value, which guarantees the size
        // check below can be met.
        if (batchSize <= 0) {
            batchSize = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.util.batchprocessutil.size", 1000);
        }
        // One list instance is reused for every chunk and cleared after each call, so the function
        // must not keep a reference to its argument beyond the call.
        List<T> batchList = new ArrayList<>(8);

        List<R> resultList = new ArrayList<>(1);
        for (T data : batchCollection) {
            batchList.add(data);
            // Size is compared with == right after each add, so a chunk is flushed exactly when it
            // reaches batchSize.
            if (batchList.size() == batchSize) {
                R result = function.apply(batchList);
                if (Objects.nonNull(result)) {
                    resultList.add(result);
                }
                batchList.clear();
            }
        }
        // Handles the trailing partial chunk; when the input size is an exact multiple of
        // batchSize the list is empty here and no extra call is made.
        if (!batchList.isEmpty()) {
            R result = function.apply(batchList);
            if (Objects.nonNull(result)) {
                resultList.add(result);
            }
        }
        return resultList;
    }

    /**
     * 分批检测Predicate，任一批满足即返回true，后续批次不再检测；集合为空时返回true
     *
     * @param batchSize       批大小
     * @param batchCollection 集合
     * @param function        Predicate
     * @param <T>             输入
     * @return 任一批满足为true
     */
    public static <T> boolean exist(int batchSize, Collection<T> batchCollection, Predicate<Collection<T>> function) {
        Objects.requireNonNull(function);
        // An empty or null collection counts as satisfied, the opposite of what a plain any-match
        // would give.
        if (CollectionUtils.isEmpty(batchCollection)) {
            return true;
        }
        if (batchSize <= 0) {
            batchSize = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.util.batchprocessutil.size", 1000);
        }
        List<T> batchList = new ArrayList<>(8);
        for (T data : batchCollection) {
            // A full chunk is tested before the next element is added, so with size 2 and elements
            // a, b, c the predicate sees [a,b] and then [c].
            if (batchList.size() == batchSize) {
                if (function.test(batchList)) {
                    return true;
                }
                batchList.clear();
            }
            batchList.add(data);
        }
        if (!batchList.isEmpty()) {
            // For a non-empty input the last element is always still in batchList, so the final
            // chunk's result decides the outcome when no earlier chunk matched.
            return function.test(batchList);
        }
        return false;
    }


}
