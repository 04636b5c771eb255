/*
 * Contract for a cache service that loads a model by parameter, can force a reload, and removes
 * entries by the key it builds.
 */
package kd.fi.bd.cache.cacheservice;

public interface IDataCacheService<T, PARAM> {
   T loadFromCache(PARAM param, Object... keyParams);

   T reloadCache(PARAM param, Object... keyParams);

   T reloadFromResource(PARAM param, Object... keyParams);

   /**
    * Removes the entry under the same key that loading would use, so loading and removal must both
    * go through buildCacheTypeKey.
    */
   default void removeFromCache(PARAM param, Object... keyParams) {
      this.removeFromCache(this.buildCacheTypeKey(param, keyParams));
   }

   void removeFromCache(String cacheTypeKey);

   String buildCacheTypeKey(PARAM param, Object... keyParams);

   String getCacheRegion();

   int getExperiedTime();

   void setExperiedTime(int experiedTime);

   boolean isSupportReloadFromResource();
}
