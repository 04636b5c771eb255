// Stand-in for the host platform: an in-memory file service (content kept by path).
package kd.bos.fileservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Reads the item's stream and keeps it under the item's path; returns that path. */
    public String upload(FileItem item) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            InputStream in = item.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String path = item.getPath() != null ? item.getPath() : item.getFileName();
        files.put(path, out.toByteArray());
        return path;
    }

    public byte[] download(String path) {
        return files.get(path);
    }
}
