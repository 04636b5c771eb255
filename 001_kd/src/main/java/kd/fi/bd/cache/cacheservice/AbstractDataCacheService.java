/*
 * Base for cache services that keep a model serialized as JSON under a key built from a parameter,
 * and rebuild it from the underlying resource on a miss. loadFromCache reads the entry,
 * deserializes it with fastjson into the subclass's serialize class, and asks validateDataModel
 * whether it can be used. On a miss, an invalid model or any read error, it calls
 * reloadFromResource and writes the result back, using experiedTime as the timeout when it is set.
 * Subclasses supply the model class, the validity check and the resource loader.
 */
package kd.fi.bd.cache.cacheservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.exception.KDExceptionBuilder;

public abstract class AbstractDataCacheService<MODEL, PARAM> implements IDataCacheService<MODEL, PARAM> {
   private static final Log logger = LogFactory.getLog(AbstractDataCacheService.class);
   /**
    * Null unless the two-argument constructor or the setter has run; while it is null, entries are
    * stored with no timeout.
    */
   protected Integer experiedTime;
   protected IDataCacheEntry cacheEntry;
   protected String cacheTypeKeyPrefix;

   protected abstract Class<MODEL> getSerializeClass();

   protected abstract boolean validateDataModel(MODEL model);

   protected AbstractDataCacheService(IDataCacheEntry cacheEntry, int experiedTime) {
      this.cacheEntry = cacheEntry;
      this.experiedTime = experiedTime;
   }

   public AbstractDataCacheService(IDataCacheEntry cacheEntry) {
      this.cacheEntry = cacheEntry;
   }

   protected IDataCacheEntry getCacheEntry() {
      return this.cacheEntry;
   }

   /**
    * Computed once from the serialize class, so a class Foo gives /Foo/. If that class is null,
    * the prefix stays null and is computed again on the next call.
    */
   protected String getCacheTypeKeyPrefix() {
      if (this.cacheTypeKeyPrefix == null) {
         Class clazz = this.getSerializeClass();
         if (clazz != null) {
            this.cacheTypeKeyPrefix = "/" + clazz.getSimpleName() + "/";
         }
      }

      return this.cacheTypeKeyPrefix;
   }

   /**
    * Only the prefix and the param form the key, so /Foo/ and 1001 give /Foo/1001. keyParams are
    * ignored here, so subclasses whose data varies by them must override this method.
    */
   public String buildCacheTypeKey(PARAM bizDate, Object... keyParams) {
      return this.getCacheTypeKeyPrefix() + String.valueOf(bizDate);
   }

   public MODEL reloadCache(PARAM param, Object... keyParams) {
      return this.loadFromCache(true, param, keyParams);
   }

   public MODEL loadFromCache(PARAM param, Object... keyParams) {
      return this.loadFromCache(false, param, keyParams);
   }

   public MODEL loadFromCache(boolean forceReloadFromResource, PARAM param, Object... keyParams) {
      String cacheTypeKey = this.buildCacheTypeKey(param, keyParams);
      if (logger.isInfoEnabled()) {
         logger.info(String.format("%s: forceReloadFromResource=%s, m cacheTypeKey=%s, bizDate=%s, keyParams=%s. ", this.getClass().getSimpleName(), forceReloadFromResource, cacheTypeKey, param, Arrays.toString(keyParams)));
      }

      Object resultData = null;
      boolean reloadFromDB = true;
      if (!forceReloadFromResource) {
         // Any read or parse failure is logged and treated as a miss, so a corrupt entry triggers
         // a reload instead of an error.
         try {
            String jsonString = (String)this.cacheEntry.get(cacheTypeKey, String.class);
            if (logger.isInfoEnabled()) {
               logger.info("jsonString=" + jsonString);
            }

            if (StringUtils.isNotEmpty(jsonString) && (resultData = this.deSerializeToModel(jsonString)) != null) {
               if (logger.isInfoEnabled()) {
                  logger.info("resultData=" + resultData);
               }

               reloadFromDB = !this.validateDataModel((MODEL) resultData);
            }
         } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
         }
      }

      // A service that cannot reload fails with a RuntimeException whenever the cache cannot
      // supply a valid model.
      if (reloadFromDB && !this.isSupportReloadFromResource()) {
         throw new RuntimeException(String.format("Not Support Reload From Resource : [%s, %s]", cacheTypeKey, Arrays.deepToString(keyParams)));
      } else {
         if (reloadFromDB) {
            try {
               // Load errors are logged and rethrown as a KD business exception that carries the
               // key and the key params.
               resultData = (MODEL) this.reloadFromResource(param, keyParams);
            } catch (Exception ex) {
               String msg = String.format("Reload [%s, %s] From Resource Error: %s", cacheTypeKey, Arrays.deepToString(keyParams), ex.getMessage());
               logger.error(msg, ex);
               throw KDExceptionBuilder.buildKDBizException(msg, ex);
            }

            // A null load result is returned but not cached, so the next call loads from the
            // resource again.
            if (resultData != null) {
               if (this.experiedTime != null) {
                  logger.info("serializeToString=" + this.serializeToString(resultData));
                  this.cacheEntry.put(cacheTypeKey, this.serializeToString(resultData), this.experiedTime);
               } else {
                  this.cacheEntry.put(cacheTypeKey, this.serializeToString(resultData));
               }
            }
         }

         return (MODEL) resultData;
      }
   }

   protected MODEL deSerializeToModel(String jsonString) {
      return (MODEL) JSON.parseObject(jsonString, this.getSerializeClass());
   }

   protected String serializeToString(Object source) {
      return JSON.toJSONString(source, new SerializerFeature[]{SerializerFeature.SkipTransientField});
   }

   public void removeFromCache(String cacheTypeKey) {
      this.cacheEntry.remove(cacheTypeKey);
   }

   public int getExperiedTime() {
      return this.experiedTime;
   }

   public void setExperiedTime(int experiedTime) {
      this.experiedTime = experiedTime;
   }

   public boolean isSupportReloadFromResource() {
      return true;
   }

   public void setcacheEntry(IDataCacheEntry cacheEntry) {
      this.cacheEntry = cacheEntry;
   }
}
