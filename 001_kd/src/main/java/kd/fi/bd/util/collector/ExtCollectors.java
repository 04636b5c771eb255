package kd.fi.bd.util.collector;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Collectors not offered by java.util.stream.Collectors.
 */
public class ExtCollectors {

    /**
     * Groups the elements into a Multimap; values of one key keep the stream order.
     */
    public static <T, K, V> Collector<T, ?, Multimap<K, V>> toMultiap(Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends V> valueMapper) {
        // ArrayListMultimap keeps duplicate values under one key. The combiner appends right after
        // left, so order is kept for parallel streams.
        return Collector.of(ArrayListMultimap::create,
                (map, t) -> map.put(keyMapper.apply(t), valueMapper.apply(t)),
                (left, right) -> {
                    left.putAll(right);
                    return left;
                });
    }
}
