// Stand-in for the host platform: no search server here; index checks go to the in-memory storage.
package kd.bos.fulltext.storage.highlevel;

import org.elasticsearch.client.RestHighLevelClient;

import kd.bos.fulltext.storage.StorageFactory;

public class HighLevelAccess {

    /** No server is configured, so there is no client (null). */
    public static RestHighLevelClient createRestHighLevelClient(String mainIndex) {
        return null;
    }

    public static boolean isIndexExist(RestHighLevelClient client, String indexName) {
        return StorageFactory.getStorage(null).isIndexExist(indexName);
    }
}
