// Stand-in for the host platform: temporary file store addressed by the url returned on save.
package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;

public interface TempFileCache {

    String saveAsUrl(String filename, InputStream in, int timeout);

    String saveAsUrl(String filename, byte[] bytes, int timeout);

    String saveAsFullUrl(String filename, InputStream in, int timeout);

    String saveAsFullUrl(String filename, byte[] bytes, int timeout);

    Map<String, String> save(String filename, InputStream in, int timeout);

    Map<String, String> save(String filename, byte[] bytes, int timeout);

    InputStream getInputStream(String url);

    boolean exists(String url);

    void remove(String url);

    TempFileOutput newOutput(String filename, int size);

    String compress(String filename, String[] files, int timeout);

    String filesZip(String filename, String[] files, int timeout);
}
