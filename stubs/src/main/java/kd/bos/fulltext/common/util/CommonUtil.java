// Stand-in for the host platform: full-text settings (index name prefix, max match size, index settings).
package kd.bos.fulltext.common.util;

import java.util.HashMap;
import java.util.Map;

public class CommonUtil {

    public static int getMaxMatchSize() {
        return Integer.getInteger("fulltext.maxmatchsize", 10000);
    }

    public static String getIndexNamePrefix(String mainIndex) {
        return mainIndex == null ? "" : mainIndex.toLowerCase();
    }

    public static Map<String, Integer> getIndexSettings(String mainIndex) {
        Map<String, Integer> settings = new HashMap<>(4);
        settings.put("number_of_shards", 1);
        settings.put("number_of_replicas", 0);
        settings.put("max_result_window", getMaxMatchSize());
        return settings;
    }
}
