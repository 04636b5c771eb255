/*
 * Wraps a per-account local memory cache for one CacheModule and exposes it as IDataCacheEntry.
 * getCache asks the common cache factory for the memory cache keyed by the current account id and
 * the module name, then wraps it. Every key is prefixed with the module name and a bar before it
 * reaches that cache. The default timeout and maximum item size come from system properties that
 * are read once at class load.
 */
package kd.fi.bd.cache.cacheservice;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.util.optimizor.OptimizeControlPanel;

public class IDataLocalCache implements LocalMemoryCache, IDataCacheEntry {
   private static int defaultTimeOut;
   private static int maxItemSize;
   private static CacheConfigInfo defaultCacheConfig;
   private LocalMemoryCache localCache;
   private CacheConfigInfo cacheConfig;
   private String cacheKeyPrefix;

   static {
      // 3600 and 10240000 are the defaults passed to the property lookups for the timeout and the
      // maximum item size.
      defaultTimeOut = OptimizeControlPanel.getSysPropertyInteger("idata.localcache.timeout", 3600);
      maxItemSize = OptimizeControlPanel.getSysPropertyInteger("idata.localcache.maxitemsize", 10240000);
      defaultCacheConfig = new CacheConfigInfo();
      defaultCacheConfig.setTimeout(defaultTimeOut);
      defaultCacheConfig.setMaxItemSize(maxItemSize);
   }

   public static IDataLocalCache getCache(CacheModule module) {
      if (module == null) {
         return null;
      } else {
         // Builds a new wrapper on each call, but the memory cache beneath it is fetched by
         // account id and module name, so wrappers for the same module and account see the same
         // entries.
         IDataLocalCache idl = new IDataLocalCache(module, CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), module.name(), defaultCacheConfig), defaultCacheConfig);
         return idl;
      }
   }

   /**
    * Builds its own config from the given timeout and size instead of using the static defaults.
    */
   public static IDataLocalCache getCache(CacheModule module, int defaultTimeOut, int maxItemSize) {
      if (module == null) {
         return null;
      } else {
         CacheConfigInfo config = new CacheConfigInfo();
         config.setTimeout(defaultTimeOut);
         config.setMaxItemSize(maxItemSize);
         IDataLocalCache idl = new IDataLocalCache(module, CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), module.name(), config), config);
         return idl;
      }
   }

   public static IDataLocalCache getCache(CacheModule module, int defaultTimeOut) {
      return getCache(module, defaultTimeOut, maxItemSize);
   }

   public CacheConfigInfo getCacheConfig() {
      return this.cacheConfig;
   }

   protected IDataLocalCache(CacheModule module, LocalMemoryCache localCache, CacheConfigInfo cacheConfig) {
      this.localCache = localCache;
      this.cacheKeyPrefix = module.name();
      this.cacheConfig = cacheConfig;
   }

   /**
    * Module book and key 42 give book|42.
    */
   protected String buildCacheKey(String key) {
      return this.cacheKeyPrefix + "|" + key;
   }

   /**
    * Rewrites the caller's array in place and returns it; null or empty arrays come back
    * unchanged.
    */
   protected String[] buildCacheKey(String[] keys) {
      if (keys != null && keys.length > 0) {
         for(int i = 0; i < keys.length; ++i) {
            keys[i] = this.buildCacheKey(keys[i]);
         }
      }

      return keys;
   }

   public void put(String key, Object content) {
      this.localCache.put(this.buildCacheKey(key), (Object)content);
   }

   public Object get(String key) {
      return this.localCache.get(this.buildCacheKey(key));
   }

   public void remove(String key) {
      this.localCache.remove(new String[]{this.buildCacheKey(key)});
   }

   public Map<String, Object> get(String... keys) {
      keys = this.buildCacheKey(keys);
      return keys == null ? null : this.localCache.get(keys);
   }

   public void remove(String... keys) {
      keys = this.buildCacheKey(keys);
      if (keys != null) {
         this.localCache.remove(keys);
      }

   }

   /**
    * Reads and then removes the prefixed key in two separate calls.
    */
   public Object getAndRemove(String key) {
      key = this.buildCacheKey(key);
      Object buf = this.localCache.get(key);
      this.localCache.remove(new String[]{key});
      return buf;
   }

   /**
    * Null or empty keys return null without touching the cache.
    */
   public Map<String, Object> getAndRemove(String... keys) {
      if (keys != null && keys.length > 0) {
         keys = this.buildCacheKey(keys);
         Map<String, Object> buf = this.localCache.get(keys);
         this.localCache.remove(keys);
         return buf;
      } else {
         return null;
      }
   }

   public boolean contains(String key) {
      return this.localCache.contains(this.buildCacheKey(key));
   }

   /**
    * Clears the whole underlying memory cache, which other wrappers for the same module and
    * account share.
    */
   public void clear() {
      this.localCache.clear();
   }

   public void removeMapFields(String mapKey, String... fields) {
      throw new UnsupportedOperationException();
   }

   /**
    * The timeout is not used; expiry follows the config given when the memory cache was obtained.
    */
   public void put(String key, Object content, int timeout) {
      this.put(key, content);
   }

   /**
    * classType is not used for any conversion; the stored object is cast unchecked, so a type
    * mismatch appears as a ClassCastException at the caller.
    */
   public <T> T get(String key, Class<T> classType) {
      return (T) this.get(key);
   }

   /**
    * Non-string values come back through toString, and a missing key gives null.
    */
   public String getString(String key) {
      Object result = this.get(key);
      return result != null ? result.toString() : null;
   }
}
