/*
 * Builds the settings map used when creating or updating a data index. The defaults come from
 * CommonUtil for the main index, and create overlays up to four numeric values read from a
 * Properties object.
 */
package kd.fi.bd.business.service.es.client;

import java.util.Map;
import java.util.Properties;

import kd.bos.fulltext.common.util.CommonUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * ES索引设置
 */
public class ESIndexSettings {
    private final Map<String, Integer> indexSettings;

    /**
     * Null or empty properties leave the defaults untouched; each of the four keys that is present
     * is parsed from its string form, so "2" stores 2 while "abc" throws NumberFormatException.
     */
    public static ESIndexSettings create(String mainIndex, Properties properties) {
        ESIndexSettings settings = new ESIndexSettings(mainIndex);
        if (MapUtils.isNotEmpty(properties)) {
            Object numberOfReplicas = properties.get("number_of_replicas");
            if (numberOfReplicas != null) {
                settings.getIndexSettings().put("number_of_replicas",
                    Integer.valueOf(numberOfReplicas.toString()));
            }
            Object numberOfShards = properties.get("number_of_shards");
            if (numberOfShards != null) {
                settings.getIndexSettings().put("number_of_shards", Integer.valueOf(numberOfShards.toString()));
            }
            Object maxResultWindow = properties.get("max_result_window");
            if (maxResultWindow != null) {
                settings.getIndexSettings().put("max_result_window",
                    Integer.valueOf(maxResultWindow.toString()));
            }
            Object fieldsLimit = properties.get("index.mapping.total_fields.limit");
            if (fieldsLimit != null) {
                settings.getIndexSettings().put("index.mapping.total_fields.limit",
                    Integer.valueOf(fieldsLimit.toString()));
            }
        }
        return settings;
    }

    public ESIndexSettings(String mainIndex) {
        this.indexSettings = CommonUtil.getIndexSettings(mainIndex);
    }

    /**
     * Returns the live map rather than a copy, which is how create writes its overrides into it.
     */
    public Map<String, Integer> getIndexSettings() {
        return indexSettings;
    }

    /**
     * Falls back to CommonUtil's max match size when there is no max_result_window entry.
     */
    public int getMaxResultWindow() {
        return indexSettings.getOrDefault("max_result_window", CommonUtil.getMaxMatchSize());
    }

}
