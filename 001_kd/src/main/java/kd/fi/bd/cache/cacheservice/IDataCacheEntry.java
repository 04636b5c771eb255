/*
 * Declares the key-value operations the cache services need: puts with or without a timeout, typed
 * reads, removal and clear.
 */
package kd.fi.bd.cache.cacheservice;

public interface IDataCacheEntry {
   void put(String key, Object content);

   void put(String key, Object content, int timeout);

   String getString(String key);

   Object get(String key);

   <T> T get(String key, Class<T> classType);

   void remove(String key);

   void clear();
}
