package kd.fi.bd.interfaces.service;

import java.util.function.Supplier;

/**
 * description: 抽象缓存接口
 * 业务层使用缓存时，统一使用本接口
 */
public interface CacheService<K, V> {

    /**
     * 获取缓存值
     * @param key 字符串
     * @return 缓存值
     */
    V get(K key);

    /**
     * 设置缓存值
     * @param key 字符串
     * @param value 缓存值
     * @param timeout 过期时间，单位秒
     */
    void set(K key, V value, int timeout);

    /**
     * 删除缓存
     * @param key 字符串
     */
    void delete(K key);

    /**
     * 判断缓存是否存在
     * @param key 字符串
     * @return boolean
     */
    boolean exists(K key);

    /**
     * 从缓存中获取value，如果该key的缓存为空，则从数据库中查询数据，加载到缓存
     * @param key 字符串
     * @param supplier 数据加载方法
     * @param timeout 缓存失效时间
     * @return 缓存值
     */
    V getOrLoad(K key, Supplier<V> supplier, int timeout);

    /**
     * 从缓存中获取value，如果该key的缓存为空，则从数据库中查询数据，加载到缓存。
     * 这里的获取缓存方法是同步的，同一时间，只允许一个线程执行。
     * @param key 字符串
     * @param supplier 数据加载方法
     * @param timeout 缓存失效时间
     * @return 缓存值
     */
    V getOrLoadSync(K key, Supplier<V> supplier, int timeout);
}
