// Stand-in for the host platform: in-memory relations of basedata ids to the orgs they are assigned to, per entity.
package kd.bos.bd.ext.version;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BaseDataOrgRelExtService {
    private static final Map<String, Map<Long, Set<Long>>> RELATIONS = new ConcurrentHashMap<>();

    private final Map<Long, Set<Long>> relations;

    public BaseDataOrgRelExtService(String entityName) {
        this.relations = RELATIONS.computeIfAbsent(entityName, k -> new HashMap<>());
    }

    /** data id -> org ids, for the given ids that have any org (copies). */
    public Map<Long, Set<Long>> getDataOrgRelation(Collection<Long> dataIds) {
        Map<Long, Set<Long>> result = new HashMap<>();
        synchronized (relations) {
            for (Long id : dataIds) {
                Set<Long> orgs = relations.get(id);
                if (orgs != null && !orgs.isEmpty()) {
                    result.put(id, new HashSet<>(orgs));
                }
            }
        }
        return result;
    }

    public void writeOrgRel(long dataId, Collection<Long> orgIds) {
        synchronized (relations) {
            relations.computeIfAbsent(dataId, k -> new HashSet<>()).addAll(orgIds);
        }
    }

    public void deleteOrgRel(Long dataId, Collection<Long> orgIds) {
        synchronized (relations) {
            Set<Long> orgs = relations.get(dataId);
            if (orgs != null) {
                orgs.removeAll(orgIds);
            }
        }
    }
}
