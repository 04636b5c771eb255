/*
 * Forwards temp-file saves to the platform temp file cache, which is obtained once per instance
 * when the instance is built. Both overloads pass the filename, the content and the timeout
 * through unchanged and return the URL string that the platform cache produces.
 */
package kd.fi.bd.cache;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 请注意使用kd.bos.cache.CacheFactory.TempFileCache
 *
 */
public class TempFileCache {
    private kd.bos.cache.TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

    @SdkDeprecated
    public String saveAsUrl(String filename, InputStream in, int timeout) {
        return cache.saveAsUrl(filename, in, timeout);
    }

    @SdkDeprecated
    public String saveAsUrl(String filename, byte[] bytes, int timeout) {
        return cache.saveAsUrl(filename, bytes, timeout);
    }
}
