// Stand-in for the host platform: the HTTP client under the search client, answering in-process from the in-memory index storage (no network).
package kd.bos.fulltext.storage.highlevel;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.concurrent.BasicFuture;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.apache.http.nio.protocol.HttpAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;
import org.elasticsearch.Version;

import com.alibaba.fastjson.JSONObject;

import kd.bos.fulltext.storage.Storage;
import kd.bos.fulltext.storage.StorageFactory;

/**
 * Serves the requests the search client sends: "GET /" (server info, which the client checks
 * first), "GET /names" (the indices matching the comma-separated names or patterns) and
 * "DELETE /names" (drops those indices).
 */
class StorageHttpClient extends CloseableHttpAsyncClient {

    /**
     * Unlike the Apache client, this answers in the calling thread and completes the future before
     * returning it. It ignores responseConsumer and context and casts the built response straight
     * to T.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> Future<T> execute(HttpAsyncRequestProducer requestProducer, HttpAsyncResponseConsumer<T> responseConsumer,
            HttpContext context, FutureCallback<T> callback) {
        BasicFuture<T> future = new BasicFuture<>(callback);
        try {
            future.completed((T) answer(requestProducer.generateRequest()));
        } catch (Exception e) {
            future.failed(e);
        }
        return future;
    }

    private static HttpResponse answer(HttpRequest request) throws IOException, URISyntaxException {
        String path = new URI(request.getRequestLine().getUri()).getPath().substring(1);
        JSONObject body = new JSONObject(true);
        if (path.isEmpty()) {
            body.put("name", "in-process");
            body.put("cluster_name", "in-process");
            body.put("cluster_uuid", "in-process");
            JSONObject version = new JSONObject(true);
            version.put("number", Version.CURRENT.toString());
            version.put("build_hash", "in-process");
            version.put("build_date", "in-process");
            version.put("build_snapshot", false);
            version.put("lucene_version", Version.CURRENT.luceneVersion.toString());
            version.put("minimum_wire_compatibility_version", Version.CURRENT.minimumCompatibilityVersion().toString());
            version.put("minimum_index_compatibility_version", Version.CURRENT.minimumIndexCompatibilityVersion().toString());
            body.put("version", version);
            body.put("tagline", "You Know, for Search");
        } else {
            Storage storage = StorageFactory.getStorage(null);
            List<String> names = new ArrayList<>();
            for (String pattern : path.split(",")) {
                names.addAll(storage.getIndexNames(pattern));
            }
            boolean delete = "DELETE".equals(request.getRequestLine().getMethod());
            for (String name : names) {
                if (delete) {
                    storage.deleteIndex(name);
                } else {
                    body.put(name, new JSONObject());
                }
            }
            if (delete) {
                body.put("acknowledged", true);
            }
        }
        // A real Elasticsearch server answers a missing index named without wildcards with 404 and
        // describes each index's settings and mappings. Here the status is always 200 and each
        // index is an empty object.
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.addHeader("X-Elastic-Product", "Elasticsearch");
        response.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
        return response;
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public void start() {
    }

    @Override
    public void close() {
    }
}
