// Stand-in for the host platform: hands out the one in-memory full-text storage.
package kd.bos.fulltext.storage;

public class StorageFactory {
    private static final Storage STORAGE = new Storage();

    public static Storage getStorage(String mainIndex) {
        return STORAGE;
    }
}
