// Stand-in for the host platform: the in-memory store of DynamicObjects by entity name (ids, filters, selected fields);
// saved beans of annotated classes also go to their H2 table.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, Map<Object, Object>> BEANS = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000000000000000L);
    private static final CloneUtils COPIER = new CloneUtils(false, false);

    private DataStore() {
    }

    /** Empties the store; a test starts from nothing with it. */
    public static synchronized void clear() {
        TABLES.clear();
        BEANS.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    /** Ids are kept as Long when they are whole numbers (given as any Number or digit text). */
    public static Object normId(Object id) {
        if (id instanceof DynamicObject) {
            return normId(((DynamicObject) id).getPkValue());
        }
        if (id instanceof Number && !(id instanceof BigDecimal && ((BigDecimal) id).scale() > 0)) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    /** The id of a reference held either as a DynamicObject or as a bare id. */
    public static Object idOf(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }

    public static DynamicObject copy(DynamicObject obj, boolean fromDatabase) {
        DynamicObject c = (DynamicObject) COPIER.clone(obj);
        markLoaded(c, fromDatabase);
        return c;
    }

    private static synchronized Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Stores copies of the objects under their type names; objects and entry rows without id get one. */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            assignIds(obj);
            markLoaded(obj, true);
            table(obj.getDataEntityType().getName()).put(normId(obj.getPkValue()), copy(obj, true));
        }
        return objs;
    }

    /** Stores plain beans (not DynamicObjects) of a type by their primary key value, and writes them to its table. */
    public static synchronized void saveBeans(IDataEntityType type, Object[] beans) {
        Map<Object, Object> t = BEANS.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>());
        for (Object bean : beans) {
            if (bean instanceof DynamicObject) {
                save(new DynamicObject[] {(DynamicObject) bean});
            } else if (bean != null) {
                t.put(normId(type.getPrimaryKey().getValue(bean)), bean);
                writeRow(type, bean);
            }
        }
    }

    /** Inserts or updates the bean's row, by its key column, in the type's table if there is one (the columns it has, by alias). */
    private static void writeRow(IDataEntityType type, Object bean) {
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        if (type.getAlias() == null || !DB.exitsTable(route, type.getAlias())) {
            return;
        }
        RowMeta table = DB.queryDataSet(DataStore.class.getName(), route, "select * from " + type.getAlias() + " where 1 = 0", null)
                .getRowMeta();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p.getAlias() != null && table.getFieldIndex(p.getAlias()) >= 0) {
                columns.add(p.getAlias());
                values.add(p.getValue(bean));
            }
        }
        DB.update(route, "merge into " + type.getAlias() + " (" + String.join(",", columns) + ") key ("
                + type.getPrimaryKey().getAlias() + ") values (" + String.join(",", Collections.nCopies(columns.size(), "?")) + ")",
                values.toArray());
    }

    /** A bean stored by saveBeans, or null. */
    public static synchronized Object findBean(String entity, Object pk) {
        Map<Object, Object> t = BEANS.get(entity);
        return t == null ? null : t.get(normId(pk));
    }

    private static void assignIds(DynamicObject obj) {
        if (isEmptyId(obj.getPkValue())) {
            obj.set("id", newId());
        }
        for (DynamicObjectCollection rows : collections(obj)) {
            for (DynamicObject row : rows) {
                assignIds(row);
            }
        }
    }

    private static void markLoaded(DynamicObject obj, boolean fromDatabase) {
        obj.getDataEntityState().setFromDatabase(fromDatabase);
        obj.getDataEntityState().setDirty(false);
        for (DynamicObjectCollection rows : collections(obj)) {
            rows.getDeleteRows().clear();
            for (DynamicObject row : rows) {
                markLoaded(row, fromDatabase);
            }
        }
    }

    private static List<DynamicObjectCollection> collections(DynamicObject obj) {
        List<DynamicObjectCollection> list = new ArrayList<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                list.add(obj.getDynamicObjectCollection(p.getName()));
            }
        }
        return list;
    }

    /** The stored object itself (not a copy), or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        Map<Object, DynamicObject> t = TABLES.get(entity);
        return t == null || id == null ? null : t.get(normId(id));
    }

    public static synchronized boolean contains(String entity, Object id) {
        return find(entity, id) != null;
    }

    /** The stored objects (not copies) meeting all filters, ordered by orderBys ("a desc, b"), at most top (if > 0). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBys, int top) {
        List<DynamicObject> list = new ArrayList<>();
        Map<Object, DynamicObject> t = TABLES.get(entity);
        if (t != null) {
            for (DynamicObject obj : t.values()) {
                if (matches(obj, filters)) {
                    list.add(obj);
                }
            }
        }
        sort(list, orderBys);
        return top > 0 && list.size() > top ? new ArrayList<>(list.subList(0, top)) : list;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> t = TABLES.get(entity);
        int count = 0;
        if (t != null) {
            for (Iterator<DynamicObject> it = t.values().iterator(); it.hasNext();) {
                if (matches(it.next(), filters)) {
                    it.remove();
                    count++;
                }
            }
        }
        return count;
    }

    public static synchronized int deleteByIds(String entity, Object[] ids) {
        Map<Object, DynamicObject> t = TABLES.get(entity);
        int count = 0;
        if (t != null && ids != null) {
            for (Object id : ids) {
                if (t.remove(normId(id)) != null) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void sort(List<DynamicObject> list, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        final String[] keys = orderBys.trim().split("\\s*,\\s*");
        list.sort((x, y) -> {
            for (String key : keys) {
                String[] k = key.trim().split("\\s+");
                int c = QFilter.compare(plainValue(value(x, k[0])), plainValue(value(y, k[0])));
                if (c != 0) {
                    return k.length > 1 && "desc".equalsIgnoreCase(k[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    /** The first value found at a dotted path (see values). */
    public static Object value(Object obj, String path) {
        List<Object> v = values(obj, path);
        return v.isEmpty() ? null : v.get(0);
    }

    /**
     * The values at a dotted path such as "parent.number" or "entries.account.id": references are
     * followed (to the stored object when there is one), entry rows give one value each.
     */
    public static List<Object> values(Object obj, String path) {
        List<Object> cur = Collections.singletonList(obj);
        for (String seg : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object c : cur) {
                step(c, seg, next);
            }
            cur = next;
        }
        return cur;
    }

    private static void step(Object c, String seg, List<Object> out) {
        if (c instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) c) {
                step(row, seg, out);
            }
        } else if (c instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) c;
            Object v = d.get(seg);
            if (v instanceof DynamicObject) {
                DynamicObject stored = find(((DynamicObject) v).getDataEntityType().getName(), ((DynamicObject) v).getPkValue());
                if (stored != null) {
                    v = stored;
                }
            } else if (v != null && !(v instanceof DynamicObjectCollection) && !isEmptyId(v)) {
                IDataEntityProperty p = d.getDataEntityType().getProperties().get(seg);
                if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null) {
                    DynamicObject stored = find(((DynamicComplexProperty) p).getComplexType().getName(), v);
                    if (stored != null) {
                        v = stored;
                    }
                }
            }
            out.add(v);
        } else {
            // a reference held as a bare id: only its id is known
            out.add("id".equals(seg) ? c : null);
        }
    }

    private static Object plainValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    /** Query result: column names (aliases) and rows of plain values. */
    public static final class Rows {

        public final String[] names;
        public final Class<?>[] types;
        public final List<Object[]> rows = new ArrayList<>();

        Rows(int n) {
            names = new String[n];
            types = new Class<?>[n];
        }
    }

    /** Selects fields ("a, b.c as x, d y") of the objects meeting the filters; entry fields give one row per entry row. */
    public static synchronized Rows query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<PropertyField> fields = new ArrayList<>();
        if (selectFields != null) {
            for (String f : selectFields.split(",")) {
                if (!f.trim().isEmpty()) {
                    fields.add(new PropertyField(f));
                }
            }
        }
        List<String> paths = new ArrayList<>();
        for (PropertyField f : fields) {
            paths.add(f.getName());
        }
        List<DynamicObject> views = new ArrayList<>();
        Map<Object, DynamicObject> t = TABLES.get(entity);
        if (t != null) {
            for (DynamicObject obj : t.values()) {
                for (DynamicObject view : expand(obj, paths)) {
                    if (matches(view, filters)) {
                        views.add(view);
                    }
                }
            }
        }
        sort(views, orderBys);
        if (top > 0 && views.size() > top) {
            views = views.subList(0, top);
        }
        Rows result = new Rows(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            result.names[i] = fields.get(i).getAlias();
        }
        for (DynamicObject view : views) {
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = plainValue(value(view, paths.get(i)));
                if (row[i] != null && result.types[i] == null) {
                    result.types[i] = row[i].getClass();
                }
            }
            result.rows.add(row);
        }
        DynamicObjectType type = entityType(entity);
        for (int i = 0; i < fields.size(); i++) {
            if (result.types[i] == null && type != null) {
                IDataEntityProperty p = type.findProperty(paths.get(i));
                result.types[i] = p == null ? null : p.getPropertyType();
            }
        }
        return result;
    }

    /** Keeps limit rows (all if limit <= 0) after skipping start rows. */
    public static Rows page(Rows rows, int start, int limit) {
        int from = Math.min(Math.max(start, 0), rows.rows.size());
        int to = limit > 0 ? Math.min(from + limit, rows.rows.size()) : rows.rows.size();
        List<Object[]> kept = new ArrayList<>(rows.rows.subList(from, to));
        rows.rows.clear();
        rows.rows.addAll(kept);
        return rows;
    }

    /** Drops repeated rows. */
    public static Rows distinct(Rows rows) {
        java.util.Set<List<Object>> seen = new java.util.HashSet<>();
        rows.rows.removeIf(r -> !seen.add(java.util.Arrays.asList(r)));
        return rows;
    }

    /** One view of obj per entry row reached by the paths (each view holds just that row). */
    private static List<DynamicObject> expand(DynamicObject obj, List<String> paths) {
        String head = null;
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (dot > 0 && obj.get(p.substring(0, dot)) instanceof DynamicObjectCollection) {
                head = p.substring(0, dot);
                break;
            }
        }
        if (head == null) {
            return Collections.singletonList(obj);
        }
        List<String> sub = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        for (String p : paths) {
            if (p.startsWith(head + ".")) {
                sub.add(p.substring(head.length() + 1));
            } else {
                rest.add(p);
            }
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(head);
        if (rows.isEmpty()) {
            return expand(obj, rest);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            for (DynamicObject rowView : expand(row, sub)) {
                DynamicObject view = (DynamicObject) COPIER.clone(obj);
                DynamicObjectCollection viewRows = view.getDynamicObjectCollection(head);
                viewRows.clear();
                viewRows.add((DynamicObject) COPIER.clone(rowView));
                out.addAll(expand(view, rest));
            }
        }
        return out;
    }

    /** Query rows as DynamicObjects whose property names are the selected names/aliases. */
    public static DynamicObjectCollection toCollection(String entity, Rows rows) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < rows.names.length; i++) {
            rowType.addProperty(new DynamicSimpleProperty(rows.names[i], rows.types[i] == null ? Object.class : rows.types[i], null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] r : rows.rows) {
            DynamicObject d = new DynamicObject(rowType);
            for (int i = 0; i < r.length; i++) {
                d.set(rows.names[i], r[i]);
            }
            d.getDataEntityState().setDirty(false);
            result.add(d);
        }
        return result;
    }

    /** Query rows as a DataSet (built with the algo DataSetBuilder). */
    public static DataSet toDataSet(String algoKey, Rows rows) {
        DataType[] types = new DataType[rows.names.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = dataType(rows.types[i], rows.names[i]);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(rows.names, types));
        for (Object[] r : rows.rows) {
            builder.append(r);
        }
        return builder.build();
    }

    private static DataType dataType(Class<?> c, String name) {
        if (c == null) {
            String n = name.toLowerCase();
            return n.endsWith("id") ? DataType.LongType : DataType.StringType;
        }
        if (c == Long.class || c == long.class || c == Short.class) {
            return DataType.LongType;
        }
        if (c == Integer.class || c == int.class) {
            return DataType.IntegerType;
        }
        if (BigDecimal.class.isAssignableFrom(c) || c == Double.class || c == Float.class) {
            return DataType.BigDecimalType;
        }
        if (c == Boolean.class || c == boolean.class) {
            return DataType.BooleanType;
        }
        if (java.sql.Timestamp.class.isAssignableFrom(c)) {
            return DataType.TimestampType;
        }
        if (Date.class.isAssignableFrom(c)) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    /** The entity's metadata type (for column types of empty results), or null. */
    private static DynamicObjectType entityType(String entity) {
        try {
            return kd.bos.entity.EntityMetadataCache.getDataEntityType(entity);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
