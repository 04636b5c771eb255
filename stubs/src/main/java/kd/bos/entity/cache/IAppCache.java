// Stand-in for the host platform: a shared cache region of an application.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    /** Keeps the value for the given number of seconds. */
    void put(String key, Object value, int timeoutSeconds);

    void remove(String key);

    void clear();
}
