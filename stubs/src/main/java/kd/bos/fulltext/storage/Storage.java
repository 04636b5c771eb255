// Stand-in for the host platform: in-memory full-text storage (indices of rows keyed by entity name and primary key).
package kd.bos.fulltext.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.PropertyValue;

public class Storage {
    public static final String ENTITY_NAME = "entityname";
    public static final String ID = "id";

    private final Map<String, Map<String, Integer>> settings = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> data = new HashMap<>();
    private final Map<String, List<MatchProperty>> properties = new HashMap<>();

    public synchronized void createIndex(String indexName, Map<String, Integer> indexSettings) {
        settings.put(indexName, new HashMap<>(indexSettings == null ? new HashMap<String, Integer>() : indexSettings));
        rows(indexName);
    }

    public synchronized void updateIndexSetting(String indexName, Map<String, Integer> indexSettings) {
        Map<String, Integer> current = settings.get(indexName);
        if (current == null) {
            current = new HashMap<>();
            settings.put(indexName, current);
        }
        if (indexSettings != null) {
            current.putAll(indexSettings);
        }
    }

    public synchronized boolean isIndexExist(String indexName) {
        return data.containsKey(indexName);
    }

    /** The names of the indices matching a name pattern ("*" stands for any text), sorted. */
    public synchronized List<String> getIndexNames(String pattern) {
        List<String> names = new ArrayList<>();
        for (String name : data.keySet()) {
            if (name.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"))) {
                names.add(name);
            }
        }
        Collections.sort(names);
        return names;
    }

    /** Drops an index with its rows, settings and properties. */
    public synchronized void deleteIndex(String indexName) {
        data.remove(indexName);
        settings.remove(indexName);
        properties.keySet().removeIf(key -> key.startsWith(indexName + "#"));
    }

    public synchronized Map<String, Integer> getIndexSettings(String indexName) {
        return settings.get(indexName);
    }

    public synchronized void addProperties(String indexName, String entityName, MatchProperty[] props) {
        List<MatchProperty> list = properties.get(indexName + "#" + entityName);
        if (list == null) {
            list = new ArrayList<>();
            properties.put(indexName + "#" + entityName, list);
        }
        for (MatchProperty p : props) {
            list.add(p);
        }
    }

    public synchronized List<MatchProperty> getProperties(String indexName, String entityName) {
        return properties.get(indexName + "#" + entityName);
    }

    public synchronized void insert(String indexName, String entityName, BatchValue[] values) {
        Map<String, Map<String, Object>> rows = rows(indexName);
        for (BatchValue value : values) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(ENTITY_NAME, entityName);
            row.put(ID, value.getId());
            for (PropertyValue pv : value.getValues()) {
                row.put(pv.getPropertyName(), pv.getValue());
            }
            rows.put(entityName + "#" + value.getId(), row);
        }
    }

    public synchronized void delete(String indexName, String entityName, Object[] ids) {
        Map<String, Map<String, Object>> rows = rows(indexName);
        for (Object id : ids) {
            rows.remove(entityName + "#" + id);
        }
    }

    public synchronized int deleteByQuery(String indexName, String type, FilterField filter) {
        int count = 0;
        Iterator<Map<String, Object>> it = rows(indexName).values().iterator();
        while (it.hasNext()) {
            if (filter.matches(it.next())) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /** Copies of the rows of one entity in the index, in insert order. */
    public synchronized List<Map<String, Object>> getRows(String indexName, String entityName) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Map<String, Object>> rows = data.get(indexName);
        if (rows != null) {
            for (Map<String, Object> row : rows.values()) {
                if (entityName == null || entityName.equals(row.get(ENTITY_NAME))) {
                    result.add(new LinkedHashMap<>(row));
                }
            }
        }
        return result;
    }

    private Map<String, Map<String, Object>> rows(String indexName) {
        Map<String, Map<String, Object>> rows = data.get(indexName);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            data.put(indexName, rows);
        }
        return rows;
    }
}
