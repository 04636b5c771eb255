// Stand-in for another finance module: bill parameters held in an in-memory map by parameter key.
package kd.bos.ext.fi.fa.business.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;

public class FiBillParamUtil {
    private static final Map<String, String> PARAMS = new ConcurrentHashMap<>();

    /** The value set for the parameter key, or null; cloud, app and filters do not narrow it here. */
    public static String getStringValue(String bizCloudId, String appId, String paramKey, List<QFilter> filters,
            boolean flag) {
        return paramKey == null ? null : PARAMS.get(paramKey);
    }

    public static void setStringValue(String paramKey, String value) {
        if (value == null) {
            PARAMS.remove(paramKey);
        } else {
            PARAMS.put(paramKey, value);
        }
    }
}
