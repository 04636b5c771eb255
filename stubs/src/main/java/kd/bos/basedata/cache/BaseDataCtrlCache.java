// Stand-in for the host platform: in-memory basedata use-range/filter caches (by entity and org) and control plug-in names.
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BaseDataCtrlCache {
    private static final String USE_RANGE = "userange";
    private static final String FILTER = "filter";
    private static final Map<String, String> CTRL_PLUGINS = new ConcurrentHashMap<>();

    public static void clearWithPrefixBaseDataUseRange(String entityName) {
        BaseDataCtrlCacheMrg.clearCacheWithPrefix(USE_RANGE, entityName + "#");
    }

    public static void clearBaseDataUseRange(String entityName, Long orgId) {
        BaseDataCtrlCacheMrg.clearCache(USE_RANGE, entityName + "#" + orgId);
    }

    public static void clearBaseDataUseRange(String entityName, Set<Long> orgIds) {
        for (Long orgId : orgIds) {
            clearBaseDataUseRange(entityName, orgId);
        }
    }

    public static void clearBaseDataFilter(String entityName, Set<Long> orgIds) {
        for (Long orgId : orgIds) {
            BaseDataCtrlCacheMrg.clearCache(FILTER, entityName + "#" + orgId);
        }
    }

    public static String getBaseDataCtrlPlugin(String entityName) {
        return CTRL_PLUGINS.get(entityName);
    }

    public static void updateBaseDataCtrlPlugin(String entityName, String plugin) {
        if (plugin == null) {
            CTRL_PLUGINS.remove(entityName);
        } else {
            CTRL_PLUGINS.put(entityName, plugin);
        }
    }
}
