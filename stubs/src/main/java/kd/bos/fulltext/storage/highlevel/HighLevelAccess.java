// Stand-in for the host platform: the search client, served in-process from the in-memory index storage (no server, no network).
package kd.bos.fulltext.storage.highlevel;

import org.apache.http.HttpHost;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

import kd.bos.fulltext.storage.StorageFactory;

public class HighLevelAccess {

    /** A client whose requests go to StorageHttpClient in this process; the host name is only a label. */
    public static RestHighLevelClient createRestHighLevelClient(String mainIndex) {
        return new RestHighLevelClient(RestClient.builder(new HttpHost("in-process"))
                .setHttpClientConfigCallback(builder -> new HttpAsyncClientBuilder() {
                    @Override
                    public CloseableHttpAsyncClient build() {
                        return new StorageHttpClient();
                    }
                }));
    }

    public static boolean isIndexExist(RestHighLevelClient client, String indexName) {
        return StorageFactory.getStorage(null).isIndexExist(indexName);
    }
}
