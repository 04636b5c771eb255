/*
 * Mutable key/value pair compared by both parts, whose setters return the tuple so calls can be
 * chained.
 */
package kd.fi.bd.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 二元组：键与值，可作为 Map 的键
 */
public class PairTuple<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private K key;
    private V value;

    public PairTuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    /**
     * Changes the hash; don't call it on a tuple that is already stored as a hash key.
     */
    public PairTuple<K, V> setKey(K key) {
        this.key = key;
        return this;
    }

    public V getValue() {
        return value;
    }

    /**
     * 替换值并返回本对象，便于同一对象在批量处理中复用
     */
    public PairTuple<K, V> setValue(V value) {
        this.value = value;
        return this;
    }

    /**
     * 同时替换键和值并返回本对象，便于复用同一对象作为查找键
     */
    public PairTuple<K, V> reset(K key, V value) {
        // Fits a reused probe tuple, e.g. reset(org, acc) before map.get. Resetting a tuple
        // already stored in a map breaks later lookups of that entry.
        this.key = key;
        this.value = value;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PairTuple<?, ?> that = (PairTuple<?, ?>) o;
        // Null-safe, so two tuples with null keys and equal values are equal.
        return Objects.equals(key, that.key) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "PairTuple{" + "key=" + key + ", value=" + value + '}';
    }
}
