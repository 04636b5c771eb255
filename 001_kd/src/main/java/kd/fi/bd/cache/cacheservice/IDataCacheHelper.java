/*
 * Static entry point for three cache kinds. The distributed cache returns one shared instance per
 * module, the local cache builds a new wrapper on each call, and the temp file cache comes from
 * IDataTempFileCache.getInstance.
 */
package kd.fi.bd.cache.cacheservice;

import kd.fi.bd.cache.CacheModule;

public class IDataCacheHelper {
   private IDataCacheHelper() {
      throw new IllegalStateException("Utility class");
   }

   public static IDataDistributeCache getDistributeCache(CacheModule module) {
      return IDataDistributeCache.getCache(module);
   }

   public static IDataTempFileCache getTempFileCache() {
      return IDataTempFileCache.getInstance();
   }

   public static IDataLocalCache getLocalCache(CacheModule module) {
      return IDataLocalCache.getCache(module);
   }
}
