// Stand-in for the host platform: hands out in-memory caches (local caches per account and region, one shared cache, one temp file store).
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
    private final DistributeSessionlessCache distributeCache = new DistributeSessionlessCache();
    private final TempFileCache tempFileCache = new MemoryTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * The config is ignored in this stub, so a local cache never times out or caps its size, and
     * an account and region pair always gets the same cache whatever config is passed. On the
     * platform, the timeout and item limit set on CacheConfigInfo take effect.
     */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(accountId + "|" + region, k -> new MemoryLocalCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return distributeCache;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    static class MemoryLocalCache implements LocalMemoryCache {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public void put(String key, Object content) {
            if (content == null) {
                values.remove(key);
            } else {
                values.put(key, content);
            }
        }

        public Object get(String key) {
            return values.get(key);
        }

        public Map<String, Object> get(String... keys) {
            Map<String, Object> result = new HashMap<>();
            for (String key : keys) {
                Object value = values.get(key);
                if (value != null) {
                    result.put(key, value);
                }
            }
            return result;
        }

        public void remove(String... keys) {
            for (String key : keys) {
                values.remove(key);
            }
        }

        public boolean contains(String key) {
            return values.containsKey(key);
        }

        public void clear() {
            values.clear();
        }
    }

    /** Files are kept as bytes under the url handed back on save ("tempfile/<uuid>/<name>"). */
    static class MemoryTempFileCache implements TempFileCache {

        private final Map<String, byte[]> files = new ConcurrentHashMap<>();

        public String saveAsUrl(String filename, InputStream in, int timeout) {
            return saveAsUrl(filename, readAll(in), timeout);
        }

        /**
         * The timeout is ignored here, so a saved file stays until remove is called, whereas the
         * platform drops temporary files once their timeout passes.
         */
        public String saveAsUrl(String filename, byte[] bytes, int timeout) {
            String url = "tempfile/" + UUID.randomUUID() + "/" + filename;
            files.put(url, bytes);
            return url;
        }

        public String saveAsFullUrl(String filename, InputStream in, int timeout) {
            return saveAsUrl(filename, in, timeout);
        }

        public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
            return saveAsUrl(filename, bytes, timeout);
        }

        public Map<String, String> save(String filename, InputStream in, int timeout) {
            return Collections.singletonMap("url", saveAsUrl(filename, in, timeout));
        }

        public Map<String, String> save(String filename, byte[] bytes, int timeout) {
            return Collections.singletonMap("url", saveAsUrl(filename, bytes, timeout));
        }

        public InputStream getInputStream(String url) {
            byte[] bytes = files.get(url);
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        }

        public boolean exists(String url) {
            return files.containsKey(url);
        }

        public void remove(String url) {
            files.remove(url);
        }

        public TempFileOutput newOutput(String filename, int size) {
            return new TempFileOutput();
        }

        /** Zips the stored files named by their urls into one new stored file. */
        public String compress(String filename, String[] urls, int timeout) {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            for (String url : urls) {
                byte[] bytes = files.get(url);
                if (bytes != null) {
                    entries.put(url.substring(url.lastIndexOf('/') + 1), bytes);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    zip.write(entry.getValue());
                    zip.closeEntry();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return saveAsUrl(filename, out.toByteArray(), timeout);
        }

        public String filesZip(String filename, String[] urls, int timeout) {
            return compress(filename, urls, timeout);
        }

        private static byte[] readAll(InputStream in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        }
    }
}
