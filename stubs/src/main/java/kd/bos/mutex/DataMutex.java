// Stand-in for the host platform: data mutexes held in memory, one holder per (group, entity, object id).
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {

    /**
     * Locks live in this static map, so they hold only within this JVM and are lost when it stops,
     * unlike the platform's data mutex, which keeps them in a store shared across service
     * instances.
     */
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            String key = key(dataObjId, groupId, entityKey);
            if (LOCKS.containsKey(key)) {
                return false;
            }
            RequestContext ctx = RequestContext.get();
            Map<String, String> info = new HashMap<>();
            info.put("userid", ctx.getUserId());
            info.put("client", ctx.getClient());
            info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
            info.put("operationKey", operationKey);
            LOCKS.put(key, info);
            return true;
        }
    }

    public boolean release(String dataObjId, String groupId, String entityKey) {
        synchronized (LOCKS) {
            return LOCKS.remove(key(dataObjId, groupId, entityKey)) != null;
        }
    }

    /** Each param map holds dataObjId, groupId, entityKey and operationKey; results are keyed by dataObjId. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> p : params) {
            String id = str(p.get("dataObjId"));
            result.put(id, require(id, str(p.get("groupId")), str(p.get("entityKey")), str(p.get("operationKey"))));
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> p : params) {
            String id = str(p.get("dataObjId"));
            result.put(id, release(id, str(p.get("groupId")), str(p.get("entityKey"))));
        }
        return result;
    }

    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        synchronized (LOCKS) {
            Map<String, String> info = LOCKS.get(key(dataObjId, groupId, entityKey));
            return info == null ? null : new HashMap<>(info);
        }
    }

    /** Nothing to free here; locks stay until released. */
    @Override
    public void close() throws IOException {
    }

    private static String key(String dataObjId, String groupId, String entityKey) {
        return groupId + "|" + entityKey + "|" + dataObjId;
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
