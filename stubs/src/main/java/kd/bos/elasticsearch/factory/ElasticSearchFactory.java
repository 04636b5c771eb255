// Stand-in for the host platform: no search server is configured, so the server config is empty.
package kd.bos.elasticsearch.factory;

import java.util.HashMap;
import java.util.Map;

public class ElasticSearchFactory {

    public static Map<String, String> getServerConfig(String mainIndex) {
        return new HashMap<>();
    }
}
