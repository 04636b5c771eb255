// Stand-in for the host platform: a per-entity cache of loaded data, missing keys and key lists per filter.
package kd.bos.orm.datamanager;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DataEntityCacheManager {

    private static final Map<String, Map<Object, Object>> DATA = new ConcurrentHashMap<>();
    private static final Map<String, Set<Object>> MISSING = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object[]>> FILTER_PKS = new ConcurrentHashMap<>();
    private static final Map<String, String> ALIAS_TO_NAME = new ConcurrentHashMap<>();

    private final IDataEntityType type;
    private final String key;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
        this.key = type.getName();
        if (type.getAlias() != null) {
            ALIAS_TO_NAME.put(type.getAlias().toLowerCase(), key);
        }
    }

    /** A manager for the entity with the given name or table alias (e.g. to clear its cache). */
    public DataEntityCacheManager(String nameOrAlias) {
        this.type = null;
        String name = ALIAS_TO_NAME.get(nameOrAlias.toLowerCase());
        this.key = name == null ? nameOrAlias : name;
    }

    private Map<Object, Object> data() {
        return DATA.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    }

    private Set<Object> missing() {
        return MISSING.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
    }

    private Map<String, Object[]> filterPks() {
        return FILTER_PKS.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <P, T> Map<P, T> get(Object[] pks) {
        Map<P, T> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            Object v = pk == null ? null : data().get(pk);
            if (v != null) {
                result.put((P) pk, (T) v);
            }
        }
        return result;
    }

    public <T> void put(T[] dataEntities) {
        for (T d : dataEntities) {
            Object pk = d == null || type == null ? null : type.getPrimaryKey().getValue(d);
            if (pk != null) {
                data().put(pk, d);
                missing().remove(pk);
            }
        }
    }

    public boolean isNotExistPK(Object pk) {
        return missing().contains(pk);
    }

    public void putNotExistPKs(Object[] pks) {
        for (Object pk : pks) {
            if (pk != null) {
                missing().add(pk);
            }
        }
    }

    public Object[] getCachePks(QFilter[] filters) {
        return filterPks().get(Arrays.toString(filters));
    }

    public void putCachePks(QFilter[] filters, Object[] pks) {
        filterPks().put(Arrays.toString(filters), pks);
    }

    public void removeByFilterDt() {
        FILTER_PKS.remove(key);
    }

    public void removeByDt() {
        DATA.remove(key);
        MISSING.remove(key);
        FILTER_PKS.remove(key);
    }
}
