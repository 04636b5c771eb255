/*
 * Adapts a platform IAppCache to IDataCacheEntry. One instance per CacheModule is created when the
 * class loads and is looked up by the module's code. Every call delegates to the wrapped cache,
 * whose region is the module name, so keys need no module prefix.
 */
package kd.fi.bd.cache.cacheservice;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.fi.bd.cache.CacheModule;

public class IDataDistributeCache implements IAppCache, IDataCacheEntry {
   private static IDataDistributeCache[] moduleDistributedCaches;
   private IAppCache distributedCaches;

   static {
      moduleDistributedCaches = new IDataDistributeCache[CacheModule.values().length];
      CacheModule[] modules = CacheModule.values();
      int count = modules.length;

      for(int i = 0; i < count; ++i) {
         CacheModule module = modules[i];
         // Each cache is stored at its module's code, so codes must fit from 0 to values().length
         // minus 1; here the 17 modules fill indexes 0 to 16.
         moduleDistributedCaches[module.getCode()] = new IDataDistributeCache(AppCache.get(module.name()));
      }

   }

   public static IDataDistributeCache getCache(CacheModule module) {
      // A null module yields null rather than an exception.
      return module != null ? moduleDistributedCaches[module.getCode()] : null;
   }

   public IDataDistributeCache(IAppCache distributedCaches) {
      this.distributedCaches = distributedCaches;
   }

   public void put(String key, Object content) {
      this.distributedCaches.put(key, (Object)content);
   }

   public String get(String key) {
      return (String)((String)this.distributedCaches.get(key, String.class));
   }

   public void remove(String key) {
      this.distributedCaches.remove(key);
   }

   /**
    * The timeout is passed to the platform cache unchanged.
    */
   public void put(String key, Object content, int timeout) {
      this.distributedCaches.put(key, content, timeout);
   }

   public <T> T get(String key, Class<T> classType) {
      return (T)this.distributedCaches.get(key, classType);
   }

   public void clear() {
      this.distributedCaches.clear();
   }

   public String getString(String key) {
      return (String)this.distributedCaches.get(key, String.class);
   }
}
